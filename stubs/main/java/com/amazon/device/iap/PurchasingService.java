package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.RequestId;

import java.util.Set;

/**
 * Stand-in for Amazon in-app purchasing (a billing service, not rebuilt here).
 */
public class PurchasingService {
	public static final boolean IS_SANDBOX_MODE = false;

	public static void registerListener(Context context, PurchasingListener listener) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static RequestId getUserData() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static RequestId getProductData(Set<String> skus) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static RequestId purchase(String sku) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static RequestId getPurchaseUpdates(boolean reset) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
		throw new UnsupportedOperationException("not written yet");
	}
}
