/*
 * Builds the content view for a webview takeover and reports its lifecycle through the takeover
 * request's callback. load() picks a path from the configuration: a native GET or POST builds a
 * WebView on the UI thread, a GET marked for the external browser hands the URL to an external
 * link handler, and an API method asks the ApiManager, whose answer later arrives in onApiResponse
 * and yields either an image view or a WebView. The built view waits in contentView until
 * onContentViewReady, which the WebView's progress listener triggers through the CallbackCenter.
 * That method passes the view to onTakeoverLoad and may start GalnofenActivity. The handler
 * registers with the CallbackCenter when constructed and removes that registration on failure, on
 * dismissal, or when no built-in view is shown.
 */
package galnofen.android.plugins.webview;

import android.app.Activity;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import galnofen.android.GalnofenException;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiManager;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.callback.Channel;
import galnofen.android.core.method.MethodHandlerRegistry;
import galnofen.android.core.ui.GalnofenActivity;
import galnofen.android.core.ui.GalnofenActivityMetadata;
import galnofen.android.core.ui.GalnofenContentViewCallback;
import galnofen.android.core.ui.GalnofenWebImageView;
import galnofen.android.core.ui.GalnofenWebViewConfiguration;
import galnofen.android.downloadmanager.DownloadManager;
import galnofen.android.plugins.WebviewPlugin;
import galnofen.android.takeover.exception.TakeoverException;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.util.LinkHanlder;
import galnofen.android.util.Logger;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

/**
 * Receives API results, activity events and content-view readiness for one takeover, because the
 * constructor registers it with the CallbackCenter under the takeover's channel.
 */
