package com.Velmerel.Velmerel;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading, saving, and expanding {@code Playlist}s in the background.
 * 
 * @see Playlist
 */
public class Audio243305_PlaylistManager extends IntentService
{
	// Current state
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never reset, so after that every later LOAD or EXPAND on
	 * this instance reports cancelled.
	 */
	private volatile boolean cancelled;

	// Subtasks of this IntentService.
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * These fields are written on the worker thread in onHandleIntent and read on the main thread
	 * in onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Static, so the playlist outlives this service instance and is shared with callers in the
	 * same process.
	 */
	private static Playlist currentPlaylist; // The current playlist

	/**
	 * @return The current {@code Playlist}.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * @param c
	 *            The {@code ContextWrapper} (or {@code Context}) from which
	 *            this function will retrieve the current status.
	 * @return The currently stored {@code PlaylistStatus}.
	 */
	static PlaylistStatus getStatus(ContextWrapper c)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The status is persisted so other components can read it; this preferences name must
		// match the one in setStatus.
		SharedPreferences p = c.getSharedPreferences(
				"com.Velmerel.Velmerel.Audio243305.PlaylistManager",
				ContextWrapper.MODE_PRIVATE);

		// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
		if (p != null && p.contains("STATUS"))
			status = PlaylistStatus.valueOf(p.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * @param c
	 *            The {@code ContextWrapper} (or {@code Context}) from which
	 *            this function will retrieve the current status.
	 * @return {@code true} if a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper c)
	{
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param p
	 *            The desired {@code Playlist}.
	 */
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	/**
	 * @param status
	 *            The desired status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences p = getSharedPreferences(
				"com.Velmerel.Velmerel.Audio243305.PlaylistManager",
				MODE_PRIVATE);
		if (p != null)
		{
			SharedPreferences.Editor e = p.edit();
			if (e != null)
			{
				e.putString("STATUS", status.name());
				// commit() writes synchronously, so the stored status is current before any
				// broadcast that follows.
				e.commit();
			}
		}
	}

	/**
	 * Is a {@code Playlist} being loaded or expanded?
	 * 
	 * @param c
	 *            The {@code ContextWrapper} (or {@code Context}) from which
	 *            this function will retrieve the current status.
	 * @return {@code true} if loading or expanding, {@code false} otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is a {@code Playlist} being saved or expanded?
	 * 
	 * @param c
	 *            The {@code ContextWrapper} (or {@code Context}) from which
	 *            this function will retrieve the current status.
	 * @return {@code true} if saving or expanding, {@code false} otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Initialize the {@code IntentService}.
	 */
	public Audio243305_PlaylistManager()
	{
		super("Audio243305_PlaylistManager");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int,
	 * int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// If there is an "action" to cancel, then interrupt the loader and the
		// expander.
		if (intent != null
				&& "com.Velmerel.Velmerel.Audio243305.PlaylistManager.action.CANCEL"
						.equals(intent.getAction()))
		{
			// Handled here because onStartCommand runs on the main thread; queued to
			// onHandleIntent, CANCEL would only run after the current job finished.
			cancelled = true;

			// If there is a current loader, stop it
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			// If there is a current expander, stop it
			if (expander != null)
				expander.cancel();
		}

		// CANCEL is still queued to onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// If there is a current loader, stop it
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isPending() || this.loader.isRunning()))
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		// If there is a current expander, stop it
		if (this.expander != null)
		{
			if (this.expander.isPending() || this.expander.isRunning())
				this.expander.cancel();
		}

