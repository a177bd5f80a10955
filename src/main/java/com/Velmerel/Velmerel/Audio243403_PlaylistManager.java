package com.Velmerel.Velmerel;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intent service for loading and expanding playlists in background.
 */
public class Audio243403_PlaylistManager extends IntentService {
    /** Intent action to load playlist. */
    public static final String ACTION_LOAD = "com.Velmerel.Velmerel.Audio243403.PlaylistManager.action.LOAD";

    /** Intent action to expand current playlist */
    public static final String ACTION_EXPAND = "com.Velmerel.Velmerel.Audio243403.PlaylistManager.action.EXPAND";

    /** Intent action to save current playlist */
    public static final String ACTION_SAVE = "com.Velmerel.Velmerel.Audio243403.PlaylistManager.action.SAVE";

    /** Intent action to cancel loading or expanding */
    public static final String ACTION_CANCEL = "com.Velmerel.Velmerel.Audio243403.PlaylistManager.action.CANCEL";

    /** Intent action sent on playlist loaded */
    public static final String ACTION_PLAYLIST_LOADED = "com.Velmerel.Velmerel.Audio243403.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Intent action sent on playlist not loaded */
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.Velmerel.Velmerel.Audio243403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Intent action sent on playlist expanded */
    public static final String ACTION_PLAYLIST_EXPANDED = "com.Velmerel.Velmerel.Audio243403.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Intent action sent on playlist saved */
    public static final String ACTION_PLAYLIST_SAVED = "com.Velmerel.Velmerel.Audio243403.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Intent action sent on error */
    public static final String ACTION_ERROR = "com.Velmerel.Velmerel.Audio243403.PlaylistManager.broadcast.ERROR";

    /**
     * Intent extra for actions to load and save playlist:
     * Name of file with playlist. Loading fails if it is null or empty.
     */
    public static final String EXTRA_FILENAME = "com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME";

    /**
     * Intent extra for action to load playlist:
     * Maximum age allowed for loaded playlist, before it is considered stale.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Intent extra for action to expand playlist:
     * ID of resource with array of filenames for tracks to include.
     */
    public static final String EXTRA_FILES_RES_ID = "com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Intent extra for action to expand playlist:
     * ID of resource with array of titles for tracks to include.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Intent extra for action to expand playlist:
     * ID of resource with array of descriptions for tracks to include.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Intent extra for action to expand playlist:
     * ID of resource with array of track types.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Intent extra for action to expand playlist:
     * If true, save playlist specified in EXTRA_FILENAME after tracks are added to current playlist.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Intent Extra for actions sent on playlist expanded and on error: The playlist id. */
    public static final String EXTRA_PLAYLIST_ID = "com.Velmerel.Velmerel.PlaylistManager.extra.PLAYLIST_ID";

    /** Intent Extra for action sent on error: The current status of the playlist manager. */
    public static final String EXTRA_STATUS = "com.Velmerel.Velmerel.PlaylistManager.extra.STATUS";

    /* ------------------ PRIVATE CONSTANTS ----------------*/

    private static final String TAG = "Audio243403_PlaylistManager";
    
    /**
     * Status is persisted under this file so the static getters can read it from any context
     * without a service instance.
     */
    private static final String SHARED_PREFS = "com.Velmerel.Velmerel.Audio243403.PlaylistManager";
    
    /**
     * getStatus restores the stored name with valueOf, so renaming a PlaylistStatus constant makes
     * an older stored name throw IllegalArgumentException.
     */
    private static final String SHARED_STATUS = "STATUS";

    /* ------------------------- VARIABLES --------------------*/

    // --------------------- PRIVATE VARIABLES ---------------

    /** Current playlist, shared by all instances of the service. */
    static private Playlist currentPlaylist;

    /** True if loading or expanding of current playlist is cancelled. */
    private volatile boolean cancelled;
    
    /** Last status, also persisted in shared preferences. */
    private volatile PlaylistStatus status;
    
    /** For loading and saving playlist, allows it to be cancelled. */
    private volatile Playlist.PlaylistLoader loader;
    
    /** For expanding playlist, allows it to be cancelled. */
    private volatile Playlist.PlaylistBuilder expander;

    /* -------------------------- CONSTRUCTOR ------------------*/

    public Audio243403_PlaylistManager() {
        // The name is given to IntentService's worker thread. The in-memory status starts at
        // UNKNOWN; the persisted one is not read here.
        super(TAG);
        status = PlaylistStatus.UNKNOWN;
    }

