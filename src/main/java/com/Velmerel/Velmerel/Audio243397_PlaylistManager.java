package com.Velmerel.Velmerel;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles long-running tasks such as loading, expanding and saving playlists. 
 */
public class Audio243397_PlaylistManager extends IntentService {
	
	/**
	 * The most current Playlist object. 
	 */
	private static Playlist currentPlaylist;
	/**
	 * The Playlist loader
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * the Playlist expander
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Whether this service was instructed to cancel the current operation
	 */
	private volatile boolean cancelled;
	/**
     * This IntentService's status (playlist loading/loaded, expanding/expanded, saving/saved, etc.).
    */					
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
	 * Constructor. 
	 */
	public Audio243397_PlaylistManager() {
		// The name labels the worker thread; IntentService handles one intent at a time on it, in
		// arrival order, so LOAD, EXPAND and SAVE never overlap.
		super("Audio243397_PlaylistManager");
	}

	/**
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Returns the current Playlist 
	 * @return the current Playlist
	 */
	static Playlist getPlaylist() {
		// Static, so the playlist outlives this service instance; it changes only after a
		// successful load or expand, or through setPlaylist.
		return currentPlaylist;
	}

	/**
     * Loads the playlist saved in the named file.
     * @param filename the file to load from
     * @param maxAge maximum age of the saved playlist in milliseconds; 0 or less for any age
     * @return the loaded playlist, or null if it could not be loaded or was too old
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist result = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
				// The time is taken before loading, so time spent reading the file does not add to
				// the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without changing the status, so callers still see
				// LOADING; a failed load returns null and sets ERROR_LOADING.
				if ( (!loader.isCancelled()) && (!loader.hasFailed()) ) {
					long age = now - loader.timestamp;
					// With maxAge 86400000, a playlist saved 25 hours ago has age 90000000 and is
					// STALE; a future timestamp is also STALE.
					if ( (maxAge > 0) && ((age < 0) || (age > maxAge)) ) {
						setStatus(PlaylistStatus.STALE);
					} else {
			    		result = loader.getPlaylist(this);
				        setStatus(PlaylistStatus.FRESH);
			    	}
		        } else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
		        }
	    	} catch (FileNotFoundException e) {
	    		// FileNotFoundException is a subclass of IOException, so it must be caught first
	    		// to report NOT_FOUND rather than ERROR_LOADING.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
				e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return result;
    }

    /**
     * Returns the status of the PlaylistManager service
     * @param context ContextWrapper whose resources to use
     * @return the status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	// The preferences name and the STATUS key must match the ones setStatus writes.
    	SharedPreferences settings = context.getSharedPreferences("com.Velmerel.Velmerel.Audio243397.PlaylistManager", 0);
    	if (settings != null) {
	    	if (settings.contains("STATUS")) {
		    	// The stored string must be a PlaylistStatus constant name; valueOf throws
		    	// IllegalArgumentException otherwise, so renaming a constant affects values
		    	// already stored.
		    	result = PlaylistStatus.valueOf(
		    			settings.getString("STATUS"
		    					, PlaylistStatus.UNKNOWN.name()));
	    	}
    	}
    	return result;
    }

	/**
	 * Sets the current Playlist.
	 * @param testPlaylist The Playlist object which will be set as current. 
	 */
	static void setPlaylist(Playlist testPlaylist) {
		Audio243397_PlaylistManager.currentPlaylist = testPlaylist;
	}

