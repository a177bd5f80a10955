/*
 * Answers the player setting with a fixed value; the context is never read.
 */
package com.Velmerel.Velmerel;

import android.content.Context;

public class PodcastPreferences {

    // The only player there is streams its tracks.
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
