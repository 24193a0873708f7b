/*
 * Reads the player type from the default shared preferences, where it is stored as a PlayerType
 * constant name.
 */
package com.BelbeLor.PandaRadioApp;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The listening settings kept in the app's preferences.
 */
public final class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** How tracks are played; streamed unless the preferences say otherwise. */
    public static PlayerType getPlayerType(Context context) {
        // The default applies only when the key is absent; a stored string that matches no
        // constant makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