    /**
     * Saves the specified Playlist to the named file in internal storage
     * and broadcasts the result.
     * @param testPlaylist The Playlist to save; nothing is saved if null
     * @param filename The filename under which to save the playlist; nothing is saved
     * if null or empty
     */
    private void savePlaylist(Playlist testPlaylist, String filename) {
        // A null playlist or a null or empty filename skips saving and falls through to
        // ERROR_SAVING and an error broadcast.
        if ( (testPlaylist != null) && (filename != null) && (!"".equals(filename)) ) {
        	setStatus(PlaylistStatus.SAVING);
	        loader = new Playlist.PlaylistLoader(testPlaylist);
	        if (loader != null) {
				try {
					loader.save(this, filename);
		        	setStatus(PlaylistStatus.SAVED);
			        Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction("com.Velmerel.Velmerel.Audio243397.PlaylistManager.broadcast.PLAYLIST_SAVED");
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcastIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename);
			        sendBroadcast(broadcastIntent);
			        // Returning here keeps a successful save off the error path below; an
			        // IOException falls through to it.
			        return;
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus test) {
    	status = test;
    	SharedPreferences settings = getSharedPreferences("com.Velmerel.Velmerel.Audio243397.PlaylistManager", 0);
    	if (settings != null) {
	    	SharedPreferences.Editor editor = settings.edit();
	    	if (editor != null) {
	    		editor.putString("STATUS", test.name());
	    		// commit() writes synchronously, so a getStatus call made after this returns sees
	    		// the new value.
	    		editor.commit();
	    	}
    	}
    }
    
    /**
     * Broadcasts an error with the current status
     * @param filename may be null (PlaylistManager.extra.FILENAME is not put)
     * @param playlistId may be null (PlaylistManager.extra.PLAYLIST_ID is not put)
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent errorIntent = new Intent();
    	errorIntent.setAction("com.Velmerel.Velmerel.Audio243397.PlaylistManager.broadcast.ERROR");
    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Carries whatever setStatus last stored, so callers set the status before broadcasting.
    	errorIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null)
    		errorIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename);
    	if (playlistId != null)
    		errorIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(errorIntent);
    }

    /**
     * Convenience method that checks whether the service is expanding a playlist
     * @param context the ContextWrapper whose resources to use
     * @return whether this service is expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
	}
    
    /**
     * Convenience method that checks whether the service is loading or expanding a playlist
     * @param context the ContextWrapper whose resources to use
     * @return whether this service is loading or expanding a playlist
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus test = getStatus(context);
    	return (test == PlaylistStatus.LOADING) || (test == PlaylistStatus.EXPANDING);
	}
    
    /**
     * Convenience method that checks whether the service is saving or expanding a playlist
     * @param context the ContextWrapper whose resources to use
     * @return whether this service is saving or expanding a playlist
     */
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus test = getStatus(context);
    	return (test == PlaylistStatus.SAVING) || (test == PlaylistStatus.EXPANDING);
	}
    
    /**
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
    	// While the status is SAVING the loader is not cancelled, so a save in progress is not cut
    	// off; the expander is cancelled either way.
    	if ( (status != PlaylistStatus.SAVING)
			&& (loader != null)
			&& (loader.isPending() || loader.isRunning()) ) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if ( (expander != null)
			&& (expander.isPending() || expander.isRunning()) ) {
    		expander.cancel();
    	}
        super.onDestroy();
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect while an earlier intent is still being handled.
            if ("com.Velmerel.Velmerel.Audio243397.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            	cancelled = true;
                if (loader != null) {
    	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
    			if (expander != null) {
            		expander.cancel();
            	}
    		}
        }
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.Velmerel.Velmerel.Audio243397.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME");
		        // Default is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
		        final long maxAge
	        		= intent.getLongExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
				if ( (filename != null) && (!"".equals(filename)) ) {
			        Playlist result = loadPlaylist(filename, maxAge);
			        // Cancellation is checked before the result, so a playlist that finished
			        // loading just before a cancel is discarded.
			        if (cancelled
			        		|| (loader != null) && (loader.isCancelled())
			        		|| (expander != null) && (expander.isCancelled())
				    	) {
			        	setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename, null);
			        } else if (result != null) {
			        	if (result != null) {
				        	Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction("com.Velmerel.Velmerel.Audio243397.PlaylistManager.broadcast.PLAYLIST_LOADED");
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before broadcasting, so receivers calling
							// getPlaylist see the new one.
							setPlaylist(result);
				            broadcastIntent.
			        			putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
			        	}
			        } else {
			        	Intent broadcastIntent = new Intent();
			            broadcastIntent.setAction("com.Velmerel.Velmerel.Audio243397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            broadcastIntent.
		        			putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS", status.name());
			            broadcastIntent.
		        			putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
			        }
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
            } else if ("com.Velmerel.Velmerel.Audio243397.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
        		// Snapshot of the current playlist; the expanded result replaces it only on
        		// success.
        		final Playlist oldPlaylist = currentPlaylist;
        		Playlist result = null;
        		String playlistId = null;
        		if (oldPlaylist != null) {
        			playlistId = oldPlaylist.id;
        			// All four resource ids must be supplied; with the default 0, getStringArray
        			// throws Resources.NotFoundException.
        			final int filesResId
        				= intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID", 0);
        			final int titlesResId
        				= intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID", 0);
        			final int descriptionsResId
        				= intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        			final int trackTypesResId
        				= intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        			final String filename
        				= intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME");
        			// An empty filename turns saving off; a null filename does not, and
        			// savePlaylist then reports ERROR_SAVING.
        			final boolean saveAfterExpanding
        				= !("".equals(filename))
        					&& intent.getBooleanExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			    	if (cancelled) {
    		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, oldPlaylist.id);
	            		return;
		        	} else if (oldPlaylist != null) {
		        		final Resources res = getResources();
		        		if (res != null) {
			        		expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
			        		if (expander != null) {
				        		final String[] filesStrings = res.getStringArray(filesResId);
				        		final String[] titlesStrings = res.getStringArray(titlesResId);
				        		final String[] descriptionsStrings = res.getStringArray(descriptionsResId);
				        		final String[] trackTypesStrings = res.getStringArray(trackTypesResId);
				        		expander.title = oldPlaylist.title;
				        		expander.summary = oldPlaylist.summary;
				        		expander.description = oldPlaylist.description;
				        		expander.category = oldPlaylist.category;
				        		result = expander
				        			.addTracks(filesStrings, titlesStrings, descriptionsStrings, trackTypesStrings)
				        			.build();
			        		}
		        		}
		        	}
			    	if (( (expander != null) && (expander.isCancelled()) )) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
		        	} else if (result != null) {
		        		setStatus(PlaylistStatus.EXPANDED);
			            if (result != null) {
				        	Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction("com.Velmerel.Velmerel.Audio243397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setPlaylist(result);
				            broadcastIntent.
			        			putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.PLAYLIST_ID", result.id);
							sendBroadcast(broadcastIntent);
			            }
			            // Saving happens after the EXPANDED broadcast, moving the status on to
			            // SAVING and then SAVED or ERROR_SAVING.
			            if (saveAfterExpanding) {
	            			savePlaylist(result, filename);
			            }
			        } else {
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
			            broadcastError(null, playlistId);
			        }
		        } else {
	        		// Reached only when there is no current playlist, so no id is reported.
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError(null, null);
        		}

            } else if ("com.Velmerel.Velmerel.Audio243397.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again; with no current playlist it ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
	            final String filename = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
            } else if ("com.Velmerel.Velmerel.Audio243397.PlaylistManager.action.CANCEL".equals(action)) {
            	// cancelling is handled in onStartCommand()
			}
        }
    }


}
