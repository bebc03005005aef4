package com.gmail.g30310.planet.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the in-app billing helper (the billing service is not rebuilt here). It answers as
 * a store where nothing was paid: setup succeeds, the inventory holds only what was bought through
 * this stand-in, and a purchase flow fails as billing unavailable unless a test's own call to
 * SetNextPurchaseResponse lets it through (0) or picks another response.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private static final Set<String> _owned = new HashSet<String>();
	private static int _nextPurchaseResponse = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;

	/** For a test's own call only: the response of the next purchase flow. */
	public static void SetNextPurchaseResponse(int response) {
		_nextPurchaseResponse = response;
	}

	private final Handler _handler = new Handler(Looper.getMainLooper());
	private boolean _debugLog = false;
	private String _debugTag = "IabHelper";
	private int _requestCode = -1;

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable, String tag) {
		_debugLog = enable;
		_debugTag = tag;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		synchronized (_owned) {
			for (String sku : _owned) inventory.addPurchase(new Purchase(sku, "local." + sku));
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
	}

	public void launchPurchaseFlow(android.app.Activity act, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		_requestCode = requestCode;
		final int response = _nextPurchaseResponse;
		_nextPurchaseResponse = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		if (_debugLog) Log.d(_debugTag, "launchPurchaseFlow " + sku + " -> " + response);
		_handler.post(new Runnable() {
			public void run() {
				if (response != BILLING_RESPONSE_RESULT_OK) {
					listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
					return;
				}
				synchronized (_owned) {
					_owned.add(sku);
				}
				listener.onIabPurchaseFinished(new IabResult(response, "Success"), new Purchase(sku, "local." + sku));
			}
		});
	}

	/** Claims only the result of this helper's own purchase request. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return requestCode == _requestCode;
	}

	public void dispose() {
		_requestCode = -1;
	}
}
