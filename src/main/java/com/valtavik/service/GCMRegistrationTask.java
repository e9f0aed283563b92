package com.valtavik.service;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers with push messaging off the UI thread, then reports the token, or the error's
 * message, through GCMManager.
 */
class GCMRegistrationTask extends AsyncTask<String, Void, String> {
	private final Context mContext;
	private String mError;

	GCMRegistrationTask(Context context) {
		mContext = context.getApplicationContext();
	}

	@Override
	protected String doInBackground(String... senderIds) {
		try {
			return GoogleCloudMessaging.getInstance(mContext).register(senderIds);
		} catch (IOException ex) {
			mError = ex.getMessage();
			return null;
		}
	}

	@Override
	protected void onPostExecute(String token) {
		if (token != null)
			GCMManager.invokeRegisterSuccess(token);
		else
			GCMManager.invokeRegisterFail(mError);
	}
}
