/*
 * Connects the host framework's plugin callbacks to a Google Analytics Tracker. Init checks for a
 * tracking id and builds the tracker. Each envars load or update then reapplies the debug,
 * dry-run, opt-out, dispatch and sample-rate settings. Activity starts become screen views, stops
 * send a new-session app view and destroys flush queued hits. App events and completed purchases
 * become event, transaction and item hits, and install referral intents are handed to the
 * library's campaign receiver. The single tracker field is the shared state; each method that
 * sends through it checks it for null, so if setup failed the plugin stays loaded but sends
 * nothing.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import galnofen.android.appevent.AppEventCallback;
import galnofen.android.appevent.impl.AppSessionCallback;
import galnofen.android.appevent.impl.TrackIapCallback;
import galnofen.android.appevent.impl.TrackIapInfo;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.core.plugin.interfaces.InstallReferralPlugin;
import galnofen.android.optout.OptOutChangeCallback;
import galnofen.android.util.Logger;
import galnofen.android.util.Mappings;

@Plugin(preload = true, version = "3.0")
public class GoogleanalyticsPlugin extends BasePlugin 
        implements
            galnofen.android.core.plugin.interfaces.Plugin,
            EnvarsLifecycleCallback,
            ActivityLifecycleCallback,
            InstallReferralPlugin,
            TrackIapCallback,
            AppEventCallback,
            AppSessionCallback,
            OptOutChangeCallback {

    /**
     * Envars key whose value, when present, is passed as a double to the tracker's sample rate on
     * every envars change.
     */
    public static final String GA_SAMPLE_RATE = "sampleRate";
    /**
     * Required envars key: init throws if it is absent, and its string value becomes the tracker's
     * property id.
     */
    private static final String GA_TRACKING_ID = "trackingId";

    public static final Logger log = new Logger(GoogleanalyticsPlugin.class);

    /**
     * Set only after prepareTracker gets through setup without throwing; otherwise it stays null
     * and every send path skips its work.
     */
    private Tracker tracker;

    /**
     * Fails fast with a RuntimeException when the tracking id is missing, so no tracker is ever
     * built without one.
     */
    @Override
    public void init() {
        if (!getEnvars().has(GA_TRACKING_ID)) {
            throw new RuntimeException("Envars does not contain tracking id, can not init google analytics plugin");
        }
        prepareTracker();
    }

    /**
     * Any Throwable during setup is only logged at debug level and leaves the field null;
     * onEnvarsChange still runs afterwards but does nothing in that case.
     */
    private void prepareTracker() {
        try {
            GoogleAnalytics gaInstance = GoogleAnalytics.getInstance(getGalnofenContext().getContext().getApplicationContext());

            Tracker tracker = gaInstance.newTracker(getEnvars().optString(GA_TRACKING_ID));

            // Set app specific values
            final String applicationName = getApplicationName();
            // The label lookup returns null when the package info can't be found, and the
            // tracker's app name is then left unset.
            if (applicationName != null) {
                tracker.setAppName(applicationName);
            }
            tracker.setAppVersion(getGalnofenContext().getPackageVersionName());

            // Set up exception handler
            if (getEnvars().optBoolean("trackUncaughtExceptions", false)) {
                // ExceptionReporter sends the uncaught exception as a hit and then passes it to
                // the previous default handler captured here, so existing crash handling still
                // runs.
                final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new ExceptionReporter(tracker,
                        Thread.getDefaultUncaughtExceptionHandler(), getGalnofenContext().getContext());

                Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
            }

            // Assigned last, so the field only ever holds a tracker whose name, version and
            // exception handling are already set.
            this.tracker = tracker;
        } catch (Throwable e) {
            log.d(e);
        }
        // Applies the runtime envars settings at once rather than waiting for the next load or
        // update callback.
        onEnvarsChange();
    }

    /**
     * Returns the label shown for this package, or null if PackageManager reports the package name
     * as unknown.
     */
    private String getApplicationName() {
        PackageManager pm = getGalnofenContext().getContext().getApplicationContext().getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(getGalnofenContext().getContext().getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        final String applicationName = ai != null ? pm.getApplicationLabel(ai).toString() : null;
        return applicationName;
    }

    @Override
    public void onEnvarsUpdate() {
        onEnvarsChange();
    }

    @Override
    public void onEnvarsLoad() {
        onEnvarsChange();
    }

    /**
     * Runs at setup and on each envars load and update. debug and dryRun only switch their setting
     * on when true; a false value leaves the earlier state as it was. dispatchInterval and
     * sampleRate are applied only when their key is present; for example, a sampleRate of 50 keeps
     * hits from half of the clients.
     */
    private void onEnvarsChange() {
        if (tracker != null) {
            GoogleAnalytics gaInstance = GoogleAnalytics.getInstance(getGalnofenContext().getContext().getApplicationContext());

            if (getEnvars().optBoolean("debug", false)) {
                gaInstance.getLogger().setLogLevel(com.google.android.gms.analytics.Logger.LogLevel.VERBOSE);
            }

            if (getEnvars().optBoolean("dryRun", false)) {
                gaInstance.setDryRun(true);
            }

            setAppOptOut();

            if (getEnvars().has("dispatchInterval")) {
                gaInstance.setLocalDispatchPeriod(getEnvars().optInt("dispatchInterval"));
            }

            if (getEnvars().has(GA_SAMPLE_RATE)) {
                tracker.setSampleRate(getEnvars().optDouble(GA_SAMPLE_RATE));
            }
        }
    }

    /**
     * Calls the library's CampaignTrackingReceiver.onReceive directly, so the referrer intent is
     * handled as if that receiver had received the broadcast itself.
     */
    @Override
    public void onInstall(Context context, Intent intent) {
        CampaignTrackingReceiver campaignTrackingReceiver = new CampaignTrackingReceiver();
        campaignTrackingReceiver.onReceive(context, intent);

        log.d("Google Analytics: install referral received");
    }

    /**
     * Fills category, action and label on the given builder, or on a new one when it is null, so
     * any custom dimensions or metrics already set on it are kept. The value is set only when
     * non-null.
     */
    public void sendEvents(String category, String action, String label, Long value, HitBuilders.EventBuilder hitBuilder) {
        if (tracker != null) {
            if (hitBuilder == null) {
                hitBuilder = new HitBuilders.EventBuilder();
            }
            if (value != null) {
                hitBuilder.setValue(value);
            }
            tracker.send(hitBuilder.setCategory(category).setAction(action).setLabel(label).build());
        }
    }

    /**
     * Sends a timing hit with the interval in milliseconds and name as the timing variable.
     */
    private void sendTime(String category, long intervalInMilliseconds, String name, String label) {
        if (tracker != null) {
            tracker.send(new HitBuilders.TimingBuilder().setCategory(category).setValue(intervalInMilliseconds).setVariable(name).setLabel(label).build());
        }
    }

    private void sendSocial(String network, String action, String target) {
        if (tracker != null) {
            tracker.send(new HitBuilders.SocialBuilder().setNetwork(network).setAction(action).setTarget(target).build());
        }
    }

    /**
     * The screen name is set on the tracker itself, so it stays on every later hit until changed,
     * not just on this view.
     */
    public void sendView(String appScreen) {
        if (tracker != null) {
            tracker.setScreenName(appScreen);
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    @Override
    public void onPurchaseEventRequest(TrackIapInfo trackIapInfo) {

    }

    /**
     * Sends only when trackIap is true in envars and both the transaction id and the store sku are
     * present; otherwise the purchase is dropped without a log. One purchase produces two hits, a
     * transaction and an item, linked by the same transaction id, with the package id used as the
     * item name.
     */
    @Override
    public void onPurchaseEventComplete(TrackIapInfo trackIapInfo) {
        if (tracker != null && getEnvars().optBoolean("trackIap", false)) {
            if (trackIapInfo.getTransactionId() != null && trackIapInfo.getAppStoreSku() != null) {
                tracker.send(new HitBuilders.TransactionBuilder()
                        .setTransactionId(trackIapInfo.getTransactionId())
                        .setAffiliation(trackIapInfo.getAppStore())
                        .setRevenue(trackIapInfo.getRevenue())
                        .setTax(trackIapInfo.getTax())
                        .setShipping(trackIapInfo.getShippingCost())
                        .setCurrencyCode(trackIapInfo.getCurrency())
                        .build());

                tracker.send(new HitBuilders.ItemBuilder()
                        .setTransactionId(trackIapInfo.getTransactionId())
                        .setName(trackIapInfo.getPackageId())
                        .setSku(trackIapInfo.getAppStoreSku())
                        .setCategory(trackIapInfo.getCategory())
                        .setPrice(trackIapInfo.getPrice())
                        .setQuantity(trackIapInfo.getQuantity())
                        .setCurrencyCode(trackIapInfo.getCurrency())
                        .build());

                log.d("transaction sent");
            }
        }
    }

    @Override
    public void onPurchaseEventCancel(TrackIapInfo trackIapInfo) {

    }

    @Override
    public void onPurchaseEventFail(TrackIapInfo trackIapInfo, HashMap<String, String> error) {

    }

    @Override
    public void onRestoreEventRequest() {

    }

    @Override
    public void onRestoreEventComplete(HashMap<String, String> params) {

    }

    @Override
    public void onRestoreEventFail(HashMap<String, String> error) {

    }

    /**
     * Each param key is looked up in both the dimensions and the metrics mappings from envars, so
     * one key can fill a custom dimension and a custom metric. The mapped index must parse as an
     * int, and for a metric the param value must also parse as a long; otherwise that entry is
     * logged and skipped. For example, if dimensions maps level to "2", the param level=7 sets
     * custom dimension 2 to "7". The event key serves as category, action and label.
     */
    @Override
    public void onEvent(String key, Map<String, String> params, Activity activity) {
        if (key != null) {
            HitBuilders.EventBuilder hitBuilder = new HitBuilders.EventBuilder();
            if (params != null) {
                Mappings dMappings = new Mappings(getEnvars().optJSONObject("dimensions"));
                Mappings mMappings = new Mappings(getEnvars().optJSONObject("metrics"));

                for (String pKey : params.keySet()) {
                    String dIndexStr = dMappings.map(pKey);
                    String mIndexStr = mMappings.map(pKey);

                    if (dIndexStr != null) {
                        try {
                            Integer dIndex = Integer.parseInt(dIndexStr);
                            hitBuilder.setCustomDimension(dIndex, params.get(pKey));
                        } catch (Exception e) {
                            log.e("invalid dimension : " + pKey);
                        }
                    }
                    if (mIndexStr != null) {
                        try {
                            Integer mIndex = Integer.parseInt(mIndexStr);
                            hitBuilder.setCustomMetric(mIndex, Long.parseLong(params.get(pKey)));
                        } catch (Exception e) {
                            log.e("invalid metric : " + pKey);
                        }
                    }
                }
            }
            sendEvents(key, key, key, null, hitBuilder);
        }
        log.d("Google Analytics : event reported");
    }

    /**
     * Passes supportOptOut (default true) ANDed with the opt-out service's usage-tracking flag;
     * when supportOptOut is false, app opt-out is always switched off.
     */
    private void setAppOptOut() {
        GoogleAnalytics gaInstance = GoogleAnalytics.getInstance(getGalnofenContext().getContext().getApplicationContext());
        gaInstance.setAppOptOut(getEnvars().optBoolean("supportOptOut", true) && getGalnofenServices().getOptOut().getUsageTracking());
    }

    @Override
    public void onNewSessionStart() {
        // Ignored.
    }

    @Override
    public void onStart(Activity activity) {
        // Report the activity as a screen view
        sendView(activity.getClass().getSimpleName());
    }

    @Override
    public void onStop(Activity activity) {
        // Send an app view flagged to start a new session
        if (tracker != null) {
            tracker.send(new HitBuilders.AppViewBuilder().setNewSession().build());
        }
    }

    /**
     * Calls the singleton directly without checking the tracker, so it runs even if tracker setup
     * failed.
     */
    @Override
    public void onDestroy(Activity activity) {
        // Dispatch cached hits
        GoogleAnalytics.getInstance(getGalnofenContext().getContext().getApplicationContext()).dispatchLocalHits();
    }

    /**
     * Re-evaluates the combined opt-out flag whenever the user's opt-out settings change.
     */
    @Override
    public void onOptOutChange() {
        setAppOptOut();
    }
}
