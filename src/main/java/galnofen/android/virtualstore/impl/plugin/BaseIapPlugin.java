package galnofen.android.virtualstore.impl.plugin;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.virtualstore.ProductPackage;
import galnofen.android.virtualstore.exception.VirtualStoreException;
import galnofen.android.virtualstore.impl.IapManager;
import galnofen.android.virtualstore.impl.data.IapPurchase;
import galnofen.android.virtualstore.impl.data.IapSubscriptionCheck;
import galnofen.android.virtualstore.impl.plugin.interfaces.IapPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the plugins that buy through an app store: the package catalog of the settings (each
 * package's <code>packageId</code>, <code>appStoreSku</code>, <code>price</code> and
 * <code>section</code>), the purchases waiting for the store's answer, and the {@link IapManager}
 * that runs the virtual store through the plugin.
 */
public abstract class BaseIapPlugin extends BasePlugin implements IapPlugin {

	protected boolean isPackagesDetailsCached = false;

	private final ConcurrentHashMap<String, IapPurchase> iapRequests = new ConcurrentHashMap<String, IapPurchase>();
	private IapManager iapManager;

	@Override
	public void init() {
		this.iapManager = new IapManager(this, this.getGalnofenServices());
	}

	/**
	 * Asks the app store for the catalog's skus unless they are known, and checks the player's
	 * subscriptions.
	 */
	@Override
	public void onResume(Activity activity) {
		this.cachePackagesDetails();
		this.checkSubscriptions(new IapSubscriptionCheck(this.getName()));
	}

	/**
	 * Asks the app store for the details of the catalog's skus.
	 */
	protected abstract void updateSkuDetails();

	/**
	 * Asks the app store for the details of the catalog's skus unless they are cached; the
	 * packages-update callback tells when they are.
	 */
	public void cachePackagesDetails() {
		if (this.isPackagesDetailsCached) {
			this.getVirtualStorePackagesUpdateCallback().onPackagesUpdate(null);
		} else {
			this.updateSkuDetails();
		}
	}

	public IapManager getIapManager() {
		return this.iapManager;
	}

	/**
	 * @return the plugin's name in the settings, e.g. <code>amazoniap</code>
	 */
	public String getName() {
		return this.getClass().getSimpleName().replace("Plugin", "").toLowerCase(Locale.US);
	}

	/**
	 * Refuses the purchase when the app store is not ready; the plugin then asks the store.
	 */
	@Override
	public void requestPurchase(IapPurchase iapPurchase) throws VirtualStoreException {
		if (!this.isPurchaseReady()) {
			throw new VirtualStoreException(VirtualStoreException.STORE_NOT_AVAILABLE);
		}
	}

	/**
	 * @return the catalog's packages, with their app store info once it is known
	 */
	public List<ProductPackage> getAllProductPackages() {
		List<ProductPackage> productPackages = new ArrayList<ProductPackage>();
		for (JSONObject entry : this.getCatalog()) {
			String packageId = entry.optString("packageId");
			productPackages.add(new ProductPackage(packageId, entry.optString("section"), entry.optDouble("price"), this.getIapAppStoreInfo(packageId)));
		}
		return productPackages;
	}

	/**
	 * @return the catalog's package, or null
	 */
	public ProductPackage getProductPackage(String packageId) {
		for (ProductPackage productPackage : this.getAllProductPackages()) {
			if (productPackage.getPackageId().equals(packageId)) {
				return productPackage;
			}
		}
		return null;
	}

	/**
	 * @return the app store sku of a package, or null
	 */
	public String getAppStoreSku(String packageId) {
		for (JSONObject entry : this.getCatalog()) {
			if (entry.optString("packageId").equals(packageId)) {
				return entry.optString("appStoreSku", null);
			}
		}
		return null;
	}

	/**
	 * @return the package id of an app store sku, or null
	 */
	public String getAppSku(String appStoreSku) {
		for (JSONObject entry : this.getCatalog()) {
			if (entry.optString("appStoreSku").equals(appStoreSku)) {
				return entry.optString("packageId");
			}
		}
		return null;
	}

	private List<JSONObject> getCatalog() {
		List<JSONObject> catalog = new ArrayList<JSONObject>();
		JSONArray packages = this.getGalnofenContext().getSettings().optJSONArray("packages");
		for (int i = 0; packages != null && i < packages.length(); i++) {
			catalog.add(packages.optJSONObject(i));
		}
		return catalog;
	}

	/**
	 * @return true when an application of that package name is installed
	 */
	protected boolean isPackageAvailable(String packageName) {
		try {
			this.getGalnofenContext().getContext().getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	protected void addIapRequest(String requestId, IapPurchase iapPurchase) {
		this.iapRequests.put(requestId, iapPurchase);
	}

	protected IapPurchase getIapPurchase(String requestId) {
		return this.iapRequests.get(requestId);
	}

	protected void removeIapRequest(String requestId) {
		this.iapRequests.remove(requestId);
	}

	public VirtualStorePackagesUpdateCallback getVirtualStorePackagesUpdateCallback() {
		return this.iapManager;
	}

	public SubscriptionCallback getSubscriptionCallback() {
		return this.iapManager;
	}

	/**
	 * Told when the details of the catalog's skus are cached, or could not be.
	 */
	public interface VirtualStorePackagesUpdateCallback {

		void onPackagesUpdate(VirtualStoreException error);
	}

	/**
	 * Told the subscriptions the app store knows of.
	 */
	public interface SubscriptionCallback {

		void onCheck(IapSubscriptionCheck iapSubscriptionCheck, VirtualStoreException error);
	}
}
