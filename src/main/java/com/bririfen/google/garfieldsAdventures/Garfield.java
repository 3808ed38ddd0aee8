/*
 * Sets up the game's activity: on creation it makes the games client, adds two full-screen layouts
 * over the engine's view, hands them to the ad and game-service helpers and then starts Galnofen.
 * The static methods give the game the one games client that every instance shares, so they depend
 * on onCreate having run first.
 */
package com.bririfen.google.garfieldsAdventures;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bririfen.google.garfieldsAdventures.ads.GarfieldAdMob;
import com.bririfen.google.garfieldsAdventures.ads.GarfieldTapjoy;
import com.bririfen.google.garfieldsAdventures.galnofen.GarfieldGalnofenWrapper;
import com.bririfen.google.garfieldsAdventures.gameservices.GarfieldAchievements;
import com.bririfen.google.garfieldsAdventures.gameservices.GarfieldLeaderboard;
import com.google.android.gms.games.GamesClient;

import org.cocos2dx.lib.Cocos2dxActivity;

import galnofen.android.Galnofen;

/**
 * The game's activity: the engine's view, the layouts of the banner ads, and the Java helpers the
 * game calls over JNI.
 */
public class Garfield extends Cocos2dxActivity {

	/**
	 * Static so the static helpers can reach it; it is replaced on each onCreate and is null until
	 * the first one.
	 */
	private static GamesClient apiClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		apiClient = new GamesClient();

		RelativeLayout bannerAdsLayout = new RelativeLayout(this);
		// Each layout is added on top of the engine's content and fills the screen, so a helper
		// can place its banner anywhere over the game.
		addContentView(bannerAdsLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		RelativeLayout adMobLayout = new RelativeLayout(this);
		addContentView(adMobLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		new GarfieldGalnofenWrapper(this, bannerAdsLayout);
		new GarfieldAdMob(this, adMobLayout);
		new GarfieldTapjoy(this, new RelativeLayout(this));
		new GarfieldAchievements(this);
		new GarfieldLeaderboard(this);

		// Runs after the helpers are made; any callback set through Galnofen.setCallback before
		// this call waits in Galnofen's pending list and is attached during start.
		Galnofen.start(this, savedInstanceState);
	}

	public static boolean isSignedIn() {
		// Returns false before onCreate has made the client, instead of throwing.
		return apiClient != null && apiClient.isConnected();
	}

	public static GamesClient getApiClient() {
		return apiClient;
	}

	public static void beginUserInitiatedSignIn() {
		// Precondition: onCreate has run, or the client is still null.
		apiClient.connect();
	}
}
