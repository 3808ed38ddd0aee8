/*
 * Tests what the game's Galnofen wrapper calls lead to: takeover pages, the external browser,
 * full-screen images, the offer wall, the banner ad and plain events. Each test starts the game
 * with a Recorder set as the callback, calls a wrapper method, then checks the started intents,
 * the views the takeover activity shows, and the ordered list of callbacks. A takeover's activity
 * is not started by itself; shown() builds it from the intent the game asked for, and close()
 * backs out of it, which produces the dismiss and end callbacks.
 */
package com.bririfen.google.garfieldsAdventures;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.bririfen.google.garfieldsAdventures.galnofen.GarfieldGalnofenWrapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import galnofen.android.Galnofen;
import galnofen.android.appevent.AppEventCallback;
import galnofen.android.bannerad.BannerAdCallback;
import galnofen.android.bannerad.BannerAdEvent;
import galnofen.android.bannerad.BannerAdResponse;
import galnofen.android.bannerad.exception.BannerAdException;
import galnofen.android.core.ui.GalnofenActivity;
import galnofen.android.core.ui.GalnofenWebImageView;
import galnofen.android.takeover.TakeoverCallback;
import galnofen.android.takeover.TakeoverEvent;
import galnofen.android.takeover.TakeoverResponse;
import galnofen.android.takeover.exception.TakeoverException;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The takeovers, banner ad and events the game reports through GarfieldGalnofenWrapper.
 */
@Config(shadows = ShadowLoadingWebView.class)
public class TakeoverTest extends GameTestCase {
	/**
	 * The Recorder's callbacks, stored as "<kind> <event>" in the order they came.
	 */
	private final List<String> calls = new ArrayList<String>();
	/**
	 * Set by start(); the banner test looks up its layout in this activity.
	 */
	private Activity game;

	@Test
	public void contactUsShowsItsPageInTheTakeoverActivityUntilClosed() {
		start();
		GarfieldGalnofenWrapper.showContactUsWebPage();
		ActivityController<GalnofenActivity> shown = shown();
		assertEquals("https://support.example.com/garfieldsadventures?app=com.bririfen.google.garfieldsAdventures&version=1.0&device="
				+ Build.MODEL + "&os=" + Build.VERSION.RELEASE, shadowOf((WebView) view(shown)).getLastLoadedUrl());
		// The test waits for the native side to be re-enabled, so the callbacks up to load have
		// arrived.
		waitForNativeCall("enableOperation()");
		assertEquals(asList("event customersupport", "start customersupport", "load customersupport"), calls);

		// dismiss and end come only once the takeover's activity is closed.
		close(shown);
		assertEquals(asList("event customersupport", "start customersupport", "load customersupport",
				"dismiss customersupport", "end customersupport"), calls);
	}

