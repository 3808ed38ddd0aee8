package galnofen.android.virtualstore.impl.data;

/**
 * A check of the player's subscriptions: the subscription skus the app store gives back.
 */
public class IapSubscriptionCheck extends IapRedeem {

    public IapSubscriptionCheck(String iapPluginName) {
        super(iapPluginName);
    }
}
