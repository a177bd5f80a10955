package com.Velmerel.Velmerel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling the loading of playlists
 * in a background thread and signaling the UI thread once
 * loading of a playlist is completed.
 */
public class Audio243833_PlaylistManager extends IntentService
{
    // Actions.
    public static final String ACTION_LOAD =
            "com.Velmerel.Velmerel.Audio243833.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.Velmerel.Velmerel.Audio243833.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.Velmerel.Velmerel.Audio243833.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.Velmerel.Velmerel.Audio243833.PlaylistManager.action.CANCEL";

    // Extra data.
    public static final String EXTRA_FILENAME =
            "com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.Velmerel.Velmerel.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.Velmerel.Velmerel.PlaylistManager.extra.STATUS";

    /**
     * Read as a long. When absent it defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. A
     * value of zero or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * These four extras are int resource ids of string arrays used by an expand request. Each
     * defaults to 0 when absent.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honored only when EXTRA_FILENAME is not an empty string. The expanded playlist is then
     * written to that file.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcasts.
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.Velmerel.Velmerel.Audio243833.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED =
            "com.Velmerel.Velmerel.Audio243833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED =
            "com.Velmerel.Velmerel.Audio243833.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED =
            "com.Velmerel.Velmerel.Audio243833.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.Velmerel.Velmerel.Audio243833.PlaylistManager.broadcast.ERROR";

    // Status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Current playlist.
    private static Playlist currentPlaylist;

    // Preferences.
    public static final String KEY_PLAYLIST_MGR_STATUS = "STATUS";
    /**
     * Status is also stored in this preferences file, so readStatus can report it to callers
     * outside the service, even after the service has stopped.
     */
    public static final String PREF_PLAYLIST_MGR_STATUS =
            "com.Velmerel.Velmerel.Audio243833.PlaylistManager";

    // Loader that reads or writes the playlist data.
    private volatile Playlist.PlaylistLoader loader;

    // Builder that expands the current playlist.
    private volatile Playlist.PlaylistBuilder expander;

    // True if user has cancelled playlist loading operation.
    private volatile boolean cancelled;

    /**
     * Creates a new instance.
     */
    public Audio243833_PlaylistManager()
    {
        // The name is given to the worker thread on which onHandleIntent runs requests one at a
        // time.
        super("Audio243833_PlaylistManager");
    }

