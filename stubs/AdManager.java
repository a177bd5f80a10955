// Stand-in for the ad service: the app has no ad SDK, so this shows no ads.
package com.Velmerel.Velmerel;

import android.app.Activity;
import android.view.ViewGroup;

final class AdManager {

    private AdManager() {
    }

    /** Would put the content ad into the container; the container stays empty. */
    static void load(Activity activity, ViewGroup container) {
    }

    /** Would refresh the ads when a screen restarts; there are none. */
    static void resume() {
    }
}
