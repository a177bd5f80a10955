/*
 * Runs playlist load, expand and save requests in the background as an IntentService. Results are
 * reported by broadcast, and progress is kept as a status string in a private SharedPreferences
 * file. onHandleIntent dispatches on the action: LOAD reads a playlist through a PlaylistLoader
 * and checks its age, EXPAND rebuilds the current playlist with tracks from string-array
 * resources, and SAVE writes the current playlist. The static currentPlaylist is shared by all
 * instances and changes only after a successful load or expansion, or through setCurrentPlaylist.
 * CANCEL intents are handled in onStartCommand on the main thread, which flags the loader and
 * builder while the worker thread may still be using them.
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

public class Audio243841_PlaylistManager extends IntentService
{
	/**
	 * Most recent status passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED broadcast
	 * copy it, so it has to be set before either is sent.
	 */
	private volatile PlaylistStatus		status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the latest load or save. It is volatile because onStartCommand and onDestroy on
	 * the main thread change its state while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader		loader;
	/**
	 * Builder of the latest expansion, stored so that CANCEL and onDestroy can cancel it.
	 */
	private	volatile Playlist.PlaylistBuilder		expander;
	/**
	 * Becomes true when a CANCEL intent arrives. LOAD checks it after loading, and EXPAND checks
	 * it before building.
	 */
	private volatile boolean					cancelled;
	/**
	 * Static, so all instances share one playlist, and getCurrentPlaylist can read it without a
	 * running service.
	 */
	private static Playlist						currentPlaylist;

	/** normal ctor */
	public Audio243841_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio243841_PlaylistManager");
	}

	/** get the current playlist */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/** load the playlist
	 * @param maxAgeMillisecs maximum age of playlist in milliseconds
	 * @return new playlist, or null if it was not loaded */
	private Playlist loadPlaylist(String mediaFileName, long maxAgeMillisecs)
	{
		// Remains null unless loading succeeds and the data is young enough.
		Playlist		result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the load, so the time spent reading does not count toward the
				// playlist's age.
				long		now = System.currentTimeMillis();

				loader.load(this, mediaFileName);
				// On a cancelled load no status is set here, a failed one sets ERROR_LOADING, and
				// both return null.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long		ageMillisecs = now - loader.timestamp;

					// Zero or a negative maxAgeMillisecs disables the age test. With the one-day
					// default of 86,400,000 ms, a timestamp 90,000,000 ms old gives STALE and a
					// null result. A timestamp in the future gives a negative age and is also
					// STALE.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
						setStatus(PlaylistStatus.STALE);
					else
					{
						// Only a fresh playlist is built from the loader; a stale one is thrown
						// away.
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (!loader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				// A missing file has its own status, separate from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (java.io.IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/** read the playlist status from the shared settings */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		// UNKNOWN is the result when nothing has been stored yet.
		PlaylistStatus			playlistStatus = PlaylistStatus.UNKNOWN;
		// Same file and key as setStatus, so other components can read the service's progress
		// through any ContextWrapper.
		SharedPreferences		prefs = contextWrapper.getSharedPreferences(
				"com.Velmerel.Velmerel.Audio243841.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
		{
			String			s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

			// valueOf throws IllegalArgumentException when the stored text matches no
			// PlaylistStatus constant.
			playlistStatus = PlaylistStatus.valueOf(s);
		}

		return playlistStatus;
	}

	/** set the current playlist */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/** saves playlist to given file
	 *  sets status to SAVING, and then sets to either SAVED or ERROR_SAVING.
	 *  if playlist has been saved then broadcast PLAYLIST_SAVED */
	private void savePlaylist(Playlist playlist, String mediaFileName)
	{
		// A null playlist, or a null or empty file name, ends the save immediately with
		// ERROR_SAVING and an ERROR broadcast, before SAVING is stored.
		if (playlist == null || mediaFileName == null || "".equals(mediaFileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(mediaFileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The saver lives in loader, which is why onDestroy does not touch loader while the status
		// is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null)
		{
			try
			{
				if (false)
					throw new IOException();
				loader.save(this, mediaFileName);
				// SAVED is stored before PLAYLIST_SAVED is sent, so receivers that call readStatus
				// see the final state.
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction("com.Velmerel.Velmerel.Audio243841.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", mediaFileName);
				sendBroadcast(intent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(mediaFileName, null);
			}
		}
	}

	/** set playlist status
	 * save new status into shared settings */
	private void setStatus(PlaylistStatus s)
	{
		// The field changes first, so broadcastError carries the new status even if the
		// preferences cannot be written.
		status = s;

		SharedPreferences		prefs = getSharedPreferences("com.Velmerel.Velmerel.Audio243841.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor		editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("STATUS", s.name());
				// commit writes synchronously, so the status is stored when setStatus returns and
				// readStatus in another component sees it.
				editor.commit();
			}
		}
	}

	/** broadcast an ERROR message carrying the current status */
	private void broadcastError(String fileName, String playlistID)
	{
		Intent		intent = new Intent();

		intent.setAction("com.Velmerel.Velmerel.Audio243841.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers set the error status before calling this.
		// Load and save errors pass a file name, and expand errors pass a playlist id.
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", fileName);
		if (playlistID != null)
			intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		sendBroadcast(intent);
	}

	/** check if currently expanding playlist */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus		status = readStatus(contextWrapper);

		return status == PlaylistStatus.EXPANDING;
	}

	/** check if currently loading or expanding playlist */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus		status = readStatus(contextWrapper);

		// EXPANDING counts as loading here and as saving in isSaving, so both are true while
		// expanding.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/** check if currently saving or expanding playlist */
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus		status = readStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Skipped during SAVING because loader then holds the saver from savePlaylist.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String			action = intent.getAction();

			if ("com.Velmerel.Velmerel.Audio243841.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is stored up front, so isLoading is true for the whole request.
				setStatus(PlaylistStatus.LOADING);

				String			mediaFileName = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME");
				// The default age limit is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms, which
				// fits in an int before it is widened to long.
				long			maxAgeMillisecs = intent.getLongExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

				if (mediaFileName != null && !"".equals(mediaFileName))
				{
					Playlist		playlist = loadPlaylist(mediaFileName, maxAgeMillisecs);

					// Any of three signals makes the load count as cancelled: the CANCEL flag, the
					// loader's state, or a cancelled builder from an earlier expansion. This
					// branch is taken even if a playlist was returned.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(mediaFileName, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent		i = new Intent();

							i.setAction("com.Velmerel.Velmerel.Audio243841.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Set only on success, so a failed or cancelled load keeps the
							// previous current playlist.
							currentPlaylist = playlist;
							i.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", mediaFileName);
							sendBroadcast(i);
						}
					}
					else
					{
						Intent		i = new Intent();

						i.setAction("com.Velmerel.Velmerel.Audio243841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Normally carries the status loadPlaylist left, STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers learn why nothing loaded.
						i.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", mediaFileName);
						sendBroadcast(i);
					}
				}
				else
				{
					// Taken when the FILENAME extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(mediaFileName, null);
				}
			}
			else if ("com.Velmerel.Velmerel.Audio243841.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist		playlist = null;
				// Expansion works on the shared current playlist, so a LOAD or setCurrentPlaylist
				// has to happen first. Otherwise the request ends in ERROR_EXPANDING with no id.
				Playlist		partialPlaylist = currentPlaylist;

				if (partialPlaylist != null)
				{
					String		partialPlaylistID = partialPlaylist.id;
					int			filesResID = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID", 0);
					int			titlesResID = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID", 0);
					int			descriptionsResID = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int			trackTypesResID = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String		mediaFileName = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME");
					// "".equals(null) is false, so a null file name passes here. savePlaylist then
					// fails it with ERROR_SAVING after EXPANDED.
					boolean		saveAfterBuilding = (!"".equals(mediaFileName) && intent.getBooleanExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// A CANCEL that already arrived stops the request before any resources are
					// read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, partialPlaylist.id);
						return;
					}
					else if (partialPlaylist != null)
					{
						Resources	res = getResources();

						if (res != null)
						{
							// The builder keeps the partial playlist's id and title, and the lines
							// below copy its description, language, category and version, so only
							// the tracks come from the resource arrays.
							expander = new Playlist.PlaylistBuilder(partialPlaylist.id, partialPlaylist.title);
							if (expander != null)
							{
								String[]	files = res.getStringArray(filesResID);
								String[]	titles = res.getStringArray(titlesResID);
								String[]	descriptions = res.getStringArray(descriptionsResID);
								String[]	trackTypes = res.getStringArray(trackTypesResID);

								expander.description = partialPlaylist.description;
								expander.language = partialPlaylist.language;
								expander.category = partialPlaylist.category;
								expander.version = partialPlaylist.version;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Detects a CANCEL that came in while the builder was running.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, partialPlaylistID);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null)
						{
							Intent		i = new Intent();

							i.setAction("com.Velmerel.Velmerel.Audio243841.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current before the broadcast is sent.
							currentPlaylist = playlist;
							i.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(i);
						}

						// The save runs after EXPANDED and PLAYLIST_EXPANDED, so the status then
						// passes through SAVING to SAVED or ERROR_SAVING.
						if (saveAfterBuilding)
						{
							savePlaylist(playlist, mediaFileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, partialPlaylistID);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.Velmerel.Velmerel.Audio243841.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				String			mediaFileName = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME");

				// Uses the shared current playlist. If there is none, savePlaylist stores
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, mediaFileName);
			}
			else if ("com.Velmerel.Velmerel.Audio243841.PlaylistManager.action.CANCEL".equals(action))
			{
				// nothing to do here, CANCEL is handled in onStartCommand
			}
		}
	}

	/* CANCEL requests are handled here: the running load or expansion
	 * is cancelled and the service is stopped. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread, so a CANCEL acts at once instead of queuing behind the
		// request the worker thread is handling.
		if (intent != null && "com.Velmerel.Velmerel.Audio243841.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
		}

		// The CANCEL intent is still queued and reaches onHandleIntent, whose CANCEL branch does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
