/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through broadcasts whose actions start with
 * com.Velmerel.Velmerel.Audio243308.PlaylistManager. The playlist being worked on lives in a
 * static field shared by every instance in the process. LOAD fills it from a file, EXPAND rebuilds
 * it with tracks from string-array resources and may save it, and SAVE writes it out. Each step
 * records its PlaylistStatus both in a field and in a private SharedPreferences file, so the
 * static getStatus helpers can report progress from any ContextWrapper. A CANCEL intent is caught
 * in onStartCommand on the main thread, so it can reach a loader or builder that onHandleIntent is
 * still running.
 */
package com.Velmerel.Velmerel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio243308_PlaylistManager extends IntentService{
    /**
     * Set by a successful LOAD or EXPAND, or by setCurrentPlaylist. EXPAND and SAVE read it, so
     * with nothing stored EXPAND fails with ERROR_EXPANDING and SAVE with ERROR_SAVING.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the last status written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name, and onDestroy reads it. It is volatile because onDestroy and
     * onStartCommand run on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the current load or save, kept in a field so onStartCommand and onDestroy can mark
     * it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the current EXPAND, kept in a field for the same cross-thread cancel.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND branches of
     * onHandleIntent.
     */
    private volatile boolean cancelled;


    /**
     * IntentService takes a name for its worker thread; the simple class name is passed.
     */
    public Audio243308_PlaylistManager() {
        super(Audio243308_PlaylistManager.class.getSimpleName());
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Returns null on cancel, loader error, missing file, IO failure or a stale file. All but a
     * cancel change the status, so a cancel leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Each call makes a new loader that replaces the field, so a cancel from onStartCommand
        // reaches only the latest load.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is read before load. Example with maxAge 86,400,000 (one day): a
                // timestamp 172,800,000 ms before now gives an age above maxAge, so the result is
                // STALE. A timestamp later than now gives a negative age and is STALE as well. A
                // maxAge of 0 or less skips the age check entirely.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled()) {
                    /* Nothing else to do */
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if ((maxAge > 0) &&
                    (((now - loader.timestamp) < 0) || ((now - loader.timestamp) > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Only this branch builds a playlist, so FRESH is the one status that comes
                    // with a non-null result.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (playlist);
    }


    /**
     * Reads the stored status instead of the field, so code outside the service instance can query
     * it; with no stored value it returns UNKNOWN. A stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;

        prefs = ctx.getSharedPreferences("com.Velmerel.Velmerel.Audio243308.PlaylistManager",
            Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }

        return (status);
    }


    /**
     * Lets other code seed the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Writes the playlist through a PlaylistLoader that wraps it. A null playlist, a null or empty
     * filename, or an IOException from save all end at ERROR_SAVING plus an ERROR broadcast
     * carrying the filename. Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // The save loader replaces the field while status is SAVING. onDestroy leaves the
            // loader alone in that state, so a save in progress is not marked cancelled there.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (saved) {
                Intent savedIntent = new Intent();

                setStatus(PlaylistStatus.SAVED);

                savedIntent.setAction("com.Velmerel.Velmerel.Audio243308." +
                    "PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager." +
                    "extra.FILENAME", filename);

                sendBroadcast(savedIntent);

                return;
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    private void setStatus(PlaylistStatus status) {
        SharedPreferences prefs;

        // The field is set first, then the value is persisted with commit. commit writes
        // synchronously, so a getStatus call made right afterwards sees the new value.
        this.status = status;

        prefs = getSharedPreferences("com.Velmerel.Velmerel.Audio243308.PlaylistManager",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    /**
     * The STATUS extra is the field's current name, so callers set the failing status before
     * calling. FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        final Intent errorIntent = new Intent();

        errorIntent.setAction("com.Velmerel.Velmerel.Audio243308.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS",
            status.name());
        if (filename != null) {
            errorIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME",
                filename);
        }
        if (id != null) {
            errorIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.PLAYLIST_ID",
                id);
        }

        sendBroadcast(errorIntent);
    }


    static boolean isExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);

        return (status == PlaylistStatus.EXPANDING);
    }


    /**
     * These helpers read the stored status, so they reflect the last step recorded through this
     * preferences file.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);

        return ((status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING));
    }


    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);

        return ((status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING));
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        // While status is SAVING, the loader is not touched; otherwise a pending or running load
        // is marked CANCELLED. The expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    /*
     * onHandleIntent() will be invoked on a worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if ("com.Velmerel.Velmerel.Audio243308.PlaylistManager.action.LOAD".equals(action)) {
            String filename;
            long maxAge;
            Playlist playlist;

            // LOAD sets LOADING before reading any extras, so getStatus reports the work even if
            // the filename check fails next.
            setStatus(PlaylistStatus.LOADING);

            filename = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager." +
                "extra.FILENAME");
            // An absent MAX_AGE_MILLISECS extra defaults to one day (86,400,000 ms); passing 0 or
            // less accepts a file of any age.
            maxAge = intent.getLongExtra("com.Velmerel.Velmerel.PlaylistManager." +
                "extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

            // A null or empty filename fails before any loader is made, and the ERROR broadcast
            // carries ERROR_LOADING.
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAge);

            // Cancellation is checked before the result because a cancelled loader returns null
            // with status still LOADING. Without this check, that case would go out as
            // PLAYLIST_NOT_LOADED with status LOADING.
            if (cancelled ||
                ((loader != null) && loader.isCancelled()) ||
                ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if ((playlist != null) && (playlist != null)) {
                final Intent loadedIntent = new Intent();

                loadedIntent.setAction("com.Velmerel.Velmerel.Audio243308.PlaylistManager." +
                    "broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // The loaded playlist becomes the shared one before the broadcast is sent, so
                // receivers calling getCurrentPlaylist see it.
                currentPlaylist = playlist;

                loadedIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager." +
                    "extra.FILENAME", filename);

                sendBroadcast(loadedIntent);
            } else {
                // A null result without a cancel lands here. The STATUS extra carries what
                // loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING.
                final Intent notLoadedIntent = new Intent();

                notLoadedIntent.setAction("com.Velmerel.Velmerel.Audio243308.PlaylistManager." +
                    "broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager." +
                    "extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager." +
                    "extra.FILENAME", filename);

                sendBroadcast(notLoadedIntent);
            }
        } else if ("com.Velmerel.Velmerel.Audio243308.PlaylistManager.action.EXPAND".equals(action)) {
            String  id;
            int     filesResId;
            int     titlesResId;
            int     descrsResId;
            int     trackTypesResId;
            String  filename;
            boolean saveAfterExpanding;

            setStatus(PlaylistStatus.EXPANDING);

            Playlist  playlist = null;
            Resources resources;
            // EXPAND works on this local snapshot, so a setCurrentPlaylist call during the build
            // does not change the playlist being expanded.
            final Playlist current = currentPlaylist;

            if (current == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            id = current.id;
            // Each resource id defaults to 0 when its extra is absent and is passed to
            // getStringArray unchanged.
            filesResId = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager." +
                "extra.FILES_RES_ID", 0);
            titlesResId = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager." +
                "extra.TITLES_RES_ID", 0);
            descrsResId = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager." +
                "extra.DESCRIPTIONS_RES_ID", 0);
            trackTypesResId = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager." +
                "extra.TRACK_TYPES_RES_ID", 0);
            filename = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager." +
                "extra.FILENAME");
            saveAfterExpanding = intent.getBooleanExtra("com.Velmerel.Velmerel.PlaylistManager." +
                "extra.SAVE_AFTER_EXPANDING", false);
            // Saving after expansion needs both the flag and a non-empty filename. A null filename
            // keeps the flag set, and savePlaylist then rejects it with ERROR_SAVING.
            if (("".equals(filename)) || (saveAfterExpanding == false)) {
                saveAfterExpanding = false;
            }

            if (cancelled) {
                /* Only check for cancellation of the whole service */

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
                return;
            } else if ((current != null) &&
                ((resources = getResources()) != null)) {
                // The builder starts from the current id and title, and the lines below copy
                // timestamp, description, category and flags. The expanded playlist therefore
                // keeps the original metadata and gains the resource tracks.
                expander = new Playlist.PlaylistBuilder(current.id,
                    current.title);

                if (expander == null) {
                } else {
                    String[] files;
                    String[] titles = null;
                    String[] descrs = null;
                    String[] trackTypes = null;

                    files = resources.getStringArray(filesResId);
                    titles = resources.getStringArray(titlesResId);
                    descrs = resources.getStringArray(descrsResId);
                    trackTypes = resources.getStringArray(trackTypesResId);

                    expander.timestamp = current.timestamp;
                    expander.description = current.description;
                    expander.category = current.category;
                    expander.flags = current.flags;

                    playlist = expander.addTracks(files, titles, descrs, trackTypes).build();
                }
            }

            // A builder cancelled during the build takes precedence over a null result. The ERROR
            // broadcasts here carry the playlist id but no filename.
            if ((expander != null) && (expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
            } else if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            } else {
                setStatus(PlaylistStatus.EXPANDED);

                if ((playlist != null) && (playlist != null)) {
                    final Intent expandedIntent = new Intent();

                    expandedIntent.setAction("com.Velmerel.Velmerel.Audio243308.PlaylistManager." +
                        "broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The expanded playlist replaces the shared one before PLAYLIST_EXPANDED is
                    // sent, and any save that follows writes this new playlist.
                    currentPlaylist = playlist;

                    expandedIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager." +
                        "extra.PLAYLIST_ID", playlist.id);

                    sendBroadcast(expandedIntent);
                }

                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            }
        } else if ("com.Velmerel.Velmerel.Audio243308.PlaylistManager.action.SAVE".equals(action)) {
            String filename;

            // SAVE sets SAVING before reading the filename. savePlaylist sets it again and turns a
            // null current playlist or an empty filename into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            filename = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager." +
                "extra.FILENAME");

            savePlaylist(currentPlaylist, filename);
        } else if ("com.Velmerel.Velmerel.Audio243308.PlaylistManager.action.CANCEL".equals(action)) {
            /* Cancellation is handled in onStartCommand() */
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // a loader or builder that onHandleIntent is still busy with. The CANCEL intent is then
        // still queued, and onHandleIntent does nothing with it.
        if (intent != null) {
            if ("com.Velmerel.Velmerel.Audio243308.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
            }
        }

        return (super.onStartCommand(intent, flags, startId));
    }
}
