/*
 * Registers the device for push with the sender ids from envars, keeps the token in the Store and
 * reports it to the backend through two API handlers. Each envars load or update calls register,
 * which does nothing once a registrationId is stored; Service later calls back onRegister,
 * onRegisterError, onUnregister or onUnRecoverableError. On register or unregister the token is
 * saved under the handler's API method name and start() sends it. A successful response removes
 * that entry, so a send still pending is tried again by the start() calls in init. onCreate picks
 * up a push that opened the activity and routes its link and body.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.GalnofenException;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiManager;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.ApiRequest;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.core.messages.MessageRouter;
import galnofen.android.core.method.MethodRouter;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.core.plugin.interfaces.SystemPlugin;
import galnofen.android.core.services.Store;
import galnofen.android.core.task.Countdown;
import galnofen.android.core.task.Task;
import galnofen.android.pushnotification.google.GooglePushNotificationCallback;
import galnofen.android.pushnotification.google.Service;
import galnofen.android.pushnotification.google.exception.GooglePushRegistrationException;
import galnofen.android.pushnotification.impl.google.Utility;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Plugin(preload = true, version = "1.1")
public class GooglepushPlugin extends BasePlugin implements galnofen.android.core.plugin.interfaces.Plugin, SystemPlugin, EnvarsLifecycleCallback, ActivityLifecycleCallback {
    private static final Logger log = new Logger(GooglepushPlugin.class);

    /**
     * Each handler keeps a pending token in the Store under its own API method name until the
     * backend accepts it.
     */
    private GenericGCMRegistrationApiHandlers setPushTokenApiHandler;
    private GenericGCMRegistrationApiHandlers unsetPushTokenApiHandler;

    private final AtomicReference<ArrayList<JSONObject>> pushMessageBuffer = new AtomicReference<ArrayList<JSONObject>>(new ArrayList<JSONObject>());

    /**
     * True from onCreate or onStart until onStop or onDestroy, and read through
     * canHandlePmiFromReceiever.
     */
    AtomicBoolean canHandle = new AtomicBoolean();
    /**
     * Delay given to Countdown before the next registration retry; it starts at 3 and grows by 3
     * per error, up to 30.
     */
    private AtomicInteger retryBackoff = new AtomicInteger(3);

    /**
     * Registers both handlers, then start() sends any token still stored as pending for each
     * method. The device and manifest checks run afterwards.
     */
    @Override
    public void init() {
        setPushTokenApiHandler = new GenericGCMRegistrationApiHandlers("setPushToken", this.getGalnofenServices().getStore(), "pushToken", this);
        unsetPushTokenApiHandler = new GenericGCMRegistrationApiHandlers("unsetPushToken", this.getGalnofenServices().getStore(), "pushToken", this);
        this.getGalnofenServices().getApiHandlerRegistry().registerApiHandler(setPushTokenApiHandler);
        this.getGalnofenServices().getApiHandlerRegistry().registerApiHandler(unsetPushTokenApiHandler);

        setPushTokenApiHandler.start(this.getGalnofenServices().getApiManager());
        unsetPushTokenApiHandler.start(getGalnofenServices().getApiManager());

        Utility.checkDevice(getGalnofenContext().getContext());
        Utility.checkManifest(getGalnofenContext().getContext());
    }

    /**
     * Supplies no default envars, so senderIds can only come from loaded envars.
     */
    @Override
    public JSONObject getDefaultEnvars() throws JSONException {
        return null;
    }


    /**
     * The launching intent is checked for a galnofen+push id only on a fresh create, not a
     * restore. The matching intent is taken out of Service.pendingPushIntents and the extra is
     * removed, so the same push is not routed twice. All notifications are cancelled before the
     * push extras are turned into JSON and handled. Any error is logged and creation still
     * continues.
     */
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        if( savedInstanceState == null ) {
            Intent intent = activity.getIntent();
            try {
                String id = intent.getStringExtra("galnofen+push");
                Intent pushIntent = null;
                if( id != null ) {
                    pushIntent = Service.pendingPushIntents.get(id);
                    Service.pendingPushIntents.remove(id);
                }
                if( pushIntent != null && pushIntent.getExtras() != null ) {
                    NotificationManager man = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    man.cancelAll();

                    intent.removeExtra("galnofen+push");

                    JSONObject json = JsonHelper.fromBundle(pushIntent.getExtras());

                    handlePmi(json);
                }
            } catch(Throwable t) {
                log.e("error", t);
            }
        }

        canHandle.set(true);

        super.onCreate(activity, savedInstanceState);
    }

    public Boolean canHandlePmiFromReceiever(){
        return canHandle.get();
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
    }

    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
    }

    @Override
    public void onStart(Activity activity) {
        canHandle.set(true);
        super.onStart(activity);
    }

    @Override
    public void onStop(Activity activity) {
        canHandle.set(false);
        super.onStop(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        canHandle.set(false);
        super.onDestroy(activity);
    }

    /**
     * Tries registration again on every envars change; failures such as an empty senderIds list
     * are only logged at debug level.
     */
    @Override
    public void onEnvarsUpdate() {
        try {
            this.register(this.getGalnofenContext().getContext(), this.getSenderIds());
        } catch (Throwable e) {
            log.d("Cannot Register GCM:" + e);
        }
    }


    @Override
    public void onEnvarsLoad() {
        this.onEnvarsUpdate();
    }

    /**
     * Entries that can't be read as strings are logged and skipped, and a missing array yields an
     * empty list.
     */
    public ArrayList<String> getSenderIds() throws JSONException {
        JSONArray arr = this.getEnvars().optJSONArray("senderIds");

        ArrayList<String> list = new ArrayList<String>();
        if( arr != null ) {
            for( int i=0; i<arr.length(); i++ ) {
                try {
                    list.add(arr.getString(i));
                } catch(JSONException e) {
                    log.e(e);
                }
            }
        }
        return list;
    }

    /**
     * If the payload carries galnofen.notification.link, that URI is routed as a method call. The
     * galnofen section is then removed from the caller's JSON object, and the rest is wrapped as
     * {ty: "p", body: payload} and routed as a message.
     */
    public void handlePmi(JSONObject json) {
        String stringUri = JsonHelper.traverse(json, "galnofen", "notification", "link").asString(null);
        if (stringUri != null) {
            try {
                Uri url = Uri.parse(stringUri);
                if (url != null) {
                    MethodRouter.routePmi(url, this.getGalnofenServices().getMethodHandlerRegistry());
                }
            } catch (Throwable e) {
                log.e(e);
            }
        }

        try {
            json.remove("galnofen");
            JSONObject j = new JSONObject();
            j.put("ty", "p");
            j.put("body", json);
            MessageRouter.routeMessage(j, this.getGalnofenServices().getMessageHandlerRegistry());
        } catch( JSONException e ) {
            log.e(e);
        }
    }

    public String getRegistrationId() {
        return (String)this.getGalnofenServices().getStore().get("registrationId", this);
    }

    /**
     * Skips when a registrationId is already stored. Otherwise the sender ids are joined with
     * commas, e.g. [a, b] becomes "a,b", and passed to Service.register; the result arrives later
     * through the callbacks below.
     */
    public void register(Context context, ArrayList<String> senderIds) throws GalnofenException {
        if( this.getGalnofenServices().getStore().get("registrationId", this) != null ) {
            log.v("Push User already registered");
        } else {
            if( senderIds == null || senderIds.size() == 0 ) {
                throw new IllegalArgumentException("No senderIds");
            }

            StringBuilder builder = new StringBuilder(senderIds.get(0));
            for( int i=1; i<senderIds.size(); i++ ) {
                builder.append(',').append(senderIds.get(i));
            }
            String flatSenderIds = builder.toString();

            log.d("Registering app " + context.getPackageName() + " of senders " + flatSenderIds);

            Service.register(context, flatSenderIds);
        }
    }

    /**
     * Stores the token both as the registration id and as the pending value for setPushToken, then
     * start() sends it; the pending entry is cleared once the API responds with success.
     */
    public void onRegister(String pushToken) {
        this.getGalnofenServices().getStore().save("registrationId", pushToken, this);
        this.getGalnofenServices().getStore().save(setPushTokenApiHandler.getApiMethod(), pushToken, this, true);
        setPushTokenApiHandler.start(this.getGalnofenServices().getApiManager());

        GooglePushNotificationCallback cb = this.getGalnofenServices().getCallbackCenter().getCallback(GooglePushNotificationCallback.class);
        cb.onGooglePushRegister(pushToken, null);
    }

    /**
     * Schedules another register attempt after the current backoff and raises the next one by 3,
     * capped at 30, so delays run 3, 6, 9 up to 30, then stay at 30. A retry that throws calls
     * back here, so attempts keep going at the capped delay.
     */
    public void onRegisterError(String error) {
        int currentBackoff = this.retryBackoff.get();
        this.retryBackoff.set(Math.min(currentBackoff + 3, 30));
        runTask(new Task(new Countdown(currentBackoff)){
            @Override
            public String getName() {
                return "googlePushRetry";
            }
            @Override
            protected void execute() {
                try {
                    register(getGalnofenContext().getContext(), getSenderIds());
                } catch (Exception e) {
                    log.e(e);
                    onRegisterError("Retry Error " +  e.toString());
                }
            }
        });
    }


    /**
     * Reports the failure to the callback with a null token; no retry is scheduled here.
     */
    public void onUnRecoverableError(String error) {
        GooglePushNotificationCallback cb = this.getGalnofenServices().getCallbackCenter().getCallback(GooglePushNotificationCallback.class);
        cb.onGooglePushRegister(null, new GooglePushRegistrationException(error));
    }

    /**
     * Clears the registration id, so the next register call registers again, and queues the old
     * token for unsetPushToken.
     */
    public void onUnregister(String pushToken) {
        this.getGalnofenServices().getStore().remove("registrationId", this);
        this.getGalnofenServices().getStore().save(unsetPushTokenApiHandler.getApiMethod(), pushToken, this, true);
        unsetPushTokenApiHandler.start(this.getGalnofenServices().getApiManager());

        GooglePushNotificationCallback cb = this.getGalnofenServices().getCallbackCenter().getCallback(GooglePushNotificationCallback.class);
        cb.onGooglePushUnregister(pushToken, null);
    }

    /**
     * Sends a stored token to one API method. The Store entry keyed by the method name is the
     * pending value: start() sends it and a successful response removes it.
     */
    class GenericGCMRegistrationApiHandlers extends BaseApiHandler {
        private int retryBackoff = 30;
        private int retryBackoffProgression = 1;

        private final String method;
        private final Store store;
        private final String key;
        private final Object storeContext;

        GenericGCMRegistrationApiHandlers(String method, Store store, String key, Object storeContext) {
            this.method = method;
            this.store = store;
            this.key = key;
            this.storeContext = storeContext;
        }

        /**
         * Does nothing when no value, or an empty one, is stored; otherwise the value is sent as a
         * JSON object under key.
         */
        public void start(ApiManager manager) {
            String value = (String)this.store.get(this.getApiMethod(), this.storeContext);
            if( value != null && !value.equals("") ) {
                try {
                    JSONObject param = new JSONObject();
                    param.putOpt(key, value);
                    manager.execute(this.getApiMethod(), param);
                } catch(Exception e) {
                    log.e(e);
                }
            }
        }

        @Override
        public String getApiMethod() {
            return this.method;
        }

        /**
         * Removing the entry stops later start() calls from sending the token again.
         */
        @Override
        public void handleResponse(Api api, ApiPayload apiPayload) {
            log.d("%s api success %s", getApiMethod(), api.getApiResponse());
            this.store.remove(getApiMethod(), this.storeContext);
        }

        /**
         * Allows one more attempt each time and adds 1 to the payload's nextAttempt, capped at 30;
         * e.g. 29 becomes 30 and 30 stays 30.
         */
        @Override
        public ApiRequest handleRetry(ApiPayload retryApiPayload) {
            retryApiPayload.setAttemptsRemaining(1);
            retryApiPayload.setNextAttempt(Math.min(retryApiPayload.getNextAttempt() + this.retryBackoffProgression, this.retryBackoff));
            return super.handleRetry(retryApiPayload);
        }

        /**
         * Only logs; the pending entry stays in the Store, so the next start() sends it again.
         */
        @Override
        public void handleFailure(Api api, ApiPayload apiPayload) {
            log.d("%s api fail %s", getApiMethod(), api.getApiResponse());
        }
    }
}
