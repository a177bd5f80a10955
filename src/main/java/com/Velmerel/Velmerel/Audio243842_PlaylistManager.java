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

/**
 * A background {@link IntentService IntentService} that manages
 * {@link Playlist Playlist} behaviour, including:
 *
 * <ul>
 * <li>{@link PlaylistStatus#LOADING loading} a playlist file from storage;</li>
 * <li>{@link PlaylistStatus#EXPANDING expanding} a {@code Playlist} in memory;</li>
 * <li>{@link PlaylistStatus#SAVING saving} a {@code Playlist} to storage.</li>
 * </ul>
 *
 * When the {@link Playlist Playlist} has been (partially) loaded, saved or
 * expanded in memory, the {@code PlaylistManager} will send a broadcast
 * notification:
 *
 * <ul>
 * <li>{@link #ACTION_PLAYLIST_LOADED}</li>
 * <li>{@link #ACTION_PLAYLIST_SAVED}</li>
 * <li>{@link #ACTION_PLAYLIST_EXPANDED}</li>
 * </ul>
 *
 * In the case of a save, only the {@link #EXTRA_FILENAME EXTRA_FILENAME} field
 * is present in the broadcast.
 */
public class Audio243842_PlaylistManager extends IntentService {

    /** Load a {@link Playlist Playlist} from storage. */
    public static final String ACTION_LOAD = "com.Velmerel.Velmerel.Audio243842.PlaylistManager.action.LOAD";

    /** Expand a {@link Playlist Playlist} in memory. */
    public static final String ACTION_EXPAND = "com.Velmerel.Velmerel.Audio243842.PlaylistManager.action.EXPAND";

    /** Save a {@link Playlist Playlist} to storage. */
    public static final String ACTION_SAVE = "com.Velmerel.Velmerel.Audio243842.PlaylistManager.action.SAVE";

    /** Cancel an in-progress action. */
    public static final String ACTION_CANCEL = "com.Velmerel.Velmerel.Audio243842.PlaylistManager.action.CANCEL";

    /** Notification that a {@link Playlist Playlist} has been loaded. */
    public static final String ACTION_PLAYLIST_LOADED = "com.Velmerel.Velmerel.Audio243842.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Notification that a {@link Playlist Playlist} load failed. */
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.Velmerel.Velmerel.Audio243842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Notification that a {@link Playlist Playlist} has been saved. */
    public static final String ACTION_PLAYLIST_SAVED = "com.Velmerel.Velmerel.Audio243842.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Notification that a {@link Playlist Playlist} has been expanded. */
    public static final String ACTION_PLAYLIST_EXPANDED = "com.Velmerel.Velmerel.Audio243842.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Notification that a {@link Playlist Playlist}-related error occurred. */
    public static final String ACTION_ERROR = "com.Velmerel.Velmerel.Audio243842.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the {@link PlaylistStatus PlaylistStatus} of the
     * {@code PlaylistManager} at the time of the broadcast.
     */
    public static final String EXTRA_PLAYLIST_MANAGER_STATUS = "com.Velmerel.Velmerel.PlaylistManager.extra.STATUS";

    /** Filename of the current {@code Playlist}. */
    public static final String EXTRA_FILENAME = "com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME";

