package com.google.android.gms.games.leaderboard;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.games.GamesClient;

/**
 * Stand-in for the Play Games leaderboards API (a sign-in service, not rebuilt here): it keeps
 * the player's best score of each leaderboard in the signed-in client.
 */
public class Leaderboards {

	public void submitScore(GamesClient client, String leaderboardId, long score) {
		Long best = client.getBestScores().get(leaderboardId);
		if (best == null || score > best) {
			client.getBestScores().put(leaderboardId, score);
		}
		Log.i(GamesClient.TAG, "leaderboard " + leaderboardId + " score: " + score + ", best: " + client.getBestScores().get(leaderboardId));
	}

	/**
	 * @return the intent of the screen that shows all the leaderboards
	 */
	public Intent getAllLeaderboardsIntent(GamesClient client) {
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
	}
}
