package com.google.android.gms.games.achievement;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.games.GamesClient;

/**
 * Stand-in for the Play Games achievements API (a sign-in service, not rebuilt here): it records
 * the player's achievements in the signed-in client.
 */
public class Achievements {

	public void unlock(GamesClient client, String id) {
		client.getUnlockedAchievements().add(id);
		Log.i(GamesClient.TAG, "achievement unlocked: " + id);
	}

	/**
	 * Steps grow unbounded; Play Games caps them at the total.
	 */
	public void increment(GamesClient client, String id, int numSteps) {
		Integer steps = client.getAchievementSteps().get(id);
		client.getAchievementSteps().put(id, (steps == null ? 0 : steps) + numSteps);
		Log.i(GamesClient.TAG, "achievement " + id + " steps: " + client.getAchievementSteps().get(id));
	}

	/**
	 * @return the intent of the screen that shows the player's achievements
	 */
	public Intent getAchievementsIntent(GamesClient client) {
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
	}
}
