// Stand-in for Google Play services' push client (com.google.android.gms.gcm.GoogleCloudMessaging); Play services
// is a host service of Google's and is not served. register gives a token derived from the app's package and
// the sender ids, and fails for an empty sender id, as the push server would.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}

	public String register(String... senderIds) throws IOException {
		StringBuilder key = new StringBuilder(mContext.getPackageName());
		for (String senderId : senderIds) {
			if (senderId == null || senderId.isEmpty())
				throw new IOException("INVALID_SENDER");
			key.append(':').append(senderId);
		}
		return UUID.nameUUIDFromBytes(key.toString().getBytes(StandardCharsets.UTF_8)).toString();
	}
}
