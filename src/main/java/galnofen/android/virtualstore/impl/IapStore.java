/*
 * Writes IAP transactions to the SDK's Store as JSON, keyed by their transaction id; a transaction
 * whose JSON cannot be built is logged and not saved.
 */
package galnofen.android.virtualstore.impl;

import galnofen.android.core.services.Store;
import galnofen.android.util.Logger;
import galnofen.android.virtualstore.impl.data.IapTransaction;

import org.json.JSONException;

/**
 * Keeps the IAP transactions on the device, each under its transaction id.
 */
public class IapStore {
    private static final Logger log = new Logger(IapStore.class);

    private final Store store;

    public IapStore(Store store) {
        this.store = store;
    }

    public void save(IapTransaction iapTransaction) {
        try {
            store.save(iapTransaction.getTransactionId(), iapTransaction.toJson(), this, true);
        } catch (JSONException e) {
            log.e(e);
        }
    }
}
