/*
 * Connects the virtual store's purchase, restore and subscription-check flows to the Amazon in-app
 * purchasing SDK. Each SDK call is asynchronous: the plugin sends a request, stores the returned
 * RequestId string with the pending purchase, restore or check object, and the inner listener
 * registered in init uses that id to match each response and report to the store's listeners or
 * callbacks. Product data requested by updateSkuDetails is cached by SKU and reused for price info
 * and the local-price JSON of purchases. The user id from the user-data request made on each
 * resume is copied into every receipt JSON.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.text.TextUtils;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.util.Logger;
import galnofen.android.virtualstore.ProductPackage;
import galnofen.android.virtualstore.exception.VirtualStoreException;
import galnofen.android.virtualstore.exception.VirtualStoreRestoreException;
import galnofen.android.virtualstore.impl.data.IapAppStoreInfo;
import galnofen.android.virtualstore.impl.data.IapPurchase;
import galnofen.android.virtualstore.impl.data.IapRestore;
import galnofen.android.virtualstore.impl.data.IapSubscriptionCheck;
import galnofen.android.virtualstore.impl.plugin.BaseIapPlugin;
import galnofen.android.virtualstore.impl.plugin.interfaces.IapPlugin;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
@Plugin(preload = true, version = "1.4")
public class AmazoniapPlugin extends BaseIapPlugin implements IapPlugin, galnofen.android.core.plugin.interfaces.Plugin,
		ActivityLifecycleCallback {
	/**
	 * Sandbox mode checks for the SDK tester app's package and live mode for the store app's
	 * package; see isPurchaseReady.
	 */
	private static final String AMAZON_STORE_SDKTESTER_PACKAGE = "com.amazon.sdktestclient";
	private static final String AMAZON_STORE_PACKAGE = "com.amazon.venezia";

	Logger log = new Logger(AmazoniapPlugin.class);
	private AmazonPurchasingProxy amazonPurchasingProxy;

	/**
	 * Pending restore and subscription-check requests keyed by RequestId string; values are
	 * IapRestore or IapSubscriptionCheck, and onPurchaseUpdatesResponse branches on that type.
	 */
	private ConcurrentHashMap<String, Object> purchaseUpdatesRequests = new ConcurrentHashMap<String, Object>();

	private IapProducts iapProducts = new IapProducts();

	/**
	 * cache(Set) only asks the SDK for product data; entries are filled later, one per product,
	 * when onProductDataResponse calls cache(Product), so get returns null until then.
	 */
	private class IapProducts {
		private HashMap<String, Product> productList = new HashMap<String, Product>();

		public void cache(Set<String> skus) {
			PurchasingService.getProductData(skus);
		}

		/**
		 * A later response for the same SKU replaces the earlier Product.
		 */
		public void cache(Product item) {
			this.productList.put(item.getSku(), item);
		}

		public Product get(String appStoreSku) {
			return this.productList.get(appStoreSku);
		}
	}

	/**
	 * Both stay null until a successful user-data response; org.json drops a key put with a null
	 * value, so receipts built before then have no userId.
	 */
	private String currentUserId = null;
	private String currentMarketplace = null;

	public AmazoniapPlugin() {
	}

	@Override
	public void init() {
		super.init();

		// The listener must be registered before any PurchasingService request for its responses
		// to reach this plugin.
		this.amazonPurchasingProxy = new AmazonPurchasingProxy();
		PurchasingService.registerListener(this.getGalnofenContext().getContext(), this.amazonPurchasingProxy);
	}

	@Override
	public void onResume(Activity activity) {
		super.onResume(activity);

		// Refreshes user id and marketplace on every resume; the result arrives in
		// onUserDataResponse.
		PurchasingService.getUserData();
	}

	@Override
	protected void updateSkuDetails() {
		// Collects the distinct store SKUs of all packages, skipping packages with none, then
		// requests their data in one call.
		HashSet<String> skus = new HashSet<String>();
		for (ProductPackage productPackage : this.getAllProductPackages()) {
			String sku = this.getAppStoreSku(productPackage.getPackageId());
			if (sku == null) {
				continue;
			}

			// A HashSet already ignores duplicates, so this check only skips a redundant add.
			if (!skus.contains(sku)) {
				skus.add(sku);
			}
		}

		this.iapProducts.cache(skus);
	}

	@Override
	public void login(Activity activity) {
	}

	@Override
	public void logout(Activity activity) {
	}

	@Override
	public void requestPurchase(IapPurchase iapPurchase) throws VirtualStoreException {
		super.requestPurchase(iapPurchase);

		try {
			Product product = this.iapProducts.get(iapPurchase.getIapTransaction().getAppStoreSku());
			if (product != null) {
				JSONObject localPrice = new JSONObject();
				// Keeps only digits and dots of the price text and only letters of the currency
				// code; for example "$1.99" and "USD" give {"value":"1.99","ccy":"USD"}. The JSON
				// is stored only if one of the keys was set, and a JSONException leaves the
				// purchase without a local price.
				if (!TextUtils.isEmpty(product.getPrice().toString())) {
					localPrice.put("value", product.getPrice().toString().replaceAll("[^\\d.]+", ""));
				}
				if (!TextUtils.isEmpty(product.getPrice().getCurrency().getCurrencyCode())) {
					localPrice.put("ccy", product.getPrice().getCurrency().getCurrencyCode().replaceAll("[^A-Za-z]+", ""));
				}
				if(localPrice.length() != 0) {
					iapPurchase.getIapTransaction().setLocalPrice(localPrice.toString());
				}
			}
		} catch (JSONException e) {
		}

		// The transaction is saved before the SDK purchase starts and saved again with its
		// response on success in onPurchaseResponse.
		iapPurchase.getManager().getIapStore().save(iapPurchase.getIapTransaction());

		RequestId requestId = PurchasingService.purchase(iapPurchase.getIapTransaction().getAppStoreSku());

		// onPurchaseResponse looks up this purchase by this id string.
		this.addIapRequest(requestId.toString(), iapPurchase);
	}

	@Override
	public void consumePackages() {
	}

	@Override
	public void restorePurchase(IapRestore iapRestore) {
		// true restarts the SDK's update cursor from the first receipt; following pages are
		// requested with false in onPurchaseUpdatesResponse.
		RequestId requestId = PurchasingService.getPurchaseUpdates(true);

		this.purchaseUpdatesRequests.put(requestId.toString(), iapRestore);
	}

	@Override
	public boolean isPurchaseReady() {
		// Readiness depends only on whether the matching store app package is available.
		if (PurchasingService.IS_SANDBOX_MODE)
			return this.isPackageAvailable(AMAZON_STORE_SDKTESTER_PACKAGE);
		else
			return this.isPackageAvailable(AMAZON_STORE_PACKAGE);
	}

	@Override
	public IapAppStoreInfo getIapAppStoreInfo(String packageId) {
		// Returns null when the SKU's product is not cached yet or building the JSON throws; price
		// is the SDK's display string and localPrice its numeric value.
		IapAppStoreInfo appStoreInfo = null;
		try {
			Product item = this.iapProducts.get(this.getAppStoreSku(packageId));
			if (item != null) {
				JSONObject info = new JSONObject();
				info.put("price", item.getPrice().toString());
				info.put("localCurrency", item.getPrice().getCurrency().getCurrencyCode());
				info.put("localPrice", item.getPrice().getValue());
				info.put("productTitle", item.getTitle());

				appStoreInfo = new IapAppStoreInfo(info);
			}
		} catch (Exception e) {
			log.d(e);
		}
		return appStoreInfo;
	}

	@Override
	public void checkSubscriptions(IapSubscriptionCheck iapSubscriptionCheck) {
		// Uses the same paged update request as restorePurchase; the response handler keeps only
		// subscription receipts for this check.
		RequestId requestId = PurchasingService.getPurchaseUpdates(true);

		this.purchaseUpdatesRequests.put(requestId.toString(), iapSubscriptionCheck);
	}

	/**
	 * Builds the JSON stored with purchases and reported SKUs; receipt fields are added only for a
	 * non-null receipt, and on a JSONException the fields put so far are returned.
	 */
	private JSONObject getPurchaseResponse(Receipt receipt, String requestStatus, String requestId) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("userId", this.currentUserId);
			jsonObject.put("purchaseRequestStatus", requestStatus);
			jsonObject.put("requestId", requestId);
			if (receipt != null) {
				jsonObject.put("itemType", receipt.getProductType().name());
				jsonObject.put("productType", receipt.getProductType());
				jsonObject.put("cancelDate", receipt.getCancelDate());
				jsonObject.put("purchaseDate", receipt.getPurchaseDate());
				jsonObject.put("receiptId", receipt.getReceiptId());
				jsonObject.put("sku", receipt.getSku());
			}
		} catch (JSONException e) {
			log.d(e);
		}

		return jsonObject;
	}

	/**
	 * Receives every SDK response and finds the plugin's pending request by the response's
	 * RequestId string.
	 */
	public class AmazonPurchasingProxy implements PurchasingListener {

		public AmazonPurchasingProxy() {
		}

		@Override
		public void onUserDataResponse(UserDataResponse response) {
			final UserDataResponse.RequestStatus status = response.getRequestStatus();
			// Any status other than SUCCESSFUL leaves the previous user id and marketplace
			// unchanged.
			switch (status) {
			case SUCCESSFUL:
				currentUserId = response.getUserData().getUserId();
				currentMarketplace = response.getUserData().getMarketplace();
				break;
			case FAILED:
				break;
			}
		}

		@Override
		public void onProductDataResponse(ProductDataResponse response) {
			switch (response.getRequestStatus()) {
			case SUCCESSFUL:
				// Unavailable SKUs are only logged; they never enter the cache, so lookups for
				// them return null.
				for (String s : response.getUnavailableSkus()) {
					log.d("Unavailable SKU:" + s);
				}

				final Map<String, Product> products = response.getProductData();
				for (String key : products.keySet()) {
					Product product = products.get(key);

					iapProducts.cache(product);

					log.d(String.format("Product: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", product.getTitle(), product.getProductType(),
							product.getSku(), product.getPrice(), product.getDescription()));
				}

				// The flag plus a null error reports success; FAILED and NOT_SUPPORTED report an
				// exception and leave the flag as it was.
				isPackagesDetailsCached = true;
				getVirtualStorePackagesUpdateCallback().onPackagesUpdate(null);

				break;
			case FAILED:
			case NOT_SUPPORTED:
				getVirtualStorePackagesUpdateCallback().onPackagesUpdate(new VirtualStoreException("Item data request failed"));
				break;
			}
		}

		@Override
		public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
			RequestId requestId = purchaseResponse.getRequestId();

			// The pending purchase is fetched and then removed, so a second response with the same
			// id finds nothing and returns at the null check.
			IapPurchase iapPurchase = AmazoniapPlugin.this.getIapPurchase(requestId.toString());

			AmazoniapPlugin.this.removeIapRequest(requestId.toString());

			if (iapPurchase == null) {
				log.w("no previous record for amazon purchase response, requestId: " + requestId);
				return;
			}

			try {
				// Fills the local price only when requestPurchase left it empty, as when product
				// data was not cached at purchase time; the format matches requestPurchase, for
				// example {"value":"1.99","ccy":"USD"}.
				if(TextUtils.isEmpty(iapPurchase.getIapTransaction().getLocalPrice())) {
					Product product = AmazoniapPlugin.this.iapProducts.get(iapPurchase.getIapTransaction().getAppStoreSku());
					if (product != null) {
						JSONObject localPrice = new JSONObject();
						if (!TextUtils.isEmpty(product.getPrice().toString())) {
							localPrice.put("value", product.getPrice().toString().replaceAll("[^\\d.]+", ""));
						}
						if (!TextUtils.isEmpty(product.getPrice().getCurrency().getCurrencyCode())) {
							localPrice.put("ccy", product.getPrice().getCurrency().getCurrencyCode().replaceAll("[^A-Za-z]+", ""));
						}
						if(localPrice.length() != 0) {
							iapPurchase.getIapTransaction().setLocalPrice(localPrice.toString());
						}
					}
				}
			} catch (JSONException e) {
			}
			// The response JSON is set on the transaction for every status, before the switch
			// decides the outcome.
			iapPurchase.getIapTransaction().setPurchaseResponse(
					AmazoniapPlugin.this.getPurchaseResponse(purchaseResponse.getReceipt(), purchaseResponse.getRequestStatus().name(), purchaseResponse.getRequestId().toString()).toString());

			switch (purchaseResponse.getRequestStatus()) {
			case SUCCESSFUL:
				// On success the transaction is saved with its response, the receipt is reported
				// as fulfilled, and only then is the listener told.
				iapPurchase.getManager().getIapStore().save(iapPurchase.getIapTransaction());
				PurchasingService.notifyFulfillment(purchaseResponse.getReceipt().getReceiptId(), FulfillmentResult.FULFILLED);

				iapPurchase.getIapPurchaseListener().onIapSuccess(iapPurchase);
				break;
			case FAILED:
			case INVALID_SKU:
			// Every status other than SUCCESSFUL, including ones not listed, ends in onIapFailed
			// with the status name as message.
			default:
				iapPurchase.getIapPurchaseListener().onIapFailed(iapPurchase, new VirtualStoreException(purchaseResponse.getRequestStatus().toString()));
				break;
			}
		}

		/**
		 * Responses whose id has no pending entry, or whose entry is neither type, are ignored.
		 */
		@Override
		public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
			// requests are keyed by the string form of their RequestId
			if (AmazoniapPlugin.this.purchaseUpdatesRequests.containsKey(purchaseUpdatesResponse.getRequestId().toString())) {
				Object request = AmazoniapPlugin.this.purchaseUpdatesRequests.get(purchaseUpdatesResponse.getRequestId().toString());

				if (request instanceof IapRestore) {
					IapRestore iapRestore = ((IapRestore) request);

					switch (purchaseUpdatesResponse.getRequestStatus()) {
					case SUCCESSFUL:
						for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
							String appStoreSku = receipt.getSku();
							// Restore keeps only receipts that are neither subscriptions nor
							// consumables, which among the SDK's product types leaves
							// entitlements.
							if (!receipt.getProductType().equals(ProductType.SUBSCRIPTION) && !receipt.getProductType().equals(ProductType.CONSUMABLE)) {
								iapRestore.addSku(new IapRestore.Sku(AmazoniapPlugin.this.getAppSku(appStoreSku), appStoreSku, AmazoniapPlugin.this.getPurchaseResponse(receipt,
										purchaseUpdatesResponse.getRequestStatus().name(), purchaseUpdatesResponse.getRequestId().toString())));
							}
						}

						// With more pages, a follow-up request with false continues the cursor and
						// the same IapRestore is re-registered under the new id, so SKUs
						// accumulate across pages and the listener is called once, after the last
						// page.
						if (purchaseUpdatesResponse.hasMore()) {
							RequestId requestId = PurchasingService.getPurchaseUpdates(false);
							AmazoniapPlugin.this.purchaseUpdatesRequests.put(requestId.toString(), iapRestore);
							AmazoniapPlugin.this.purchaseUpdatesRequests.remove(purchaseUpdatesResponse.getRequestId().toString());
						} else {
							iapRestore.getIapRestoreListener().onIapRestoreSuccess(iapRestore);
							AmazoniapPlugin.this.purchaseUpdatesRequests.remove(purchaseUpdatesResponse.getRequestId().toString());
						}

						break;
					// Any non-successful status fails the whole restore, discarding the paging
					// even if earlier pages added SKUs.
					case FAILED:
					default:
						iapRestore.setGalnofenException(new VirtualStoreRestoreException(purchaseUpdatesResponse.getRequestStatus().name()));
						iapRestore.getIapRestoreListener().onIapRestoreFailed(iapRestore);
						AmazoniapPlugin.this.purchaseUpdatesRequests.remove(purchaseUpdatesResponse.getRequestId().toString());
						break;
					}
				} else if (request instanceof IapSubscriptionCheck) {
					IapSubscriptionCheck iapSubscriptionCheck = (IapSubscriptionCheck) request;

					switch (purchaseUpdatesResponse.getRequestStatus()) {
					case SUCCESSFUL:
						for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
							// The subscription check keeps only subscription receipts.
							if (receipt.getProductType().equals(ProductType.SUBSCRIPTION)) {
								String appStoreSku = receipt.getSku();
								iapSubscriptionCheck.addSku(new IapSubscriptionCheck.Sku(AmazoniapPlugin.this.getAppSku(appStoreSku), appStoreSku, AmazoniapPlugin.this
										.getPurchaseResponse(receipt, purchaseUpdatesResponse.getRequestStatus().name(), purchaseUpdatesResponse.getRequestId().toString())));
							}
						}

						// Paging works as for restore: the check object moves to the new request
						// id and collects SKUs across pages.
						if (purchaseUpdatesResponse.hasMore()) {
							RequestId requestId = PurchasingService.getPurchaseUpdates(false);
							AmazoniapPlugin.this.purchaseUpdatesRequests.put(requestId.toString(), iapSubscriptionCheck);
							AmazoniapPlugin.this.purchaseUpdatesRequests.remove(purchaseUpdatesResponse.getRequestId().toString());
						} else {
							// A null exception tells the callback the check succeeded.
							AmazoniapPlugin.this.getSubscriptionCallback().onCheck(iapSubscriptionCheck, null);
							AmazoniapPlugin.this.purchaseUpdatesRequests.remove(purchaseUpdatesResponse.getRequestId().toString());
						}

						break;
					// Any status other than SUCCESSFUL reports the status name as the exception
					// and drops the pending entry.
					default:
						AmazoniapPlugin.this.getSubscriptionCallback().onCheck(iapSubscriptionCheck, new VirtualStoreException(purchaseUpdatesResponse.getRequestStatus().name()));
						AmazoniapPlugin.this.purchaseUpdatesRequests.remove(purchaseUpdatesResponse.getRequestId().toString());
						break;
					}
				}
			}
		}
	}

}
