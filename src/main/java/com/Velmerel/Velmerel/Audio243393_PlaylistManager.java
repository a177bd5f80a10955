/*
 * Runs load, expand and save jobs for one shared playlist as queued intents, and reports each
 * outcome through broadcasts. onHandleIntent dispatches on the action. LOAD reads a file through
 * PlaylistLoader and rejects it when it is older than a maximum age. EXPAND rebuilds the current
 * playlist with track arrays taken from resource ids through PlaylistBuilder, and SAVE writes the
 * current playlist to a file. Every step moves a status that is kept in a field and also committed
 * to shared preferences, so the static helpers can query it from any context; CANCEL is caught in
 * onStartCommand, which flags the running loader and builder instead of waiting in the queue.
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

public class Audio243393_PlaylistManager extends IntentService {
	/**
	 * Last status set by setStatus; broadcastError sends its name, so the status must be set
	 * before that call.
	 */
	private volatile PlaylistStatus status;
	
	/**
	 * Shared by every caller in the process; a successful LOAD or EXPAND replaces it, and SAVE
	 * writes it out.
	 */
	private static Playlist current = null;
		
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader store;	
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set by a CANCEL intent; nothing in this class resets it.
	 */
	private volatile boolean cancelled;

	public Audio243393_PlaylistManager() {
		super("Audio243393_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist() {
		return current;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel the
	 * status is left unchanged; on failure it becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;

		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// The time is taken before the read, so the age is measured from the moment the
				// load began.
				final long now = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.hasFailed()) {
					final long tdiff = now - store.timestamp;
					// A non-positive maxAgeMillis turns the age check off; otherwise a timestamp
					// in the future (negative difference) or one older than the limit is stale.
					// For example, with the default 86,400,000 ms and a file stamped two hours
					// earlier, tdiff is 7,200,000 and the playlist is used.
					if (maxAgeMillis > 0L && (tdiff < 0L || tdiff > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}

		return playlist;
	}

	/**
	 * Reads the status last committed by setStatus from any context, or UNKNOWN when none is
	 * stored. If the stored name matches no constant, valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper activity) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = activity.getSharedPreferences("com.Velmerel.Velmerel.Audio243393.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			s = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	static void setCurrentPlaylist(final Playlist pl) {
		current = pl;
	}

	/**
	 * Writes data through a new loader and, on success, broadcasts PLAYLIST_SAVED with the file
	 * name. A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(Playlist data, final String filename) {
		if (data != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(data);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				Intent bi = new Intent();
				bi.setAction("com.Velmerel.Velmerel.Audio243393.PlaylistManager.broadcast.PLAYLIST_SAVED");
				bi.addCategory(Intent.CATEGORY_DEFAULT);
				bi.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(bi);

				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and commits the name synchronously to the same preferences file that
	 * readStatus reads, so other components see the new status as soon as this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences sp = getSharedPreferences("com.Velmerel.Velmerel.Audio243393.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", s.name());
				spe.commit();
			}
		}
	}

	/**
	 * The error broadcast carries the current status name, and adds the file name and playlist id
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String plid) {
		Intent bi = new Intent();
		bi.setAction("com.Velmerel.Velmerel.Audio243393.PlaylistManager.broadcast.ERROR");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			bi.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename);
		}
		if (plid != null) {
			bi.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.PLAYLIST_ID", plid);
		}
		sendBroadcast(bi);
	}

	/**
	 * These helpers read the persisted status, so they reflect the service's last step even from
	 * outside it.
	 */
	static boolean isExpanding(final ContextWrapper activity) {
		return (readStatus(activity) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper activity) {
		PlaylistStatus s = readStatus(activity);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper activity) {
		PlaylistStatus s = readStatus(activity);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader in use for saving is left running; only a pending or running load is marked
		// cancelled, and a pending or running builder is cancelled.
		if (!(status == PlaylistStatus.SAVING) && store != null && (store.isPending() || store.isRunning())) {
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The labeled block lets a null intent exit without running any action.
		parseintents: {
			if (intent == null) {
				break parseintents;
			}

			final String action = intent.getAction();
			if ("com.Velmerel.Velmerel.Audio243393.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000); // 1 days in ms
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist pl = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so it is reported even when the
					// read returned a playlist.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (pl == null) {
						Intent bi = new Intent();
					bi.setAction("com.Velmerel.Velmerel.Audio243393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is STALE, NOT_FOUND, or ERROR_LOADING, which also
						// follows a failed read.
						bi.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS", status.name());
						bi.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(bi);
					}
					else if (pl != null) {
						Intent bi = new Intent();
						bi.setAction("com.Velmerel.Velmerel.Audio243393.PlaylistManager.broadcast.PLAYLIST_LOADED");
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						// The loaded playlist becomes current before the broadcast goes out, so
						// receivers can fetch it with getCurrentPlaylist.
						current = pl;
						bi.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(bi);
					}
				}
			}
			else if ("com.Velmerel.Velmerel.Audio243393.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist data = current;
				Playlist expanded = null;
				if (data != null) {
					// The id is kept so the error broadcasts below still name the source playlist.
					final String id = data.id;
					// Each resource id defaults to 0 when its extra is absent.
					final int filesRes = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesRes = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsRes = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesRes = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME");
					boolean save = false;
					// An empty file name disables saving. A null one leaves the flag as sent, and
					// savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, data.id);
						return;
					}
					else if (data != null) {
						Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistBuilder(data.id, data.title);
							if (expander != null) {
								String[] files = r.getStringArray(filesRes);
								String[] titles = r.getStringArray(titlesRes);
								String[] descriptions = r.getStringArray(descriptionsRes);
								String[] trackTypes = r.getStringArray(trackTypesRes);
								Playlist.PlaylistBuilder exp = expander;
								// Metadata is copied from the current playlist so the expanded one
								// keeps its creation time, title, description and source; only the
								// tracks come from the four resource arrays.
								exp.createTime = data.createTime;
								exp.title = data.title;
								exp.description = data.description;
								exp.source = data.source;
								expanded = exp.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A builder cancelled by onStartCommand or onDestroy during the build reports
					// CANCELLED_EXPANDING ahead of any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, id);
					}
					else if (expanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, id);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent bi = new Intent();
						bi.setAction("com.Velmerel.Velmerel.Audio243393.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						// Current is replaced before the broadcast and before the optional save,
						// which writes the expanded playlist.
						current = expanded;
						bi.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						sendBroadcast(bi);

						if (save) {
							savePlaylist(expanded, filename);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, null);
				}
			}
			else if ("com.Velmerel.Velmerel.Audio243393.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again and then SAVED or ERROR_SAVING; with no current
				// playlist it ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(current, intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.Velmerel.Velmerel.Audio243393.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread when the intent arrives, ahead of the queued work, so a
		// CANCEL can stop the job onHandleIntent is running. The intent is still passed on and
		// reaches onHandleIntent, where it does nothing.
		if (intent != null && "com.Velmerel.Velmerel.Audio243393.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
