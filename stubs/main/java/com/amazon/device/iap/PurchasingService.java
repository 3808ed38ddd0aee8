package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Price;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for Amazon in-app purchasing (a billing service, not rebuilt here). Like Amazon's App
 * Tester it answers product data from a catalog of its own, the classpath resource
 * <code>amazon.sdktester.json</code> (SKU -> itemType, price, title, description), priced in the
 * currency of the device's locale. Each answer reaches the registered listener later, on the main
 * looper. Nobody pays here: a purchase fails and the purchase updates hold no receipt, unless a
 * test records a purchase with {@link #recordPurchase(String)}. What was bought belongs to the
 * application (the device) that registered the listener.
 */
public class PurchasingService {
	public static final boolean IS_SANDBOX_MODE = false;
	private static final int PURCHASE_UPDATES_PAGE_SIZE = 2;

	private static Context context;
	private static PurchasingListener listener;
	private static String userId;
	private static final List<Receipt> receipts = new ArrayList<Receipt>();
	private static final Set<String> fulfilledReceiptIds = new HashSet<String>();
	private static int purchaseUpdatesOffset;

	public static void registerListener(Context context, PurchasingListener listener) {
		if (context.getApplicationContext() != PurchasingService.context) {
			PurchasingService.context = context.getApplicationContext();
			userId = UUID.randomUUID().toString();
			receipts.clear();
			fulfilledReceiptIds.clear();
		}
		PurchasingService.listener = listener;
	}

	/**
	 * For tests only: records that the player has paid for the SKU. The receipt waits for the
	 * application's next purchase of that SKU and is in the purchase updates.
	 */
	public static void recordPurchase(String sku) {
		JSONObject item = getCatalog().optJSONObject(sku);
		receipts.add(new Receipt(UUID.randomUUID().toString(), sku, ProductType.valueOf(item.optString("itemType")), new Date(), null));
	}

	public static RequestId getUserData() {
		final UserData userData = new UserData(userId, Locale.getDefault().getCountry());
		answer(new Runnable() {

			@Override
			public void run() {
				listener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, userData));
			}
		});
		return new RequestId();
	}

	public static RequestId getProductData(Set<String> skus) {
		final Map<String, Product> products = new HashMap<String, Product>();
		final Set<String> unavailableSkus = new HashSet<String>();
		JSONObject catalog = getCatalog();
		for (String sku : skus) {
			JSONObject item = catalog.optJSONObject(sku);
			if (item == null) {
				unavailableSkus.add(sku);
			} else {
				products.put(sku, new Product(sku, ProductType.valueOf(item.optString("itemType")), item.optString("title"), item.optString("description"),
						new Price(BigDecimal.valueOf(item.optDouble("price")), Currency.getInstance(Locale.getDefault()))));
			}
		}
		final ProductDataResponse.RequestStatus status = catalog.length() == 0 ? ProductDataResponse.RequestStatus.FAILED : ProductDataResponse.RequestStatus.SUCCESSFUL;
		answer(new Runnable() {

			@Override
			public void run() {
				listener.onProductDataResponse(new ProductDataResponse(status, products, unavailableSkus));
			}
		});
		return new RequestId();
	}

	/**
	 * A paid receipt not yet fulfilled is delivered; an entitlement already fulfilled is already
	 * purchased; anything else is not paid.
	 */
	public static RequestId purchase(String sku) {
		final RequestId requestId = new RequestId();
		PurchaseResponse.RequestStatus status = getCatalog().has(sku) ? PurchaseResponse.RequestStatus.FAILED : PurchaseResponse.RequestStatus.INVALID_SKU;
		Receipt delivered = null;
		for (Receipt receipt : receipts) {
			if (receipt.getSku().equals(sku) && !fulfilledReceiptIds.contains(receipt.getReceiptId())) {
				delivered = receipt;
				status = PurchaseResponse.RequestStatus.SUCCESSFUL;
				break;
			} else if (receipt.getSku().equals(sku) && receipt.getProductType() == ProductType.ENTITLED) {
				status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
			}
		}
		final PurchaseResponse response = new PurchaseResponse(requestId, status, delivered);
		answer(new Runnable() {

			@Override
			public void run() {
				listener.onPurchaseResponse(response);
			}
		});
		return requestId;
	}

	/**
	 * Answers one page of the receipts (fulfilled consumables left out), from the first one when
	 * <code>reset</code>, else from where the previous page ended.
	 */
	public static RequestId getPurchaseUpdates(boolean reset) {
		final RequestId requestId = new RequestId();
		List<Receipt> updates = new ArrayList<Receipt>();
		for (Receipt receipt : receipts) {
			if (receipt.getProductType() != ProductType.CONSUMABLE || !fulfilledReceiptIds.contains(receipt.getReceiptId())) {
				updates.add(receipt);
			}
		}
		int from = reset ? 0 : Math.min(purchaseUpdatesOffset, updates.size());
		purchaseUpdatesOffset = Math.min(from + PURCHASE_UPDATES_PAGE_SIZE, updates.size());
		final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(requestId, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
				new ArrayList<Receipt>(updates.subList(from, purchaseUpdatesOffset)), purchaseUpdatesOffset < updates.size());
		answer(new Runnable() {

			@Override
			public void run() {
				listener.onPurchaseUpdatesResponse(response);
			}
		});
		return requestId;
	}

	public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
		fulfilledReceiptIds.add(receiptId);
	}

	private static void answer(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	private static JSONObject getCatalog() {
		try {
			InputStream in = PurchasingService.class.getResourceAsStream("/amazon.sdktester.json");
			try {
				return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return new JSONObject();
		}
	}
}
