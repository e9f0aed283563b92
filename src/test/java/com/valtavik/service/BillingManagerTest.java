package com.valtavik.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.StandInStore;
import com.valtavik.UnityTestBase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class BillingManagerTest extends UnityTestBase {
	private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

	/** The store answering as it would for a user who paid: two owned purchases on two pages. */
	static class PaidStore extends StandInStore {
		String consumed;

		PaidStore(android.content.Context context) {
			super(context);
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
			Bundle page = response(RESULT_OK);
			String n = token == null ? "1" : "2";
			page.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Arrays.asList("{\"purchaseToken\":\"t" + n + "\"}")));
			page.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Arrays.asList("sig" + n)));
			if (token == null)
				page.putString("INAPP_CONTINUATION_TOKEN", "page2");
			return page;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			consumed = purchaseToken;
			return RESULT_OK;
		}
	}

	private BillingManager connect(StandInStore store) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "Store"), store);
		BillingManager billing = new BillingManager();
		billing.initialize();
		shadowOf(Looper.getMainLooper()).idle();
		return billing;
	}

	private static String[] methods() {
		ArrayList<String> names = new ArrayList<String>();
		for (String[] m : UnityPlayer.messages)
			names.add(m[1]);
		return names.toArray(new String[0]);
	}

	@Test
	public void connectsToTheStoreAndUnbinds() {
		BillingManager billing = connect(new StandInStore(app));
		assertEquals(Arrays.asList("ServiceConnected", "OnBillingSupported"), Arrays.asList(methods()));
		billing.unitialize();
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(billing));
	}

	@Test
	public void reportsBillingNotSupported() {
		shadowOf(app).declareActionUnbindable(BIND);
		new BillingManager().initialize();
		assertEquals("Could not bind to the InAppBillingService.", message("OnBillingNotSupported"));
	}

	@Test
	public void aStoreRefusingBillingGivesItsReasonThenTheGenericOne() {
		connect(new StandInStore(app) {
			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) {
				return RESULT_BILLING_UNAVAILABLE;
			}
		});
		assertEquals(Arrays.asList("OnBillingNotSupported", "ServiceConnected", "OnBillingNotSupported"), Arrays.asList(methods()));
		assertEquals("Billing not supported. Response Code:3", UnityPlayer.messages.get(0)[2]);
	}

	private ActivityController<BillingActivity> buy(String product) {
		connect(new StandInStore(app)).purchaseProduct(product, "payload");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(BillingActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(product, started.getStringExtra("productID"));
		return Robolectric.buildActivity(BillingActivity.class, started).setup();
	}

	@Test
	public void aCancelledPurchaseFails() throws Exception {
		ActivityController<BillingActivity> buying = buy("gold");
		shadowOf(buying.get()).callOnActivityResult(BillingManager.BILLING_REQUEST_CODE, Activity.RESULT_CANCELED, new Intent());
		buying.destroy();
		JSONObject failed = new JSONObject(message("OnPurchaseProductFailed"));
		assertEquals("gold", failed.getString("product"));
		assertNull(message("OnPurchaseProductSuccess"));
	}

	@Test
	public void aPaidPurchaseSucceeds() throws Exception {
		ActivityController<BillingActivity> buying = buy("gold");
		String data = "{\"productId\":\"gold\",\"purchaseToken\":\"tok\"}";
		Intent paid = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "sig");
		shadowOf(buying.get()).callOnActivityResult(BillingManager.BILLING_REQUEST_CODE, Activity.RESULT_OK, paid);
		buying.destroy();
		JSONObject bought = new JSONObject(message("OnPurchaseProductSuccess"));
		assertEquals("sig", bought.getString("signature"));
		assertEquals(data, bought.getString("originalJson"));
		assertEquals("tok", bought.getString("purchaseToken"));
		assertNull(message("OnPurchaseProductFailed"));
	}

	@Test
	public void requestsProducts() throws Exception {
		new BillingManager().requestProducts(6, new String[]{"gold"});
		assertEquals("Billing service is not initialized", new JSONObject(message("OnRequestProductsFailed")).getString("error"));
		connect(new StandInStore(app)).requestProducts(7, new String[]{"gold", "silver"});
		JSONObject products = new JSONObject(await("OnRequestProductsSuccess"));
		assertEquals(7, products.getInt("requestID"));
		assertEquals("silver", products.getJSONArray("products").getJSONObject(1).getString("productId"));
	}

	@Test
	public void requestsPurchasesUnpaid() throws Exception {
		connect(new StandInStore(app)).requestPurchases();
		assertEquals("{\"purchases\":[]}", await("OnRequestPurchasesSuccess"));
	}

	@Test
	public void requestsPurchasesPageByPage() throws Exception {
		connect(new PaidStore(app)).requestPurchases();
		JSONArray purchases = new JSONObject(await("OnRequestPurchasesSuccess")).getJSONArray("purchases");
		assertEquals(2, purchases.length());
		assertEquals("sig2", purchases.getJSONObject(1).getString("signature"));
		assertEquals("{\"purchaseToken\":\"t1\"}", purchases.getJSONObject(0).getString("originalJson"));
	}

	@Test
	public void aFailingPageFailsTheRequest() throws Exception {
		connect(new StandInStore(app) {
			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
				return response(6);
			}
		}).requestPurchases();
		assertEquals("Cant get purchases", await("OnRequestPurchasesFailed"));
	}

	@Test
	public void consumesAPurchase() throws Exception {
		PaidStore store = new PaidStore(app);
		connect(store).consumePurchase("tok");
		runUntil(() -> store.consumed != null);
		assertEquals("tok", store.consumed);
	}
}
