package galnofen.android.virtualstore.impl;

/**
 * Runs the purchases and restores of the virtual store through the IAP plugin.
 */
public class IapManager {

    public IapStore getIapStore() {
        throw new UnsupportedOperationException("not written yet");
    }
}
