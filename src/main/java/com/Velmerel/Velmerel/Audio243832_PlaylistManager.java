/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. A LOAD reads a saved playlist into the shared static
 * currentPlaylist if it is fresh enough. EXPAND then rebuilds that playlist with tracks from four
 * string-array resources and may save it. SAVE writes currentPlaylist to a file. Each step records
 * a PlaylistStatus both in a field and in private SharedPreferences, so other components can poll
 * progress through the static is* helpers. CANCEL arrives through onStartCommand on the calling
 * thread and flags the running loader or builder.
 */
package com.Velmerel.Velmerel;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio243832_PlaylistManager extends IntentService {
	
	/**
	 * Intent actions this service accepts. CANCEL is acted on in onStartCommand before it is
	 * queued; when its turn comes in onHandleIntent it does nothing.
	 */
	public static final String ACTION_CANCEL = "com.Velmerel.Velmerel.Audio243832.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.Velmerel.Velmerel.Audio243832.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.Velmerel.Velmerel.Audio243832.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.Velmerel.Velmerel.Audio243832.PlaylistManager.action.SAVE";
	
	/**
	 * Broadcast actions. Every failure sent through broadcastError uses the SAVE_ERROR action,
	 * whether it came from loading, expanding or saving, and EXTRA_STATUS tells them apart.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.Velmerel.Velmerel.Audio243832.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED = "com.Velmerel.Velmerel.Audio243832.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Velmerel.Velmerel.Audio243832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.Velmerel.Velmerel.Audio243832.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_SAVE_ERROR = "com.Velmerel.Velmerel.Audio243832.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys shared by incoming request intents and outgoing broadcasts.
	 */
	static final String EXTRA_DESCRIPTIONS_RES_IDENTIFIER = "com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILENAME = "com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_IDENTIFIER = "com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_MAX_AGE = "com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.Velmerel.Velmerel.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.Velmerel.Velmerel.PlaylistManager.extra.STATUS";
	static final String EXTRA_TITLES_RES_IDENTIFIER = "com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_IDENTIFIER = "com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Preferences file and key holding the last status name, written by setStatus and read by
	 * readStatus.
	 */
	static final String PREFS_NAME = "com.Velmerel.Velmerel.Audio243832.PlaylistManager";
	static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Shared by every instance and by callers through the static accessors. LOAD and EXPAND
	 * replace it, and EXPAND and SAVE read it, so a LOAD must succeed before either of those has
	 * anything to work on.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set from the main thread by a CANCEL and read on the worker thread, hence volatile. Nothing
	 * in this class clears it, so LOAD or EXPAND intents handled later by the same instance also
	 * take their cancelled branch.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in fields so onStartCommand and onDestroy can reach the loader or builder the worker is
	 * currently using.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted status rather than the field, so it works from any component without a
	 * bound service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean expanding = false;
		
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		
		return expanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean loadingOrExpanding = false;
		
		PlaylistStatus status = readStatus(contextWrapper);
		if ((status == PlaylistStatus.LOADING) || 
		    (status == PlaylistStatus.EXPANDING)) {
			loadingOrExpanding = true;
		}

		return loadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean savingOrExpanding = false;
		
		PlaylistStatus status = readStatus(contextWrapper);
		if ((status == PlaylistStatus.SAVING) || 
		    (status == PlaylistStatus.EXPANDING)) {
			savingOrExpanding = true;
		}

		return savingOrExpanding;
	}
	
	/**
	 * Falls back to UNKNOWN when the preferences or the key are absent. The stored names come only
	 * from setStatus, so valueOf maps them back to the same constants.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		PlaylistStatus resultStatus = defaultStatus;
		
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREFS_STATUS)) {
				String statusName = sharedPreferences.getString(PREFS_STATUS, defaultStatus.name());
				resultStatus = PlaylistStatus.valueOf(statusName);
			}			
		}

		return resultStatus;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Audio243832_PlaylistManager() {
		super("Audio243832_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {

		// A save in progress is left alone so its file write is not marked cancelled. The builder
		// is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) &&
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// process the received intent
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// load the playlist
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);

				if ((fileName != null) && !("".equals(fileName))) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				
					// A result is thrown away if a CANCEL raised any of the three flags during the
					// load, even when loading itself succeeded.
					if (!cancelled && !(playlistLoader != null ? playlistLoader.isCancelled() : false) && !(playlistBuilder != null ? playlistBuilder.isCancelled() : false)) {
						if (playlist != null) {
							// notify receivers
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							if (playlist != null) {
								currentPlaylist = playlist;
								intentBroadcast.putExtra(EXTRA_FILENAME, fileName);
							}
							sendBroadcast(intentBroadcast);
						} else {
							// notify receivers
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is the one left by loadPlaylist: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING if the loader cancelled.
							intentBroadcast.putExtra(EXTRA_STATUS, status.name());
							intentBroadcast.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(intentBroadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, (String)null);
					}
				} else {
					// A null or empty file name never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, (String)null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// expand the playlist
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist != null) {
					final String playlistId = loadedPlaylist.id;
					
					final int filesResIdentifier = intent.getIntExtra(EXTRA_FILES_RES_IDENTIFIER, 0);
					final int titlesResIdentifier = intent.getIntExtra(EXTRA_TITLES_RES_IDENTIFIER, 0);
					final int descriptionsResIdentifier = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_IDENTIFIER, 0);
					final int trackTypesResIdentifier = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_IDENTIFIER, 0);
					
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty string is excluded here. A null name with the save flag set
					// still passes, and savePlaylist then rejects it with ERROR_SAVING after the
					// EXPANDED broadcast.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					playlist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistId);
						return;
					} else {
						if (loadedPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Starts from the loaded playlist's id and title, then copies the
								// remaining descriptive fields, so only the track list changes.
								playlistBuilder = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
								if (playlistBuilder != null) {
									// Each array is fetched by the resource id from the intent. An
									// extra that is missing is read as 0.
									String[] files = resources.getStringArray(filesResIdentifier);
									String[] titles = resources.getStringArray(titlesResIdentifier);
									String[] descriptions = resources.getStringArray(descriptionsResIdentifier);
									String[] trackTypes = resources.getStringArray(trackTypesResIdentifier);
									
									// copy the playlist attributes into the builder
									Playlist.PlaylistBuilder builder = playlistBuilder;
									builder.description = loadedPlaylist.description;
									builder.info = loadedPlaylist.info;
									builder.creator = loadedPlaylist.creator;
									builder.image = loadedPlaylist.image;
									playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// The builder is checked first so that a cancel arriving during build counts
					// as cancelled, even if build still returned a playlist.
					if ((playlistBuilder != null) ? playlistBuilder.isCancelled() : false) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistId);
						
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// notify receivers
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						if (playlist != null) {
							currentPlaylist = playlist;
							intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						}
						sendBroadcast(intentBroadcast);

						if (saveAfterExpanding) {
							// This runs after the EXPANDED broadcast, so receivers see the
							// expanded playlist before the save finishes.
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// explicitly save the playlist
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService handles intents one after another on its worker, so a queued CANCEL
			// would only run after the work it is meant to stop. Setting the flags here, on the
			// calling thread, lets the running load or build see them at once.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
			}
		}
		
		// The intent is still passed on so the base class queues it and manages the service
		// lifetime.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcastError(String fileName, String playlistId) {
		
		// notify receivers
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVE_ERROR);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must call setStatus before this to report the right
		// cause.
		intentBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intentBroadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intentBroadcast);
	}
	
	/**
	 * Leaves the outcome in status as well as the return value. FRESH returns a playlist. STALE,
	 * NOT_FOUND and ERROR_LOADING return null. A cancelled loader returns null and leaves the
	 * status as LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the age does not include the load itself.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// A maxAgeMillis of 0 or less turns the age check off. A timestamp in the
					// future counts as stale. For example, with the default one-day limit, a file
					// stamped 90,000,000 ms ago is STALE, while one stamped an hour ago is FRESH.
					if ((maxAgeMillis > 0) && 
						((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!playlistLoader.isCancelled()) {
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
	 * The SAVE action and the save-after-expand path both end here. Success broadcasts
	 * PLAYLIST_SAVED with the file name, and failure sets ERROR_SAVING and broadcasts an error.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		
		if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, (String)null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// The loader is replaced by one wrapping the playlist to write. onDestroy looks at this
		// field but does not cancel it while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		
		try {
			playlistLoader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			
			// notify receivers
			Intent intentBroadcast = new Intent();
			intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			intentBroadcast.putExtra(EXTRA_FILENAME, fileName);
			sendBroadcast(intentBroadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, (String)null);
		}
	}
	
	/**
	 * Updates the field used by broadcasts and the persisted copy read by other components. commit
	 * writes synchronously, so the new status is stored before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}			
		}
	}
}