    /**
     * Gets the current playlist.
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        // The playlist is static, so it outlives the service instance that loaded or expanded it.
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist
     *            the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Reads the current playlist manager status.
     *
     * @param context
     *            the current context
     *
     * @return the current playlist manager status
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context
                        .getSharedPreferences(
                                PREF_PLAYLIST_MGR_STATUS,
                                Context.MODE_PRIVATE);

        if (prefs != null)
        {
            // The stored string must be a PlaylistStatus constant name, as setStatus writes it.
            // For any other string, valueOf throws IllegalArgumentException.
            if (prefs.contains(KEY_PLAYLIST_MGR_STATUS))
                status =
                        PlaylistStatus.valueOf(prefs.getString(
                                KEY_PLAYLIST_MGR_STATUS,
                                PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Determines whether the playlist manager is expanding a playlist.
     *
     * @param context
     *            the current context
     *
     * @return <code>true</code> if the playlist manager is expanding, otherwise
     *         <code>false</code>
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the stored value, so it reflects the last status written; onDestroy does not clear
        // it.
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines whether the playlist manager is loading or expanding a
     * playlist.
     *
     * @param context
     *            the current context
     *
     * @return <code>true</code> if the playlist manager is loading or
     *         expanding, otherwise <code>false</code>
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Determines whether the playlist manager is saving or expanding a
     * playlist.
     *
     * @param context
     *            the current context
     *
     * @return <code>true</code> if the playlist manager is saving or expanding,
     *         otherwise <code>false</code>
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Called when the service is created.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Called when the service is destroyed.
     */
    @Override
    public void onDestroy()
    {
        // If the loader or the expander is still busy, tell it to cancel.
        if (status != PlaylistStatus.SAVING)
        {
            // A save in progress is left running. Only a load's loader is cancelled, by setting
            // its state directly.
            if (loader != null)
            {
                if (loader.isRunning() || loader.isPending())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called when a request to load, expand or save a playlist is received.
     *
     * @param intent the request.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored.
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true from this point.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // The maximum age is 86,400,000 ms (one day) unless the caller supplies one.
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                (24 * 60 * 60 * 1000));

                // Without a filename there is nothing to load.
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // The filename here is null or empty. A null filename adds no EXTRA_FILENAME
                    // to the error broadcast.
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = null;

                    // loadPlaylist stores its own outcome: STALE, FRESH, NOT_FOUND or
                    // ERROR_LOADING. It leaves LOADING when the header read was cancelled
                    // without an exception.
                    playlist = loadPlaylist(filename, maxAge);

                    // If the operation was cancelled, the playlist was not loaded.
                    if (cancelled ||
                        ((loader != null) && (loader.isCancelled())) ||
                        ((expander != null) && (expander.isCancelled())))
                    {
                        // Cancellation wins over a loaded result, so a playlist read before the
                        // cancel arrived is discarded. The expander test also counts a cancel left
                        // over from an earlier expand by this instance.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        // Broadcast the not loaded message.
                        final Intent notLoadedIntent = new Intent();
                        // EXTRA_STATUS tells receivers why nothing loaded. It may be STALE,
                        // NOT_FOUND or ERROR_LOADING, or FRESH when getPlaylist returned
                        // null.
                        notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(notLoadedIntent);
                    }
                    else
                    {
                        // Broadcast the loaded message.
                        if (playlist != null)
                        {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new one. Status stays FRESH;
                            // there is no separate loaded status.
                            setCurrentPlaylist(playlist);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loadedIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // If a playlist is loaded.
                Playlist current = getCurrentPlaylist();
                // Expanding needs a playlist already loaded. The result keeps its id, title and
                // metadata and adds tracks from the resource arrays.
                if (current != null)
                {
                    Playlist playlist = null;
                    // The id is kept so error broadcasts can name the playlist even when the build
                    // returns nothing.
                    String playlistId = current.id;
                    boolean saveAfter = false;

                    // Get build parameters.
                    Intent notifyIntent = intent;

                    int filesResId = 0;
                    int titlesResId = 0;
                    int descriptionsResId = 0;
                    int trackTypesResId = 0;

                    filesResId = notifyIntent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    titlesResId = notifyIntent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    descriptionsResId = notifyIntent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = notifyIntent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = notifyIntent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since only the empty string is excluded.
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if ((!"".equals(filename)) &&
                        (notifyIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
                    {
                        saveAfter = true;
                    }

                    // Expand the playlist.
                    if (cancelled == true)
                    {
                        // A cancel received earlier skips the build. cancelled is never reset, so
                        // every later expand by this instance ends here.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    }
                    else
                    {
                        if (current != null)
                        {
                            Resources res = getResources();
                            if (res != null)
                            {
                                // A new builder replaces any earlier one, so onStartCommand and
                                // onDestroy cancel this build.
                                expander =
                                        new Playlist.PlaylistBuilder(current.id,
                                                current.title);

                                if (expander != null)
                                {
                                    // Get build source arrays.
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // Set other build parameters.
                                    expander.description = current.description;
                                    expander.format = current.format;
                                    expander.category = current.category;
                                    expander.options = current.options;

                                    playlist =
                                            expander.addTracks(files,
                                                    titles, descriptions,
                                                    trackTypes).build();
                                }
                            }
                        }
                    }

                    // If the expander has been cancelled.
                    if ((expander != null) && (expander.isCancelled() == true))
                    {
                        // A cancelled build reports CANCELLED_EXPANDING even when it returned a
                        // playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        // Broadcast the expanded message.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null)
                        {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is replaced before broadcasting, so receivers read the
                            // expanded one.
                            setCurrentPlaylist(playlist);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            sendBroadcast(loadedIntent);
                        }

                        // Save the playlist if the parameters specify to do so and
                        // the build was successful.
                        if (saveAfter)
                        {
                            // savePlaylist replaces the loader field and moves the status from
                            // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                }
                else
                {
                    // No playlist is loaded, so the error carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Saves whichever playlist the last load or expand stored. savePlaylist sets
                // SAVING again and checks both arguments.
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread as each request arrives, while onHandleIntent
        // waits behind earlier requests. A cancel is therefore acted on here while work is still
        // running.
        if ((intent != null) &&
            (ACTION_CANCEL.equals(intent.getAction())))
        {
            // Set only here and never cleared, so every later load or expand handled by this
            // instance reports cancellation.
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
        }

        // The cancel intent is still queued to onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist.
     *
     * @param filename
     *            name of file containing the data for the playlist to be loaded
     * @param maxAge
     *            number of milliseconds to elapse before the playlist load data
     *            is considered to be stale
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        // The loader is stored in the field before reading, so a cancel from the main thread can
        // reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Attempt to load playlist metadata.
                long startTime = System.currentTimeMillis();

                // startTime is taken before the header read, so the time spent reading does not
                // count toward the age.
                loader.load(this, filename);

                // When the header read was cancelled without throwing, null is returned and the
                // status keeps the value the caller set. A failed read stores ERROR_LOADING.
                if ((loader.isCancelled() == false) &&
                        (loader.hasFailed() == false))
                {
                    // Check metadata age.
                    long elapsed = startTime - loader.timestamp;
                    // Example: with maxAge 86,400,000 and a header timestamp 90,000,000 ms before
                    // startTime, elapsed exceeds maxAge, so the result is STALE and no tracks are
                    // read. A timestamp later than startTime gives a negative elapsed and is also
                    // stale.
                    if ((maxAge > 0) && ((elapsed < 0) || (elapsed > maxAge)))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        // Load the tracks in the playlist.
                        playlist = loader.getPlaylist(this);

                        // FRESH is stored even if getPlaylist returned null.
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is an IOException, so this catch must stay before the
                // general one.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves the current playlist.
     *
     * @param playlist
     *            the current playlist
     * @param filename
     *            name of file to save the playlist data to
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // If no current playlist or no filename provided, can't save.
        if ((playlist == null) ||
            (filename == null) ||
            ("".equals(filename)))
        {
            // Nothing is written. The error carries the filename when it is not null.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            // Save the playlist data.
            setStatus(PlaylistStatus.SAVING);

            // The writer replaces the loader field. While status is SAVING, onDestroy leaves it
            // running, but a cancel still sets its state.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    // Write the playlist data.
                    loader.save(this, filename);

                    // Broadcast the saved message.
                    setStatus(PlaylistStatus.SAVED);
                    // SAVED is stored before the broadcast, so readStatus already reports it when
                    // receivers react.
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets and stores the playlist manager status.
     *
     * @param status
     *            the playlist manager status
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field feeds EXTRA_STATUS in broadcasts; the stored copy serves readStatus.
        this.status = status;

        // Store status in preferences.
        SharedPreferences prefs =
                Audio243833_PlaylistManager.this
                        .getSharedPreferences(
                                PREF_PLAYLIST_MGR_STATUS,
                                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor =
                    prefs.edit();
            if (editor != null)
            {
                editor.putString(KEY_PLAYLIST_MGR_STATUS, status.name());
                // commit writes synchronously, so the new status is stored before the next step or
                // broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error.
     *
     * @param filename
     *            name of the playlist file, or <code>null</code>
     * @param playlistId
     *            id of the playlist, or <code>null</code>
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Broadcast the error message.
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status last stored, so callers set the error status first.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }
}
