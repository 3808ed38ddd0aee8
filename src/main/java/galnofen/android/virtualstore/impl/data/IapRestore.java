package galnofen.android.virtualstore.impl.data;

/**
 * A restore asked of the IAP plugin: the skus the app store gives back, and who to tell how it ends.
 */
public class IapRestore extends IapRedeem {
    private final IapRestoreListener iapRestoreListener;

    public IapRestore(String iapPluginName, IapRestoreListener iapRestoreListener) {
        super(iapPluginName);
        this.iapRestoreListener = iapRestoreListener;
    }

    public IapRestoreListener getIapRestoreListener() {
        return iapRestoreListener;
    }

    public interface IapRestoreListener {

        void onIapRestoreSuccess(IapRestore iapRestore);

        void onIapRestoreFailed(IapRestore iapRestore);
    }
}
