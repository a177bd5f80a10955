/*
 * Loads a playlist from a file, builds an expanded playlist from string-array resources, and saves
 * playlists, announcing every result by broadcast. onHandleIntent handles queued intents one at a
 * time on a worker thread and selects the LOAD, EXPAND or SAVE branch by action string; those
 * branches call loadPlaylist and savePlaylist. setStatus records each status change both in a
 * field and in a private SharedPreferences file, which readStatus and the is… checks read from any
 * ContextWrapper. EXPAND and SAVE both act on a static playlist field, so a successful LOAD or a
 * setCurrentPlaylist call must precede them or they report an error status. CANCEL is handled
 * early in onStartCommand on the main thread by writing volatile fields that the worker thread
 * later checks.
 */
package com.Velmerel.Velmerel;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio243386_PlaylistManager extends IntentService {

    // Internal state
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it persists across service instances and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers; the worker thread writes it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set from the main thread by CANCEL and read on the worker thread, so it is volatile. It is
     * never reset here, so after one CANCEL every later LOAD or EXPAND in this instance reports
     * cancellation.
     */
    private volatile boolean cancelled = false;
    /**
     * Refers to the most recent loader, whether it loaded or saved, so CANCEL and onDestroy can
     * flag it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * The latest expansion's builder stays here after it finishes, which is why a later LOAD also
     * checks whether it was cancelled.
     */
    private volatile Playlist.PlaylistBuilder builder = null;

    public Audio243386_PlaylistManager() {
        // The superclass uses this name for its worker thread.
        super("Audio243386_PlaylistManager");
    }

    /**
     * Returns null until a load, an expansion or setCurrentPlaylist stores a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable or too old, with status NOT_FOUND,
     * ERROR_LOADING or STALE. It also returns null if the loader ends cancelled, leaving status at
     * LOADING, or failed, setting ERROR_LOADING. A maxAgeMilliseconds of 0 or less turns the age
     * check off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Reading the clock before the load keeps the time spent loading out of the age.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with the default one-day limit of 86400000 ms, a timestamp 30 hours
                    // old gives age 108000000, over the limit, so status becomes STALE and null
                    // comes back.
                    long age = timeNow - loader.timestamp;
                    // A negative age means the saved time lies in the future: treat it as stale too
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch precedes the IOException one because FileNotFoundException extends
                // it; the order is what separates NOT_FOUND from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Lets any component read the last status setStatus committed, even while the service is not
     * running; UNKNOWN is returned when nothing is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE; this file name has to match the one setStatus uses.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.Velmerel.Velmerel.Audio243386.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf turns back the enum name that setStatus stored.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Sets the playlist that EXPAND expands and SAVE writes.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        boolean ok = false;

        // If the playlist is null or the filename is null or empty, nothing is written and the
        // ERROR_SAVING branch below runs.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing this loader in the field is what lets onDestroy skip it while status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // Only set when save completes without an exception.
                ok = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Success yields PLAYLIST_SAVED with the filename; failure yields an ERROR broadcast whose
        // STATUS is ERROR_SAVING.
        if (ok) {
            setStatus(PlaylistStatus.SAVED);
            Intent i = new Intent();
            i.setAction("com.Velmerel.Velmerel.Audio243386.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(i);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // Assigned before the write because broadcastError reads this field for its STATUS extra.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.Audio243386.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so readers see the new value before any broadcast
                // sent after this call.
                editor.commit();
            }
        }
    }

    /**
     * Receivers learn the failure kind from STATUS; filename and playlist id are attached only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.Velmerel.Velmerel.Audio243386.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(i);
    }

    /**
     * These three helpers look only at the persisted status, not at whether the service is
     * running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // Don't interrupt while saving:
        if (status != PlaylistStatus.SAVING &&
            loader != null &&
            (loader.isPending() || loader.isRunning())) {
            // Sets the loader's state field directly, as CANCEL does in onStartCommand.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null &&
            (builder.isRunning() || builder.isPending())) {
            // The builder is cancelled whenever it is running or pending, even while saving.
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every branch runs on the single worker thread, so loads, expansions and saves never run
        // at the same time.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.Velmerel.Velmerel.Audio243386.PlaylistManager.action.LOAD".equals(action)) {
                // Set first so isLoadingOrExpanding is true throughout, even when the filename
                // turns out to be invalid.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 24 hours in milliseconds; 0 or less disables the
                // age check in loadPlaylist.
                final long maxAge = intent.getLongExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after loading and takes priority over a loaded playlist, which is
                    // discarded without touching currentPlaylist. The builder test also picks up a
                    // CANCEL that only reached an earlier expansion's builder.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction("com.Velmerel.Velmerel.Audio243386.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sending, so receivers that call getCurrentPlaylist
                            // see the loaded playlist.
                            currentPlaylist = playlist;
                            i.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    } else {
                        final Intent i = new Intent();
                        i.setAction("com.Velmerel.Velmerel.Audio243386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Passes on the status loadPlaylist set, such as STALE or NOT_FOUND, so
                        // receivers can distinguish an out-of-date file from a missing one.
                        i.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    }
                } else {
                    // A null or empty filename lands here without calling loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.Velmerel.Velmerel.Audio243386.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once; the result is a new playlist built from its id, title and durations,
                // which replaces it only on success.
                final Playlist basePlaylist = currentPlaylist;
                String playlistId = null;
                Playlist newPlaylist = null;
                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;
                    // Each id should name a string-array resource read below; a missing extra
                    // yields 0.
                    final int filesResId = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check; savePlaylist then refuses it and reports
                    // ERROR_SAVING.
                    final boolean saveToFile = !"".equals(filename) &&
                            intent.getBooleanExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Tested before touching resources, so a CANCEL that already arrived skips the
                    // build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field before building so a CANCEL during the build can
                            // cancel it.
                            builder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                            if (builder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Only the four durations come from the base; its tracks are not
                                // handed to the builder.
                                builder.albumDuration = basePlaylist.albumDuration;
                                builder.introDuration = basePlaylist.introDuration;
                                builder.defaultDuration = basePlaylist.defaultDuration;
                                builder.outroDuration = basePlaylist.outroDuration;
                                newPlaylist = builder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                    // A cancelled builder counts as cancelled even if build produced a playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // Set before the optional save, which then takes status through SAVING to
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            final Intent i = new Intent();
                            i.setAction("com.Velmerel.Velmerel.Audio243386.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            i.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            sendBroadcast(i);
                        }
                        // The save's own SAVED or ERROR broadcast always follows
                        // PLAYLIST_EXPANDED.
                        if (saveToFile) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // Reached when getResources gives null or build gives null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No base playlist, so the ERROR broadcast has neither filename nor playlist
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.Velmerel.Velmerel.Audio243386.PlaylistManager.action.SAVE".equals(action)) {
                // Set even if savePlaylist then rejects its inputs and switches status to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Writes the static playlist; a null one or a missing filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME"));
            } else if ("com.Velmerel.Velmerel.Audio243386.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL can reach a load, save or
     * expansion that is already running. Intents queued behind it are still handled, and the
     * service stops when they are done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.Velmerel.Velmerel.Audio243386.PlaylistManager.action.CANCEL".equals(action)) {
                // The volatile flag is seen by the worker thread, which checks it in LOAD after
                // loading and in EXPAND before building.
                cancelled = true;
                if (loader != null) {
                    // Flags whichever loader was stored last, possibly one created for a save.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
            }
        }

        // The superclass still queues the intent, so CANCEL later reaches onHandleIntent, where it
        // has no effect.
        return super.onStartCommand(intent, flags, startId);
    }
}
