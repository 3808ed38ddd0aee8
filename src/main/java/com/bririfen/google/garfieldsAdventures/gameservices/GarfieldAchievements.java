/*
 * Reports progress to Google Play Games achievements: each static method either unlocks one
 * achievement, adds steps to an incremental one, or opens the achievements screen. All of them
 * read one static Context that the constructor stores, so an instance must be built with the
 * Garfield activity before any method runs. That context is cast to Garfield to reach
 * runOnUiThread and startActivityForResult, while sign-in state and the API client come from
 * static Garfield methods. Every call first returns at once when
 * GarfieldConstants.IS_AMAZON_DEVICE is set; otherwise it posts a Runnable to the UI thread, and
 * only that Runnable checks sign-in, so calls made while signed out are dropped rather than
 * queued.
 */
package com.bririfen.google.garfieldsAdventures.gameservices;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.games.Games;
import com.bririfen.google.garfieldsAdventures.Garfield;
import com.bririfen.google.garfieldsAdventures.GarfieldConstants;
import com.bririfen.google.garfieldsAdventures.R;

/**
 * Holds no per-instance state; creating an instance matters only because it sets the shared static
 * context used by every method.
 */
public class GarfieldAchievements {

    /**
     * Shared by all static methods and overwritten by each new instance, so the last constructed
     * instance wins. It must be a Garfield activity or every cast below throws ClassCastException,
     * and while it is still null any call not skipped by the device flag fails with a
     * NullPointerException at runOnUiThread.
     */
    private static Context mContext;

    /**
     * Stores the given context into the static field; nothing else is initialised, so this must
     * run before any unlock, update or show call.
     */
    public GarfieldAchievements(Context current_context) {
        mContext = current_context;
    }

