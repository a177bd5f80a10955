/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. Load, expand and save write a PlaylistStatus both to a
 * volatile field and to private SharedPreferences, so other components can poll it through the
 * static helpers without binding. A loaded or expanded playlist goes into a static cache that
 * receivers read with getPlaylist after the broadcast. Cancel requests skip the queue in
 * onStartCommand, which flags the loader and expander while a job is still running on the worker
 * thread.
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
 * An {@link IntentService} subclass for handling asynchronous playlist load, expansion
 * and save requests in a service on a separate handler thread.
 */
public class Audio243295_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The loader and expander of the current job; onStartCommand cancels through these from the
	 * main thread. savePlaylist also replaces loader with a saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL request; LOAD checks it after loading and EXPAND checks it before building.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it survives the service being stopped when its queue empties; LOAD and EXPAND
	 * replace it before broadcasting.
	 */
	private static Playlist cachedPlaylist;
	
	static Playlist getPlaylist() {
		return cachedPlaylist;
	}
	
	static void setPlaylist(Playlist p) {
		cachedPlaylist = p;
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made after the following broadcast sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences p = getSharedPreferences(
				                 "com.Velmerel.Velmerel.Audio243295.PlaylistManager",
				                Context.MODE_PRIVATE
                              );  
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet, such as before the first request ever
	 * runs.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences p = context.getSharedPreferences(
				                 "com.Velmerel.Velmerel.Audio243295.PlaylistManager",
				                Context.MODE_PRIVATE
                              );
		if (p != null && p.contains("STATUS")) {
			String s = p.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(s); 
		}
		return result;
	}
	
	/**
	 * These helpers read the persisted status, so they reflect the last job even after the service
	 * has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
	    PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}
	
	public Audio243295_PlaylistManager() {
		super("Audio243295_PlaylistManager");
	}

	@Override
	public void onCreate() {
	    super.onCreate();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.Velmerel.Velmerel.Audio243295.PlaylistManager.action.LOAD".equals(action)) {
				// The status is LOADING before any work starts, so pollers see it while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME");
				// default maximum age: one day
				final long maxAgeMillis = intent.getLongExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING. The filename
				// extra is left out when it is null.
				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loadPlaylist returns, so a cancelled load
					// reports CANCELLED_LOADING even if a playlist was parsed.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						if (p != null) {
							Intent i = new Intent();
							i.setAction("com.Velmerel.Velmerel.Audio243295.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is set before sending, so receivers can call getPlaylist
							// in response; the status stays FRESH from loadPlaylist.
							cachedPlaylist = p;
							i.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(i);
						}
					} else {
						// A null result without cancellation: the STATUS extra tells receivers
						// whether the cause was STALE, NOT_FOUND or ERROR_LOADING.
						Intent i = new Intent();
						i.setAction("com.Velmerel.Velmerel.Audio243295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS",
									   status.name());
						i.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.Velmerel.Velmerel.Audio243295.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the cached playlist, so a LOAD or setPlaylist must come
				// first; otherwise it reports ERROR_EXPANDING with no extras.
				final Playlist p = cachedPlaylist;
				Playlist result = null;
				String playlistIdString = "";
				String filename = null;
				if (p != null) {
					playlistIdString = p.id;
					// Resource ids of four string arrays that are passed together to addTracks;
					// each defaults to 0.
					final int resIdAudioFiles = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID", 0);
					final int resIdTitles = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int resIdDescriptions = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int resIdTrackTypes = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a filename that is not empty; savePlaylist reports
					// ERROR_SAVING if the filename is null.
					boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel that arrived before this point skips building entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);						
					} else if (p != null) {
						final Resources r = getResources();
						if (r != null) {			
							// Stored in the field before building, so a CANCEL on the main thread
							// can reach it mid-build.
							expander = new Playlist.PlaylistBuilder(p.id, p.title);
							if (expander != null) {			
							    String[] files = r.getStringArray(resIdAudioFiles);
							    String[] titles = r.getStringArray(resIdTitles);
							    String[] descriptions = r.getStringArray(resIdDescriptions);
							    String[] trackTypes = r.getStringArray(resIdTrackTypes);
							    // Copies the cached playlist's metadata; the new playlist's tracks
							    // come only from the resource arrays.
							    expander.creator = p.creator;
							    expander.info = p.info;
							    expander.annotation = p.annotation;
							    expander.image = p.image;
							    result = expander
									 .addTracks(files, titles, descriptions, trackTypes)
									 .build();
							}
						}
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancellation before building was already reported above.
					} else if (expander != null && expander.isCancelled()) {
						// The expander was cancelled during the build; this is reported with the
						// id captured before building.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdString);						
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (result != null) {
							Intent i = new Intent();
							i.setAction("com.Velmerel.Velmerel.Audio243295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							cachedPlaylist = result;
							i.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.PLAYLIST_ID", 
									result.id);
							sendBroadcast(i);
						}
					    // Saving runs after the EXPANDED broadcast, so the status then moves on to
					    // SAVING and then SAVED or ERROR_SAVING.
					    if (saveAfterExpanding) {
						    savePlaylist(result, filename);
					    }
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistIdString);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.Velmerel.Velmerel.Audio243295.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is cached; with no cache or no filename, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(cachedPlaylist, intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME"));
			} else if ("com.Velmerel.Velmerel.Audio243295.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing in onHandleIntent(). See onStartCommand() below.		
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL acts on a running job
		// instead of waiting behind it. The CANCEL intent is still passed on to onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
	   	    if ("com.Velmerel.Velmerel.Audio243295.PlaylistManager.action.CANCEL".equals(action)) {
   	    	    cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
			}
		}
        return super.onStartCommand(intent, flags, startId);
	}	

	@Override
	public void onDestroy() {
	    // Cancellation should have taken place inside onStartCommand(), but
	    // just in case the service is stopped by some other event, try cancelling
	    // the parsing operations again (doesn't matter if this is done twice).
    	if (status != PlaylistStatus.SAVING) {
    		// The loader is skipped while SAVING, because it then holds the save in progress.
    		if (loader != null && (loader.isPending() || loader.isRunning())) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
	    super.onDestroy();
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		// Stored in the field first, so onStartCommand can cancel it during load().
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured against the start of the
				// request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long timeStampMillisecs = loader.timestamp;
					long ageMillis = now - timeStampMillisecs;
					// A maxAgeMillis of 0 or less disables the age check. Example: a file saved 2
					// hours ago under the one-day default has age 7,200,000 ≤ 86,400,000, so it is
					// FRESH. A file saved 2 days ago, or one with a future timestamp (negative
					// age), is STALE and gives null.
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
			            result = loader.getPlaylist(this);
			            setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist p, String filename) {
		if (p != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// A loader built from the playlist does the writing, and it replaces the loader
				// field.
				loader = new Playlist.PlaylistLoader(p);
				if (loader == null) {
					return;
				}
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
				    Intent i = new Intent();
				    i.setAction("com.Velmerel.Velmerel.Audio243295.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename);
				    sendBroadcast(i);
				    // Success returns here; every other path falls through to ERROR_SAVING and an
				    // error broadcast.
				    return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	}
	
	/**
	 * STATUS always carries the current status name. FILENAME and PLAYLIST_ID are added only when
	 * they are not null, so receivers must expect either one to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.Velmerel.Velmerel.Audio243295.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
		    i.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME",
			    	   filename);
		}
		if (playlistId != null) {
		    i.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.PLAYLIST_ID", 
				       playlistId);
		}
		sendBroadcast(i);
	}

}
