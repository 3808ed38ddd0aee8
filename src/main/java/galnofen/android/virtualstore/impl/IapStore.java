package galnofen.android.virtualstore.impl;

import galnofen.android.virtualstore.impl.data.IapTransaction;

/**
 * Keeps the IAP transactions on the device.
 */
public class IapStore {

    public void save(IapTransaction iapTransaction) {
        throw new UnsupportedOperationException("not written yet");
    }
}
