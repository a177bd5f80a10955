package com.Velmerel.Velmerel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import java.io.File;
import java.util.Collection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** Download a remote track into the cache, play it from there, and delete it again. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Screens.all();
    }

    private final String screen;

    public CacheTest(String screen) {
        this.screen = screen;
    }

    @Test
    public void downloadsPlaysFromCacheAndDeletes() {
        Host host = new Host();
        Activity activity = Screens.open(host, screen).get();
        int row = Screens.titles(activity).indexOf("Remote Sample");
        String uri = "http://localhost:8765/tracks/remote1.mp3";
        // the screen's cache file is loaded first (a loaded map replaces the one in memory)
        host.until("the cache is loaded", () -> host.broadcasts("com.Velmerel.Velmerel.AudioCache.broadcast.LOADED") > 0);

        Screens.choose(activity, row, R.string.audio_context_menu_download);
        host.until("the track is downloaded", () -> host.cache.isStored(uri));
        File cached = new File(host.cache.getItemFilePath(uri));
        assertTrue(cached.length() > 0);

        Screens.list(activity).getChildAt(row).performClick();
        host.until("it plays", () -> host.audio.isPlaying() && host.audio.getCurrentItem().uri.equals(uri));
        assertFalse("plays from the cached file", host.audio.isStreaming());

        Screens.choose(activity, row, R.string.audio_context_menu_delete);
        host.until("the cached file is deleted", () -> !cached.exists() && !host.cache.isStored(uri));
    }
}
