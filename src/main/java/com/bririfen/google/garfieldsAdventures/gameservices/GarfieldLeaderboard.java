/*
 * Submits scores to Google Play Games leaderboards and opens the leaderboard screen, using the
 * same scheme as GarfieldAchievements. A static Context stored by the constructor is cast to the
 * Garfield activity, each call posts a Runnable to the UI thread, and sign-in is checked when that
 * Runnable runs. Each submit method sends the given score to one leaderboard whose id comes from a
 * string resource, and a score submitted while signed out is dropped.
 */
package com.bririfen.google.garfieldsAdventures.gameservices;

import android.content.Context;

import com.google.android.gms.games.Games;
import com.bririfen.google.garfieldsAdventures.Garfield;
import com.bririfen.google.garfieldsAdventures.GarfieldConstants;
import com.bririfen.google.garfieldsAdventures.R;

public class GarfieldLeaderboard {

    /**
     * Shared by every static method and replaced by each new instance; it must be a Garfield
     * activity, and until the constructor runs any call not skipped by the device flag fails with
     * a NullPointerException.
     */
    private static Context mContext;

    /**
     * Only sets the static context, so it must run before any submit or show call.
     */
    public GarfieldLeaderboard(Context current_context) {
        mContext = current_context;
    }

    // Submit the score values
    public static void submitScoreEndless (int user_score) {
        // user_score is captured by the anonymous Runnable, so it must not be reassigned inside
        // the method or the capture no longer compiles.
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The submit result is not checked, so a failed submission leaves no trace in
                    // the game.
                    if (Garfield.isSignedIn()) {
                        // Submit score to leaderboard
                        Games.Leaderboards.submitScore(Garfield.getApiClient(),
                                mContext.getString(
                                        R.string.leaderboard_endless),
                                user_score);
                    }
                }
            });
        }
    }

    /**
     * Sends user_score to the leaderboard_pirateship resource id.
     */
    public static void submitScorePirateShip (int user_score) {
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Garfield.isSignedIn()) {
                        // Submit score to leaderboard
                        Games.Leaderboards.submitScore(Garfield.getApiClient(),
                                mContext.getString(
                                        R.string.leaderboard_pirateship),
                                user_score);
                    }
                }
            });
        }
    }

    /**
     * Sends user_score to the leaderboard_stoneage resource id.
     */
    public static void submitScoreStoneAge (int user_score) {
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Garfield.isSignedIn()) {
                        // Submit score to leaderboard
                        Games.Leaderboards.submitScore(Garfield.getApiClient(),
                                mContext.getString(
                                        R.string.leaderboard_stoneage),
                                user_score);
                    }
                }
            });
        }
    }

    /**
     * Sends user_score to the leaderboard_egyptiandesert resource id.
     */
    public static void submitScoreEgyptianDesert(int user_score) {
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Garfield.isSignedIn()) {
                        // Submit score to leaderboard
                        Games.Leaderboards.submitScore(Garfield.getApiClient(),
                                mContext.getString(
                                        R.string.leaderboard_egyptiandesert),
                                user_score);
                    }
                }
            });
        }
    }

    /**
     * Sends user_score to the leaderboard_foodfactory resource id.
     */
    public static void submitScoreFoodFactory (int user_score) {
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Garfield.isSignedIn()) {
                        // Submit score to leaderboard
                        Games.Leaderboards.submitScore(Garfield.getApiClient(),
                                mContext.getString(
                                        R.string.leaderboard_foodfactory),
                                user_score);
                    }
                }
            });
        }
    }

    /**
     * Sends user_score to the leaderboard_futuristicCity resource id.
     */
    public static void submitScoreFuturisticCity (int user_score) {
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Garfield.isSignedIn()) {
                        // Submit score to leaderboard
                        Games.Leaderboards.submitScore(Garfield.getApiClient(),
                                mContext.getString(
                                        R.string.leaderboard_futuristicCity),
                                user_score);
                    }
                }
            });
        }
    }

    // Go to the Leaderboard activity
    public static void showLeaderBoard() {
        // Posted to the UI thread because it either starts an activity or starts a sign-in flow.
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                // Launches the all-leaderboards screen with request code 5000, the same code
                // showAchievements uses, so onActivityResult in Garfield sees both under one code.
                @Override
                public void run() {
                    // If we're signed in, then show leaderboard information
                    if (Garfield.isSignedIn()) {
                        ((Garfield) mContext)
                                .startActivityForResult(
                                        Games.Leaderboards.getAllLeaderboardsIntent(
                                                Garfield.getApiClient()), 5000
                                );
                    }
                    // If not signed in yet, then ask the user to log in
                    else {
                        // Starts a sign-in flow but does not reopen the leaderboards afterward, so
                        // the user must call this again once signed in.
                        Garfield.beginUserInitiatedSignIn();
                    }
                }
            });
        }
    }
}
