/*
 * Robolectric tests that launch the Garfield activity, call the static ad and game-service entry
 * points directly, and then check four things: the view tree, the Tapjoy instance's record of
 * shown ads, the games client's recorded achievements and scores, and the activities started for
 * result. The game-service tests make their calls in two rounds around a sign-in. The first round
 * shows that unlocks and scores are dropped before sign-in, while a show request begins the
 * sign-in. The second round shows that the same calls take effect afterwards.
 */
package com.bririfen.google.garfieldsAdventures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bririfen.google.garfieldsAdventures.ads.GarfieldAdListener;
import com.bririfen.google.garfieldsAdventures.ads.GarfieldAdMob;
import com.bririfen.google.garfieldsAdventures.ads.GarfieldTapjoy;
import com.bririfen.google.garfieldsAdventures.gameservices.GarfieldAchievements;
import com.bririfen.google.garfieldsAdventures.gameservices.GarfieldLeaderboard;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.games.GamesClient;
import com.tapjoy.TapjoyConnect;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

/**
 * The ads and the game services, called as the game calls them over JNI with Garfield running.
 */
public class AdsAndGameServicesTest extends GameTestCase {

	/**
	 * @return the layout Garfield added at that place of its content (1 banner ads, 2 AdMob, 3 Tapjoy)
	 */
	static RelativeLayout layout(Garfield garfield, int index) {
		// The children sit in the platform's android.R.id.content frame. An index past the last
		// child gives null.
		return (RelativeLayout) ((ViewGroup) garfield.findViewById(android.R.id.content)).getChildAt(index);
	}

	@Test
	public void adMobBannerReplacesTheLayoutsAdAtItsBottomAndFailsToLoadOffline() {
		RelativeLayout adMobLayout = layout(launch().get(), 2);
		// Called twice on purpose: the single child asserted below shows that a second banner
		// takes the first one's place instead of being added beside it.
		GarfieldAdMob.displayBannerAds();
		GarfieldAdMob.displayBannerAds();

		assertEquals(1, adMobLayout.getChildCount());
		AdView adView = (AdView) adMobLayout.getChildAt(0);
		assertEquals(AdSize.BANNER, adView.getAdSize());
		assertTrue(adView.getAdListener() instanceof GarfieldAdListener);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adView.getLayoutParams();
		// getRules holds RelativeLayout.TRUE at ALIGN_PARENT_BOTTOM only when that rule was added,
		// so this pins the banner to the layout's bottom edge.
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertEquals(RelativeLayout.LayoutParams.WRAP_CONTENT, params.height);
		// There is no network under the test runner, so the ad request is expected to fail; the
		// test waits for the Ads log line rather than a listener call.
		waitFor("the failed load", () -> ShadowLog.getLogsForTag("Ads").stream().anyMatch(item -> item.msg.startsWith("Failed to load ad")));
	}

	@Test
	public void tapjoyShowsTheBannerInItsLayoutThenTheFullScreenAdAndOfferWall() {
		RelativeLayout tapjoyLayout = layout(launch().get(), 3);
		TapjoyConnect tapjoy = TapjoyConnect.getTapjoyConnectInstance();
		// The Tapjoy instance is shared across tests, so only the entries shown after this count
		// are compared.
		int shown = tapjoy.getShown().size();
		GarfieldTapjoy.displayTapjoyBannerAds();
		GarfieldTapjoy.displayTapjoyFullAds();
		GarfieldTapjoy.displayTapjoyOfferWall();

		assertTrue(tapjoy.isDisplayAdAutoRefresh());
		// 320x50 is the banner size asked on the default screen density; the xhdpi test expects a
		// larger one.
		assertEquals(Arrays.asList("displayAd 320x50", "fullScreenAd", "offers"), tapjoy.getShown().subList(shown, tapjoy.getShown().size()));
		assertEquals(1, tapjoyLayout.getChildCount());
	}

	@Test
	public void achievementsNeedSignInWhichShowingThemBegins() {
		Garfield garfield = launch().get();
		GarfieldAchievements.unlockAchievementPlayArcade();
		// Before sign-in the unlock is dropped, and showing achievements begins the sign-in
		// instead of starting the achievements screen.
		GarfieldAchievements.showAchievements();
		idle();
		GamesClient client = Garfield.getApiClient();
		assertTrue(client.getUnlockedAchievements().isEmpty());
		assertNull(shadowOf(garfield).getNextStartedActivityForResult());
		assertTrue(Garfield.isSignedIn());

		GarfieldAchievements.unlockAchievementPlayArcade();
		GarfieldAchievements.unlockAchievementPlayEndless();
		GarfieldAchievements.updateAchievement1000Cookies(250);
		GarfieldAchievements.showAchievements();
		idle();
		// Both unlocks are kept as a set of ids, while the 1000-cookies achievement records 250
		// steps rather than an unlock.
		assertEquals(new HashSet<String>(Arrays.asList(garfield.getString(R.string.achievement_leftfootforward),
				garfield.getString(R.string.achievement_rightfootforward))), client.getUnlockedAchievements());
		assertEquals(Integer.valueOf(250), client.getAchievementSteps().get(garfield.getString(R.string.achievement_ajarfull)));
		IntentForResult started = shadowOf(garfield).getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", started.intent.getAction());
		// Both game-service screens are started with request code 5000, here and in the
		// leaderboard test.
		assertEquals(5000, started.requestCode);
	}

	@Test
	public void leaderboardsKeepTheBestScoreOnceSignedIn() {
		Garfield garfield = launch().get();
		// Submitted before sign-in, so 3000 never reaches the client even though it beats the
		// later scores.
		GarfieldLeaderboard.submitScoreEndless(3000);
		GarfieldLeaderboard.showLeaderBoard();
		idle();
		GamesClient client = Garfield.getApiClient();
		assertTrue(client.getBestScores().isEmpty());
		assertNull(shadowOf(garfield).getNextStartedActivityForResult());
		assertTrue(Garfield.isSignedIn());

		GarfieldLeaderboard.submitScoreEndless(1200);
		GarfieldLeaderboard.submitScoreEndless(900);
		GarfieldLeaderboard.showLeaderBoard();
		idle();
		// 900 after 1200 does not lower the stored best, and one leaderboard id gives one entry.
		assertEquals(Long.valueOf(1200), client.getBestScores().get(garfield.getString(R.string.leaderboard_endless)));
		assertEquals(1, client.getBestScores().size());
		IntentForResult started = shadowOf(garfield).getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", started.intent.getAction());
		assertEquals(5000, started.requestCode);
	}
}