	@Test
	public void moreAppsOpensTheExternalBrowserWithoutHistory() {
		start();
		GarfieldGalnofenWrapper.showMoreAppsWebPage();
		// More apps starts no takeover activity. It opens the browser intent directly, and all
		// five callbacks run without any close.
		Intent browser = shadowOf(application()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://apps.example.com/bririfen", browser.getDataString());
		assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
		waitForNativeCall("enableOperation()");
		assertEquals(asList("event moreapps", "start moreapps", "load moreapps", "dismiss moreapps", "end moreapps"), calls);
	}

	@Test
	public void fullScreenFeatureShowsTheServersImageWhoseClickFollowsItsLink() throws Exception {
		start();
		GarfieldGalnofenWrapper.showFullScreenAds();
		ActivityController<GalnofenActivity> shown = shown();
		List<JSONObject> webviewCalls = server.getCalls("webview");
		// The params of the last webview call to the server carry the event name and the kind of
		// view asked for.
		JSONObject sent = webviewCalls.get(webviewCalls.size() - 1).getJSONObject("params");
		assertEquals("Feature", sent.getJSONObject("event").getString("ev"));
		assertEquals("image", sent.getString("viewType"));
		GalnofenWebImageView image = (GalnofenWebImageView) view(shown);
		assertNotNull(image.getDrawable());

		image.performClick();
		// Clicking the image opens the feature's page on the local server as a started activity.
		assertEquals("http://127.0.0.1:18620/api/pages/Feature", shadowOf(application()).getNextStartedActivity().getDataString());
		close(shown);
		assertEquals(asList("event Feature", "start Feature", "load Feature", "dismiss Feature", "end Feature"), calls);
	}

	@Test
	public void offerWallPostsItsPayloadInTheTakeoverActivity() {
		start();
		GarfieldGalnofenWrapper.showOfferWall();
		WebView page = (WebView) view(shown());
		assertEquals("https://offers.example.com/garfieldsadventures", shadowOf(page).getLastLoadedUrl());
		// The offer wall loads its URL with a POST body, and this shadow keeps that body.
		assertEquals("app=com.bririfen.google.garfieldsAdventures&version=1.0&locale=" + Locale.getDefault(),
				new String(((ShadowLoadingWebView) shadowOf(page)).getLastPostData(), StandardCharsets.UTF_8));
		// Nothing closes the activity, so the list ends at load.
		assertEquals(asList("event Offers", "start Offers", "load Offers"), calls);
	}

	@Test
	public void offlineTheGameHearsThereIsNoNetworkInsteadOfATakeover() {
		start();
		setOnline(false);
		GarfieldGalnofenWrapper.showContactUsWebPage();
		GarfieldGalnofenWrapper.showMoreAppsWebPage();
		GarfieldGalnofenWrapper.showOfferWall();
		// The offer wall reports specialOffers, and the test waits for it as the last of the
		// three. Contact us and more apps each report GameTitleMenu once, so the count is 2, and
		// no callback is made.
		waitForNativeCall("noNetworkCallback(specialOffers)");
		assertEquals(2, nativeCalls().stream().filter(call -> call.equals("noNetworkCallback(GameTitleMenu)")).count());
		assertEquals(asList(), calls);
	}

	@Test
	public void bannerAdIsLoadedAtTheBottomOfItsBannerLayout() {
		start();
		GarfieldGalnofenWrapper.showBannerAds();
		// The banner is checked inside the second child of the activity's content view.
		ViewGroup bannerLayout = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(1);
		waitFor("the banner in the game's layout", () -> bannerLayout.getChildCount() == 1);
		WebView banner = (WebView) bannerLayout.getChildAt(0);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) banner.getLayoutParams();
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, params.width);
		assertEquals("https://ads.example.com/garfieldsadventures/banner?app=com.bririfen.google.garfieldsAdventures",
				shadowOf(banner).getLastLoadedUrl());
		assertEquals(asList("event Ads", "banner init Ads", "banner load Ads"), calls);
	}

	@Test
	public void tapjoyEventWithoutTakeoverFailsAndSetsTheEnginesKey() {
		start();
		GarfieldGalnofenWrapper.reportTapjoyEvent("level5Completed");
		// An event with no takeover runs start, fail and end. It also stores the event name as
		// true in the engine's shared preferences.
		assertEquals(asList("event level5Completed", "start level5Completed", "fail level5Completed", "end level5Completed"), calls);
		assertTrue(application().getSharedPreferences("cocos2dx.userdefaults", Context.MODE_PRIVATE).getBoolean("level5Completed", false));
	}

	@Test
	public void specialOffersAreTheCargosWhileOnline() throws Exception {
		start();
		// The cargo is edited in place. Both a disabled entry and a missing one make hasOffers
		// false, even while online.
		Galnofen.getCargo().getJSONObject("SpecialOffers").put("Enabled", false);
		assertFalse(GarfieldGalnofenWrapper.hasOffers());
		Galnofen.getCargo().remove("SpecialOffers");
		assertFalse(GarfieldGalnofenWrapper.hasOffers());
	}

	@Test
	public void linksOfAPageStayInItGoToTheBrowserOrCallAMethod() throws Exception {
		start();
		// The settings are edited in place before the takeover is shown, so this page gets method
		// invocation turned on.
		takeovers().getJSONObject("customersupport").put("methodInvocation", true);
		List<Uri> invoked = new ArrayList<Uri>();
		Galnofen.getInstance().getGalnofenServices().getMethodHandlerRegistry().registerMethodHandler("openShop", invoked::add);
		GarfieldGalnofenWrapper.showContactUsWebPage();
		WebView page = (WebView) view(shown());

		assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://support.example.com/faq"));
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "market://details?id=com.bririfen"));
		assertEquals("market://details?id=com.bririfen", shadowOf(application()).getNextStartedActivity().getDataString());
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "galnofen://openShop?item=cookies"));
		assertEquals("cookies", invoked.get(0).getQueryParameter("item"));
		assertNull(shadowOf(application()).getNextStartedActivity());
	}

	@Test
	public void apiMethodAnsweringAWebViewShowsTheEventsPage() throws Exception {
		start();
		// An api takeover whose method is webview shows the page the server gives for that event.
		takeovers().put("pageEvent", new JSONObject().put("method", "webview").put("api", true));
		GarfieldGalnofenWrapper.reportTapjoyEvent("pageEvent");
		assertEquals("http://127.0.0.1:18620/api/pages/pageEvent", shadowOf((WebView) view(shown())).getLastLoadedUrl());
	}

	@Test
	public void unknownMethodsAndRefusedApiCallsEndInFail() throws Exception {
		start();
		// PUT is not a method the takeover knows, so it fails at once. The api call to
		// noSuchMethod reaches the server and fails only after the answer, which is why the test
		// waits.
		takeovers().put("putEvent", new JSONObject().put("method", "PUT").put("url", "https://example.com/"));
		takeovers().put("refusedEvent", new JSONObject().put("method", "noSuchMethod").put("api", true));
		GarfieldGalnofenWrapper.reportTapjoyEvent("putEvent");
		GarfieldGalnofenWrapper.reportTapjoyEvent("refusedEvent");
		waitFor("the refused call", () -> calls.contains("end refusedEvent"));
		assertEquals(asList("event putEvent", "start putEvent", "fail putEvent", "end putEvent", "event refusedEvent",
				"start refusedEvent", "fail refusedEvent", "end refusedEvent"), calls);
		assertEquals(1, server.getCalls("noSuchMethod").size());
	}

	private void start() {
		game = launch().get();
		// The callback is set after launch, so the callbacks from the start itself are not
		// recorded.
		Galnofen.setCallback(new Recorder());
	}

	private static JSONObject takeovers() {
		// Returns the live settings object, so changes made to it affect the events that follow.
		// It is null if the settings have no takeovers.
		return Galnofen.getInstance().getGalnofenContext().getSettings().optJSONObject("takeovers");
	}

	/**
	 * Starts the takeover's activity once the game has asked for it, as Android would.
	 */
	private static ActivityController<GalnofenActivity> shown() {
		// peek waits without taking the intent, and getNext then takes it, so the next check sees
		// the intent after it.
		waitFor("the takeover's activity", () -> shadowOf(application()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(application()).getNextStartedActivity();
		assertEquals(GalnofenActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(GalnofenActivity.class, intent).setup();
	}

	private static View view(ActivityController<GalnofenActivity> shown) {
		// The takeover's view is the first child of the first child of the activity's content
		// view.
		return ((ViewGroup) ((ViewGroup) shown.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	private static void close(ActivityController<GalnofenActivity> shown) {
		// Back must finish the activity. Taking it down to destroy then gives the dismiss and end
		// callbacks.
		shown.get().onBackPressed();
		assertTrue(shown.get().isFinishing());
		shown.pause().stop().destroy();
	}

	/**
	 * Implements the app-event, takeover and banner-ad callbacks, and each one adds a single entry
	 * to calls.
	 */
	private class Recorder implements AppEventCallback, TakeoverCallback, BannerAdCallback {

		@Override
		public void onEvent(String key, Map<String, String> params, Activity activity) {
			calls.add("event " + key);
		}

		@Override
		public void onTakeoverRequestStart(TakeoverEvent takeoverEvent) {
			calls.add("start " + takeoverEvent.getEvent());
		}

		@Override
		public void onTakeoverLoad(TakeoverEvent takeoverEvent, TakeoverResponse takeoverResponse) {
			calls.add("load " + takeoverEvent.getEvent());
		}

		@Override
		public void onTakeoverDismiss(TakeoverEvent takeoverEvent) {
			calls.add("dismiss " + takeoverEvent.getEvent());
		}

		@Override
		public void onTakeoverFail(TakeoverEvent takeoverEvent, TakeoverException takeoverException) {
			calls.add("fail " + takeoverEvent.getEvent());
		}

		@Override
		public void onTakeoverRequestEnd(TakeoverEvent takeoverEvent) {
			calls.add("end " + takeoverEvent.getEvent());
		}

		@Override
		public void onBannerAdInit(BannerAdEvent bannerAdEvent) {
			calls.add("banner init " + bannerAdEvent.getEvent());
		}

		@Override
		public void onBannerAdLoad(BannerAdEvent bannerAdEvent, BannerAdResponse bannerAdResponse) {
			calls.add("banner load " + bannerAdEvent.getEvent());
		}

		@Override
		public void onBannerAdFail(BannerAdEvent bannerAdEvent, BannerAdException error) {
			calls.add("banner fail " + bannerAdEvent.getEvent());
		}

		@Override
		public void onBannerAdDismiss(BannerAdEvent bannerAdEvent) {
			calls.add("banner dismiss " + bannerAdEvent.getEvent());
		}
	}
}
