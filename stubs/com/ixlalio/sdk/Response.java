// Stand-in for the ad network's response callback (com.ixlalio.sdk.Response).
package com.ixlalio.sdk;

public interface Response<T> {
	void onResponse(ResponseStatus responseStatus, T requestObject);
}
