/*
 * Handles playlist work for the Audio243396 actions on an IntentService worker thread. LOAD reads
 * a playlist file and rejects it if too old. EXPAND rebuilds the current playlist with tracks from
 * four string-array resources. SAVE writes the current playlist to a file. Every step stores a
 * PlaylistStatus in a field and in this class's own preference file, which readStatus and the is*
 * helpers poll, and ends with a broadcast. The static currentPlaylist links the steps: load and
 * expand replace it, and expand and save start from it. CANCEL is acted on in onStartCommand on
 * the main thread while the worker runs.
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

public class Audio243396_PlaylistManager extends IntentService {
    
	/**
	 * Static and process-wide, so it survives this service instance. Only setCurrentPlaylist
	 * assigns it, and the loaded and expanded broadcasts call that.
	 */
	private static Playlist currentPlaylist;
    
	/**
	 * Volatile because the main thread, in onStartCommand and onDestroy, and the worker thread, in
	 * onHandleIntent, both touch these fields.
	 */
	private volatile PlaylistStatus status;
    /**
     * Once a CANCEL sets this it stays true, so any later LOAD or EXPAND on this instance is
     * reported as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * The loader of the most recent load or save. loadPlaylist and savePlaylist each replace it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * The builder of the most recent EXPAND. It stays set afterwards, and the LOAD branch checks
     * its cancelled state as well.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Audio243396_PlaylistManager() {
        super("Audio243396_PlaylistManager");
        // Nothing is written to preferences yet, so readStatus keeps returning the last value
        // stored by any earlier instance.
        status = PlaylistStatus.UNKNOWN;
    }
    
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    @Override
	protected void onHandleIntent(Intent intent) {
        // Intents reach this method one at a time on the worker thread, so the three actions never
        // run at once in one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.Velmerel.Velmerel.Audio243396.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is one day. Passing 0 or a negative value disables
                // the age check.
                final long maxage = intent.getLongExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename is an ERROR_LOADING, and a null filename is not
                // attached to the error broadcast.
                if (filename != null && !"" .equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxage);
                    // The CANCEL flag, the loader's state or a cancelled builder from an earlier
                    // EXPAND each force CANCELLED_LOADING, even if the read returned a playlist.
                    if (!cancelled
                    		&& (playlistStore == null || !playlistStore.isCancelled()) 
                    		&& (playlistExpander == null || !playlistExpander.isCancelled()) ) {
                    	if (playlist != null) {
                    		broadcastLoaded(filename, playlist);
                    	} else {
                    		// The broadcast carries whatever status loadPlaylist left: STALE,
                    		// NOT_FOUND or ERROR_LOADING (also when the read reported an error
                    		// without throwing).
                    		broadcastNotLoaded(filename);
                    	}
                    } else {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.Velmerel.Velmerel.Audio243396.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken into a local once, so the whole expansion works from one playlist even if
                // the static field changes.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                	final String playlistID = sourcePlaylist.id;
                	// An absent extra yields id 0, which is not a resource id, so getStringArray
                	// would throw Resources.NotFoundException. All four ids must be supplied.
                	final int fileNamesID 	= intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID", 0);
                	final int titleNamesID 	= intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID", 0);
                	final int descNamesID 	= intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                	final int trackTypesID 	= intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                	final String filename 	= intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME");
                	// Requires the SAVE_AFTER_EXPANDING flag. A null filename still passes, and
                	// savePlaylist then reports ERROR_SAVING once EXPANDED has been broadcast.
                	final boolean shouldSave	= !"".equals(filename) && intent.getBooleanExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                	final Playlist expandedPlaylist;
	                // If CANCEL came in before this intent started, the expansion stops here,
	                // before a builder exists.
	                if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, sourcePlaylist.id);
	                	expandedPlaylist = null;
	                	return;
	                } else if (sourcePlaylist != null) {
                		final Resources res = getResources();
                    	if (res != null) {
    	                	// Assigned to the field before any array is read, so cancel() from
    	                	// onStartCommand or onDestroy can reach it while tracks are added or
    	                	// built.
    	                	playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
    	                	if (playlistExpander != null) {
    	                		final String[] fileNames 	= res.getStringArray(fileNamesID);
    	    	                final String[] titleNames 	= res.getStringArray(titleNamesID);
    	    	                final String[] descNames 	= res.getStringArray(descNamesID);
    	    	                final String[] trackTypes 	= res.getStringArray(trackTypesID);
    	    	                // Description, author, category and artwork come from the source.
    	    	                // Id and title go to the constructor, and the tracks come only
    	    	                // from the resources.
    	    	                playlistExpander.description = sourcePlaylist.description;
    	    	                playlistExpander.author = sourcePlaylist.author;
    	    	                playlistExpander.category	= sourcePlaylist.category;
    	    	                playlistExpander.artwork 	= sourcePlaylist.artwork;
    	    	                expandedPlaylist = playlistExpander.addTracks(fileNames, titleNames, descNames, trackTypes).build();
    	                	} else {
    		                	expandedPlaylist = null;
    		                }
                    	} else {
                    		expandedPlaylist = null;
                    	}
	                } else {
	                	expandedPlaylist = null;
	                }
	                
	                
	                // The cancelled test comes first, so a build that finished but was cancelled
	                // still ends as CANCELLED_EXPANDING.
	                if (playlistExpander != null && playlistExpander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistID);
	                }	else  if (expandedPlaylist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                	// The EXPANDED broadcast goes out before any save. A save then moves
	                	// status to SAVING, then SAVED or ERROR_SAVING, and sends its own
	                	// broadcast.
	                	broadcastExpanded(expandedPlaylist);
	                	if (shouldSave) { savePlaylist(expandedPlaylist, filename); }
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistID);
	                }
                } else {
                    // Without a current playlist there is no id to report, so the error carries
                    // only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.Velmerel.Velmerel.Audio243396.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again for valid input, or replaces it with ERROR_SAVING
                // if the playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.Velmerel.Velmerel.Audio243396.PlaylistManager.action.CANCEL".equals(action)) {
            	//cancelling is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Called on the main thread for each delivered intent before it is queued, so CANCEL
    	// reaches the flags while earlier work is still running.
    	if (intent != null) {
    		final String action = intent.getAction();
    		if ("com.Velmerel.Velmerel.Audio243396.PlaylistManager.action.CANCEL".equals(action)) {
    			cancelled = true;
    			
    			if (playlistStore != null) {
    				// Sets the loader's state field directly. If a save is running, this is the
    				// writer made by savePlaylist.
    				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (playlistExpander != null) { playlistExpander.cancel(); }
    		}
    	}

        // The superclass still queues CANCEL for onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);    
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	/*Unfinished loading is cancelled unless a save is in progress;
    	 * an unfinished expansion is always cancelled.*/
    	if (status != PlaylistStatus.SAVING) { 
    		if (playlistStore != null) {
	    		// A loader that already finished is left as it is; only a pending or running one
	    		// is marked.
	    		if (playlistStore.isPending() || playlistStore.isRunning()) {
	    			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
    		}
    	}
    	if (playlistExpander != null) {
    		if (playlistExpander.isPending() || playlistExpander.isRunning()) {
    			playlistExpander.cancel();
    		}
    	}
    	
    	super.onDestroy();
    }
    
    /**
     * Returns a playlist only when the read completed and the file is fresh. Otherwise it returns
     * null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxage) {
		Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
            	// Taken before the read, so time spent reading does not add to the age.
            	final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancel returns without setting a status, so it stays LOADING; the caller tells
                // cancellation apart by asking the loader. A failed read sets ERROR_LOADING.
                if (playlistStore.isCancelled()) { return null; }
                if (playlistStore.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return null; }
                // Example: maxage 86400000 and a timestamp 90000000 ms old give age > maxage, so
                // STALE and null. A timestamp ahead of now gives a negative age, which is also
                // STALE.
                final long age = now - playlistStore.timestamp;
                if (maxage > 0 && (age < 0 || age > maxage)) {
                	setStatus(PlaylistStatus.STALE);
                } else {
                	// The Playlist object is built only on this fresh path.
                	playlist = playlistStore.getPlaylist(this);
                	setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException fex) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iex) {
                iex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
	}
    
    private void savePlaylist(final Playlist playlistToSave, final String filename) {
    	if (playlistToSave != null && filename != null && !"" .equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
            // The writer replaces the loader field, so cancel and onDestroy now target this save.
            playlistStore = new Playlist.PlaylistLoader(playlistToSave);
            if (playlistStore != null) {
            	try {
            		// Status becomes SAVED and the broadcast is sent only when save returns
            		// without throwing.
            		playlistStore.save(this, filename);
            		setStatus(PlaylistStatus.SAVED);
            		broadcastSaved(filename);
            	} catch (IOException e) {
            		e.printStackTrace();
            		setStatus(PlaylistStatus.ERROR_SAVING);
            		broadcastError(filename, null);
            	}
            }
    	} else {
    		// Reached when the playlist is null or the filename is null or empty. A null filename
    		// is omitted from the error broadcast.
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }
    
    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) { 
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
    
    static boolean isExpanding(ContextWrapper context) { 
    	return readStatus(context) == PlaylistStatus.EXPANDING; 
	}
    
    /**
     * EXPANDING also counts as saving, since an expansion may end with a save.
     */
    static boolean isSaving(ContextWrapper context) { 
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}
    
    /**
     * Returns the value committed by setStatus, possibly from an earlier instance since the
     * preference file persists, or UNKNOWN if none was stored. Enum.valueOf throws
     * IllegalArgumentException for a stored string that names no PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus rtn = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences sp = context.getSharedPreferences(
    			"com.Velmerel.Velmerel.Audio243396.PlaylistManager", Context.MODE_PRIVATE);
    	if (sp != null) {
    		if (sp.contains("STATUS")) {
    			final String statusString = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    			rtn = Enum.valueOf(PlaylistStatus.class, statusString);
    		}
    	}
    	
    	return rtn;
    }
    
    /**
     * Keeps the field for broadcasts and onDestroy, and the stored copy for readStatus, in step.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
    	final SharedPreferences sp = getSharedPreferences(
    			"com.Velmerel.Velmerel.Audio243396.PlaylistManager", Context.MODE_PRIVATE);
    	if (sp != null) {
    		final SharedPreferences.Editor editor = sp.edit();
    		if (editor != null) {
	    		editor.putString("STATUS", status.name());
	    		// commit writes synchronously, so a readStatus call after this returns sees the
	    		// new value.
	    		editor.commit();
    		}
    	}
    }
    
    private void broadcastSaved(String filename) {
    	final Intent intent = new Intent();
    	intent.setAction("com.Velmerel.Velmerel.Audio243396.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename);
    	sendBroadcast(intent);
    }
    
    private void broadcastLoaded(final String filename, final Playlist playlist) {
    	if (playlist != null) {
	    	Intent intent = new Intent();
	    	intent.setAction("com.Velmerel.Velmerel.Audio243396.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	intent.addCategory(Intent.CATEGORY_DEFAULT);
	    	// Set before sending, so receivers that call getCurrentPlaylist find the loaded
	    	// playlist.
	    	Audio243396_PlaylistManager.setCurrentPlaylist(playlist);
	    	intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename);
	    	sendBroadcast(intent);
    	}
    }
    
    private void broadcastNotLoaded(final String filename) {
    	Intent intent = new Intent();
    	intent.setAction("com.Velmerel.Velmerel.Audio243396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status at send time, as left by loadPlaylist.
    	intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS", status.name());
    	intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename);
    	sendBroadcast(intent);
    }
    
    private void broadcastError(String filename, String playlistID) {
    	final Intent intent = new Intent();
    	intent.setAction("com.Velmerel.Velmerel.Audio243396.PlaylistManager.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// STATUS is always attached. Filename and playlist id are optional, so receivers must
    	// handle their absence.
    	intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS", status.name());
    	if (filename 	!= null) 	intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename);
    	if (playlistID 	!= null) 	intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.PLAYLIST_ID", playlistID);
    	sendBroadcast(intent);
    }

	private void broadcastExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			final Intent intent = new Intent();
			intent.setAction("com.Velmerel.Velmerel.Audio243396.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Updated before the broadcast, so receivers read the expanded playlist.
			Audio243396_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			sendBroadcast(intent);
		}
	}

}
