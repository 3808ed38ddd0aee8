package com.google.android.gms.games;

import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Google Play Games sign-in client (a sign-in service, not rebuilt here). It
 * signs the player in when asked and keeps, in memory, what the game records for the player:
 * unlocked achievements, achievement steps and the best score of each leaderboard, each logged
 * under the tag <code>PlayGames</code>.
 */
public class GamesClient {
	public static final String TAG = "PlayGames";

	private boolean connected = false;
	private final Set<String> unlockedAchievements = new HashSet<String>();
	private final Map<String, Integer> achievementSteps = new HashMap<String, Integer>();
	private final Map<String, Long> bestScores = new HashMap<String, Long>();

	/**
	 * Signs the player in.
	 */
	public void connect() {
		connected = true;
		Log.i(TAG, "signed in");
	}

	public boolean isConnected() {
		return connected;
	}

	public Set<String> getUnlockedAchievements() {
		return unlockedAchievements;
	}

	public Map<String, Integer> getAchievementSteps() {
		return achievementSteps;
	}

	public Map<String, Long> getBestScores() {
		return bestScores;
	}
}
