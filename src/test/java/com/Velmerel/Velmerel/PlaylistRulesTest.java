/*
 * Robolectric tests that pin how playlists are saved, loaded, aged, expanded and compared.
 * Playlists come from a helper that feeds the builder three fixed tracks, go through
 * PlaylistLoader, and are then driven through Audio243421_PlaylistManager with intents. Each
 * manager test reads its outcome back with getStatus(app) after the service has handled the
 * intent. The age and load checks depend on a file being saved before the LOAD intent that reads
 * it.
 */
package com.Velmerel.Velmerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The rules a screen's playlist rests on: saving and loading, its age, expanding, comparing. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * Counts broadcasts by action, so the cancel test can check that an error is reported exactly
     * once.
     */
    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The same three strings serve as files, titles and descriptions, and only the types vary per
     * call; the two URLs point at local port 8765.
     */
    private static Playlist playlist(String id, String... types) {
        String[] files = {"track1.mp3", "http://localhost:8765/stream", "http://localhost:8765/lists/list1.m3u"};
        return new Playlist.PlaylistBuilder(id, "title").addTracks(files, files, files, types).build();
    }

    @Test
    public void loaderSavesLoadsAndTellsErrors() throws Exception {
        Playlist saved = playlist("a", "asset", "stream", "remote");
        // Saves through a loader built around a playlist, then reads the file back through an
        // empty loader.
        new Playlist.PlaylistLoader(saved).save(app, "rules.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "rules.json");
        assertFalse(loader.hasFailed());
        Playlist loaded = loader.getPlaylist(app);
        // After the round trip the playlist counts as the same and in the same order, but
        // isEqualTo is expected to be false.
        assertTrue(loaded.isSameAs(saved));
        assertTrue(loaded.hasSameOrder(saved));
        assertFalse(loaded.isEqualTo(saved));
        // Item 1 was typed stream and item 0 asset, and these flags must survive the round trip.
        assertTrue(loaded.getItem(1).stream.isLive());
        assertTrue(loaded.getItem(0).isAsset());

        // Overwrites the saved file with malformed JSON: load does not throw but marks the loader
        // as failed.
        try (FileOutputStream out = app.openFileOutput("rules.json", 0)) {
            out.write("{not json".getBytes("UTF-8"));
        }
        loader = new Playlist.PlaylistLoader();
        loader.load(app, "rules.json");
        assertTrue(loader.hasFailed());

        // A missing file throws instead of setting hasFailed, so callers must handle the two
        // errors separately.
        try {
            new Playlist.PlaylistLoader().load(app, "missing.json");
            fail("a missing file is not found");
        } catch (FileNotFoundException expected) {
            // the manager reports NOT_FOUND and expands
        }
    }

    /**
     * handleIntent runs the LOAD synchronously, so the status can be read right after it.
     */
    private PlaylistStatus load(String file, long maxAge) {
        Intent load = new Intent("com.Velmerel.Velmerel.Audio243421.PlaylistManager.action.LOAD")
                .putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", file)
                .putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        Robolectric.buildIntentService(Audio243421_PlaylistManager.class, load).create().handleIntent();
        return Audio243421_PlaylistManager.getStatus(app);
    }

    @Test
    public void managerTellsFreshFromStaleMissingAndBroken() throws Exception {
        new Playlist.PlaylistLoader(playlist("a", "asset", "asset", "asset")).save(app, "age.json");
        // With a 60000 ms limit the fresh file passes; after the 5 ms sleep a 1 ms limit makes it
        // stale.
        assertEquals(PlaylistStatus.FRESH, load("age.json", 60000));
        Thread.sleep(5);
        assertEquals(PlaylistStatus.STALE, load("age.json", 1));
        // A limit of 0 gives FRESH even for the older file, so zero turns the age check off.
        assertEquals(PlaylistStatus.FRESH, load("age.json", 0));
        assertEquals(PlaylistStatus.NOT_FOUND, load("none.json", 60000));
        try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("{not json".getBytes("UTF-8"));
        }
        assertEquals(PlaylistStatus.ERROR_LOADING, load("broken.json", 60000));
    }

    @Test
    public void cancelReportsAnExpandOnceAndLetsAQueuedSaveFinish() {
        String manager = "com.Velmerel.Velmerel.Audio243421.PlaylistManager.";
        // Gives the manager a loaded playlist so the EXPAND has something to work on.
        Audio243421_PlaylistManager.setLoadedPlaylist(playlist("a", "asset", "asset", "asset"));
        Intent expand = new Intent(manager + "action.EXPAND")
                .putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243421_track_files)
                .putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243421_track_titles)
                .putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243421_track_descriptions)
                .putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243421_track_types);
        IntentServiceController<Audio243421_PlaylistManager> service =
                Robolectric.buildIntentService(Audio243421_PlaylistManager.class, expand).create();
        // The CANCEL arrives before the queued EXPAND runs, so the expand ends as
        // CANCELLED_EXPANDING.
        service.get().onStartCommand(new Intent(manager + "action.CANCEL"), 0, 1);
        service.handleIntent();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio243421_PlaylistManager.getStatus(app));
        assertEquals(1, host.broadcasts(manager + "broadcast.ERROR"));

        // A SAVE queued behind other work still runs after a CANCEL: stopping itself then would
        // have the system destroy the service and drop the queue.
        service = Robolectric.buildIntentService(Audio243421_PlaylistManager.class).create();
        // Pausing the worker looper keeps the SAVE queued while the CANCEL arrives with start id
        // 2.
        ShadowLooper worker = Shadows.shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper"));
        worker.pause();
        service.get().onStartCommand(new Intent(manager + "action.SAVE")
                .putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "queued.json"), 0, 1);
        service.get().onStartCommand(new Intent(manager + "action.CANCEL"), 0, 2);
        assertFalse(Shadows.shadowOf(service.get()).isStoppedBySelf());
        // Running the queue lets the SAVE finish, and the last status is SAVED.
        worker.idle();
        assertEquals(PlaylistStatus.SAVED, Audio243421_PlaylistManager.getStatus(app));
    }

    @Test
    public void expansionFetchesTheListAndFailsOrCancels() {
        Playlist expanded = playlist("a", "asset", "stream", "playlist");
        // Three entries become four because the third is typed playlist and expands into the items
        // of its list.
        assertEquals(4, expanded.size());
        // The expanded item's title is the list's file name followed by its position.
        assertEquals("list1 1", expanded.getItem(2).title);
        assertTrue(expanded.getItem(2).isCacheable());

        // Port 1 cannot be reached, so the fetch fails and build returns null instead of a partial
        // playlist.
        String[] gone = {"http://localhost:1/lists/list1.m3u"};
        assertNull(new Playlist.PlaylistBuilder("b", "t").addTracks(gone, gone, gone, new String[] {"playlist"}).build());

        // Cancelling before addTracks makes the later build return null, and the builder stays
        // cancelled.
        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("c", "t");
        cancelled.cancel();
        String[] files = {"http://localhost:8765/lists/list1.m3u"};
        assertNull(cancelled.addTracks(files, files, files, new String[] {"playlist"}).build());
        assertTrue(cancelled.isCancelled());
        // isExpandable reads the two resource arrays; one set is expected to be expandable and the
        // other not.
        assertTrue(Playlist.isExpandable(app, R.array.Audio243421_track_types, R.array.Audio243421_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio243385_track_types, R.array.Audio243385_track_files));
    }
}
