/*
 * Runs one download, play and delete cycle on each screen from Screens.all, one parameterized case
 * per screen name. It downloads the "Remote Sample" row through the context menu, then reopens the
 * screen offline to check that the cached file plays without streaming. Finally it deletes the
 * file with the network back on. Each step waits through Host.until, which pumps started services
 * and the main looper until the condition holds.
 */
package com.Velmerel.Velmerel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import java.io.File;
import java.util.Collection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Download a remote track into the cache, play it from there, offline too, and delete it again. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheTest {
    /**
     * name = "{0}" labels each run with its screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Screens.all();
    }

    private final String screen;

    public CacheTest(String screen) {
        this.screen = screen;
    }

    @Test
    public void downloadsPlaysFromCacheOfflineAndDeletes() {
        Host host = new Host();
        ActivityController<? extends Activity> controller = Screens.open(host, screen);
        // The row is found by title once, and the same index is reused on the reopened screen.
        int row = Screens.titles(controller.get()).indexOf("Remote Sample");
        String uri = "http://localhost:8765/tracks/remote1.mp3";
        // the screen's cache file is loaded first (a loaded map replaces the one in memory)
        host.until("the cache is loaded", () -> host.broadcasts("com.Velmerel.Velmerel.AudioCache.broadcast.LOADED") > 0);

        Screens.choose(controller.get(), row, R.string.audio_context_menu_download);
        host.until("the track is downloaded", () -> host.cache.isStored(uri));
        // The File is kept so that, after deleting, the test can check the file itself is gone.
        File cached = new File(host.cache.getItemFilePath(uri));
        assertTrue(cached.length() > 0);

        // offline, the screen's cache sync keeps the downloaded copy, and it plays from there
        controller.pause().stop().destroy();
        host.network(false);
        Activity activity = Screens.open(host, screen).get();
        host.until("the cache sync has run", host::backgroundIdle);
        Screens.list(activity).getChildAt(row).performClick();
        host.until("it plays", () -> host.audio.isPlaying() && host.audio.getCurrentItem().uri.equals(uri));
        assertFalse("plays from the cached file", host.audio.isStreaming());

        // The network is restored before deleting, and delete goes through the same context menu
        // as download.
        host.network(true);
        Screens.choose(activity, row, R.string.audio_context_menu_delete);
        host.until("the cached file is deleted", () -> !cached.exists() && !host.cache.isStored(uri));
    }
}
