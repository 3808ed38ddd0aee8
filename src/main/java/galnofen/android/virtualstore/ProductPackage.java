package galnofen.android.virtualstore;

import galnofen.android.util.annotations.AsurClass;

/**
 * A package of the game's store, as the catalog of the settings describes it, with what the app
 * store tells about its product once it is known.
 */
@AsurClass
public class ProductPackage {
    private final String packageId;
    private final String section;
    private final double price;
    private final AppStoreInfo appStoreInfo;

    public ProductPackage(String packageId, String section, double price, AppStoreInfo appStoreInfo) {
        this.packageId = packageId;
        this.section = section;
        this.price = price;
        this.appStoreInfo = appStoreInfo;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getSection() {
        return section;
    }

    public double getPrice() {
        return price;
    }

    /**
     * @return what the app store tells about the package's product, or null while it is not known
     */
    public AppStoreInfo getAppStoreInfo() {
        return appStoreInfo;
    }
}
