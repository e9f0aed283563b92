// Stand-in for the store app's billing service: it answers as a store would for a user who has paid nothing.
// Billing is supported for "inapp"; product details echo each asked id; a buy intent is handed out, but
// nothing is owned and nothing can be consumed. A test may subclass it to answer paid.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInStore extends IInAppBillingService.Stub {
	public static final int RESULT_OK = 0;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_NOT_OWNED = 8;
	public static final String BUY_ACTION = "com.android.vending.billing.PURCHASE";

	protected final Context mContext;

	public StandInStore(Context context) {
		mContext = context;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		try {
			for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST"))
				details.add(new JSONObject().put("productId", id).put("type", type).toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		Bundle result = response(RESULT_OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent buy = new Intent(BUY_ACTION).setPackage("com.android.vending").putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		Bundle result = response(RESULT_OK);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buy, PendingIntent.FLAG_UPDATE_CURRENT));
		return result;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle result = response(RESULT_OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return result;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return RESULT_ITEM_NOT_OWNED;
	}

	protected static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
