/*
 * Runs the game with the device maker set before launch and an xhdpi screen. It checks that game
 * services stay off whether or not the player is signed in, and that Tapjoy asks a larger banner
 * for the higher density.
 */
package com.bririfen.google.garfieldsAdventures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.bririfen.google.garfieldsAdventures.ads.GarfieldTapjoy;
import com.bririfen.google.garfieldsAdventures.gameservices.GarfieldAchievements;
import com.bririfen.google.garfieldsAdventures.gameservices.GarfieldLeaderboard;
import com.google.android.gms.games.GamesClient;
import com.tapjoy.TapjoyConnect;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/**
 * The game on an Amazon tablet (an xhdpi screen); a class of its own, as GarfieldConstants reads
 * the maker once.
 */
@Config(qualifiers = "xhdpi")
public class AmazonTabletTest extends GameTestCase {

	/**
	 * Runs before each test's launch, so the maker is already in place when the game reads it.
	 */
	@Before
	public void amazon() {
		ShadowBuild.setManufacturer("Amazon");
	}

	@Test
	public void gameServicesDoNothingEvenSignedIn() {
		Garfield garfield = launch().get();
		GarfieldAchievements.showAchievements();
		GarfieldLeaderboard.showLeaderBoard();
		idle();
		// Showing achievements or leaderboards begins no sign-in here, unlike on the default
		// device.
		assertFalse("no sign-in begun", Garfield.isSignedIn());

		// Even after an explicit sign-in, none of the calls below is recorded by the client, and
		// no screen is started.
		Garfield.beginUserInitiatedSignIn();
		GarfieldAchievements.unlockAchievementPlayArcade();
		GarfieldAchievements.updateAchievement1000Cookies(250);
		GarfieldLeaderboard.submitScoreEndless(1200);
		GarfieldAchievements.showAchievements();
		GarfieldLeaderboard.showLeaderBoard();
		idle();
		GamesClient client = Garfield.getApiClient();
		assertTrue(client.getUnlockedAchievements().isEmpty() && client.getAchievementSteps().isEmpty() && client.getBestScores().isEmpty());
		assertNull(shadowOf(garfield).getNextStartedActivityForResult());
	}

	@Test
	public void tapjoyAsksTheLargeBannerOnAHighDensityScreen() {
		launch();
		GarfieldTapjoy.displayTapjoyBannerAds();
		// Compare the 320x50 asked on the default density.
		assertEquals("768x90", TapjoyConnect.getTapjoyConnectInstance().getDisplayAdSize());
	}
}
