/*
 * Runs only on screens from Screens.expandable and follows their playlist manager's broadcasts.
 * Opening expands the list once, and closing saves it to the screen's "_playlist.json" file.
 * Reopening loads that file without expanding again, and the refresh menu item expands a second
 * time. Broadcast counts add up over the whole test, so each step checks the running total.
 */
package com.Velmerel.Velmerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import java.util.Collection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** An expandable screen expands its list and saves it, loads the saved list next time, refreshes. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Screens.expandable();
    }

    private final String screen;

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
    }

    @Test
    public void expandsSavesLoadsAndRefreshes() {
        Host host = new Host();
        ActivityController<? extends Activity> controller = Screens.open(host, screen);
        // Checked right after opening, with no wait, so the expansion has finished by the time the
        // screen is open.
        assertEquals(1, broadcasts(host, "PLAYLIST_EXPANDED"));
        assertTrue(Screens.titles(controller.get()).contains("list1 2"));

        controller.pause().stop().destroy();
        host.until("the playlist is saved", () -> broadcasts(host, "PLAYLIST_SAVED") > 0);
        assertTrue(host.app.getFileStreamPath(screen + "_playlist.json").exists());

        Activity again = Screens.open(host, screen).get();
        assertEquals(1, broadcasts(host, "PLAYLIST_LOADED"));
        // Still 1: the reopened screen loaded the saved list instead of expanding again.
        assertEquals(1, broadcasts(host, "PLAYLIST_EXPANDED"));
        assertTrue(Screens.titles(again).contains("list1 2"));

        shadowOf(again).clickMenuItem(R.id.refresh);
        host.until("the list is expanded again", () -> broadcasts(host, "PLAYLIST_EXPANDED") == 2);
    }

    private long broadcasts(Host host, String name) {
        // Each screen's manager sends broadcast actions prefixed with its own screen name.
        return host.broadcasts("com.Velmerel.Velmerel." + screen + ".PlaylistManager.broadcast." + name);
    }
}
