package com.bririfen.google.garfieldsAdventures.galnofen;

import static org.junit.Assert.assertEquals;

import com.amazon.device.iap.PurchasingService;
import com.bririfen.google.garfieldsAdventures.GameTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

/**
 * On Amazon's devices (a class of its own: GarfieldConstants reads the manufacturer once).
 */
public class AmazonDeviceDoubleCookiesTest extends GameTestCase {

	@Test
	public void gameOverBuysDoubleCookiesWithoutRestoring() {
		// Set before the launch, so the manufacturer is read as Amazon.
		ShadowBuild.setManufacturer("Amazon");
		PurchaseTest.installAmazonStore();
		launch();
		int reports = server.getCalls("iapReportRedeem").size();
		GarfieldGalnofenWrapper.buyDoubleCookiesCallback();
		// Not owned yet, so the purchase is cancelled.
		PurchaseTest.waitForNativeCall("onPurchaseCancelled(DoubleCookies)", 1);

		PurchasingService.recordPurchase("garfield.doublecookies");
		GarfieldGalnofenWrapper.buyDoubleCookiesCallback();
		PurchaseTest.waitForNativeCall("onPurchaseSuccessful(DoubleCookies)", 1);
		// owned and fulfilled: the store answers ALREADY_PURCHASED, which the game takes as bought
		GarfieldGalnofenWrapper.buyDoubleCookiesCallback();
		PurchaseTest.waitForNativeCall("onPurchaseSuccessful(DoubleCookies)", 2);
		// Buying makes no iapReportRedeem call. In PurchaseTest, the two restores make two.
		assertEquals(reports, server.getCalls("iapReportRedeem").size());
	}
}
