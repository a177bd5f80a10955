/*
 * Provides a runnable walk-through rather than an assertion test: it prints the launcher rows,
 * opens one screen through Screens, clicks its first row, waits until host.audio reports playing,
 * prints the now-playing text and clicks the stop menu item.
 */
package com.Velmerel.Velmerel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, with Host playing Android's part: prints what the launcher lists,
 * opens one screen (-Dscreen=AudioNNNNNN, default the first) and plays its first track.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        Host host = new Host();
        // The launcher built here is only used to print the rows; Screens.open builds its own
        // launcher.
        ListView launcher = Robolectric.buildActivity(MainActivity.class).setup().get().getListView();
        for (int i = 0; i < launcher.getCount(); i++) {
            System.out.println("launcher: " + launcher.getItemAtPosition(i));
        }
        // -Dscreen picks the screen, and without it the first entry of MainActivity.SCREENS is
        // used.
        Activity screen = Screens.open(host, System.getProperty("screen", MainActivity.SCREENS[0])).get();
        System.out.println(screen.getTitle() + ": " + Screens.titles(screen));
        // Clicking the first laid-out row is what starts playback; host.until then waits on
        // host.audio.
        Screens.list(screen).getChildAt(0).performClick();
        host.until("playing", () -> host.audio.isPlaying());
        System.out.println("now playing: " + host.audio.getNowPlayingText());
        shadowOf(screen).clickMenuItem(R.id.stop);
    }
}
