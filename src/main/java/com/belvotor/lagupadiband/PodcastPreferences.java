/*
 * Reads the stored player type by its constant name, defaulting to STREAM when nothing is stored
 * or the name matches no constant.
 */
package com.belvotor.lagupadiband;

import android.content.Context;

/**
 * The listener's player settings, kept in the app's default preference file.
 */
final class PodcastPreferences {
    static final String PREF_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException unknown) {
            // Reached when a stored name matches no PlayerType constant.
            return PlayerType.STREAM;
        }
    }
}
