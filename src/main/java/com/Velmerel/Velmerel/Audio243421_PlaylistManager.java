/*
 * Loads, expands and saves one shared playlist in response to LOAD, EXPAND, SAVE and CANCEL intent
 * actions, and reports each outcome as a broadcast. IntentService hands queued intents to
 * onHandleIntent one at a time on a worker thread, while onStartCommand runs as each intent
 * arrives, so a CANCEL can flag the loader or builder that is still running. The current playlist
 * is kept in a static field shared with callers. EXPAND and SAVE work on whatever playlist LOAD or
 * setLoadedPlaylist last stored there. Every status change is also written to shared preferences,
 * so the static query methods can read progress from other components.
 */
package com.Velmerel.Velmerel;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio243421_PlaylistManager extends IntentService
{
	/**
	 * Process-wide playlist, written by a successful LOAD or EXPAND or by setLoadedPlaylist, and
	 * read by EXPAND, SAVE and getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent works on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader storageTask;
	private volatile Playlist.PlaylistBuilder expandTask;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status, which broadcasts read; static callers read the persisted
	 * copy through getStatus instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio243421_PlaylistManager()
	{
		super("Audio243421_PlaylistManager");
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	/**
	 * Returns null when the read is cancelled or fails, or the file is stale, missing or
	 * unreadable. A cancelled read leaves the status unchanged; a failed read sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis)
	{
		Playlist playlist = null;
		storageTask = new Playlist.PlaylistLoader();
		if (storageTask != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				storageTask.load(this, filename);
				if (storageTask.isCancelled())
				{
					playlist = null;
				} else if (storageTask.hasFailed())
				{
					playlist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else
				{
					long timePlaylistLoaded = storageTask.timestamp;
					// Example: with the default limit of 86,400,000 ms (24 hours), a file stamped
					// 90,000,000 ms (25 hours) before now is STALE. A limit of 0 or below turns
					// the age check off.
					long age = now - timePlaylistLoaded;
					// A stored playlist older than the allowed age (or dated in the future) is stale
					if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis))
					{
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else
					{
						// Only this path returns a playlist, and it sets status FRESH.
						playlist = storageTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e)
			{
				// This catch comes ahead of IOException, its superclass, so a missing file is
				// reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN when none has been stored yet. A
	 * stored name must match a PlaylistStatus constant, because valueOf throws otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.Velmerel.Velmerel.Audio243421.PlaylistManager", 0x0);
		if (prefs != null && prefs.contains("STATUS"))
		{
			String name = prefs.getString(
				"STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}
	
	/**
	 * Lets callers supply the playlist that EXPAND and SAVE will use without sending LOAD.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename. The failed flag stays
	 * true unless save returns normally, so a null playlist, a null or empty filename, or an
	 * IOException each end with ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean failed = true;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			storageTask = new Playlist.PlaylistLoader(playlist);
			if (storageTask != null)
			{
				try
				{
					storageTask.save(this, filename);
					failed = false;
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.Velmerel.Velmerel.Audio243421.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory("android.intent.category.DEFAULT");
					broadcast.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (failed)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the field first, then persists the name with commit. Commit writes synchronously, so
	 * getStatus in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
			"com.Velmerel.Velmerel.Audio243421.PlaylistManager", 0x0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is taken from the current field, so callers set the failure status before
	 * calling this. Filename and id are attached only when they are non-null.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.Velmerel.Velmerel.Audio243421.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory("android.intent.category.DEFAULT");
		broadcast.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcast.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null)
		{
			broadcast.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(broadcast);
	}
	
	/**
	 * These checks read the persisted status, so they work from any component that holds a
	 * context, not only from the running service.
	 */
	static boolean isExpanding(ContextWrapper cw)
	{
		boolean ret = false;
		PlaylistStatus status = getStatus(cw);
		if (status == PlaylistStatus.EXPANDING)
		{
			ret = true;
		}
		return ret;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		boolean ret = false;
		PlaylistStatus status = getStatus(cw);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
		{
			ret = true;
		}
		return ret;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		boolean ret = false;
		PlaylistStatus status = getStatus(cw);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
		{
			ret = true;
		}
		return ret;
	}
	
	/**
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	/**
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// A save in progress is left alone; only a pending or running load is marked cancelled
		// when the service stops.
		if (status != PlaylistStatus.SAVING && storageTask != null && (storageTask.isPending() || storageTask.isRunning()))
		{
			storageTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
		{
			expandTask.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.Velmerel.Velmerel.Audio243421.PlaylistManager.action.LOAD".equals(action))
			{
				// Status stays LOADING during the read. loadPlaylist then replaces it with FRESH,
				// STALE, NOT_FOUND or ERROR_LOADING, while a cancelled read leaves LOADING until
				// the check below.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME");
				// The limit defaults to 24 hours (86,400,000 ms) when the intent carries none.
				long maxAgeInMillis = intent.getLongExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeInMillis);
					// Checked after the read, so a CANCEL that arrived during loading yields
					// CANCELLED_LOADING, and no playlist is published even if one was read.
					if (cancelled || (storageTask != null && storageTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.Velmerel.Velmerel.Audio243421.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory("android.intent.category.DEFAULT");
							// The static playlist is set before the broadcast so that receivers
							// can fetch it with getLoadedPlaylist.
							loadedPlaylist = playlist;
							broadcast.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.Velmerel.Velmerel.Audio243421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory("android.intent.category.DEFAULT");
						// Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING (also after a failed read).
						broadcast.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				} else
				{
					// A null or empty filename fails at once without touching storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.Velmerel.Velmerel.Audio243421.PlaylistManager.action.EXPAND".equals(action))
			{
				// EXPAND rebuilds the stored playlist from four string arrays named by resource
				// ids in the intent. It keeps the playlist's id, title, description, subtitle,
				// category and owner.
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = loadedPlaylist;
				if (playlist != null)
				{
					playlistId = playlist.id;
					int playlistFilesId = 0;
					int titlesId = 0;
					int descriptionsId = 0;
					int trackTypesId = 0;
					String filename = null;
					boolean saveAfterExpanding = false;
					// Each id defaults to 0, which is never a valid resource id, so the caller
					// must supply all four for getStringArray to succeed.
					playlistFilesId = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesId = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsId = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesId = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME");
					// A null filename also passes this test, so the save flag can be set; the
					// later save then ends with ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// Returns early, without building, if a CANCEL was already flagged.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					}
					if (playlist != null)
					{
						Resources r = getResources();
						if (r != null)
						{
							expandTask = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expandTask != null)
							{
								String[] playlistFiles = r.getStringArray(playlistFilesId);
								String[] titles = r.getStringArray(titlesId);
								String[] descriptions = r.getStringArray(descriptionsId);
								String[] trackTypes = r.getStringArray(trackTypesId);
								expandTask.description = playlist.description;
								expandTask.subtitle = playlist.subtitle;
								expandTask.category = playlist.category;
								expandTask.owner = playlist.owner;
								playlist = expandTask.
									addTracks(playlistFiles, titles, descriptions, trackTypes).
									build();
							} else
							{
								playlist = null;
							}
						} else
						{
							playlist = null;
						}
					}
					// A cancelled builder takes precedence over any playlist that build returned,
					// and the outcome is reported as CANCELLED_EXPANDING.
					if (expandTask != null && expandTask.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.Velmerel.Velmerel.Audio243421.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory("android.intent.category.DEFAULT");
							// The expanded playlist replaces the static one before the broadcast,
							// so a later SAVE writes the expanded version.
							loadedPlaylist = playlist;
							broadcast.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						// Saving runs within this same worker call, so the status moves from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					} else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else
				{
					// With no playlist loaded, playlistId is still null, so the error broadcast
					// carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.Velmerel.Velmerel.Audio243421.PlaylistManager.action.SAVE".equals(action))
			{
				// Writes whatever playlist is currently stored; a null one ends with ERROR_SAVING
				// inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.Velmerel.Velmerel.Audio243421.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as each intent arrives, before the super call queues it, so
		// CANCEL can reach a load or expansion still running on the worker thread. The CANCEL
		// intent is then queued anyway, and onHandleIntent does nothing with it.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.Velmerel.Velmerel.Audio243421.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (storageTask != null)
				{
					storageTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null)
				{
					expandTask.cancel();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