public class WebViewHandler implements WebviewPlugin.WebViewApiHandlerCallback, GalnofenActivity.GalnofenActivityCallback,
    GalnofenContentViewCallback
{
    private static final Logger LOGGER = new Logger(WebViewHandler.class);

    private final TakeoverRequest takeoverRequest;
    private final String takeoverId;
    private final GalnofenWebViewConfiguration galnofenWebViewConfiguration;
    /**
     * Set inside a UI-thread runnable or in onApiResponse, then read and cleared by
     * onContentViewReady; it is null again after a failed API response.
     */
    private View contentView;

    /**
     * Collaborators are held weakly so this handler does not keep them alive; a cleared reference
     * yields null, which is why the CallbackCenter and ApiManager are checked before each use.
     */
    private final WeakReference<CallbackCenter> callbackCenterRef;
    private final WeakReference<ApiManager> apiManagerRef;
    private final WeakReference<MethodHandlerRegistry> methodHandlerRegistryRef;
    private final WeakReference<DownloadManager> downloadManagerRef;

    public WebViewHandler(TakeoverRequest takeoverRequest, GalnofenWebViewConfiguration galnofenWebViewConfiguration,
        CallbackCenter callbackCenter, ApiManager apiManager, MethodHandlerRegistry methodHandlerRegistry,
        DownloadManager downloadManager)
    {
        this.takeoverRequest = takeoverRequest;
        this.downloadManagerRef = new WeakReference<DownloadManager>(downloadManager);
        takeoverId = takeoverRequest.getTakeoverId();
        this.galnofenWebViewConfiguration = galnofenWebViewConfiguration;
        this.callbackCenterRef = new WeakReference<CallbackCenter>(callbackCenter);
        this.apiManagerRef = new WeakReference<ApiManager>(apiManager);
        this.methodHandlerRegistryRef = new WeakReference<MethodHandlerRegistry>(methodHandlerRegistry);

        // Without this registration, API responses and the WebView's readiness signal could not be
        // routed back to this instance.
        if (callbackCenterRef.get() != null)
        {
            callbackCenterRef.get().addCallback(this, this.takeoverRequest.getChannel());
        }
    }

    /**
     * Starts producing the view; completion is asynchronous for every path except the external
     * browser one, which finishes within this call.
     */
    public void load()
    {
        if (galnofenWebViewConfiguration.shouldUseNativeHttpMethod())
        {
            if ("GET".equals(galnofenWebViewConfiguration.getMethod()))
            {
                // onTakeoverLoad runs first so the listener can set isShowBuiltInView; only then
                // is the takeover dismissed and the URL opened outside the app. A listener asking
                // for a custom view fails, since this path never creates one.
                if (galnofenWebViewConfiguration.isOpenInExternalBrowser())
                {
                    takeoverRequest.getCallback().onTakeoverLoad(takeoverRequest.getTakeoverEvent(),
                        takeoverRequest.getTakeoverResponse());

                    if (takeoverRequest.getTakeoverResponse().isShowBuiltInView())
                    {
                        takeoverRequest.getCallback().onTakeoverDismiss(takeoverRequest.getTakeoverEvent());

                        try
                        {
                            new LinkHanlder.ExternalLinkHandler(null, takeoverRequest.getTakeoverEvent().getActivity(),
                                takeoverId, !galnofenWebViewConfiguration.hasActivityHistory(), callbackCenterRef)
                                .handleLink(galnofenWebViewConfiguration.getUrl(), null);
                        }
                        catch (GalnofenException e)
                        {
                            TakeoverException exception = new TakeoverException(e);
                            takeoverRequest.getTakeoverEvent().addException(exception);
                            takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), exception);
                        }
                    }
                    else
                    {
                        fail(new TakeoverException("Open in external browser do not support custom view"));
                    }

                    // No view is built here, so onContentViewReady will never arrive to
                    // unregister; the registration is dropped now.
                    if (callbackCenterRef.get() != null)
                    {
                        callbackCenterRef.get().removeCallback(this, takeoverRequest.getChannel());
                    }
                }
                else
                {
                    // Every WebView path turns off wrap-content for the view style before
                    // building.
                    galnofenWebViewConfiguration.getGalnofenViewStyle().setShouldWrapContent(false);
                    final String url = galnofenWebViewConfiguration.getUrlWithExtraParams();

                    // The WebView is created and assigned on the UI thread, so contentView is
                    // filled later; readiness comes from that WebView's progress callback, which
                    // can only follow this assignment.
                    takeoverRequest.getTakeoverEvent().getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            WebView webView = newWebView(takeoverRequest.getTakeoverEvent().getActivity(), takeoverId,
                                galnofenWebViewConfiguration, methodHandlerRegistryRef.get(), callbackCenterRef);

                            webView.loadUrl(url, galnofenWebViewConfiguration.getHttpHeaderInterpolated());
                            LOGGER.d("GET url: " + url + "with http header: "
                                + galnofenWebViewConfiguration.getHttpHeaderInterpolated());

                            contentView = webView;
                        }
                    });
                }
            }
            else if ("POST".equals(galnofenWebViewConfiguration.getMethod()))
            {
                galnofenWebViewConfiguration.getGalnofenViewStyle().setShouldWrapContent(false);
                // POST uses the bare URL without extra params; the interpolated payload becomes
                // the request body instead.
                final String url = galnofenWebViewConfiguration.getUrl();

                takeoverRequest.getTakeoverEvent().getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        WebView webView = newWebView(takeoverRequest.getTakeoverEvent().getActivity(), takeoverId,
                            galnofenWebViewConfiguration, methodHandlerRegistryRef.get(), callbackCenterRef);
                        // The payload string is encoded to UTF-8 bytes because postUrl takes a raw
                        // body.
                        webView.postUrl(url, EncodingUtils.getBytes(
                            galnofenWebViewConfiguration.getHttpPayloadInterpolated(), "UTF-8"));
                        LOGGER.d("POST url: " + url + "with http payload: "
                            + galnofenWebViewConfiguration.getHttpPayloadInterpolated());

                        contentView = webView;
                    }
                });
            }
        }
        else if (galnofenWebViewConfiguration.shouldUseApiMethod())
        {
            // The request runs through the ApiManager; the result comes back through onApiResponse
            // or onApiFailed on this registered handler.
            if (apiManagerRef.get() != null)
            {
                try
                {
                    JSONObject event = new JSONObject();
                    // The event object is attached only when the takeover has an event name. For
                    // example, event "open" with no cargo gives {"ev":"open","params":{}}.
                    // JSONObject.put returns the same object, so takeoverId and event are written
                    // into the configuration's own params.
                    if (takeoverRequest.getTakeoverEvent().getEvent() != null)
                    {
                        event.put("ev", takeoverRequest.getTakeoverEvent().getEvent());

                        if (takeoverRequest.getTakeoverEvent().getCargo() != null)
                        {
                            event.put("params", takeoverRequest.getTakeoverEvent().getCargo());
                        }
                        else
                        {
                            event.put("params", new JSONObject());
                        }

                        apiManagerRef.get().execute(
                            galnofenWebViewConfiguration.getMethod(),
                            galnofenWebViewConfiguration.getApiParams().put("takeoverId", takeoverId)
                                .put("event", event));
                    }
                    else
                    {
                        apiManagerRef.get().execute(
                            galnofenWebViewConfiguration.getMethod(),
                            galnofenWebViewConfiguration.getApiParams().put("takeoverId", takeoverId));
                    }
                }
                catch (Exception e)
                {
                    // Any exception here, including JSON errors, ends the takeover through fail().
                    fail(new TakeoverException(e));
                }
            }
            else
            {
                fail(new TakeoverException("no api manager"));
            }
        }
        else
        {
            // Neither native nor API method is configured; the failure is logged and reported
            // directly through the takeover callback.
            TakeoverException e = new TakeoverException("Webview was configured with unknown method");
            LOGGER.d(e);
            takeoverRequest.getTakeoverEvent().addException(e);
            takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), e);
        }
    }

    /**
     * Turns the API payload into a view: viewType "image" gives an image view, and any other
     * value, null included, gives a WebView loading the returned URL.
     */
    @Override
    public void onApiResponse(Api api, ApiPayload apiPayload)
    {
        try
        {
            String viewType = apiPayload.getApiParams().getParamAsString("viewType");
            boolean enableHmi = apiPayload.getApiParams().getParamTraverse("enableHmi").asBoolean(false);

            // enableHmi can only switch method invocation on, never off. It must run before
            // newWebView, whose link handler reads the flag once at creation.
            if ((galnofenWebViewConfiguration.isUseMethodInvocation() == false) && (enableHmi == true))
            {
                galnofenWebViewConfiguration.setUseMethodInvocation(true);
            }

            String url = apiPayload.getApiParams().getParamAsString("url");
            JSONObject styleConf = apiPayload.getApiParams().getParamAsJson("style");
            // The style is merged before the URL check, so even a response that then fails for a
            // missing URL has already altered the view style.
            galnofenWebViewConfiguration.getGalnofenViewStyle().mergeConfig(styleConf);

            if (url == null)
            {
                throw new TakeoverException("Webview API response missing required resource");
            }

            // Taps on the image go through an HmiLinkHandler wrapping an external-link handler for
            // the optional link; the image loads from this thread, not through runOnUiThread.
            if ("image".equals(viewType))
            {
                String link = apiPayload.getApiParams().getParamAsString("link");
                JSONObject cargo = apiPayload.getApiParams().getParamAsJson("cargo");
                String checksum = apiPayload.getApiParams().getParamAsString("checksum");
                String fileName = apiPayload.getApiParams().getParamAsString("fileName");

                GalnofenWebImageView imageView = newImageView(takeoverRequest.getTakeoverEvent().getActivity(),
                    callbackCenterRef, downloadManagerRef, takeoverId, fileName, url, checksum, cargo,
                    new LinkHanlder.HmiLinkHandler(new LinkHanlder.ExternalLinkHandler(null,
                        takeoverRequest.getTakeoverEvent().getActivity(), takeoverId, false, callbackCenterRef), false,
                        true, takeoverId, methodHandlerRegistryRef.get()),
                    link);

                contentView = imageView;

                LOGGER.d("Load Image: url:" + url);
                imageView.loadImage();
            }
            else
            {
                galnofenWebViewConfiguration.getGalnofenViewStyle().setShouldWrapContent(false);

                final String finalUrl = url;
                takeoverRequest.getTakeoverEvent().getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        WebView webView = newWebView(takeoverRequest.getTakeoverEvent().getActivity(), takeoverId,
                            galnofenWebViewConfiguration, methodHandlerRegistryRef.get(), callbackCenterRef);

                        contentView = webView;

                        LOGGER.d("GET url: " + finalUrl);
                        // Unlike the native GET path, no extra params or HTTP headers are added
                        // here.
                        webView.loadUrl(finalUrl);
                    }
                });
            }
        }
        catch (Exception e)
        {
            // Clearing the field prevents a stale or partly built view from being delivered later.
            contentView = null;
            fail(new TakeoverException(e));
        }
    }

    @Override
    public void onApiFailed(Api api, ApiPayload apiPayload)
    {
        fail(new TakeoverException("Webview API failed"));
    }

    /**
     * Takes the pending view and clears the field, so a repeated call delivers null rather than
     * the same view twice.
     */
    @Override
    public void onContentViewReady()
    {
        View view = contentView;
        contentView = null;

        // The view sits on the response only while onTakeoverLoad runs, then is removed so the
        // response does not keep holding it.
        takeoverRequest.getTakeoverResponse().setCustomView(view);
        takeoverRequest.getCallback().onTakeoverLoad(takeoverRequest.getTakeoverEvent(),
            takeoverRequest.getTakeoverResponse());
        takeoverRequest.getTakeoverResponse().setCustomView(null);

        // With the built-in view, the registration stays so GalnofenActivity can report dismissal
        // or failure here; otherwise nothing more will arrive, so it is removed, looking up the
        // channel by takeoverId.
        if (takeoverRequest.getTakeoverResponse().isShowBuiltInView())
        {
            GalnofenActivityMetadata metadata = new GalnofenActivityMetadata(
                galnofenWebViewConfiguration.getGalnofenViewStyle(), view, callbackCenterRef);

            Activity activity = takeoverRequest.getTakeoverEvent().getActivity();
            GalnofenActivity.start(metadata, takeoverId, activity);
        }
        else
        {
            if (callbackCenterRef.get() != null)
            {
                callbackCenterRef.get().removeCallback(this, callbackCenterRef.get().getChannel(takeoverId));
            }
        }
    }

    @Override
    public void onContentViewFail(GalnofenException e)
    {
        fail(e);
    }

    /**
     * Wraps the error in a new TakeoverException for the listener, then unregisters this handler
     * by takeoverId.
     */
    private void fail(GalnofenException e)
    {
        takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), new TakeoverException(e));
        if (callbackCenterRef.get() != null)
        {
            callbackCenterRef.get().removeCallback(this, takeoverId);
        }
    }

    /**
     * Adjusted bounds with CENTER_INSIDE keep the image's aspect ratio and fit it within the view
     * without upscaling.
     */
    public static GalnofenWebImageView newImageView(Activity activity,
        WeakReference<CallbackCenter> callbackCenterRef, WeakReference<DownloadManager> downloadManagerRef,
        String id, String fileName, String url, String checksum, JSONObject cargo,
        LinkHanlder.AbstractLinkHandler linkHandler, String link)
    {
        GalnofenWebImageView galnofenWebImageView = new GalnofenWebImageView(activity, callbackCenterRef,
            downloadManagerRef, id, fileName, url, checksum, cargo, linkHandler, link);
        galnofenWebImageView.setAdjustViewBounds(true);
        galnofenWebImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        return galnofenWebImageView;
    }

    /**
     * Builds a configured WebView without loading anything; since it constructs an Android
     * WebView, callers here invoke it on the UI thread.
     */
    public static WebView newWebView(final Activity activity, final String takeoverId,
        final GalnofenWebViewConfiguration galnofenWebViewConfiguration, final MethodHandlerRegistry methodHandlerRegistry,
        final WeakReference<CallbackCenter> callbackCenterRef)
    {
        WebView webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient()
        {

            // One link-handler chain per WebView, nesting web, HMI and external handlers;
            // isUseMethodInvocation is read once here, so later changes to the configuration do
            // not affect this WebView.
            LinkHanlder.AbstractLinkHandler linkHandler = new LinkHanlder.WebLinkHandler(
                new LinkHanlder.HmiLinkHandler(new LinkHanlder.ExternalLinkHandler(null,
                activity, takeoverId, false, callbackCenterRef), true, galnofenWebViewConfiguration
                .isUseMethodInvocation(), takeoverId, methodHandlerRegistry));

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                boolean overridedLoading;
                try
                {
                    // The current page's host is passed so the handler can compare it with the
                    // target; before the first page loads it is null.
                    if (view.getUrl() != null)
                    {
                        overridedLoading = linkHandler.handle(url, Uri.parse(view.getUrl()).getHost());
                    }
                    else
                    {
                        overridedLoading = linkHandler.handle(url, null);
                    }
                }
                catch (Exception e)
                {
                    // On any handler error the WebView loads the URL itself, since returning false
                    // does not override loading.
                    LOGGER.d(e);
                    overridedLoading = false;
                }

                return overridedLoading;
            }
        });

        webView.setWebChromeClient(new WebChromeClient()
        {
            private Logger logger = new Logger(WebChromeClient.class);
            private boolean reported = false;

            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                // Readiness fires once, at the first progress above 95 (so 96 to 100), and the
                // flag blocks repeats. It reaches whichever GalnofenContentViewCallback is
                // registered on the takeover's channel, normally the handler that built this view.
                if ((newProgress > 95) && (reported == false))
                {
                    reported = true;
                    try
                    {
                        if (callbackCenterRef.get() != null)
                        {
                            Channel channel = callbackCenterRef.get().getChannel(takeoverId);
                            if (channel != null)
                            {
                                callbackCenterRef.get()
                                    .getCallback(GalnofenContentViewCallback.class, channel).onContentViewReady();
                            }
                        }
                        else
                        {
                            LOGGER.d("callbackcenter is null");
                        }
                        // Replacing the chrome client drops this progress listener and cancels
                        // every JavaScript alert; returning true means no dialog is shown.
                        view.setWebChromeClient(new WebChromeClient()
                        {
                            @Override
                            public boolean onJsAlert(WebView view, String url, String message, JsResult result)
                            {
                                result.cancel();
                                return true;
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        logger.d(e);
                    }
                }
            }
        });

        // For non-scrollable styles, drag moves are consumed so the page cannot scroll, while taps
        // and other touch events still reach it.
        if (galnofenWebViewConfiguration.getGalnofenViewStyle().isScrollable() == false)
        {
            webView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    return motionEvent.getAction() == MotionEvent.ACTION_MOVE;
                }
            });
        }

        // JavaScript is needed for page scripts, the cache follows normal HTTP rules, and
        // scrollbars are hidden and overlaid so they take no layout space.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        return webView;
    }

    /**
     * Called when GalnofenActivity closes, for a back press or otherwise; the takeover is reported
     * dismissed and the handler unregisters.
     */
    @Override
    public void onGalnofenActivityDismiss(boolean isBackPressed)
    {
        takeoverRequest.getCallback().onTakeoverDismiss(takeoverRequest.getTakeoverEvent());
        if (callbackCenterRef.get() != null)
        {
            callbackCenterRef.get().removeCallback(this, takeoverId);
        }
    }

    /**
     * Activity failures end the takeover the same way as content failures.
     */
    @Override
    public void onGalnofenActivityFail(GalnofenException e)
    {
        fail(e);
    }
}
