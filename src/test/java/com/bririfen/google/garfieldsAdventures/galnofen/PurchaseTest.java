/*
 * Tests the game's in-app purchases on the Amazon store under Robolectric. Each test records paid
 * products in PurchasingService and calls the game's buy or restore entry points on
 * GarfieldGalnofenWrapper, or VirtualStore directly. It then waits until the expected callback
 * string appears in nativeCalls(). The store is only ready when installAmazonStore runs before
 * launch(); the tests that skip it expect cancels and failed restores. Redeem reports are counted
 * from the server's iapReportRedeem calls before and after, so only the difference is checked.
 */
package com.bririfen.google.garfieldsAdventures.galnofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.amazon.device.iap.PurchasingService;
import com.bririfen.google.garfieldsAdventures.GameTestCase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import galnofen.android.Galnofen;
import galnofen.android.appevent.impl.TrackIapCallback;
import galnofen.android.appevent.impl.TrackIapInfo;
import galnofen.android.virtualstore.ProductPackageQuery;
import galnofen.android.virtualstore.VirtualStore;

import org.junit.Test;

/**
 * installAmazonStore and waitForNativeCall are static and package-private so that
 * AmazonDeviceDoubleCookiesTest, in the same package, can use them too.
 */
public class PurchaseTest extends GameTestCase {

	/**
	 * Installs Amazon's store app, which the Amazon IAP plugin needs to be ready.
	 */
	static void installAmazonStore() {
		PackageInfo store = new PackageInfo();
		store.packageName = "com.amazon.venezia";
		// The shadow package manager then reports this package as installed; the tests call this
		// before launch().
		shadowOf(application().getPackageManager()).installPackage(store);
	}

	static void waitForNativeCall(String call, int times) {
		// The count is compared with ==, so the wait ends only at exactly times occurrences. If
		// the count jumps past times between checks, the condition never holds. The label reads,
		// for example, "2 x onPurchaseSuccessful(DoubleCookies)".
		waitFor(times + " x " + call, () -> Collections.frequency(nativeCalls(), call) == times);
	}

	@Test
	public void aPackIsBoughtOnlyWhenPaid() {
		installAmazonStore();
		launch();
		// Only this one pack is recorded as paid. The first buy succeeds, and the second buy of
		// the same pack ends cancelled, as do packs that were never recorded.
		PurchasingService.recordPurchase("garfield.10000cookies");
		GarfieldGalnofenWrapper.buyCookiesCallback1();
		waitForNativeCall("onPurchaseSuccessful(10000Cookies)");
		GarfieldGalnofenWrapper.buyCookiesCallback1();
		waitForNativeCall("onPurchaseCancelled(10000Cookies)");
		GarfieldGalnofenWrapper.buyLasagnasCallback4();
		waitForNativeCall("onPurchaseCancelled(200000Lasagnas)");
		VirtualStore.purchase("1000000Cookies", (Activity) GarfieldGalnofenWrapper.mContext);
		waitForNativeCall("onPurchaseCancelled(1000000Cookies)");
		// Exactly one success shows that the second buy at the first callback did not succeed as
		// well.
		assertEquals(1, Collections.frequency(nativeCalls(), "onPurchaseSuccessful(10000Cookies)"));
	}

	@Test
	public void purchasesAndRestoresAreTrackedWithTheLocalPrice() {
		final List<String> events = new ArrayList<String>();
		final List<TrackIapInfo> completed = new ArrayList<TrackIapInfo>();
		// The callback is set before launch and appends every tracking event to one list, so the
		// final assertion checks both the contents and their order.
		Galnofen.setCallback(new TrackIapCallback() {

			public void onPurchaseEventRequest(TrackIapInfo info) {
				events.add("request " + info.getPackageId());
			}

			public void onPurchaseEventComplete(TrackIapInfo info) {
				completed.add(info);
				events.add("complete " + info.getPackageId() + " " + info.getPrice() + " " + info.getCurrency() + " " + info.getCategory());
			}

			public void onPurchaseEventCancel(TrackIapInfo info) {
				events.add("cancel " + info.getPackageId());
			}

			public void onPurchaseEventFail(TrackIapInfo info, HashMap<String, String> error) {
				events.add("fail " + info.getPackageId() + " " + error);
			}

			public void onRestoreEventRequest() {
				events.add("restore");
			}

			public void onRestoreEventComplete(HashMap<String, String> params) {
				events.add("restored " + params);
			}

			public void onRestoreEventFail(HashMap<String, String> error) {
				events.add("restore failed " + error);
			}
		});
		installAmazonStore();
		launch();
		PurchasingService.recordPurchase("garfield.80000lasagnas");
		PurchasingService.recordPurchase("garfield.doublecookies");
		GarfieldGalnofenWrapper.buyLasagnasCallback3();
		GarfieldGalnofenWrapper.buyCookiesCallback3();
		// Unlike in aPackIsBoughtOnlyWhenPaid, this also checks the tracking side, where the
		// package is reported as a failure with a "not found" error.
		VirtualStore.purchase("1000000Cookies", (Activity) GarfieldGalnofenWrapper.mContext);
		GarfieldGalnofenWrapper.RestoreDoubleCookies();
		waitForNativeCall("onPurchaseRestored(DoubleCookiesInApp)");

		// The three requests come first, in call order, followed by the failure, then the restore
		// request, then the asynchronous outcomes. 80000Cookies is cancelled because only lasagnas
		// and doublecookies were recorded.
		assertEquals(List.of("request 80000Lasagnas", "request 80000Cookies", "request 1000000Cookies",
				"fail 1000000Cookies {error=Package 1000000Cookies not found}", "restore", "complete 80000Lasagnas 4.99 USD lasagnas",
				"cancel 80000Cookies", "restored {packageIds=DoubleCookies}"), events);
		// The completed transaction is saved in the "galnofen.store" preferences under the
		// IapStore class name plus its transaction id.
		String saved = application().getSharedPreferences("galnofen.store", Context.MODE_PRIVATE)
				.getString("galnofen.android.virtualstore.impl.IapStore:" + completed.get(0).getTransactionId(), null);
		assertTrue(saved, saved.contains("receiptId"));
	}