		// The loader check skips SAVING so a write already under way is not marked cancelled.
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.Velmerel.Velmerel.Audio243305.PlaylistManager.action.LOAD"
					.equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);

				// Find what to load, and how old it may be (one day by default)
				String filename = intent
						.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME");
				// 86400000 = 24 × 60 × 60 × 1000; a caller passing zero or less disables the age
				// check.
				long maxAgeMillis = intent
						.getLongExtra(
								"com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				// Both null and "" are rejected and reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					// Load it!
					Playlist p = this.loadPlaylist(filename, maxAgeMillis);
					
					// If the user didn't cancel loading or expanding...
					if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled()))
					{
						// Yes, loading was successful
						if (p != null)
						{
							// Broadcast what we've got
							Intent loadedIntent = new Intent();
							loadedIntent
									.setAction("com.Velmerel.Velmerel.Audio243305.PlaylistManager.broadcast.PLAYLIST_LOADED");
							// Extra keys use a different prefix from the actions; receivers must
							// use these exact strings.
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Track this
							currentPlaylist = p;
							loadedIntent
									.putExtra(
											"com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME",
											filename);

							// Broadcast the new playlist
							sendBroadcast(loadedIntent);
						}

						// Not loaded
						else
						{
							// Broadcast that the playlist wasn't loaded
							Intent loadErrorIntent = new Intent();
							loadErrorIntent
									.setAction("com.Velmerel.Velmerel.Audio243305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							loadErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS tells why nothing loaded: STALE, NOT_FOUND, or ERROR_LOADING,
							// which is also set if prepare left the loader failed.
							loadErrorIntent
									.putExtra(
											"com.Velmerel.Velmerel.PlaylistManager.extra.STATUS",
											this.status.name());
							loadErrorIntent
									.putExtra(
											"com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME",
											filename);
							sendBroadcast(loadErrorIntent);
						}
					}

					// User cancelled loading
					else
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				}

				// Bad filename
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}

			else if ("com.Velmerel.Velmerel.Audio243305.PlaylistManager.action.EXPAND"
					.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);

				// Get the current playlist for expansion
				Playlist src = currentPlaylist;

				if (src != null)
				{
					// Find the ID of the playlist being expanded
					String playlistId = src.id;

					// Get resource IDs for specific types of items in the
					// Playlist
					final int filesResId = intent
							.getIntExtra(
									"com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesResId = intent
							.getIntExtra(
									"com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsResId = intent
							.getIntExtra(
									"com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = intent
							.getIntExtra(
									"com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);

					// Find the filename, if one was passed
					String filename = intent
							.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME");

					// Save after expanding only if requested and the filename
					// isn't empty.
					final boolean save = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											"com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);

					// Expand it
					Playlist.PlaylistBuilder b = null;
					// A null filename passes the emptiness test, so save can be true; savePlaylist
					// then reports ERROR_SAVING.
					Playlist expanded = null;
					// A CANCEL received before this job started skips building entirely.
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, src.id);
						return;
					}
					else if (src != null)
					{
						// All four resource IDs must be passed; the default 0 is never a valid
						// resource, so getStringArray throws Resources.NotFoundException.
						Resources res = this.getResources();
						if (res != null)
						{
							// Also stored in the field so onStartCommand can cancel this builder
							// while addTracks runs.
							b = this.expander = new Playlist.PlaylistBuilder(
									src.id, src.title);

							if (b != null)
							{

								// Load values for expanded playlist
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);

								// Transfer values from source playlist
								b.lastModified = src.lastModified;
								b.author = src.author;
								b.description = src.description;
								b.source = src.source;

								// Add the tracks and build the expanded
								// playlist
								expanded = b.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// Make sure the expander wasn't cancelled
					if (this.expander != null && this.expander.isCancelled())
					{
						// User cancelled expanding
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else
					{
						// Yes, expanding was successful!
						if (expanded != null)
						{
							this.setStatus(PlaylistStatus.EXPANDED);

							if (expanded != null)
							{
								// Inform the UI!
								Intent expandedIntent = new Intent();
								expandedIntent
										.setAction("com.Velmerel.Velmerel.Audio243305.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedIntent
										.addCategory(Intent.CATEGORY_DEFAULT);

								// Track this
								currentPlaylist = expanded;
								expandedIntent
										.putExtra(
												"com.Velmerel.Velmerel.PlaylistManager.extra.PLAYLIST_ID",
												expanded.id);

								// Broadcast the expanded playlist
								sendBroadcast(expandedIntent);
							}

							// Should we save the expanded playlist?
							if (save)
							{
								// Saving runs after EXPANDED is broadcast, so receivers see
								// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
								this.savePlaylist(expanded, filename);
							}
						}

						// Error
						else
						{
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}
					}
				}

				// Can't expand null playlist
				else
				{
					// Reached when currentPlaylist is null; the error carries neither filename nor
					// playlist ID.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}

			else if ("com.Velmerel.Velmerel.Audio243305.PlaylistManager.action.SAVE"
					.equals(action))
			{
				// savePlaylist reports ERROR_SAVING if currentPlaylist is null or the filename is
				// null or empty.
				this.setStatus(PlaylistStatus.SAVING);

				// Save current playlist and broadcast result (success or
				// failure)
				// 1. Find the filename, if one was passed
				String filename = intent
						.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME");

				// 2. Save the current playlist
				this.savePlaylist(currentPlaylist, filename);

			}

			else if ("com.Velmerel.Velmerel.Audio243305.PlaylistManager.action.CANCEL"
					.equals(action))
			{
				// Ignore here; stopping is handled by the onStartCommand(...)
				// callback.
			}
		}
	}

	/**
	 * Saves a {@code Playlist} to a file with the specified filename.
	 * 
	 * @param p
	 *            Which {@code Playlist} to save
	 * @param filename
	 *            The desired name of the file to contain the playlist.
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		// Save it!
		if (p != null && filename != null && !"".equals(filename))
		{
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left from an earlier LOAD, so a later cancel targets this write.
			this.loader = new Playlist.PlaylistLoader(p);
			if (this.loader != null)
			{
				try
				{
					this.loader.save(this, filename);

					this.setStatus(PlaylistStatus.SAVED);

					// Broadcast important information about this saved
					// playlist
					Intent savedIntent = new Intent();
					savedIntent
							.setAction("com.Velmerel.Velmerel.Audio243305.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent
							.putExtra(
									"com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME",
									filename);

					// Broadcast the saved playlist
					this.sendBroadcast(savedIntent);
					// Only a successful write returns here; every other path falls through to
					// ERROR_SAVING.
					return;
				}

				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Loads the specified filename.
	 * 
	 * @param filename
	 *            Which file contains the desired playlist?
	 * @param maxAgeMillis
	 *            Maximum age of the playlist file in milliseconds; zero or
	 *            less for no limit.
	 * @return The loaded playlist (or {@code null} if none).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist loaded = null;

		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null)
		{
			try
			{
				// Time against which the playlist's age is measured.
				final long now = System.currentTimeMillis();

				// Look for the playlist file
				this.loader.load(this, filename);

				// Neither cancelled nor failed?
				if (!this.loader.isCancelled() && !this.loader.hasFailed())
				{
					// Example: with maxAgeMillis 86400000 and a file modified 25 hours before now,
					// the age is 90000000, over the limit, so STALE. A negative age fails unless
					// the limit is off.
					final long millisAge = now - this.loader.timestamp;
					if (maxAgeMillis <= 0L
							|| ((millisAge >= 0L) && (millisAge <= maxAgeMillis)))
					{
						// Yes! Load it!
						loaded = this.loader.getPlaylist(this);
						// FRESH is set even if read returns null; the caller then broadcasts
						// PLAYLIST_NOT_LOADED.
						this.setStatus(PlaylistStatus.FRESH);
					}

					// The playlist is too old
					else
					{
						this.setStatus(PlaylistStatus.STALE);
					}

				}

				// Failed without throwing (bad content)
				else if (this.loader.hasFailed())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}

			catch (FileNotFoundException e)
			{
				// Must stay above the IOException catch; it is a subclass, and the reverse order
				// does not compile.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}

			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// If prepare left the loader cancelled, status stays LOADING; if it left it failed,
		// status is ERROR_LOADING. Null is returned in both cases.
		return loaded;
	}

	/**
	 * Always includes the current status; filename and playlistId are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent
				.setAction("com.Velmerel.Velmerel.Audio243305.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(
				"com.Velmerel.Velmerel.PlaylistManager.extra.STATUS",
				status.name());

		if (filename != null)
			errorIntent
					.putExtra(
							"com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME",
							filename);

		if (playlistId != null)
			errorIntent
					.putExtra(
							"com.Velmerel.Velmerel.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);

		this.sendBroadcast(errorIntent);
	}
}