    // Unlock an achievement
    public static void unlockAchievementPlayArcade() {
        // Game services are skipped on Amazon devices
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Sign-in is checked when the Runnable runs on the UI thread, not when the
                    // method was called, so a sign-out between posting and running silently drops
                    // the unlock.
                    if(Garfield.isSignedIn()) {
                        // The achievement id comes from a string resource read through the shared
                        // context; the outcome of the unlock call is not checked here, so the game
                        // gets no signal if it fails.
                        Games.Achievements.unlock(Garfield.getApiClient(), mContext.
                                        getString(R.string.achievement_leftfootforward)
                        );
                    }
                }
            });
        }
    }

    /**
     * Same post-then-check pattern as the arcade unlock, targeting the
     * achievement_rightfootforward resource id.
     */
    public static void unlockAchievementPlayEndless() {
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Garfield.isSignedIn()) {
                        Games.Achievements.unlock(Garfield.getApiClient(), mContext.
                                        getString(R.string.achievement_rightfootforward)
                        );
                    }
                }
            });
        }
    }

    /**
     * Unlocks achievement_ajarfull directly; updateAchievement1000Cookies adds steps to that same
     * resource id, so this achievement is reached through two different calls.
     */
    public static void unlockAchievement1000Cookies() {
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Garfield.isSignedIn()) {
                        Games.Achievements.unlock(Garfield.getApiClient(), mContext.
                                        getString(R.string.achievement_ajarfull)
                        );
                    }
                }
            });
        }
    }

    /**
     * Unlocks achievement_yummy, the same id that updateAchievement1000Lasagnas increments.
     */
    public static void unlockAchievement1000Lasagnas() {
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Garfield.isSignedIn()) {
                        Games.Achievements.unlock(Garfield.getApiClient(), mContext.
                                        getString(R.string.achievement_yummy)
                        );
                    }
                }
            });
        }
    }

    /**
     * Unlocks achievement_barrelfull, also incremented by updateAchievement10000Cookies.
     */
    public static void unlockAchievement10000Cookies() {
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Garfield.isSignedIn()) {
                        Games.Achievements.unlock(Garfield.getApiClient(), mContext.
                                        getString(R.string.achievement_barrelfull)
                        );
                    }
                }
            });
        }
    }

    /**
     * Unlocks achievement_mouthwatering, also incremented by updateAchievement10000Lasagnas.
     */
    public static void unlockAchievement10000Lasagnas() {
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Garfield.isSignedIn()) {
                        Games.Achievements.unlock(Garfield.getApiClient(), mContext.
                                        getString(R.string.achievement_mouthwatering)
                        );
                    }
                }
            });
        }
    }

    /**
     * Unlocks achievement_barnfull, also incremented by updateAchievement50000Cookies.
     */
    public static void unlockAchievement50000Cookies() {
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Garfield.isSignedIn()) {
                        Games.Achievements.unlock(Garfield.getApiClient(), mContext.
                                        getString(R.string.achievement_barnfull)
                        );
                    }
                }
            });
        }
    }

    /**
     * Unlocks achievement_delicious, also incremented by updateAchievement50000Lasagnas.
     */
    public static void unlockAchievement50000Lasagnas() {
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Garfield.isSignedIn()) {
                        Games.Achievements.unlock(Garfield.getApiClient(), mContext.
                                        getString(R.string.achievement_delicious)
                        );
                    }
                }
            });
        }
    }

    /**
     * Unlocks achievement_boatfull, also incremented by updateAchievement100000Cookies.
     */
    public static void unlockAchievement100000Cookies() {
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Garfield.isSignedIn()) {
                        Games.Achievements.unlock(Garfield.getApiClient(), mContext.
                                        getString(R.string.achievement_boatfull)
                        );
                    }
                }
            });
        }
    }

    /**
     * Unlocks achievement_mustbedreaming, also incremented by updateAchievement100000Lasagnas.
     */
    public static void unlockAchievement100000Lasagnas() {
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Garfield.isSignedIn()) {
                        Games.Achievements.unlock(Garfield.getApiClient(), mContext.
                                        getString(R.string.achievement_mustbedreaming)
                        );
                    }
                }
            });
        }
    }

    /**
     * Unlock-only achievement with no matching increment method; the caller decides when every
     * character counts as obtained.
     */
    public static void unlockAchievementAllCharacters() {
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Garfield.isSignedIn()) {
                        Games.Achievements.unlock(Garfield.getApiClient(), mContext.
                                        getString(R.string.achievement_bringthechips)
                        );
                    }
                }
            });
        }
    }

    /**
     * Unlock-only; the distance test lives in the caller, this method only forwards the unlock.
     */
    public static void unlockAchievementRun1000Meter() {
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Garfield.isSignedIn()) {
                        Games.Achievements.unlock(Garfield.getApiClient(), mContext.
                                        getString(R.string.achievement_gotspeed)
                        );
                    }
                }
            });
        }
    }

    public static void unlockAchievementRun2000Meter() {
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Garfield.isSignedIn()) {
                        // Logged only after the sign-in check passes, just before the unlock; this
                        // method and the 5000-meter one are the only methods here that write a log
                        // line.
                        Log.d("RUN2000", "COMPLETED");
                        Games.Achievements.unlock(Garfield.getApiClient(), mContext.
                                        getString(R.string.achievement_goingthedistance)
                        );
                    }
                }
            });
        }
    }

    public static void unlockAchievementRun5000Meter() {
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Garfield.isSignedIn()) {
                        // Same debug log as the 2000-meter method, under its own tag, so the two
                        // can be told apart in logcat.
                        Log.d("RUN5000", "COMPLETED");
                        Games.Achievements.unlock(Garfield.getApiClient(), mContext.
                                        getString(R.string.achievement_nostoppingme)
                        );
                    }
                }
            });
        }
    }

    /**
     * Unlock-only; the score threshold is checked by the caller, not here.
     */
    public static void unlockAchievementOver10000Points() {
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Garfield.isSignedIn()) {
                        Games.Achievements.unlock(Garfield.getApiClient(), mContext.
                                        getString(R.string.achievement_expert)
                        );
                    }
                }
            });
        }
    }

    /**
     * Unlock-only, with the threshold again left to the caller.
     */
    public static void unlockAchievementOver50000Points() {
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Garfield.isSignedIn()) {
                        Games.Achievements.unlock(Garfield.getApiClient(), mContext.
                                        getString(R.string.achievement_pro)
                        );
                    }
                }
            });
        }
    }

    /**
     * Unlock-only, the highest of the three point achievements.
     */
    public static void unlockAchievementOver100000Points() {
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Garfield.isSignedIn()) {
                        Games.Achievements.unlock(Garfield.getApiClient(), mContext.
                                        getString(R.string.achievement_allstar)
                        );
                    }
                }
            });
        }
    }

    // Level achievements
    public static void unlockAchievementStoneAge() {
        // Level achievements use the same device check, UI-thread post and sign-in check, each
        // mapping one level to its own resource id.
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Garfield.isSignedIn()) {
                        Games.Achievements.unlock(Garfield.getApiClient(), mContext.
                                        getString(R.string.achievement_manmadefire)
                        );
                    }
                }
            });
        }
    }

    /**
     * Unlocks the achievement_thepyramids resource id.
     */
    public static void unlockAchievementEgyptianDesert() {
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Garfield.isSignedIn()) {
                        Games.Achievements.unlock(Garfield.getApiClient(), mContext.
                                        getString(R.string.achievement_thepyramids)
                        );
                    }
                }
            });
        }
    }

    /**
     * Unlocks the achievement_somuchfood resource id.
     */
    public static void unlockAchievementFoodFactory() {
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Garfield.isSignedIn()) {
                        Games.Achievements.unlock(Garfield.getApiClient(), mContext.
                                        getString(R.string.achievement_somuchfood)
                        );
                    }
                }
            });
        }
    }

    /**
     * Unlocks the achievement_wenttoofar resource id.
     */
    public static void unlockAchievementFuturisticCity() {
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Garfield.isSignedIn()) {
                        Games.Achievements.unlock(Garfield.getApiClient(), mContext.
                                        getString(R.string.achievement_wenttoofar)
                        );
                    }
                }
            });
        }
    }

    // Go to the Achievements activity
    public static void showAchievements() {
        // Posted to the UI thread like the others, because it may start an activity or a sign-in
        // flow.
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                // The achievements intent is launched with request code 5000, so its result
                // returns to the Garfield activity's onActivityResult under that code;
                // showLeaderBoard in GarfieldLeaderboard uses the same code, so the two results
                // cannot be told apart by request code alone.
                @Override
                public void run() {
                    // If we're signed in, then show all possible achievements
                    if (Garfield.isSignedIn()) {
                        ((Garfield) mContext).startActivityForResult(
                                Games.Achievements.getAchievementsIntent(Garfield.getApiClient()), 5000
                        );
                    }
                    // If we're not signed in, then ask the user to sign in...
                    else {
                        // Unlike the unlock and update methods, which drop the call when signed
                        // out, this starts a sign-in; the achievements screen is not opened
                        // afterward by this method, so the user must ask again once signed in.
                        Garfield.beginUserInitiatedSignIn();
                    }
                }
            });
        }
    }

    // Increase an achievement
    public static  void updateAchievement1000Cookies(final int count) {
        // count is final because the anonymous Runnable captures it. It is sent as the number of
        // steps to add, not as a new total: calling with 10 and then 10 again adds 20 steps, so
        // callers must pass the delta since the last report. Zero or negative values are not
        // checked here.
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // As with unlocks, steps reported while signed out are lost, not saved for
                    // later, so the stored progress can fall behind what the player actually
                    // collected.
                    if (Garfield.isSignedIn()) {
                        Games.Achievements.increment(Garfield.getApiClient(), mContext.getString(
                                R.string.achievement_ajarfull), count
                        );
                    }
                }
            });
        }
    }

    /**
     * Adds count steps to achievement_yummy.
     */
    public static  void updateAchievement1000Lasagnas(final int count) {
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Garfield.isSignedIn()) {
                        Games.Achievements.increment(Garfield.getApiClient(), mContext.getString(
                                R.string.achievement_yummy), count
                        );
                    }
                }
            });
        }
    }

    /**
     * Adds count steps to achievement_barrelfull.
     */
    public static  void updateAchievement10000Cookies(final int count) {
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Garfield.isSignedIn()) {
                        Games.Achievements.increment(Garfield.getApiClient(), mContext.getString(
                                R.string.achievement_barrelfull), count
                        );
                    }
                }
            });
        }
    }

    /**
     * Adds count steps to achievement_mouthwatering.
     */
    public static  void updateAchievement10000Lasagnas(final int count) {
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Garfield.isSignedIn()) {
                        Games.Achievements.increment(Garfield.getApiClient(), mContext.getString(
                                R.string.achievement_mouthwatering), count
                        );
                    }
                }
            });
        }
    }

    /**
     * Adds count steps to achievement_barnfull.
     */
    public static  void updateAchievement50000Cookies(final int count) {
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Garfield.isSignedIn()) {
                        Games.Achievements.increment(Garfield.getApiClient(), mContext.getString(
                                R.string.achievement_barnfull), count
                        );
                    }
                }
            });
        }
    }

    /**
     * Adds count steps to achievement_delicious.
     */
    public static  void updateAchievement50000Lasagnas(final int count) {
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Garfield.isSignedIn()) {
                        Games.Achievements.increment(Garfield.getApiClient(), mContext.getString(
                                R.string.achievement_delicious), count
                        );
                    }
                }
            });
        }
    }

    /**
     * Adds count steps to achievement_boatfull.
     */
    public static  void updateAchievement100000Cookies(final int count) {
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Garfield.isSignedIn()) {
                        Games.Achievements.increment(Garfield.getApiClient(), mContext.getString(
                                R.string.achievement_boatfull), count
                        );
                    }
                }
            });
        }
    }

    /**
     * Adds count steps to achievement_mustbedreaming, the last of the incremental cookie and
     * lasagna achievements.
     */
    public static  void updateAchievement100000Lasagnas(final int count) {
        if (!GarfieldConstants.IS_AMAZON_DEVICE) {
            ((Garfield) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Garfield.isSignedIn()) {
                        Games.Achievements.increment(Garfield.getApiClient(), mContext.getString(
                                R.string.achievement_mustbedreaming), count
                        );
                    }
                }
            });
        }
    }
}