	@Test
	public void doubleCookiesAreRestoredThroughTheServer() {
		installAmazonStore();
		launch();
		// Counting first means only this test's reports are compared: one from the in-app restore
		// and one from the game-over path, hence +2.
		int reports = server.getCalls("iapReportRedeem").size();
		PurchasingService.recordPurchase("garfield.doublecookies");
		GarfieldGalnofenWrapper.RestoreDoubleCookies();
		waitForNativeCall("onPurchaseRestored(DoubleCookiesInApp)");
		GarfieldGalnofenWrapper.buyDoubleCookiesCallback();
		// DoubleCookies is already owned, so the game-over buy is reported as a restore rather
		// than a purchase.
		waitForNativeCall("onPurchaseRestored(DoubleCookiesGameOver)");
		assertEquals(reports + 2, server.getCalls("iapReportRedeem").size());
	}

	@Test
	public void withoutDoubleCookiesTheInAppRestoreFailsAndGameOverBuysThem() {
		installAmazonStore();
		launch();
		PurchasingService.recordPurchase("garfield.10000cookies");
		GarfieldGalnofenWrapper.RestoreDoubleCookies();
		waitForNativeCall("onRestoreFailed(DoubleCookiesInApp)");
		GarfieldGalnofenWrapper.buyDoubleCookiesCallback();
		waitForNativeCall("onPurchaseCancelled(DoubleCookies)");
	}

	@Test
	public void restoreFollowsEveryPageOfThePurchaseUpdates() {
		installAmazonStore();
		launch();
		PurchasingService.recordPurchase("garfield.10000cookies");
		PurchasingService.recordPurchase("garfield.25000cookies");
		PurchasingService.recordPurchase("garfield.doublecookies");
		GarfieldGalnofenWrapper.RestoreDoubleCookies();
		waitForNativeCall("onPurchaseRestored(DoubleCookiesInApp)");
	}

	@Test
	public void aStoreThatIsNotReadyRefusesPurchasesAndRestores() {
		// installAmazonStore is not called, so the store never becomes ready, even with both
		// products recorded.
		launch();
		int reports = server.getCalls("iapReportRedeem").size();
		PurchasingService.recordPurchase("garfield.10000cookies");
		PurchasingService.recordPurchase("garfield.doublecookies");
		GarfieldGalnofenWrapper.buyCookiesCallback1();
		waitForNativeCall("onPurchaseCancelled(10000Cookies)");
		GarfieldGalnofenWrapper.RestoreDoubleCookies();
		waitForNativeCall("onRestoreFailed(DoubleCookiesInApp)");
		// A refused purchase or restore sends no redeem report to the server.
		assertEquals(reports, server.getCalls("iapReportRedeem").size());
	}

	@Test
	public void offlineTheGameIsToldThereIsNoNetwork() {
		launch();
		// The game goes offline after launch. Of the four calls below, only the three purchase and
		// restore calls produce noNetworkCallback; the price query adds no native call.
		setOnline(false);
		GarfieldGalnofenWrapper.buyCookiesCallback2();
		GarfieldGalnofenWrapper.RestoreDoubleCookies();
		GarfieldGalnofenWrapper.buyDoubleCookiesCallback();
		GarfieldGalnofenWrapper.queryProductPackages();
		waitForNativeCall("noNetworkCallback(DoubleCookiesGameOver)");
		// idle() lets any late callback land, so the exact list comparison also proves nothing
		// else arrived.
		idle();
		assertEquals(List.of("noNetworkCallback(25000Cookies)", "noNetworkCallback(DoubleCookiesInApp)", "noNetworkCallback(DoubleCookiesGameOver)"),
				nativeCalls());
	}

	@Test
	public void packPricesReachTheGame() {
		launch();
		GarfieldGalnofenWrapper.queryProductPackages();
		// The full query yields one onQuerySuccess per pack, 9 calls in all.
		waitFor("every pack's price", () -> nativeCalls().size() == 9);
		assertTrue(nativeCalls().containsAll(List.of("onQuerySuccess(10000Cookies, 0.99 USD)", "onQuerySuccess(200000Lasagnas, 9.99 USD)",
				"onQuerySuccess(DoubleCookies, 2.99 USD)")));

		VirtualStore.queryProductPackages(new ProductPackageQuery().packageIds("1000000Cookies"));
		VirtualStore.queryProductPackages(new ProductPackageQuery().sections("lasagnas").packageIds("30000Lasagnas", "DoubleCookies"));
		// The count of 2 for 30000Lasagnas is one from the full query and one from the filtered
		// query. To reach 10 calls in total, these two queries together add exactly one call. So
		// 1000000Cookies yields nothing, and DoubleCookies, which is outside the "lasagnas"
		// section, is filtered out.
		waitForNativeCall("onQuerySuccess(30000Lasagnas, 2.99 USD)", 2);
		idle();
		assertEquals(10, nativeCalls().size());
	}
}
