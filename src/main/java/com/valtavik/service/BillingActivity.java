/*
 * Runs one purchase from BillingManager. It launches the buy intent passed in its extras, turns a
 * successful billing result into a JSON event, and then finishes. The m_Success flag links the two
 * ends of its lifecycle: onDestroy reports a failure for any run that did not end with a parsed
 * purchase, including a launch that threw or a cancelled dialog.
 */
package com.valtavik.service;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.valtavik.utils.Log;

import org.json.JSONObject;

public class BillingActivity extends Activity {
	private String m_ProductID = null;
	private boolean m_Success = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {   	
    	super.onCreate(savedInstanceState);
    	Bundle extras = getIntent().getExtras();
    	// The extras must hold "pendingIntent" and "productID", as BillingManager.purchaseProduct
    	// puts them. An intent without extras throws here.
    	PendingIntent pendingIntent = extras.getParcelable("pendingIntent");
    	m_ProductID = extras.getString("productID");
    	Log.d("Buy product: " + m_ProductID);
        try{
			// The shared request code lets onActivityResult recognise this result. The empty
			// fill-in intent and zero flags leave the buy intent unchanged.
			this.startIntentSenderForResult(pendingIntent.getIntentSender(), BillingManager.BILLING_REQUEST_CODE, new Intent(), 0, 0, 0);
        }catch(IntentSender.SendIntentException e) {
        	// Finishing leads to onDestroy, which sends the failure event because m_Success is
        	// still false.
        	this.finish();
        }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// This covers a user cancel, a non-OK response code and a purchase string that fails to
		// parse, because each of them leaves m_Success false.
		if (!m_Success)
			BillingManager.EventSink_purchaseProductFailed(m_ProductID, "Unable to buy item.");
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BillingManager.BILLING_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                int responseCode = BillingManager.getResponseCode(data);
                // 0 is the billing service's OK response code
                if (responseCode == 0) {
                    String dataStr = data.getStringExtra("INAPP_PURCHASE_DATA");
                    try {            
                    	// The event JSON holds the parsed purchase fields, the signature, and the
                    	// untouched purchase string under originalJson. The signature therefore
                    	// stays paired with the exact text it signs.
                    	JSONObject jo = new JSONObject(dataStr);
                    	jo.put("signature", data.getStringExtra("INAPP_DATA_SIGNATURE"));
                    	jo.put("originalJson", dataStr);
	                    BillingManager.EventSink_purchaseProductSuccess(jo.toString());
	                    // The flag is set only after the success event has been sent. A JSON error
	                    // skips it, so onDestroy reports a failure instead.
	                    m_Success = true;
                    }catch(Exception ex) {
                    	
                    }
                }
            }
        }
        // Every result path finishes the activity, which triggers onDestroy and its failure check.
        this.finish();
    }
}
