package galnofen.android.virtualstore;

import galnofen.android.util.annotations.AsurClass;

/**
 * A package of the game's store, as the catalog of the settings describes it.
 */
@AsurClass
public class ProductPackage {

    public String getPackageId() {
        throw new UnsupportedOperationException("not written yet");
    }

    public double getPrice() {
        throw new UnsupportedOperationException("not written yet");
    }

    public AppStoreInfo getAppStoreInfo() {
        throw new UnsupportedOperationException("not written yet");
    }
}
