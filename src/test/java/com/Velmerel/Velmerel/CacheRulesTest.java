/*
 * Drives FileDownloader, AudioCacheMap, AudioCacheSaver and AudioCacheLoader directly, without any
 * screen, using a fresh Host that binds the services and counts broadcasts. The download test runs
 * one intent synchronously through handleIntent. It then starts a second download through
 * onStartCommand, so a cancel can arrive while that download is still running. The map test sends
 * a map through a Parcel and then through the saver into a file, and reads it back from the
 * loader's LOADED broadcast.
 */
package com.Velmerel.Velmerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules downloads rest on: refused web pages, cancelling, the cache map and its file. */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own Host.
     */
    private final Host host = new Host();

    /**
     * Builds a FileDownloader start intent that copies uri into the given file and lists text/html
     * as a type to refuse.
     */
    private Intent download(String uri, File to) {
        return new Intent(host.app, FileDownloader.class)
                .putExtra("com.Velmerel.Velmerel.extra.FROM_URI", uri)
                .putExtra("com.Velmerel.Velmerel.extra.TO_PATH", to.getPath())
                .putStringArrayListExtra("com.Velmerel.Velmerel.extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    @Test
    public void refusesWebPagesAndStopsOnCancel() {
        File page = new File(host.app.getCacheDir(), "page");
        // handleIntent runs the whole download on the test thread, so the ERROR count and the
        // missing file can be checked at once.
        Robolectric.buildIntentService(FileDownloader.class, download("http://localhost:8765/page.html", page)).create().handleIntent();
        assertEquals(1, host.broadcasts("com.Velmerel.Velmerel.FileDownloader.broadcast.ERROR"));
        assertFalse(page.exists());

        // a live stream never ends: only a cancel stops its download
        File stream = new File(host.app.getCacheDir(), "stream");
        // This instance is driven through onStartCommand instead, and the test waits for its
        // DOWNLOADING broadcast before cancelling.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        downloader.onStartCommand(download("http://localhost:8765/stream", stream), 0, 1);
        host.until("the download runs", () -> host.broadcasts("com.Velmerel.Velmerel.FileDownloader.broadcast.DOWNLOADING") > 0);
        // The cancel names the same FROM_URI as the running download and goes to the same
        // instance, with start id 2.
        downloader.onStartCommand(new Intent("com.Velmerel.Velmerel.FileDownloader.action.CANCEL")
                .putExtra("com.Velmerel.Velmerel.extra.FROM_URI", "http://localhost:8765/stream"), 0, 2);
        host.until("the download is cancelled", () -> host.broadcasts("com.Velmerel.Velmerel.FileDownloader.broadcast.CANCELLED") == 1);
        // The cancelled download leaves no partial file behind.
        assertFalse(stream.exists());
    }

    @Test
    public void mapKeepsItemsThroughParcelAndFile() {
        // Status is set on a uri the map has never seen; after that, path and availability are set
        // on the item this created.
        AudioCacheMap map = new AudioCacheMap();
        map.setItemStatus("http://host/a.mp3", CacheItem.CacheState.QUEUED);
        assertTrue("an unknown uri gets an item when its status is set", map.hasItem("http://host/a.mp3"));
        map.setItemPath("http://host/a.mp3", map.assignItemPath("http://host/a.mp3"));
        map.setItemAvailable("http://host/a.mp3", true);

        // Rewinding to position 0 before reading is needed, or CREATOR would read from the end of
        // the written data.
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isStored("http://host/a.mp3"));
        assertEquals(map.getItemFilePath("http://host/a.mp3"), copy.getItemFilePath("http://host/a.mp3"));

        // The saver gets the map as a parcelable extra and writes it to the file named in
        // FILENAME.
        Intent save = new Intent(host.app, AudioCacheSaver.class)
                .putExtra("com.Velmerel.Velmerel.extra.AUDIO_CACHE", map)
                .putExtra("com.Velmerel.Velmerel.extra.FILENAME", "rules_cache.dat");
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().handleIntent();
        assertTrue(loaded("rules_cache.dat").isStored("http://host/a.mp3"));
        assertFalse("a missing file loads as an empty cache", loaded("none_cache.dat").hasItem("http://host/a.mp3"));
    }

    /**
     * Runs the loader synchronously and takes the map from the last LOADED broadcast, so each of
     * two loads in a row sees its own result.
     */
    private AudioCacheMap loaded(String name) {
        Intent load = new Intent(host.app, AudioCacheLoader.class).putExtra("com.Velmerel.Velmerel.extra.FILENAME", name);
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().handleIntent();
        Intent result = shadowLast("com.Velmerel.Velmerel.AudioCacheLoader.broadcast.LOADED");
        return result.getParcelableExtra("com.Velmerel.Velmerel.extra.AUDIO_CACHE");
    }

    /**
     * Returns the last matching intent in the recorded broadcast list, or null when none was sent.
     */
    private Intent shadowLast(String action) {
        Intent last = null;
        for (Intent i : org.robolectric.Shadows.shadowOf(host.app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                last = i;
            }
        }
        return last;
    }
}
