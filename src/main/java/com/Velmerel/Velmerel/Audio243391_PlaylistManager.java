/*
 * Service that loads, expands and saves a playlist in the background, one request at a time,
 * publishing results through broadcasts and a status name persisted in private preferences. A LOAD
 * request reads a file with a Playlist.PlaylistLoader, turns it down when its timestamp is too
 * old, and makes it the current playlist shared in the process. An EXPAND request builds a new
 * playlist from the current one plus four string-array resources and may save it, and a SAVE
 * request writes the current playlist to a file. Work runs on the IntentService worker thread;
 * CANCEL is handled in onStartCommand so it can reach the running loader or builder.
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

public class Audio243391_PlaylistManager extends IntentService {
 
	/**
	 * One copy for the whole process; LOAD and EXPAND store their result here before their
	 * broadcast goes out, so receivers can fetch it with getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast send its name,
	 * and onDestroy tests it for SAVING.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Volatile since the main thread writes or reads these in onStartCommand and onDestroy while
	 * the worker thread uses them; holding the current loader and builder is what lets a cancel
	 * reach them.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Turned on by CANCEL and never turned off in this class, so on the same instance a later LOAD
	 * with a filename, or an EXPAND with a current playlist, is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio243391_PlaylistManager() {
		// Used by IntentService as the worker thread's name.
		super("Audio243391_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
 
	/**
	 * Returns null unless the file loads and is young enough. If the loader reports cancelled,
	 * status stays as the caller set it; if it reports failed, status becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long minTimeStampMillisecs) {
		Playlist result = null;
		this.playlistStore = new Playlist.PlaylistLoader();
		if (this.playlistStore != null) {
			try {
				// Read before loading, so the age does not grow by the time the load itself takes.
				final long currMillisecs = System.currentTimeMillis();
				this.playlistStore.load(this, filename);
				if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
					final long timeStampMillisecs = this.playlistStore.timestamp;
					final long age = currMillisecs - timeStampMillisecs;
					// Example with the default limit 86400000: a stamp 90000000 ms old exceeds it,
					// giving STALE and a null result. A stamp later than now gives a negative age
					// and also counts as STALE, and a limit of zero or below turns the check off.
					if ( minTimeStampMillisecs > 0 && (age < 0 || age > minTimeStampMillisecs)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						result = this.playlistStore.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				} else if (this.playlistStore.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
            } catch (FileNotFoundException e) {
				// Kept apart from general IO failure so the not-loaded broadcast can report
				// NOT_FOUND.
				this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
		
		return result;
	}
	
	/**
	 * Reads the value stored by setStatus, so it answers from any context even when the service is
	 * not running; gives UNKNOWN if nothing is stored, and valueOf throws IllegalArgumentException
	 * for text that is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.Velmerel.Velmerel.Audio243391.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// Without a playlist or a non-empty filename nothing is written and the method goes on to
		// ERROR_SAVING, sending the filename even when it is null.
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistStore = new Playlist.PlaylistLoader(playlist);
			if (this.playlistStore != null) {
				try {
					// If this throws IOException, saved stays false and the status ends as
					// ERROR_SAVING instead of SAVED.
					this.playlistStore.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.Velmerel.Velmerel.Audio243391.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory("android.intent.category.DEFAULT");
					broadcastIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(broadcastIntent);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		
		if (!saved) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Only called from the worker thread, so the blocking commit never stalls the main thread.
		SharedPreferences settings = getSharedPreferences("com.Velmerel.Velmerel.Audio243391.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Uses this.status as the reported reason, so the failure status must be set before the call;
	 * filename and id are included only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.Velmerel.Velmerel.Audio243391.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		broadcastIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Both this and isSaving treat EXPANDING as busy, so either reports true during an expand.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
 
	@Override
	public void onDestroy() {
		// Cancel any operations that might be still in progress
		if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
			// Skipped while status is SAVING so a write under way can complete; the builder, by
			// contrast, is cancelled whenever it is pending or running.
			this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
 
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.Velmerel.Velmerel.Audio243391.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME");
				// Default is 24 hours in milliseconds, passed to loadPlaylist as the largest
				// allowed age.
				long minTimeStampMillisecs = intent.getLongExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = this.loadPlaylist(filename, minTimeStampMillisecs);

					// Tested before the result, so a playlist that loaded just before a cancel is
					// thrown away and the current playlist is not replaced.
					if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null) {
						// Let others know the playlist has now been loaded
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.Velmerel.Velmerel.Audio243391.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory("android.intent.category.DEFAULT");
							// Stored first so a receiver calling getCurrentPlaylist on this
							// broadcast gets the new playlist.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(broadcastIntent);
						}
					} else { // if (playlist == null)
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.Velmerel.Velmerel.Audio243391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory("android.intent.category.DEFAULT");
						// The status from loadPlaylist, for example STALE, NOT_FOUND or
						// ERROR_LOADING, explains to receivers why no playlist came back.
						broadcastIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS", this.status.name());
						broadcastIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(broadcastIntent);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if ("com.Velmerel.Velmerel.Audio243391.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				// Needs a playlist from an earlier LOAD or setCurrentPlaylist; without one, the
				// error broadcast has no filename and no id.
				final Playlist currPlaylist = getCurrentPlaylist();
				Playlist playlist = null;

				String playlistId;
				int filesResourceId;
				int titlesResourceId;
				int descriptionsResourceId;
				int trackTypesResourceId;
				String filename;

				if (currPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				} else {

					playlistId = currPlaylist.id;
					// Ids fall back to 0 when absent; each must refer to a string-array resource,
					// because Resources.getStringArray throws NotFoundException otherwise.
					filesResourceId = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResourceId = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResourceId = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResourceId = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME");

					boolean saveAfterExpanding = false;
					// A null filename still passes this test, so the save flag is read and
					// savePlaylist later reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currPlaylist.id);
						return;
					} else if (currPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							this.playlistExpander = new Playlist.PlaylistBuilder(currPlaylist.id, currPlaylist.title);
							if (this.playlistExpander != null) {
								final String[] tracks = res.getStringArray(filesResourceId);
								final String[] titles = res.getStringArray(titlesResourceId);
								final String[] descriptions = res.getStringArray(descriptionsResourceId);
								final String[] trackTypes = res.getStringArray(trackTypesResourceId);
								final Playlist.PlaylistBuilder expander = this.playlistExpander;
								// Metadata is copied over from the current playlist, and the four
								// arrays are added as tracks in one call.
								expander.title = currPlaylist.title;
								expander.description = currPlaylist.description;
								expander.author = currPlaylist.author;
								expander.category = currPlaylist.category;
								playlist = expander
									.addTracks(tracks, titles, descriptions, trackTypes)
									.build();
							}
						}
					}

					Playlist.PlaylistBuilder builder = this.playlistExpander;
					// If the builder was cancelled, its result is discarded even when it finished,
					// and the current playlist is left as it was.
					if (builder == null || !builder.isCancelled()) {
						if (playlist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							// Let others know the playlist has now been expanded
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.Velmerel.Velmerel.Audio243391.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory("android.intent.category.DEFAULT");
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								this.sendBroadcast(broadcastIntent);
							}
							// Runs after the EXPANDED broadcast; savePlaylist then sets SAVING
							// followed by SAVED or ERROR_SAVING.
							if (saveAfterExpanding) this.savePlaylist(playlist, filename);
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
			}
			else if ("com.Velmerel.Velmerel.Audio243391.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME");
				// Writes the current playlist; if there is none, the outcome is ERROR_SAVING.
				this.savePlaylist(getCurrentPlaylist(), filename);
			}
			else if ("com.Velmerel.Velmerel.Audio243391.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Called on the main thread for every incoming intent before it is queued, so CANCEL
			// takes effect while the worker is still inside a load or expand.
			if ("com.Velmerel.Velmerel.Audio243391.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.playlistStore != null) {
					this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
			}
		}
		// Queues the intent for onHandleIntent, where a CANCEL arrives afterwards and is ignored.
		return super.onStartCommand(intent, flags, startId);
	}

}
