/*
 * Background service that loads, expands and saves one shared playlist, running LOAD, EXPAND and
 * SAVE intents one at a time on the IntentService worker thread and reporting each outcome as a
 * broadcast. setStatus keeps progress in memory and also commits it to private SharedPreferences,
 * so other components can read it through the static getStatus helpers. The static cachedPlaylist
 * links the actions: LOAD fills it, EXPAND rebuilds it from string-array resources, and SAVE
 * writes it out. CANCEL is handled in onStartCommand, which flags the current loader or expander
 * while the worker is still busy.
 */
package com.Velmerel.Velmerel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio243837_PlaylistManager extends IntentService {
    /**
     * Last status set on this instance; sendErrorBroadcast reports it and onDestroy checks it. It
     * is volatile because the worker writes it while the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader and builder of the action in progress, kept so onStartCommand and onDestroy can
     * cancel them from the main thread; savePlaylist replaces the loader with one that wraps the
     * playlist being saved.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set by a CANCEL intent; LOAD checks it after loading, and EXPAND checks it before building
     * tracks.
     */
    private volatile boolean cancelled;

    /**
     * Playlist handed between actions and to other components without going through an intent:
     * LOAD and EXPAND store their result here, and EXPAND and SAVE read it.
     */
    private static Playlist cachedPlaylist;

    public Audio243837_PlaylistManager() {
        super( "Audio243837_PlaylistManager" );
    }

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    static void setCachedPlaylist( Playlist playlist ) {
        cachedPlaylist = playlist;
    }

    /**
     * Updates the in-memory status and persists its enum name under STATUS; commit writes
     * synchronously, so a getStatus call made right afterwards sees the new value.
     */
    private void setStatus( PlaylistStatus status ) {
        this.status = status;

        SharedPreferences prefs =
                this.getSharedPreferences(
                        "com.Velmerel.Velmerel.Audio243837.PlaylistManager", Context.MODE_PRIVATE );
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( "STATUS", status.name() );
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status name back and returns UNKNOWN when nothing was stored; a stored
     * string that is not a PlaylistStatus constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus( ContextWrapper cont ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                cont.getSharedPreferences(
                        "com.Velmerel.Velmerel.Audio243837.PlaylistManager", Context.MODE_PRIVATE );
        if ( prefs != null ) {
            if ( prefs.contains( "STATUS" ) ) {
                status =
                        PlaylistStatus.valueOf(
                                prefs
                                        .getString(
                                                "STATUS", PlaylistStatus.UNKNOWN.name() ) );
            }
        }

        return status;
    }

    /**
     * These probes read the committed status, so any component holding a context can use them
     * without an instance of the service.
     */
    static boolean isLoadingOrExpanding( ContextWrapper cont ) {
        PlaylistStatus stat = getStatus( cont );
        return (stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding( ContextWrapper cont ) {
        PlaylistStatus stat = getStatus( cont );
        return (stat == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding( ContextWrapper cont ) {
        PlaylistStatus stat = getStatus( cont );
        return (stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file is
     * young enough; otherwise it returns null and leaves a status that explains why. A load that
     * was cancelled but did not fail sets no status here, so the caller's cancel check decides
     * what to report.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillis ) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if ( playlistLoader != null ) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // call rather than after a slow read.
                long current = System.currentTimeMillis();
                playlistLoader.load(this, filename );
                if ( !playlistLoader.isCancelled() &&
                        !playlistLoader.hasFailed() ) {
                    long playlistAge = current - playlistLoader.timestamp;

                    // A non-positive maxAgeMillis accepts any age. With the default of 86,400,000
                    // ms, a file stamped 7,200,000 ms earlier is FRESH and one stamped 90,000,000
                    // ms earlier is STALE. A timestamp later than current gives a negative age and
                    // is also STALE.
                    if ( (maxAgeMillis <= 0L) ||
                            ((playlistAge >= 0L) && (playlistAge <= maxAgeMillis)) ) {
                        playlist = playlistLoader.getPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                    } else {
                        setStatus( PlaylistStatus.STALE );
                    }
                } else if ( playlistLoader.hasFailed() ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }
            }
            catch ( FileNotFoundException e1 ) {
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch ( IOException e1) {
                e1.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return playlist;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when no save is under way, because during SAVING
        // this field holds the saving loader; the expander is cancelled whatever the status.
        if ( status != PlaylistStatus.SAVING ) {
            if ( playlistLoader != null ) {
                if ( playlistLoader.isPending() || playlistLoader.isRunning() ) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if ( playlistExpander != null ) {
            if ( playlistExpander.isPending() || playlistExpander.isRunning() ) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Writes the playlist through a loader that wraps it and broadcasts PLAYLIST_SAVED with the
     * filename. A null playlist, a null or empty filename, or an IOException instead sets
     * ERROR_SAVING and sends the error broadcast.
     */
    private void savePlaylist( Playlist playlist, String filename ) {
        boolean success = false;

        if ( (playlist != null) && (filename != null) && (!"".equals( filename )) ) {
            setStatus( PlaylistStatus.SAVING );

            playlistLoader = new Playlist.PlaylistLoader( playlist );
            if ( playlistLoader != null ) {
                try {
                    playlistLoader.save(this, filename );
                    success = true;
                }
                catch ( IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if ( success ) {
            setStatus( PlaylistStatus.SAVED );

            // broadcast that the save succeeded
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(
                    "com.Velmerel.Velmerel.Audio243837.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
            broadcastIntent.putExtra(
                    "com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename );

            sendBroadcast( broadcastIntent );
        } else {
            setStatus( PlaylistStatus.ERROR_SAVING );

            // broadcast that the save failed
            sendErrorBroadcast( filename, null );
        }
    }

    /**
     * Callers set the failing status first, because the status extra is read from the field at
     * this point; filename and playlistId are added only when non-null.
     */
    private void sendErrorBroadcast( String filename, String playlistId ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.Velmerel.Velmerel.Audio243837.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra(
                "com.Velmerel.Velmerel.PlaylistManager.extra.STATUS", status.name() );
        if ( filename != null ) {
            broadcastIntent.putExtra(
                    "com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename );
        }
        if ( playlistId != null ) {
            broadcastIntent.putExtra(
                    "com.Velmerel.Velmerel.PlaylistManager.extra.PLAYLIST_ID", playlistId );
        }

        sendBroadcast( broadcastIntent );
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( "com.Velmerel.Velmerel.Audio243837.PlaylistManager.action.LOAD".equals( action ) ) {
                setStatus( PlaylistStatus.LOADING );
                final String filename =
                        intent.getStringExtra( "com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME" );
                // Without the extra, the allowed age defaults to 24 * 60 * 60 * 1000 = 86,400,000
                // ms, which is one day.
                final long maxAgeMillis =
                        intent.getLongExtra(
                                "com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                (long) (24 * 60 * 60 * 1000) );

                if ( (filename != null) &&
                        (!"".equals( filename )) ) {

                    Playlist playlist = loadPlaylist( filename, maxAgeMillis );

                    // Cancellation is checked before success, so a load cancelled after the file
                    // was read still reports CANCELLED_LOADING and leaves cachedPlaylist
                    // unchanged.
                    if ( cancelled ||
                            ((playlistLoader != null) && (playlistLoader.isCancelled())) ||
                            ((playlistExpander != null) && (playlistExpander.isCancelled())) ) {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        sendErrorBroadcast( filename, null );
                    } else if ( playlist != null ) {
                        // broadcast that the load succeeded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.Velmerel.Velmerel.Audio243837.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                        if ( playlist != null ) {
                            // The loaded playlist goes into cachedPlaylist, not into the intent;
                            // receivers get only the filename and fetch the playlist with
                            // getCachedPlaylist. The status stays FRESH from loadPlaylist.
                            cachedPlaylist = playlist;

                            broadcastIntent.putExtra(
                                    "com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME",
                                    filename );
                        }

                        sendBroadcast( broadcastIntent );
                    } else {
                        // broadcast that the load failed
                        Intent broadcastIntent = new Intent();
                        // Reached when loadPlaylist returned null without a cancellation; the
                        // status extra, such as STALE or NOT_FOUND, tells receivers why.
                        broadcastIntent.setAction(
                                "com.Velmerel.Velmerel.Audio243837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        broadcastIntent.putExtra(
                                "com.Velmerel.Velmerel.PlaylistManager.extra.STATUS",
                                status.name() );
                        broadcastIntent.putExtra(
                                "com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename );

                        sendBroadcast( broadcastIntent );
                    }
                } else {
                    // A null or empty filename fails the load at once with ERROR_LOADING.
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    sendErrorBroadcast( filename, null );
                }
            } else if ( "com.Velmerel.Velmerel.Audio243837.PlaylistManager.action.EXPAND".equals( action )) {
                setStatus( PlaylistStatus.EXPANDING );

                Playlist playlist = null;
                // The shared playlist is read once, so the whole expansion works on one snapshot
                // even if cachedPlaylist is replaced meanwhile.
                Playlist tmpPlaylist = cachedPlaylist;
                if ( tmpPlaylist != null ) {
                    final String playlistId = tmpPlaylist.id;

                    // Each resource id defaults to 0 when its extra is missing, so callers must
                    // supply all four, because getStringArray needs an existing array id.
                    final int filesResId =
                            intent.getIntExtra(
                                    "com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID",
                                    0 );
                    final int titlesResId =
                            intent.getIntExtra(
                                    "com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID",
                                    0 );
                    final int descriptionsResId =
                            intent.getIntExtra(
                                    "com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0 );
                    final int trackTypesResId =
                            intent.getIntExtra(
                                    "com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0 );

                    final String filename =
                            intent.getStringExtra(
                                    "com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME" );

                    boolean saveAfterExpanding = false;

                    // The save flag is read only when filename is not the empty string; a null
                    // filename still reads the flag, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if ( !"".equals( filename ) ) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(
                                        "com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false );
                    }

                    // A CANCEL that arrived before building starts ends the expansion here and
                    // leaves cachedPlaylist untouched.
                    if ( cancelled ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        sendErrorBroadcast( null, tmpPlaylist.id );
                        return;
                    } else if ( tmpPlaylist != null ) {
                        Resources res = getResources();
                        if ( res != null ) {
                            // The builder copies the cached playlist's id, title, author,
                            // location, description and image, and takes its tracks from the four
                            // arrays in the order files, titles, descriptions, track types.
                            playlistExpander = new Playlist.PlaylistBuilder( tmpPlaylist.id, tmpPlaylist.title );
                            if ( playlistExpander != null ) {
                                String[] files = res.getStringArray( filesResId );
                                String[] titles = res.getStringArray( titlesResId );
                                String[] descriptions = res.getStringArray( descriptionsResId );
                                String[] trackTypes = res.getStringArray( trackTypesResId );

                                playlistExpander.author = tmpPlaylist.author;
                                playlistExpander.location = tmpPlaylist.location;
                                playlistExpander.description = tmpPlaylist.description;
                                playlistExpander.image = tmpPlaylist.image;

                                playlist = playlistExpander.addTracks( files, titles, descriptions, trackTypes ).build();
                            }
                        }
                    }

                    // An expander cancelled through onStartCommand or onDestroy reports
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if ( (playlistExpander != null) && (playlistExpander.isCancelled()) ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        sendErrorBroadcast( null, playlistId );
                    } else if ( playlist != null ) {
                        setStatus( PlaylistStatus.EXPANDED );

                        // broadcast that the expand succeeded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.Velmerel.Velmerel.Audio243837.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                        if ( playlist != null ) {
                            // The expanded playlist replaces cachedPlaylist before the broadcast,
                            // so receivers that call getCachedPlaylist see the new tracks; the
                            // intent carries only the playlist id.
                            cachedPlaylist = playlist;

                            broadcastIntent.putExtra(
                                    "com.Velmerel.Velmerel.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id );
                        }

                        sendBroadcast( broadcastIntent );

                        // Saving runs after the expand broadcast and moves the status on from
                        // EXPANDED to SAVED or ERROR_SAVING.
                        if ( saveAfterExpanding ) {
                            savePlaylist( playlist, filename );
                        }
                    } else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );

                        // broadcast that the expand failed
                        sendErrorBroadcast( null, playlistId );
                    }
                } else {
                    // With nothing in cachedPlaylist there is nothing to expand, so the error
                    // broadcast carries neither a filename nor an id.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );

                    // broadcast that the expand failed
                    sendErrorBroadcast( null, null );
                }
            } else if ( "com.Velmerel.Velmerel.Audio243837.PlaylistManager.action.SAVE".equals( action )) {
                // SAVE writes whatever cachedPlaylist holds; a null cache or a null filename ends
                // in ERROR_SAVING through savePlaylist.
                setStatus( PlaylistStatus.SAVING );
                final String filename =
                        intent.getStringExtra( "com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME" );

                savePlaylist( cachedPlaylist, filename );
            } else if ( "com.Velmerel.Velmerel.Audio243837.PlaylistManager.action.CANCEL".equals( action )) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it waits in the worker's queue, so a
     * CANCEL reaches the loader or expander that is busy now. The CANCEL intent is still passed to
     * super, which queues it, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( "com.Velmerel.Velmerel.Audio243837.PlaylistManager.action.CANCEL".equals( action )) {
                // Flagging the loader and expander stops work already in progress, while the flag
                // covers an expansion that has not yet created its expander.
                cancelled = true;
                if ( playlistLoader != null ) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ( playlistExpander != null ) {
                    playlistExpander.cancel();
                }
            }
        }

        return super.onStartCommand( intent, flags, startId );
    }
}
