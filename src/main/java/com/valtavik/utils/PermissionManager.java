package com.valtavik.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

/**
 * Asks the activity for runtime permissions and answers with those not granted: at once where
 * nothing is missing (always below API 23), else when the activity hands on the user's answer.
 */
public class PermissionManager {
	private static final int REQUEST_CODE = 4711;

	public interface PermissionResult {
		void onResult(String[] ungranted);
	}

	private final Activity mActivity;
	private String[] mRequested;
	private PermissionResult mResult;

	public PermissionManager(Activity activity) {
		mActivity = activity;
	}

	public void requestPermissions(String[] permissions, PermissionResult result) {
		String[] missing = ungranted(permissions);
		if (missing.length == 0) {
			result.onResult(missing);
			return;
		}
		mRequested = permissions;
		mResult = result;
		mActivity.requestPermissions(missing, REQUEST_CODE);
	}

	public void onRequestPermissionsResult(int requestCode) {
		if (requestCode != REQUEST_CODE || mResult == null)
			return;
		PermissionResult result = mResult;
		mResult = null;
		result.onResult(ungranted(mRequested));
	}

	private String[] ungranted(String[] permissions) {
		ArrayList<String> missing = new ArrayList<String>();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			for (String permission : permissions)
				if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
					missing.add(permission);
		return missing.toArray(new String[0]);
	}
}
