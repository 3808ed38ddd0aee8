package galnofen.android.appevent.impl;

/**
 * What is tracked of an in-app purchase.
 */
public class TrackIapInfo {

    public String getTransactionId() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getAppStore() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getAppStoreSku() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getPackageId() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getCategory() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getCurrency() {
        throw new UnsupportedOperationException("not written yet");
    }

    public double getPrice() {
        throw new UnsupportedOperationException("not written yet");
    }

    public double getRevenue() {
        throw new UnsupportedOperationException("not written yet");
    }

    public double getTax() {
        throw new UnsupportedOperationException("not written yet");
    }

    public double getShippingCost() {
        throw new UnsupportedOperationException("not written yet");
    }

    public long getQuantity() {
        throw new UnsupportedOperationException("not written yet");
    }
}