    /** Maximum file age (in milliseconds) of the current {@code Playlist}. */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Resource ID of a string array of file names to be expanded into playlist
     * items.
     */
    public static final String EXTRA_FILES_RES_ID = "com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Resource ID of a string array of titles to be associated
     * with each file in the file name resource array (
     * {@link #EXTRA_FILES_RES_ID EXTRA_FILES_RES_ID}).
     */
    public static final String EXTRA_TITLES_RES_ID = "com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Resource ID of a string array of descriptions to be associated
     * with each file in the file name resource array (
     * {@link #EXTRA_FILES_RES_ID EXTRA_FILES_RES_ID}).
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Resource ID of a string array of track types to be associated
     * with each file in the file name resource array (
     * {@link #EXTRA_FILES_RES_ID EXTRA_FILES_RES_ID}).
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Optional flag that, if TRUE, indicates the playlist should be
     * saved to
     * {@link #EXTRA_FILENAME EXTRA_FILENAME} after being expanded.
     * Default is FALSE.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** ID of the current {@code Playlist}. */
    public static final String EXTRA_PLAYLIST_ID = "com.Velmerel.Velmerel.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Shared by every instance and by static callers, and handed out and stored by reference; a
     * load or expand replaces it only on success.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onHandleIntent runs on the IntentService worker thread while onStartCommand
     * and onDestroy read it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a cancel intent and read by the worker; once true it stays true
     * until this instance is destroyed.
     */
    private volatile boolean cancelRequested;

    /**
     * fileTask holds the last loader used for either a load or a save; cancel and onDestroy act on
     * whichever that is.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistBuilder expandTask;

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Audio243842_PlaylistManager() {
        super("Audio243842_PlaylistManager");
    }

    /**
     * Retrieves the current {@link Playlist Playlist}.
     *
     * NOTE: This is not a copy of the active playlist, but the playlist
     * itself.
     *
     * @return the current {@code Playlist}.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the indicated {@link Playlist Playlist} from storage.
     *
     * @param filename
     *          The {@code Playlist} to retrieve.
     * @param maxFileAge
     *          The maximum age (in milliseconds) of the {@code Playlist} to retrieve.
     * @return The {@code Playlist}, or null if it is missing, stale or unreadable.
     */
    private Playlist loadPlaylist(
            final String filename,
            final long   maxFileAge) {
        Playlist           playlist  = null;
        fileTask                     = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                // Time is read before loading, so the time spent reading the file does not count
                // toward its age.
                final long now = System.currentTimeMillis();
                fileTask.load(this, filename);
                // A cancel returns null without a status change, so the status stays LOADING as
                // set by onHandleIntent.
                if (fileTask.isCancelled()) {
                    // Cancelled: do not return the playlist.
                    return playlist;
                } else if (fileTask.hasFailed()) {
                    // Failed without throwing: report it and do not return the playlist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // Example with the default one-day limit: maxFileAge = 86,400,000 and lastModified
                // 90,000,000 ms before now give fileAge = 90,000,000, so the file is STALE.
                final long fileAge = now - fileTask.timestamp;
                // A maxFileAge of 0 or less accepts a file of any age, including one dated in the
                // future.
                if (maxFileAge > 0
                        && (fileAge < 0 || fileAge > maxFileAge)) {
                    // Too old (or dated in the future): mark it stale
                    // and return nothing.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // FRESH is set only here, after the file passed the age check.
                    playlist = fileTask.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the last {@link PlaylistStatus PlaylistStatus} stored in the
     * shared preferences.
     *
     * @param contextWrapper
     *          The {@code Context} of the application.
     * @return the stored status, or
     *         {@link PlaylistStatus#UNKNOWN UNKNOWN} if there is none.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        // Reads the persisted value, so it works from any context, and a status such as LOADING
        // remains if the process dies mid-task.
        PlaylistStatus    status       = PlaylistStatus.UNKNOWN;
        // The preference file name and the "STATUS" key must match those written by setStatus.
        final SharedPreferences prefs  = contextWrapper.getSharedPreferences(
                        "com.Velmerel.Velmerel.Audio243842.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null
                && prefs.contains("STATUS")) {
            // Stored names must stay PlaylistStatus constants: valueOf throws
            // IllegalArgumentException for any other string.
            status             = PlaylistStatus.valueOf(
                                            prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sets the current {@link Playlist Playlist}, to be used as the basis
     * for all operations.
     *
     * @param playlist
     *          The {@link Playlist Playlist} to set.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to <i>filename</i>, overwriting any previous file.
     *
     * @param playlist
     *          The playlist to save.
     * @param filename
     *          The filename to save to.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING with
        // an error broadcast.
        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            // onDestroy checks for SAVING and lets the file task finish instead of cancelling it.
            setStatus(PlaylistStatus.SAVING);
            // Reuses fileTask, so a cancel arriving during the save sets this task's state to
            // CANCELLED.
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask == null) {
                return;
            }
            try {
                fileTask.save(this, filename);
                // The saved broadcast carries only EXTRA_FILENAME, not the status.
                setStatus(PlaylistStatus.SAVED);
                final Intent intent        = new Intent();
                intent.setAction(Audio243842_PlaylistManager.ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(
                        EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                // Returning here keeps the error status and broadcast below for the failure paths
                // only.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid arguments or when save throws IOException; a null filename is left
        // out of the broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    } // end method savePlaylist()

    /**
     * Sets the current {@link PlaylistStatus Status} of the PlaylistManager
     * and stores it in the shared preferences.
     *
     * @param newStatus
     *          The new {@link PlaylistStatus Status}.
     */
    private void setStatus(
            final PlaylistStatus newStatus) {
        // The field is updated before persisting, so a broadcastError right after reads the new
        // value.
        status                = newStatus;
        final SharedPreferences prefs = getSharedPreferences(
                        "com.Velmerel.Velmerel.Audio243842.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor  = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously on the calling thread; its boolean result is not
                // checked.
                editor.commit();
            }
        }
    }

    /**
     * Sends a broadcast with
     * {@link #ACTION_ERROR ACTION_ERROR} and details
     * of the current error.
     *
     * @param filename
     *          The name of the file to which the error pertains.
     * @param playlistId
     *          The ID of the {@link Playlist Playlist} to which the
     *          error pertains.
     */
    private void broadcastError(
            final String filename,
            final String playlistId) {
        // The status extra is always present; filename and ID are added only when non-null.
        final Intent intent        = new Intent();
        intent.setAction(Audio243842_PlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(
                    EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(
                    EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Tests the current status, returning TRUE if an expand operation
     * is in progress or FALSE otherwise.
     */
    static boolean isExpanding(final ContextWrapper application) {
        // Reads the persisted status, not the field, so it answers for callers outside the
        // service.
        return getStatus(application) == PlaylistStatus.EXPANDING;
    }

    /**
     * Tests the current status, returning TRUE if a load or expand operation
     * is in progress or FALSE otherwise.
     */
    static boolean isLoading(final ContextWrapper application) {
        final PlaylistStatus status = getStatus(application);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Tests the current status, returning TRUE if a save or expand operation
     * is in progress or FALSE otherwise.
     */
    static boolean isSaving(final ContextWrapper application) {
        // EXPANDING counts as saving here and as loading in isLoading.
        final PlaylistStatus status = getStatus(application);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Stop tasks that are still in progress. A file task that is
        // SAVING is allowed to finish.
        if (status != PlaylistStatus.SAVING) {
            if (fileTask != null) {
                if (fileTask.isPending()
                        || fileTask.isRunning()) {
                    fileTask.state
                                = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expand task is cancelled whatever the status, including during SAVING.
        if (expandTask != null) {
            if (expandTask.isPending()
                    || expandTask.isRunning()) {
                expandTask.cancel();
            }
        }
        // super.onDestroy() runs last, after the tasks have been flagged.
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action   = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist           playlist;
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                                  EXTRA_FILENAME);
                // The default age limit is DateUtils.DAY_IN_MILLIS (86,400,000 ms); 0 or less
                // accepts any age.
                final long   maxFileAge = intent.getLongExtra(
                                  EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null
                        && !"".equals(filename)) {  // Must have an argument!
                    playlist           = loadPlaylist(filename, maxFileAge);
                    // Checked before the result: a cancel flag or cancelled task discards even a
                    // loaded playlist and reports CANCELLED_LOADING through ACTION_ERROR.
                    if (cancelRequested
                            || (fileTask   != null && fileTask.isCancelled())
                            || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent
                                       = new Intent();
                            broadcastIntent.setAction(Audio243842_PlaylistManager.ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful load, so a failed load
                            // keeps the previous one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(
                                    EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Not found, stale or unreadable: report it with
                        // the current status.
                        final Intent broadcastIntent
                                   = new Intent();
                        // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING
                        // (also when the loader failed without throwing).
                        broadcastIntent.setAction(Audio243842_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(
                                EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
                        broadcastIntent.putExtra(
                                EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // With no filename the status is ERROR_LOADING and the error broadcast carries
                    // no filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the playlist already set by a load or setCurrentPlaylist; without one it
                // ends in ERROR_EXPANDING.
                final Playlist     playlist     = getCurrentPlaylist();
                Playlist           expandedPlaylist
                                   = null;
                String             playlistId   = null;
                boolean            saveAfterExpanding
                                   = false;
                String             filename     = null;
                if (playlist != null) {
                    playlistId     = playlist.id;
                    int            filesResId   = 0;
                    int            titlesResId  = 0;
                    int            descriptionsResId
                                   = 0;
                    int            trackTypesResId
                                   = 0;
                    // All four IDs must be given: 0 is never a valid resource ID, and
                    // getStringArray throws Resources.NotFoundException for it.
                    filesResId     = intent.getIntExtra(
                                  EXTRA_FILES_RES_ID, 0);
                    titlesResId    = intent.getIntExtra(
                                  EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId
                                   = intent.getIntExtra(
                                     EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId
                                   = intent.getIntExtra(
                                     EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename       = intent.getStringExtra(
                                  EXTRA_FILENAME);
                    // A null filename also passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        // Only mark playlist for saving if it has a name.
                        saveAfterExpanding
                                   = intent.getBooleanExtra(
                                     EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Checked once before building; a cancel during the build is caught by the
                    // isCancelled test further down.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res        = getResources();
                        if (res != null) {
                            // The builder keeps the playlist's ID and title; creator, info,
                            // annotation and image are copied next.
                            expandTask             = new Playlist.PlaylistBuilder(
                                                            playlist.id, playlist.title);
                            if (expandTask != null) {
                                final String[] files    = res.getStringArray(filesResId);
                                final String[] titles   = res.getStringArray(titlesResId);
                                final String[] descriptions
                                                        = res.getStringArray(descriptionsResId);
                                final String[] trackTypes
                                                        = res.getStringArray(trackTypesResId);
                                expandTask.creator     = playlist.creator;
                                expandTask.info        = playlist.info;
                                expandTask.annotation  = playlist.annotation;
                                expandTask.image       = playlist.image;
                                expandedPlaylist       = expandTask
                                                            .addTracks(files, titles,
                                                                    descriptions, trackTypes)
                                                                .build();
                            }
                        }
                    }
                    // Catches a cancel from onStartCommand or onDestroy that arrived while the
                    // builder ran.
                    if (expandTask != null
                            && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent
                                       = new Intent();
                            broadcastIntent.setAction(Audio243842_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast
                            // is sent.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(
                                    EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself and reports ERROR_SAVING when there is no
                // current playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }  // end method onHandleIntent

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onStartCommand()
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while a
        // task is still running.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested    = true;
            if (fileTask != null) {
                fileTask.state
                                = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
        }
        // super still queues the intent; onHandleIntent treats ACTION_CANCEL as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
