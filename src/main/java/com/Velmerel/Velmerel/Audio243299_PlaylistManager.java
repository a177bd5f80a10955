/*
 * Loads, expands and saves a single playlist held in a static field, in the background. Each step
 * is reported through a status saved to shared preferences and through broadcasts. onStartCommand
 * sees every intent on the main thread and acts on CANCEL at once by flagging the current loader
 * and builder. onHandleIntent then works through LOAD, EXPAND and SAVE one at a time on the worker
 * thread. LOAD reads through a PlaylistLoader and checks the data's age against a max age. EXPAND
 * rebuilds the current playlist from string-array resources and can then save it, and SAVE writes
 * the current playlist.
 */
package com.Velmerel.Velmerel;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio243299_PlaylistManager extends IntentService
{
	/**
	 * Replaced by every load and save. It is volatile because onStartCommand and onDestroy read it
	 * on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile   Playlist.PlaylistLoader			loader;

	/**
	 * Holds the builder from the latest EXPAND, so that a CANCEL or onDestroy can stop it while it
	 * is building.
	 */
	private volatile   Playlist.PlaylistBuilder			expander;

	/**
	 * Only ever set to true, by a CANCEL in onStartCommand. After that, every LOAD or EXPAND this
	 * instance handles ends as cancelled.
	 */
	private volatile	boolean							cancelled;

	/**
	 * In-memory copy of the last status passed to setStatus. Broadcasts read it to fill their
	 * STATUS extra.
	 */
	private volatile	PlaylistStatus			status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so every instance and every caller of the static accessors in the process share it.
	 * A successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it.
	 */
	private static 		Playlist			  	currentPlaylist;

	static Playlist getCurrentPlaylist()
	{
		return(currentPlaylist);
	}

	public Audio243299_PlaylistManager()
	{
		super("Audio243299_PlaylistManager");
	}

	/**
	 * Returns null when the read is cancelled, fails, is stale or throws. A cancelled read that
	 * throws nothing leaves the status unchanged; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String type, long ttlMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// The clock is read before load, so the age is measured from the start of the
				// read.
				long currentMillis = System.currentTimeMillis();

				loader.load(this, type);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long lastModified = currentMillis - loader.timestamp;

					// Example with the default max age of 86,400,000: now is 100,000,000 and the
					// timestamp is 10,000,000, so the age is 90,000,000. That exceeds the limit,
					// so the status is STALE and null is returned. A timestamp later than now
					// gives a negative age, which is also STALE. A max age of 0 or less skips this
					// check.
					if (ttlMillis > 0 && (lastModified < 0 || lastModified > ttlMillis))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (!loader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException notfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return(playlist);
	}

	/**
	 * Reads the saved status, so any component with a context can check progress without holding a
	 * service instance. Returns UNKNOWN if nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus	status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.Velmerel.Velmerel.Audio243299.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return(status);
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast. Otherwise
	 * the playlist is wrapped in a new loader and written under the name, followed by a
	 * PLAYLIST_SAVED broadcast that carries the name.
	 */
	private void savePlaylist(Playlist playlist, String type)
	{
		if (playlist == null || type == null || "".equals(type))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(type, null);

			return;
		}

		// The status is set to SAVING before the write so that onDestroy leaves this loader
		// running.
		setStatus(PlaylistStatus.SAVING);

		// Stored in the shared field, so a CANCEL arriving during the write reaches this loader.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null)
		{
			try
			{
				loader.save(this, type);

				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();

				intent.setAction("com.Velmerel.Velmerel.Audio243299.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", type);

				sendBroadcast(intent);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);

				broadcastError(type, null);
			}
		}
	}

	/**
	 * Updates the field and saves the status name under STATUS. commit writes synchronously, so
	 * readStatus in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.Audio243299.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor	editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the status as it stands right now, which is why every caller sets the
	 * status first. The filename and playlist id extras are added only when they are not null.
	 */
	private void broadcastError(String type, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction("com.Velmerel.Velmerel.Audio243299.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS", status.name());

		if (type != null)
			intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", type);

		if (playlistId != null)
			intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		return(readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);

		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);

		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * While the status is SAVING, the loader is not cancelled, so a write in progress can finish.
	 * A builder that is pending or running is always cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time in arrival order. By the time a
	 * CANCEL reaches this method, onStartCommand has already acted on it.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String 	action = intent.getAction();

			if ("com.Velmerel.Velmerel.Audio243299.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String type = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME");
				// If the extra is missing, the max age defaults to AlarmManager.INTERVAL_DAY,
				// which is 86,400,000 ms.
				final long ttlMillis = intent.getLongExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
				Playlist playlist = null;

				if (type != null && !"".equals(type))
				{
					playlist = loadPlaylist(type, ttlMillis);

					// Cancellation is checked after the read returns because the main thread can
					// set any of these three flags while it runs.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(type, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent bintent = new Intent();

								bintent.setAction("com.Velmerel.Velmerel.Audio243299.PlaylistManager.broadcast.PLAYLIST_LOADED");
								bintent.addCategory(Intent.CATEGORY_DEFAULT);

								// The field is assigned before the broadcast, so receivers that
								// call getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;

								bintent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", type);

								sendBroadcast(bintent);
							}
						}
						else
						{
							// STATUS gives the reason: STALE, NOT_FOUND, or ERROR_LOADING, which
							// also covers a read that failed without an exception.
							Intent bintent = new Intent();

							bintent.setAction("com.Velmerel.Velmerel.Audio243299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bintent.addCategory(Intent.CATEGORY_DEFAULT);

							bintent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS", status.name());
							bintent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", type);

							sendBroadcast(bintent);
						}
					}
				}
				else
				{
					// A missing or empty filename fails without any read.
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(type, null);
				}
			}
			else if ("com.Velmerel.Velmerel.Audio243299.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				String		playlistId = null;
				// EXPAND starts from the current playlist. If there is none, it ends with
				// ERROR_EXPANDING and an error broadcast that has no id.
				Playlist 	origPlaylist = currentPlaylist;
				Playlist 	expandedPlaylist = null;

				if (origPlaylist != null)
				{
					playlistId = origPlaylist.id;

					// Each resource id extra defaults to 0 when it is absent.
					int filesResId = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String type = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME");
					// Saving needs the flag to be true. A null filename passes this test, and
					// savePlaylist then rejects it.
					boolean saveAfterExpanding = (!"".equals(type)) && intent.getBooleanExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A cancel received before this point returns without building anything.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						expandedPlaylist = null;
						return;
					}
					else if (origPlaylist != null)
					{
						Resources res = getResources();

						if (res != null)
						{
							// The builder is put in the field before the array reads and the
							// build, so that a CANCEL can reach it. It takes the original id and
							// title, and the lines below copy the sort order, shuffle, repeat and
							// mode.
							expander = new Playlist.PlaylistBuilder(origPlaylist.id, origPlaylist.title);

							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descsResId);
								String[] icons = res.getStringArray(typesResId);
								Playlist.PlaylistBuilder builder = expander;

								builder.sortOrder = origPlaylist.sortOrder;
								builder.shuffle = origPlaylist.shuffle;
								builder.repeat = origPlaylist.repeat;
								builder.mode = origPlaylist.mode;

								expandedPlaylist = builder.addTracks(files, titles, descriptions, icons).build();
							}
						}
					}

					// Checked after the build because expander.cancel() can be called from the
					// main thread while the build is running.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null)
						{
							Intent bintent = new Intent();

							bintent.setAction("com.Velmerel.Velmerel.Audio243299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bintent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before the broadcast so that receivers read the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;

							bintent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

							sendBroadcast(bintent);
						}

						// Runs after the EXPANDED broadcast and moves the status on to SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, type);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}
			else if ("com.Velmerel.Velmerel.Audio243299.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// SAVE writes whatever the current playlist is at this moment. If it is null, the
				// result is ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String type = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, type);
			}
			else if ("com.Velmerel.Velmerel.Audio243299.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can set the flags while a
	 * long read or build is in progress. Every intent, CANCEL included, still goes to super and is
	 * queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String 	action = intent.getAction();

			if ("com.Velmerel.Velmerel.Audio243299.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();

			}
		}

		return(super.onStartCommand(intent, flags, startId));
	}
}
