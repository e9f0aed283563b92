// Stand-in for the ad network's response status (com.ixlalio.sdk.ResponseStatus).
package com.ixlalio.sdk;

public enum ResponseStatus {
	OK, ERROR
}
