/*
 * Connects Unity to the Play in-app billing service at API version 3. It binds to the service,
 * checks billing support, and serves purchases, product lookups, consumption and owned-purchase
 * queries. Each outcome goes back to Unity as a UnitySendMessage to the "Payment" object.
 * initialize must run first: it starts the bind, and onServiceConnected later fills
 * m_BillingService and m_BillingSupported, which each of the four request methods checks before
 * acting. Lookups run in AsyncTasks started on the UI thread, so the remote calls run off it and
 * their results come back on it. Purchase results are reported by BillingActivity.
 */
package com.valtavik.service;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.valtavik.utils.Log;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager implements ServiceConnection{
    /**
     * BillingActivity passes this code to startIntentSenderForResult and checks it again in
     * onActivityResult.
     */
    public static final int BILLING_REQUEST_CODE = 1188679; 
	/**
	 * bindToService sends this action with the package pinned to the Play Store app.
	 */
	private static final String BILLING_SERVICE = "com.android.vending.billing.InAppBillingService.BIND"; 
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	
	/**
	 * Empty until initialize runs. It is sent as the package name in every service call, including
	 * the support check made on connect.
	 */
	private String m_PackageName = "";
	/**
	 * Null until onServiceConnected runs and null again after a disconnect. The request methods
	 * refuse to act while it is null.
	 */
	private IInAppBillingService m_BillingService = null;
	/**
	 * Set only by the support check in onServiceConnected and cleared by unitialize. A disconnect
	 * leaves it unchanged, but the null service still blocks requests.
	 */
	private boolean m_BillingSupported = false;
	/**
	 * True between initialize and unitialize. onServiceDisconnected rebinds only while it is true.
	 */
	private boolean isInitialized = false; 

	/**
	 * The package name must be set before binding, because onServiceConnected uses it in
	 * isBillingSupported. This requires a live UnityPlayer.currentActivity.
	 */
	public void initialize() {
		isInitialized = true;
		m_PackageName = UnityPlayer.currentActivity.getPackageName();
		reconnect();
	}
	
	/**
	 * Clearing the flag stops later disconnects from triggering a rebind.
	 */
	public void unitialize() {
		isInitialized = false;
		if(m_BillingService != null)
			UnityPlayer.currentActivity.unbindService(this);
		m_BillingSupported = false;
	}
	
	/**
	 * A true result only means the bind has started. The service itself arrives later through
	 * onServiceConnected. A false result is reported to Unity as billing not supported.
	 */
	private void reconnect() {
		boolean bound = bindToService(UnityPlayer.currentActivity);
		if (bound)
			Log.d("Service bind successful.");
		else
			EventSink_billingNotSupported("Could not bind to the InAppBillingService.");
	}

	/**
	 * A successful launch hands off to BillingActivity, which sends the final success or failure
	 * event. This method only reports failures that happen before that hand-off.
	 */
	public void purchaseProduct(String productID, String developerPayload) {
		if(m_BillingService != null && m_BillingSupported)
			try{
                // The developer payload is passed through unchanged with the inapp item type.
                Bundle buyIntentBundle = m_BillingService.getBuyIntent(3, m_PackageName, productID, ITEM_TYPE_INAPP, developerPayload);
                // A missing response code counts as OK. An unexpected type throws a
                // RuntimeException, which the RemoteException handler below does not catch.
                int responseCode = getResponseCode(buyIntentBundle);
                // 0 is the billing service's OK response code
                if (responseCode == 0) {
                	PendingIntent  pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            		if (pendingIntent == null) {
            			EventSink_purchaseProductFailed(productID, "Cant buy product");
            		} else {
            	    	// BillingActivity.onCreate reads back these two extras by the same keys.
            	    	Bundle extras = new Bundle();
            	    	extras.putString("productID", productID); 
            	    	extras.putParcelable("pendingIntent", pendingIntent);
                    	Intent intent = new Intent(UnityPlayer.currentActivity, BillingActivity.class);
                    	intent.putExtras(extras);
            			UnityPlayer.currentActivity.startActivity(intent);
            		}                         
                } else
                	EventSink_purchaseProductFailed(productID, "Unable to buy item. Response Code:" + responseCode);
            }catch(RemoteException ex) {
            	// A remote failure becomes a purchase failure carrying the exception text as the
            	// reason.
            	EventSink_purchaseProductFailed(productID, ex.toString());
			}
		 else
		 	EventSink_purchaseProductFailed(productID, "Billing service is not initialized");
	}
	
	/**
	 * requestID appears in both the success and the failure JSON so Unity can match a reply to its
	 * request.
	 */
	public void requestProducts(final int requestID, final String[] productIDs) {
		if(m_BillingService != null && m_BillingSupported)
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					new AsyncTask<Void, Void, ArrayList<JSONObject>>() {
						@Override
						protected ArrayList<JSONObject> doInBackground(Void... params) {
							try {
								// A non-OK response returns null, and any exception is logged and
								// also yields null. Both cases reach onPostExecute as the "Cant
								// get products" failure.
								return requestProducts(productIDs, m_BillingService, m_PackageName);
							} catch(Exception ex) {
								Log.d(ex.toString());
							}
							return null;
						}

						@Override
						protected void onPostExecute(ArrayList<JSONObject> products) {
							if(products == null)
								EventSink_requestProductsFailed(requestID, "Cant get products");
							else
								try {
									// The success sink catches its own JSONException and only logs
									// it. In that case Unity gets no message at all for this
									// request.
									EventSink_requestProductsSuccess(requestID, products);
								}catch(Exception ex) {
									EventSink_requestProductsFailed(requestID, ex.toString());
								}
						};
					}.execute();
				}
			});
		else
			EventSink_requestProductsFailed(requestID, "Billing service is not initialized");
	}
	
	/**
	 * Sends the IDs as ITEM_ID_LIST to getSkuDetails and parses each returned detail string into a
	 * JSONObject. A non-zero response returns null. A missing DETAILS_LIST returns an empty list,
	 * so the caller reports success with no products. A malformed detail string throws a
	 * JSONException.
	 */
	private static ArrayList<JSONObject> requestProducts(String[] productIDs, IInAppBillingService billingService, String packageName) throws RemoteException, JSONException {
        Bundle skusBundle = new Bundle();
        skusBundle.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(Arrays.asList(productIDs)));
		Bundle skuDetails = billingService.getSkuDetails(3, packageName, ITEM_TYPE_INAPP, skusBundle);
        int responseCode = getResponseCode(skuDetails);
        if (responseCode != 0) 
            return null;
         else {
            ArrayList<JSONObject> responseList = new ArrayList<JSONObject>();
            ArrayList<String> productList = skuDetails.getStringArrayList("DETAILS_LIST");
            if(productList != null) {
        	    for (int count = 0, size = productList.size(); count < size; count ++) 
        	    	 responseList.add(new JSONObject(productList.get(count)));
    	    }
            return responseList;
		}
	}

	/**
	 * Fire-and-forget: no Unity event is sent for any outcome. When the service is not connected
	 * or billing is unsupported, the call is silently dropped.
	 */
	public void consumePurchase(final String purchaseToken) {
		if(m_BillingService != null && m_BillingSupported)
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							consumePurchase(purchaseToken, m_BillingService, m_PackageName);
							return null;
						}
					}.execute();
				}
			});
	}
	
	private void consumePurchase(String purchaseToken, IInAppBillingService billingService, String packageName) {
		try {
	        // 0 means the purchase was consumed. Any other code and any remote failure are only
	        // logged.
	        int responseCode = billingService.consumePurchase(3, packageName, purchaseToken);
	        if (responseCode == 0)
	             Log.d("Successfully consumed purchase with token: " + purchaseToken);
	        else
	        	Log.d("Error consuming consuming purchase with token: " + purchaseToken + ". Response Code: " + responseCode);
		}catch(RemoteException ex) {
			 Log.d(ex.toString());
		}
	}
	
	/**
	 * On success Unity receives {"purchases":[...]}. A non-OK response, an exception or a JSON
	 * error is reported as a failure.
	 */
	public void requestPurchases() {
		if(m_BillingService != null && m_BillingSupported)
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					new AsyncTask<Void, Void, ArrayList<JSONObject>>() {
						@Override
						protected ArrayList<JSONObject> doInBackground(Void... params) {
							try {
								return requestPurchases(m_BillingService, m_PackageName);
							} catch (Exception ex) {
								Log.d(ex.toString());
								return null;
							}
						}

						@Override
						protected void onPostExecute(ArrayList<JSONObject> purchases) {
							if(purchases == null)
								EventSink_requestPurchasesFailed("Cant get purchases");
							else {
								try {
									JSONObject jo = new JSONObject();
									jo.put("purchases", new JSONArray(purchases));
									EventSink_requestPurchasesSuccess(jo.toString());
								}catch(Exception ex) {
									EventSink_requestPurchasesFailed(ex.toString());
								}
							}
						};
					}.execute();
				}
			});
		else
			EventSink_requestPurchasesFailed("Billing service is not initialized");
	}
	
	/**
	 * Pages through getPurchases, passing back each continuation token until none is returned. A
	 * non-zero response on any page discards the earlier pages and returns null. For example, a
	 * first page of 2 purchases plus a token, followed by a page of 1 with no token, returns 3
	 * purchases.
	 */
	private static ArrayList<JSONObject> requestPurchases(IInAppBillingService billingService, String packageName) throws RemoteException, JSONException {
        ArrayList<JSONObject> responseList = new ArrayList<JSONObject>();
        String continueToken = null;
        do {
        	Bundle purchaseBundle = billingService.getPurchases(3, packageName, ITEM_TYPE_INAPP, continueToken);
            int responseCode = getResponseCode(purchaseBundle);
            if (responseCode != 0) {
                return null;
            } else {
            	ArrayList<String> purchaseDataList = purchaseBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = purchaseBundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // A page that lacks either list adds nothing, but its continuation token is still
                // read below.
                if(purchaseDataList != null && signatureList != null) {
                    for (int i = 0, size = purchaseDataList.size(); i < size; i++) {
                        JSONObject purchase = new JSONObject(purchaseDataList.get(i));
                        // Each signature is matched to its purchase by index i.
                        purchase.put("signature", signatureList.get(i));
                        purchase.put("originalJson", purchaseDataList.get(i));
                        responseList.add(purchase);
                  }
                }
                // TextUtils.isEmpty ends the loop on either a null or an empty token.
                continueToken = purchaseBundle.getString("INAPP_CONTINUATION_TOKEN");
              }
          }
          while (!TextUtils.isEmpty(continueToken));
          return responseList;
      }
	
	private boolean bindToService(Context context) {
		boolean bindServiceResult = false;
		try {
			// Setting the package limits the bind to the Play Store app. BIND_AUTO_CREATE starts
			// the service if it is not running.
			Intent intent = new Intent(BILLING_SERVICE);
			intent.setPackage("com.android.vending");
			bindServiceResult = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
		}catch (Exception ex) {
			// Any exception counts as a failed bind, and reconnect reports it to Unity.
			Log.d("Can't bind to store service");
			Log.d(ex.toString());
		}
		return bindServiceResult;
	}
	
	private boolean checkBillingSupported(IInAppBillingService billingService) {
		try {
			// Both a non-zero code and an exception send OnBillingNotSupported with the specific
			// reason and return false.
			int result = billingService.isBillingSupported(3, m_PackageName, ITEM_TYPE_INAPP);
			if(result == 0)
				return true;
			else {
				EventSink_billingNotSupported("Billing not supported. Response Code:" + result);
			}
		}catch (Exception ex) {
			EventSink_billingNotSupported(ex.toString());
		}
		return false;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.d("Store service connected");
		m_BillingService = IInAppBillingService.Stub.asInterface(service);
		m_BillingSupported = checkBillingSupported(m_BillingService);
		// ServiceConnected is always sent before the support result. When the check fails, Unity
		// receives two OnBillingNotSupported messages: the specific reason first, then the generic
		// one.
		EventSink_ServiceConnected();
		if(m_BillingSupported)
			EventSink_billingSupported();
		else
			EventSink_billingNotSupported("Billing not supported for this app");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.d("Store service disconnected");
		// Clearing the service makes every request fail fast until the service reconnects.
		m_BillingService = null;
		EventSink_ServiceDisconnected();
		Log.d("Dervice must be initialized? " + isInitialized);
		if(isInitialized)
			reconnect();
	}
	
	/**
	 * Reads RESPONSE_CODE from a service reply. A missing code is taken as 0 (OK). An Integer is
	 * returned directly, and a Long is cast down to int. Any other type throws a RuntimeException.
	 */
	public static int getResponseCode(Bundle bundle) {
		Object response = bundle.get(RESPONSE_CODE);
		if (response == null) {
			Log.d("Bundle with null response code, assuming OK (known issue)");
	    return 0;
	    } else if (response instanceof Integer) {
	    	return ((Integer) response).intValue();
	    } else if (response instanceof Long) {
	    	return (int) ((Long) response).longValue();
	    } else 
	    	throw new RuntimeException("Unexpected type for bundle response code: " + response.getClass().getName());
	}

	/**
	 * This is the same conversion applied to an activity result's extras. An intent with no extras
	 * throws before the code is read.
	 */
	public static int getResponseCode(Intent intent) {
		Object response = intent.getExtras().get(RESPONSE_CODE);
	    if (response == null) {
	    	Log.d("Intent with no response code, assuming OK (known issue)");
	    	return 0;
	    } else if (response instanceof Integer) 
	    	return ((Integer) response).intValue();
	    else if (response instanceof Long) 
	    	return (int) ((Long) response).longValue(); 
	    else 
	    	throw new RuntimeException("Unexpected type for intent response code: " + response.getClass().getName());
	}
	
	private static void sendMessage(String name, String message) {
		try {
			 // The message is skipped when no Unity activity exists. On API 17 and later, where
			 // isDestroyed exists, it is also skipped for a destroyed activity. Any exception is
			 // printed and not rethrown.
			 if (UnityPlayer.currentActivity != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !UnityPlayer.currentActivity.isDestroyed())) 
		 	 	UnityPlayer.UnitySendMessage("Payment", name, message == null ? "" : message);
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void EventSink_billingSupported() {
		sendMessage("OnBillingSupported", "");
	}
	
	public static void EventSink_billingNotSupported(String reason) {
		Log.d(reason);
		sendMessage("OnBillingNotSupported", reason == null ? "" : reason);
	}
	
	public static void EventSink_requestPurchasesSuccess(String json) {
		sendMessage("OnRequestPurchasesSuccess", json == null ? "" : json);
	}
	
	public static void EventSink_requestPurchasesFailed(String reason) {
		Log.d(reason);
		sendMessage("OnRequestPurchasesFailed", reason == null ? "" : reason);
	}
	
	public static void EventSink_requestProductsSuccess(int requestID, ArrayList<JSONObject> products) {
		try {
			// Payload: {"requestID":n,"products":[...]}. A JSONException is only logged, so no
			// message is sent.
			JSONObject json = new JSONObject();
			json.put("requestID", requestID);
			json.put("products", new JSONArray(products));
			sendMessage("OnRequestProductsSuccess", json != null && json.toString() != null ? json.toString() : "");
		} catch (JSONException ex) {
			Log.e("Can't create JSON: " + ex.getMessage());
		}
	}
	
	public static void EventSink_requestProductsFailed(int requestID, String reason) {
		Log.d(reason);
		try {
			// Payload: {"requestID":n,"error":reason}. A null reason leaves out the error key,
			// because JSONObject.put with null removes it.
			JSONObject json = new JSONObject();
			json.put("requestID", requestID);
			json.put("error", reason);
			sendMessage("OnRequestProductsFailed", json != null && json.toString() != null ? json.toString() : "");
		} catch(JSONException ex) {
			Log.e("Can't create JSON: " + ex.getMessage());
		}
	}
	
	public static void EventSink_purchaseProductSuccess(String json) {
		sendMessage("OnPurchaseProductSuccess", json == null ? "" : json);
	}
	
	public static void EventSink_purchaseProductFailed(String product, String reason) {
		// Payload: {"product":id,"error":reason}. Errors while filling it are ignored, so the
		// message is sent even when fields are missing.
		JSONObject result = new JSONObject();
        try{
       	 	result.put("product", product);
            result.put("error", reason);
        }catch(Exception ex) {
       	 
        }
		Log.d(reason);
		sendMessage("OnPurchaseProductFailed", result != null && result.toString() != null ? result.toString() : "");
	}
	
	public static void EventSink_ServiceConnected() {
		sendMessage("ServiceConnected", "");
	}
	
	public static void EventSink_ServiceDisconnected() {
		sendMessage("ServiceDisconnected", "");

	}
}
