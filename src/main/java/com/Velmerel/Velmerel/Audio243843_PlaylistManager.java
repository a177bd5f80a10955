/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome to other app components by broadcast. A load reads a playlist file, rejects
 * it when it is older than a maximum age, and caches it in a static field. An expand rebuilds the
 * cached playlist with tracks read from string-array resources, and a save writes the cached
 * playlist to a named file. Each step records a status both in a field and in a private
 * shared-preferences file, and static helpers read that file so callers can poll progress. A
 * cancel intent is caught in onStartCommand on the main thread, where it sets a flag and stops any
 * active loader or expander before the queued work checks them.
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

/**
 * The action strings, broadcast strings and preferences file name carry this class's numeric tag,
 * while the extra keys below omit it.
 */
public class Audio243843_PlaylistManager extends IntentService {

	// Action identifiers:
	public static final String ACTION_LOAD_PLAYLIST =
		"com.Velmerel.Velmerel.Audio243843.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST =
		"com.Velmerel.Velmerel.Audio243843.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST =
		"com.Velmerel.Velmerel.Audio243843.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL_PLAYLIST =
		"com.Velmerel.Velmerel.Audio243843.PlaylistManager.action.CANCEL";

	// Broadcast identifiers:
	static final String BROADCAST_ERROR =
		"com.Velmerel.Velmerel.Audio243843.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED =
		"com.Velmerel.Velmerel.Audio243843.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.Velmerel.Velmerel.Audio243843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.Velmerel.Velmerel.Audio243843.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
			"com.Velmerel.Velmerel.Audio243843.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Constants for storing information about the playlist status in the shared preferences:
	private static final String PLAYLIST_MANAGER_PREF_FILE_NAME =
			"com.Velmerel.Velmerel.Audio243843.PlaylistManager";
	/**
	 * Key under which setStatus stores the enum constant's name; getStatus turns it back into a
	 * constant with PlaylistStatus.valueOf.
	 */
	private static final String PLAYLIST_STATUS_PREF_NAME = "STATUS";

	// Extras:
	// Used by ACTION_LOAD_PLAYLIST, ACTION_SAVE_PLAYLIST, and ACTION_EXPAND_PLAYLIST:
	static final String EXTRA_PLAYLIST_FILENAME =
			"com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME";
	// Used by ACTION_LOAD_PLAYLIST:
	static final String EXTRA_MAX_AGE_MILLISECS =
			"com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Used by ACTION_EXPAND_PLAYLIST:
	static final String EXTRA_FILES_RES_ID =
			"com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
			"com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Default constants:
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 3600L * 1000L; // 1 day

	// Broadcast extras:
	// Used by BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED:
	static final String EXTRA_STATUS =
			"com.Velmerel.Velmerel.PlaylistManager.extra.STATUS";
	// Used by BROADCAST_PLAYLIST_EXPANDED and BROADCAST_ERROR:
	static final String EXTRA_PLAYLIST_ID =
			"com.Velmerel.Velmerel.PlaylistManager.extra.PLAYLIST_ID";

	// Static cache field for storing the current playlist:
	private static Playlist currentPlaylist;
  
  /**
   * Holds the last status written by setStatus. broadcastError and the not-loaded broadcast read
   * it, and onDestroy checks it for SAVING. It is volatile because onDestroy and onStartCommand
   * run on the main thread while onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent and never cleared, so once it is true every later load and
	 * expand handled by this service instance takes the cancelled branch.
	 */
	private volatile boolean cancelled;

	/**
	 * Static helper method for getting the current playlist if there is one loaded in the cache,
	 * or null, otherwise.
	 * 
	 * @return the playlist loaded in the cache, if there is one, or null, otherwise.
	 */
	static Playlist getCurrentPlaylist() {
		// The field is static, so the cached playlist is shared with any component in the process
		// and outlives a single run of the service.
		return currentPlaylist;
	}
  
  /**
   * Static helper method to get the latest playlist status.
	 * @param context the context wrapper from which the status will be retrieved.
   * @return the current status.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
  	// UNKNOWN is returned when no status has been written yet.
  	PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
			PLAYLIST_MANAGER_PREF_FILE_NAME, Context.MODE_PRIVATE);
  	if (preferences != null) {
  		if (preferences.contains(PLAYLIST_STATUS_PREF_NAME)) {
    		final String statusName = preferences.getString(
  				PLAYLIST_STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name());
  			// setStatus writes this value as status.name(), so it maps back to the same constant.
  			result = PlaylistStatus.valueOf(statusName);
    	}
  	}
  	return result;
  }

  /**
   * Lets other components replace the cache that load and expand also write; passing null clears
   * it.
   */
  static void setCurrentPlaylist(Playlist playlist) {
  	currentPlaylist = playlist;
  }