    /* -------------------------- STATIC METHODS ----------------*/

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. The stored value stays until the next
     * setStatus, so it may describe work from an earlier instance.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences p = cw.getSharedPreferences(SHARED_PREFS, 0);
    	if (p != null && p.contains(SHARED_STATUS)) {
    		final String s = p.getString(SHARED_STATUS, PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(s);
    	}
    	return status;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
    	return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /* -------------------------- PUBLIC METHODS ------------------*/

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /** Cancels any unfinished loading (unless saving) or expanding. */
    @Override
    public void onDestroy() {
        // A running save is left to finish; only loads and expansions are cancelled here.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /** Handles a cancel request at once, before the queued intents are worked off. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, while onHandleIntent may still be
        // busy with a queued load or expand, so cancelling there would come too late.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This flag stays set for the rest of this instance, so any LOAD or EXPAND still
                // queued behind the cancel ends as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
            }
        }

        // The cancel intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                // A null filename is broadcast without EXTRA_FILENAME; an empty one is included.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loading, since a cancel may arrive while load runs; a cancelled
                // result is never published, even if a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                } else if (playlist != null) {
                	if (playlist != null) {
                		Intent i = new Intent();
                		i.setAction(ACTION_PLAYLIST_LOADED);
                		i.addCategory(Intent.CATEGORY_DEFAULT);
                		// The shared playlist is replaced only on a fresh, uncancelled load.
                		currentPlaylist = playlist;
	    				i.putExtra(EXTRA_FILENAME, filename);
	                    sendBroadcast(i);
                	}
                } else {
                	Intent i = new Intent();
        			i.setAction(ACTION_PLAYLIST_NOT_LOADED);
        			i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING
                    // (also when the loader reports failure without throwing).
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Read once, so the expansion is built from one playlist even if
            	// setCurrentPlaylist runs meanwhile.
            	final Playlist base = currentPlaylist;
                String id = null;
                Playlist expansion = null;
                if (base != null) {
                    id = base.id;
                    // All four IDs must be given: 0 is not a valid resource ID, and getStringArray
                    // throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also makes this true when the extra is set; savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else if (base != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistBuilder(base.id, base.title);
                            if (expander != null) {
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);

                                // The expansion keeps the base playlist's header; only the tracks
                                // change.
                                expander.description = base.description;
                                expander.author = base.author;
                                expander.version = base.version;
                                expander.created = base.created;
                                
                                expansion = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // A cancel during addTracks or build reaches the expander through
                    // onStartCommand and is seen here.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expansion != null) {
                        // EXPANDED is set and broadcast before saving, so receivers get the new
                        // playlist even if the save fails; saving then moves the status to SAVED
                        // or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expansion != null) {
                    		Intent i = new Intent();
                    		i.setAction(ACTION_PLAYLIST_EXPANDED);
                    		i.addCategory(Intent.CATEGORY_DEFAULT);
                    		currentPlaylist = expansion;
	                    	i.putExtra(EXTRA_PLAYLIST_ID, expansion.id);
                            sendBroadcast(i);
                        }
                        if (save) {
                            savePlaylist(expansion, filename);
                        }
                    } else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                	// No base playlist: id is null, so the error carries no EXTRA_PLAYLIST_ID.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current; a null playlist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Already handled in onStartCommand
            }
        }
    }

    /* ----------------------------- PRIVATE METHODS -------------*/

    /** Loads playlist from the given file; returns null if it is stale, missing or unreadable. */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can cancel this load.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            // FileNotFoundException is caught before IOException, its superclass, so a missing
            // file reports NOT_FOUND rather than ERROR_LOADING.
            try {
                // Taken before load so the time spent reading does not add to the age.
                final long beforeLoad = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                	final long ageMillis = beforeLoad - loader.timestamp;
                	// maxAgeMillis of 0 or less turns the check off. A timestamp in the future
                	// (negative age) counts as stale. Example: maxAgeMillis 86,400,000 and a
                	// timestamp 90,000,000 ms before beforeLoad gives STALE.
                	if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                		setStatus(PlaylistStatus.STALE);
                	} else {
                    	// Converted only when fresh, so a stale file yields null.
                    	playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                	}
                } else if (loader.hasFailed()) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty filename, or an
     * IOException ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader means a later cancel targets this save; onDestroy skips it while
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
            	Intent i = new Intent();
        		i.setAction(ACTION_PLAYLIST_SAVED);
        		i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(i);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

	/**
	 * The field is set before persisting so broadcastError, which reads it, reports the new
	 * status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences p = this.getSharedPreferences(SHARED_PREFS, 0);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString(SHARED_STATUS, status.name());
				// commit writes synchronously, so getStatus elsewhere sees the new value as soon
				// as this returns.
				e.commit();
			}
		}
	}

    /**
     * EXTRA_STATUS is always present and taken from the field, so setStatus must come first;
     * filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        sendBroadcast(intent);
    }
}
