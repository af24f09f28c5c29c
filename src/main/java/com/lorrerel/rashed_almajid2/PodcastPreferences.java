/*
 * Reads which PlayerType the user chose, by the name stored under PLAYER_TYPE.
 */
package com.lorrerel.rashed_almajid2;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences, from the app's default shared preferences.
 */
public class PodcastPreferences {
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    public static PlayerType getPlayerType(Context context) {
        // Falls back to STREAM when nothing is stored; a stored name that matches no constant
        // makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