	public Audio243843_PlaylistManager() {
		// Names the worker thread on which IntentService runs onHandleIntent.
		super("Audio243843_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader that is writing a file is left alone so the save can finish; the expander is
		// cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) { //never stop a save operation
			//Make sure any loader currently running is told to stop:
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					// Cancellation here is a direct write to the loader's state field, not a
					// method call.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		//Make sure any expander currently running is told to stop:
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before IntentService queues it, so a
		// cancel takes effect while an earlier intent is still being handled on the worker thread.
		if ((intent != null)
			&& (ACTION_CANCEL_PLAYLIST.equals(intent.getAction()))
		) {
			// The load and expand branches check this flag after their work returns, alongside the
			// loader's and expander's own cancelled state.
			cancelled = true;
			//Tell the loader or expander to stop...
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
		}
		// The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// Read from the intent unless the filename extra is an empty string. A missing filename
		// still allows it, and savePlaylist then reports ERROR_SAVING.
		boolean doSaveAfterExpanding = false;

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// A missing max-age extra means one day (86,400,000 ms); a value of 0 or less
				// turns off the age check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS); 
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if ((filename != null) && (!"".equals(filename))) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs); 
					// Cancellation is judged after the load returns, so a cancel that arrives
					// mid-load discards any result and reports CANCELLED_LOADING.
					if ((!cancelled) && (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())
					) {
						if (playlist != null) {
			      	// Store the loaded playlist in the cache object:
							if (playlist != null) {
				  	  // Inform any other app components that the playlist has been loaded:
			  	  	final Intent playlistLoadedIntent = new Intent();
			  	  	playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is replaced only on success; a stale or failed load leaves
							// the previous playlist in place.
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
							sendBroadcast(playlistLoadedIntent);
							}
						} else { // if playlist wasn't loaded.
  	  	  	final Intent playlistNotLoadedIntent = new Intent();
  	  	  	playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// status holds the outcome set inside loadPlaylist, such as STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
						// loaded.
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
						sendBroadcast(playlistNotLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// setStatus runs before broadcastError because the error broadcast copies
						// the status field.
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding starts from the cached playlist, so a load or setCurrentPlaylist must
				// have filled the cache first. Otherwise the branch ends with ERROR_EXPANDING and
				// no id.
				Playlist playlist = currentPlaylist;
				String playlistFilename = null;
				if (playlist != null) {
  				// Captured before playlist is reassigned, so the error broadcasts below still
  				// carry the id when the rebuild yields null.
  				final String playlistId = playlist.id;
  				// Each resource ID defaults to 0 when its extra is absent.
  				final int filesArrayResId =
  						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
  				final int titlesArrayResId =
  						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
  				final int descriptionsArrayResId =
  						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
  				final int trackTypesArrayResId =
  						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
  				playlistFilename = intent.getStringExtra(
  						EXTRA_PLAYLIST_FILENAME);
  				if (!"".equals(playlistFilename)) {
  					doSaveAfterExpanding = 
  							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
  				}
  				// A cancel received before the rebuild starts ends the branch early, without
  				// creating an expander.
  				if (cancelled) {
  					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
  					broadcastError(null, playlist.id);
  					playlist = null;
  					return;
  				} else if (playlist != null) {
  					final Resources resources = getResources();
  					if (resources != null) {
  						// The builder takes the id and title, and the lines below copy version,
  						// content id, description and creation time into it before the tracks are
  						// added.
  						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
  						if (expander != null) {
  							final String[] fileNames =
	    						resources.getStringArray(filesArrayResId);
  							final String[] trackTitles =
  									resources.getStringArray(titlesArrayResId);
  							final String[] trackDescriptions =
  									resources.getStringArray(descriptionsArrayResId);
  							final String[] trackTypeNames =
  									resources.getStringArray(trackTypesArrayResId);
  							expander.version = playlist.version;
  							expander.contentId = playlist.contentId;
  							expander.description = playlist.description;
  							expander.createdMillis = playlist.createdMillis;
  	      		  // The builder stays in the expander field while it runs, so onStartCommand and
  	      		  // onDestroy can cancel it.
  	      		  playlist = expander
  	      		  	.addTracks(fileNames, trackTitles, trackDescriptions, trackTypeNames)
  	      		  	.build();
  	      		} else {
  	      			playlist = null;
  	      		}
  					} else { // no resources, nothing to expand from
  						playlist = null;
  					}
		      } else { // the current playlist doesn't exist, so it can't be expanded
     		  	playlist = null;
		      }
  				// Cancellation is checked before success, so a builder cancelled during addTracks
  				// or build is reported as CANCELLED_EXPANDING even if it produced a playlist.
  				if ((expander != null) && (expander.isCancelled())) {
	      		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	      		broadcastError(null, playlistId);
  				} else if (playlist != null) { //successfully expanded
	      		setStatus(PlaylistStatus.EXPANDED);
			      if (playlist != null) {
			      	// Store the expanded playlist in the cache object and
      	  	  // inform any other app components that the playlist has been expanded:
    	  	  	final Intent playlistExpandedIntent = new Intent();
    	  	  	playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    					playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// The rebuilt playlist replaces the cache before receivers are told, so a
    					// receiver calling getCurrentPlaylist sees the expanded version.
    					currentPlaylist = playlist;
    					playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    					sendBroadcast(playlistExpandedIntent);
    				}
      		  // Saving happens after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
      		  // first and then PLAYLIST_SAVED or an error for the same request.
      		  if (doSaveAfterExpanding) savePlaylist(playlist, playlistFilename);
  			  } else { //there was an error in expanding the playlist (null returned)
	      		setStatus(PlaylistStatus.ERROR_EXPANDING);
	      		broadcastError(null, playlistId);
  			  }
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
		    // Saves whatever is cached when this intent is handled; with nothing cached the result
		    // is ERROR_SAVING.
		    savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Writes the playlist through a new loader that wraps it, and sets SAVED and broadcasts the
	 * filename only after save returns without an IOException. A null playlist, or a null or empty
	 * filename, skips the write and reports ERROR_SAVING with the given filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null) {
    	if ((filename != null) && (!"".equals(filename))) {
				setStatus(PlaylistStatus.SAVING);
  			//The playlist is valid so let's write it to a file:
			  loader = new Playlist.PlaylistLoader(playlist);
			  if (loader != null) {
			  	try {
			  		// Status is SAVING while this write runs, so onDestroy leaves the loader
			  		// alone.
			  		loader.save(this, filename);
						// Set only after save returns without throwing.
						setStatus(PlaylistStatus.SAVED);
		  	  	// Inform any other app components that the playlist has been saved:
	  	  	  final Intent playlistSavedIntent = new Intent();
	  	  	  playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					  playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					  playlistSavedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
					  sendBroadcast(playlistSavedIntent);
					} catch (final IOException e) {
						e.printStackTrace();
						setStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(filename, null);
					}
				}
    	} else {
      	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    } else {
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
	}

  /**
   * Returns the playlist only when the loader is neither cancelled nor failed and the file is
   * young enough. Every other path returns null and leaves its reason in status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
  	Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the moment loading starts, not from when it ends.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with the one-day default, a timestamp 90,000,000 ms before now
					// gives an age above 86,400,000, so the status is STALE and null is returned.
					// A negative age, from a timestamp in the future, is treated as stale too.
					long ageMillisecs = now - loader.timestamp; 
					if ((maxAgeMillisecs > 0)
						&& ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))
					) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
  }
  
  /**
   * Updates the field and the shared-preferences copy together. commit writes synchronously, so a
   * static getStatus call sees the new value once this returns.
   */
  private void setStatus(PlaylistStatus status) {
  	this.status = status;
		SharedPreferences preferences = getSharedPreferences(
			PLAYLIST_MANAGER_PREF_FILE_NAME, Context.MODE_PRIVATE);
  	if (preferences != null) {
    	//Write the status to the shared preferences file:
    	SharedPreferences.Editor editor = preferences.edit();
    	if (editor != null) {
    		editor.putString(PLAYLIST_STATUS_PREF_NAME, status.name());
    		editor.commit();
    	}
  	}
  }
  
  /**
   * Sends BROADCAST_ERROR with the current status name and whichever of filename and playlist id
   * are not null, so callers set the status first.
   */
  private void broadcastError(String filename, String playlistId) {
    // Inform any other app components that a playlist operation failed:
  	final Intent errorIntent = new Intent();
  	errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
  }
  
  /**
   * These helpers read the stored status rather than a service instance, so they work from any
   * component and report the last value written even after the service has stopped.
   */
  static boolean isExpanding(ContextWrapper context) {
  	return (getStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Statuses that end an operation, such as FRESH, STALE or EXPANDED, make these helpers return
   * false.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
  	PlaylistStatus _status = getStatus(context);
  	return ((_status == PlaylistStatus.LOADING)
  		|| (_status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
  	PlaylistStatus _status = getStatus(context);
  	return ((_status == PlaylistStatus.SAVING)
  		|| (_status == PlaylistStatus.EXPANDING));
  }
  
}
