/*
 * Shows an audio playlist with transport controls and a track list. It binds to AudioService for
 * playback and to AudioCacheService for per-track download state, and listens for their
 * broadcasts. onCreate either builds the playlist straight from resource arrays or asks the
 * Audio243388_PlaylistManager service to load or expand it; the manager's reply broadcasts,
 * handled by PlaylistManagerReceiver, install the new list, sync it with the service and refresh
 * the adapter. onStart binds both services and registers three receivers, and onStop saves the
 * list, unbinds and unregisters in reverse. Shuffle and repeat modes live in SharedPreferences and
 * are pushed to both the local and the service playlists.
 */
package com.Velmerel.Velmerel;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that is both the click listener for the control buttons and the row click and
 * context-menu listener handed to PlaylistAdapter in updateTrackList. Most playback commands are
 * sent as intents to the bound AudioService. They only take effect on playback when the service is
 * playing this screen's list, which isPlayingCurrentPlaylist checks.
 */
public class Audio243388
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/*
	 *  Private members
	 */
	private static final String PLAYLIST_KEY = "Audio243388/playlist_723709_591227_243388";
	/**
	 * Key in getPreferences (per-activity prefs) for the first fully visible row;
	 * savePlaylistState writes it and updateTrackList scrolls back to it.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	/**
	 * Stored next to LIST_INDEX_KEY by savePlaylistState with the playlist's current index; this
	 * class only writes it.
	 */
	private static final String TRACK_INDEX_KEY = "currentTrack";
	/**
	 * File name sent with every LOAD, SAVE and EXPAND request so the manager reads and writes the
	 * same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio243388_playlist.json";
	/**
	 * Maximum age passed with LOAD; 86400000 ms is 24 hours. onCreate passes 0 instead while track
	 * info is shown or being fetched.
	 */
	private static final long   PLAYLIST_EXPIRATION = 86400000;          // in milliseconds
	/**
	 * Shared preferences file holding the PLAYLIST_MODE and REPEAT_MODE strings, separate from the
	 * per-activity prefs used for the scroll position.
	 */
	private static final String PREFS_NAME = "com.Velmerel.Velmerel.AudioActivity";

	/**
	 * These keys are written in onSaveInstanceState and read back in onCreate, so the info dialog,
	 * spinner state and status text survive recreation.
	 */
	private static final String SHOWING_TRACK_INFO_BUNDLE_KEY = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO_BUNDLE_KEY = "GettingTrackInfo";
	private static final String LAST_BAD_7_HTML_BUNDLE_KEY = "LastBad7Html";
	private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
	private static final String IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String INFO_YEAR_KEY = "TrackInfoYear";
	private static final String INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String INFO_DESC_KEY = "TrackInfoDescription";
	private static final String INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume a
	 * pending sound request once that grant comes back.
	 */
	private static final int   WRITE_SETTINGS_REQUEST_CODE = 50;
	/**
	 * Values 1 to 3 serve both as context-menu group ids and as storage-permission request codes,
	 * so onRequestPermissionsResult can map a grant back to ringtone, notification or alarm.
	 */
	private static final int   WRITE_RINGTONE_REQUEST_CODE = 1;
	private static final int   WRITE_NOTIFICATION_SOUND_REQUEST_CODE = 2;
	private static final int   WRITE_ALARM_SOUND_REQUEST_CODE = 3;
	/**
	 * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog; the progress dialog is
	 * shown first and the info dialog replaces it when data arrives.
	 */
	private static final int   TRACK_INFO_DIALOG = 2;
	private static final int   GETTING_TRACK_INFO_DIALOG = 3;

	private static boolean initialized = true;

	/**
	 * Shared by every instance of this activity and used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; the Stopped and
	 * now-playing handlers compare it with the no_track string to decide whether to blank it.
	 */
	private String statusText;
	/**
	 * True from showTrackInfo until the info dialog is confirmed or cancelled; saved in the bundle
	 * so a recreated activity reopens the fetch path.
	 */
	boolean showingTrackInfo;
	/**
	 * List shown by the adapter. Broadcasts from the playlist manager may replace it, and the
	 * service connection may swap in the service's own instance when isSameAs matches.
	 */
	private Playlist playlist;
	/**
	 * Whether the track arrays need the playlist manager to expand them; it decides between
	 * loading, expanding and building the list inline, and whether onStop saves it.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item and refreshMenuItem stays null.
	 */
	private boolean needRefresh;
	/**
	 * Set when a spinner is wanted before the options menu exists; onCreateOptionsMenu starts the
	 * spinner and hideRefreshSpinner clears the flag.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	/**
	 * Cache reconciliation task started each time the cache service connects and cancelled in
	 * onStop.
	 */
	private CacheRefreshTask infoTask;

	/**
	 * View references are looked up lazily through findViewById; onStop clears trackTitleView and
	 * seekBar so they are found again after a restart.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set when the service connects and cleared in onDestroy; callers null-check it before sending
	 * commands.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * serviceBinding stops onStart from calling bindService again while a connection is still
	 * pending; onStop resets both flags after unbinding.
	 */
	private boolean serviceBinding = false;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheServiceHandle cacheHandle;
	/**
	 * A single Toast is reused so rapid mode toggles replace the message instead of queueing
	 * several.
	 */
	private Toast toast = null;

	/**
	 * updatePlayPauseButtons keeps exactly one of these visible when both exist.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Feature switches that decide which context-menu entries and whether the share action appear.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Each receiver reference is non-null only between its registration in onStart and its removal
	 * in onStop.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Inflated in onCreateDialog for TRACK_INFO_DIALOG and filled from the info fields in
	 * onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Contents of the track info dialog: set by showTrackInfo, saved to the bundle, and
	 * infoScrollY restores the description scroll offset.
	 */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;

	/**
	 * Running metadata, asset or file info task; cancelled when the progress dialog is cancelled
	 * or the activity is destroyed.
	 */
	TrackInfoTask infoLoadTask;
	/**
	 * Track whose info was requested; it is parcelled into the bundle so onPrepareDialog can
	 * restart the fetch after recreation.
	 */
	AudioItem pendingTrackItem;

	/**
	 * URI for which isNewTrackInfo refuses a new metadata fetch; volatile, so a write from another
	 * thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * -1 marks no pending request; the group field holds the playlist position chosen in the
	 * context menu, not a menu group.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestGroup = -1;

	/**
	 * -1 means not yet resolved; onCreate resolves it once through ColorResolver.
	 */
	int themeColor = -1;
	/**
	 * Active and inactive icon tints; applyThemeColors recomputes both from the toolbar theme or a
	 * swatch colour.
	 */
	private int tintColor = -536870913;
	private int inactiveTint = -536870913;
	private int toolbarColor;

	private boolean blinkOn = false;
	/**
	 * Created on the thread that constructs the activity, the main thread, so posting to it moves
	 * task callbacks onto the UI thread.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * When true, the next service connection or track list update starts track 0; onCreate resets
	 * it to false.
	 */
	private boolean resumePending;

	/*
	 *  Service connection object
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service object, so status queries such as
			// getPlaybackState go straight to the instance rather than through intents.
			audioService = ((AudioService)((ServiceBinder)service).serviceReference.get());
			serviceBound = true;

			// Runs before the playlist handover so the seek bar and buttons first reflect whatever
			// the service is already doing.
			refreshPlaybackUi();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}

			// An empty service gets this list without autoplay, ready but silent. A matching list
			// is replaced locally by the service's instance so both share the current index and
			// state. A different list is left playing, and the controls stay inactive through
			// isPlayingCurrentPlaylist.
			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();

				if (serviceList == null || serviceList.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(serviceList))
				{
					// If the two lists are the same, use the current one
					// from the service.
					playlist = serviceList;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

					if (adapter != null)
						adapter.setPlaylist(serviceList);
				}

				// A resume request is honoured only after the service has this screen's list.
				if (resumePending)
				{
					playTrack(0);
					resumePending = false;
				}
			}

			// Indicators are drawn from the persisted modes, which getShuffleMode and
			// getRepeatMode read from preferences first.
			setShuffleIndicator(getShuffleMode());
			setRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/*
	 *  Cache service connection object
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Selects this screen's cache file before starting the refresh task, because the task
			// queries entries by URI in that cache.
			cacheService = ((AudioCacheService)((ServiceBinder)service).serviceReference.get());
			cacheBound = true;

			cacheService.selectCache("Audio243388_cache.dat");
			infoTask = new CacheRefreshTask();
			// The task reads the activity's fields from its background thread, so it needs this
			// reference before execute.
			infoTask.activity = Audio243388.this;
			infoTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flags are reset; cacheService keeps its last value.
			cacheBound = false;
			cacheHandle = null;
		}
	};

	/*
	 *  Controls the flashing of the current playback time when in the
	 *  "paused" state.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each run flips the current time between visible and invisible. Callers that stop the
			// blinker also force it visible, so it is never left hidden.
			if (currentTimeView != null)
			{
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkOn = !blinkOn;
			}
		}
	});

	/*
	 *  Progress updater.  Updates the seek bar and time indicator when the
	 *  player is running.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Reposts itself every 1000 ms only while the service reports playing, so the loop
			// ends by itself on pause or stop. refreshPlaybackUi is what starts it.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();

					// A position of -1 means the player has none yet; the text falls back to
					// "0:00".
					if (pos != -1)
					{
						seekBar.setProgress(pos);

						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	public class AudioCacheServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every broadcast is ignored unless the service is playing this screen's list, so
			// another screen's playback never moves these controls.
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist())
			{
				if ("com.Velmerel.Velmerel.broadcast.STATE_CHANGED".equals(action))
				{
					// A broadcast with a missing or unknown state name is ignored.
					String state = intent.getStringExtra("com.Velmerel.Velmerel.extra.STATE");
					intent.getIntExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);

					// PlaybackState.of turns the state name extra into an enum value; a null
					// result ends handling here without touching the list.
					AudioService.PlaybackState newState = AudioService.PlaybackState.of(state);
					if (newState == null)
						return;

					switch (newState)
					{
						// Shows the pause button right away and resets the time to 0:00 while a
						// stream buffers, before any position broadcast arrives.
						case Preparing:         // Preparing streaming player
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());

							updatePlayPauseButtons(true);

							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null)
								seekBar.setProgress(0);

							setCurrentTimeText("0:00");
							break;
						case Stopped:
							// onStop clears seekBar, so a stop arriving before refreshPlaybackUi
							// runs again looks the bar up afresh.
							if (seekBar == null)
								seekBar = (SeekBar)findViewById(R.id.seekbar);

							if (seekBar != null)
								seekBar.setProgress(0);

							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);

							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// The title is blanked unless it is null or already the no_track text.
							// For example "Song A" becomes "", while "No track" stays as it is.
							if (statusText == null || statusText.equals(getString(R.string.no_track)))
								break;

							setTrackTitle("");
							break;
						case Playing:
							// Re-reads duration and position and restarts the progress updater for
							// the new playback.
							refreshPlaybackUi();

							updatePlayPauseButtons(true);

							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							break;
						case Paused:
							// The time display starts blinking to mark the paused state; the
							// Playing, Preparing and Stopped branches stop it.
							updatePlayPauseButtons(false);

							if (blinker != null)
								blinker.start();
							break;
						default:
							break;
					}

					// Rows are rebound so per-row playing or paused markers follow the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The position extra defaults to 0 when absent, which moves the bar to the
						// start.
						int seekPosition = intent.getIntExtra("com.Velmerel.Velmerel.extra.SEEK_POSITION", 0);

						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String npt = intent.getStringExtra("com.Velmerel.Velmerel.extra.NOW_PLAYING_TEXT");

					// An empty or missing text becomes no_track. While the service is stopped, a
					// non-empty text is replaced by "" unless the current status is already
					// no_track.
					if (npt != null && npt.length() != 0)
					{
						// When stopped, clear any status other than "no track".
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								npt = "";
						}
					}
					else
						npt = getString(R.string.no_track);

					setTrackTitle(npt);
				}
				else if ("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.Velmerel.Velmerel.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.Velmerel.Velmerel.extra.ERROR_MESSAGE");

					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class PlaylistManagerReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// LOADED and EXPANDED both take the manager's list. listIsPlaying is computed first
			// because it compares the service's list with the old local playlist.
			String action = intent.getAction();

			if ("com.Velmerel.Velmerel.Audio243388.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean listIsPlaying = false;

				if (audioService != null)
				{
					// Set listIsPlaying only if the service has no list or its list matches ours.
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
						listIsPlaying = true;
				}

				// Preserve the current repeat and shuffle modes to make sure they take effect.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				// The manager's list is kept in its static current-playlist slot, which
				// savePlaylist and expandPlaylist fill before their requests.
				Playlist newList = Audio243388_PlaylistManager.getCurrentPlaylist();

				if (newList != null)
				{
					playlist = newList;
					// The persisted repeat and shuffle modes are stamped on the incoming list,
					// replacing whatever the manager supplied.
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					// Moves the service's current item into the new list before the adapter shows
					// it, so the highlighted row matches playback.
					syncServicePlaylist(playlist);

					updateTrackList();
					setShuffleIndicator(getShuffleMode());
					setRepeatIndicator(getRepeatMode());
					// Writes the loaded list back through the manager with the modes just applied.
					savePlaylist();

					if (listIsPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					// A list loaded while the service is paused on it resumes blinking the time
					// display.
					if (audioService != null && isPlayingCurrentPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
								blinker.start();
						}
					}
				}
			}
			else if ("com.Velmerel.Velmerel.Audio243388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no stored playlist to load, falls back to expanding the resource arrays.
				expandPlaylist();
			}
			else if ("com.Velmerel.Velmerel.Audio243388.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handover as PLAYLIST_LOADED, but without savePlaylist, because the expand
				// request already asked the manager to save. The spinner is hidden whether or not
				// a list arrived.
				boolean listIsPlaying = false;

				if (audioService != null)
				{
					// Set listIsPlaying only if the service has no list or its list matches ours.
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
						listIsPlaying = true;
				}

				// Preserve the current repeat and shuffle modes to make sure they take effect.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newList = Audio243388_PlaylistManager.getCurrentPlaylist();

				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					updateTrackList();
					setShuffleIndicator(getShuffleMode());
					setRepeatIndicator(getRepeatMode());

					if (listIsPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshSpinner();
			}
			else if ("com.Velmerel.Velmerel.Audio243388.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.Velmerel.Velmerel.Audio243388.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String extra = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS");

				if (extra != null)
				{
					// PlaylistStatus.valueOf throws IllegalArgumentException for a name it does
					// not know; only ERROR_EXPANDING changes the screen, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(extra);

					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Registered in onStart for the two SetRingtoneService actions; neither action changes
			// the screen.
			String action = intent.getAction();

			if ("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.Velmerel.Velmerel.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/*
	 *  CacheRefreshTask async task class -- updates the cache status of all the items
	 *  in the playlist asynchronously to avoid blocking the UI.
	 */
	final class CacheRefreshTask
	extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Set by cacheConnection before execute; doInBackground reads the activity's playlist and
		 * services through it from a worker thread.
		 */
		Audio243388 activity;

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			// Reconciles each playlist entry with the cache and with the service's playback. It
			// returns true when any entry changed, so onPostExecute knows to redraw.
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				// Queued entries are downloaded here only when NetworkState allows automatic
				// downloads.
				boolean autoDL = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					// When the service plays another list, its current item is replaced by
					// AudioItem.empty(), and isCurrent is only acted on together with sameList.
					boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = sameList
												? activity.audioService.getCurrentItem()
												: AudioItem.empty();
					int count = activity.playlist.size();

					// Get the current status for all the items in the cache.
					for (int i = 0; i < count; i++)
					{
						// Checked per entry so a cancel from onStop ends the loop early instead of
						// walking the whole list.
						if (isCancelled())
							break;

						AudioItem track = activity.playlist.getItem(i);

						if (track != null)
						{
							String uri = track.uri;
							boolean isCurrent = track.isSameAs(currentItem);

							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// An entry marked available is re-checked against its file on
								// disk. A missing file clears the flag, and the row is redrawn.
								if (cacheItem.available)
								{
									// An entry marked available stays available only when its
									// file still exists.
									boolean available = activity.cacheService != null && uri != null && uri.length() > 0
														&& new File(activity.cacheService.getItemFilePath(uri)).exists();

									if (!available)
									{
										activity.cacheService.setItemAvailable(uri, false);
										changed = true;
									}
								}

								// The state comes from the CacheItem fetched before any update in
								// this pass.
								CacheItem.CacheState status = cacheItem.state;

								if (autoDL && status == CacheItem.CacheState.QUEUED)
								{
									// Live streams and entries that are not cacheable are never
									// queued for download.
									if (track.isCacheable() && !track.stream.isLive())
									{
										activity.cacheService.downloadItem(track.uri, false, false);
									}
								}
								else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
								{
									// Stop any item shown as playing that isn't the service's current item.
									if (!sameList || !isCurrent)
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);

										changed = true;
									}
								}
							}

							// Are we playing this item?
							if (sameList && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else            // audioService == null
				{
					// Without the service only file availability is checked, since playback marks
					// cannot be judged.
					int count = activity.playlist.size();

					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
							break;

						AudioItem track = activity.playlist.getItem(i);

						if (track != null)
						{
							String uri = track.uri;

							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								if (cacheItem.available)
								{
									boolean available = activity.cacheService != null && uri != null && uri.length() > 0
														&& new File(activity.cacheService.getItemFilePath(uri)).exists();

									if (!available)
									{
										activity.cacheService.setItemAvailable(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// Redraws only when the task was not cancelled and reported a change.
			if (!isCancelled() && result == true && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/*
	 *  android.view.View.OnClickListener abstract class
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

			// Play first hands this list to the service, then asks it to play the playlist's
			// current index, or 0 when there is no playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					// The intent targets the service's own class with its play action, so
					// startService reaches the instance this activity is bound to.
					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					i.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
					startService(i);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this list, Previous is forwarded to it. Otherwise only
				// the local cursor moves back and the rows redraw, with no audio started.
				if (isPlayingCurrentPlaylist())
				{
					Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(i);
				}
				else if (playlist != null)
				{
					// Go to the previous item in this playlist.

					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				// Next mirrors Previous: a service command when this list plays, otherwise a
				// MANUAL advance of the local cursor.
				if (isPlayingCurrentPlaylist())
				{
					Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
				}
				else if (playlist != null)
				{
					// Go to the next item in this playlist.

					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE, judged from the persisted mode rather
				// than the playlist field.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own
				// toast.
				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/*
	 *  PlaylistAdapter.ItemClickListener abstract class
	 */
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0)
		{
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/*
	 *  PlaylistAdapter.ContextMenuListener abstract class
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Every entry uses the row position as its item id, so onContextItemSelected can find the
		// track again; the group id chooses the action.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null)
			{
				// The track info entry is offered only when the row's item exists; otherwise the
				// menu gets a generic header.
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Ringtone appears only on devices that report a phone type.
			if (ringtoneEnabled && isPhone())
				menu.add(WRITE_RINGTONE_REQUEST_CODE, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(WRITE_NOTIFICATION_SOUND_REQUEST_CODE, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(WRITE_ALARM_SOUND_REQUEST_CODE, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			// Downloads apply to remote tracks that are not live streams.
			if (audioItem != null && audioItem.isCacheable() && !audioItem.stream.isLive())
			{
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, position, 0, R.string.audio_context_menu_delete);
			}
		}
	}

	/*
	 *  AndromoActivity abstract protected class
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio243388_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent class names come from a string-array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the system write-settings screen: if the grant is now present, the saved
		// request moves on to the storage-permission step; otherwise the pending request is
		// dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
		{
			if (canWriteSettings())
			{
				// Continue the permission request
				if (pendingRequestCode != -1 && pendingRequestGroup != -1)
					requestSavePermission(pendingRequestCode, pendingRequestGroup);
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestGroup = -1;
			}
		}

		// The superclass sees every result, including the write-settings one handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/*
	 *  Context Item selected
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the row position set in onCreateContextMenu. Each known group sets
		// result even when its action is skipped, so the superclass only sees unknown groups.
		boolean result = false;
		int checkedItemPosition = item.getItemId();

		if (checkedItemPosition != -1)
		{
			switch (item.getGroupId())
			{
				case WRITE_RINGTONE_REQUEST_CODE:
					{
						// Setting a sound takes two grants. With write-settings already granted it
						// goes straight to storage permission; otherwise the write-settings screen
						// comes first and onActivityResult resumes the request.
						if (ringtoneEnabled)
						{
							if (canWriteSettings())
								requestSavePermission(WRITE_RINGTONE_REQUEST_CODE, checkedItemPosition);
							else
								requestWriteSettingsPermission(WRITE_RINGTONE_REQUEST_CODE, checkedItemPosition);
						}
					}

					result = true;
					break;
				case WRITE_NOTIFICATION_SOUND_REQUEST_CODE:
					{
						if (notificationEnabled)
						{
							if (canWriteSettings())
								requestSavePermission(WRITE_NOTIFICATION_SOUND_REQUEST_CODE, checkedItemPosition);
							else
								requestWriteSettingsPermission(WRITE_NOTIFICATION_SOUND_REQUEST_CODE, checkedItemPosition);
						}
					}

					result = true;
					break;
				case WRITE_ALARM_SOUND_REQUEST_CODE:
					{
						if (alarmEnabled)
						{
							if (canWriteSettings())
								requestSavePermission(WRITE_ALARM_SOUND_REQUEST_CODE, checkedItemPosition);
							else
								requestWriteSettingsPermission(WRITE_ALARM_SOUND_REQUEST_CODE, checkedItemPosition);
						}
					}

					result = true;
					break;
				case 4:
					{
						// Shares the tapped track's label as plain text. buildTrackLabel returns
						// the listening_to string, and the fallback applies only if that comes
						// back empty.
						if (shareEnabled)
						{
							Intent intent = null;

							if (playlist != null)
							{
								AudioItem item2 = playlist.getItem(checkedItemPosition);

								if (item2 != null)
								{
									String labelString = buildTrackLabel(item2);

									if (labelString == null || labelString.length() == 0)
										labelString = getString(R.string.listening_to, ColorResolver.resolve(this, themeColor));

									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");

									intent.putExtra(Intent.EXTRA_TEXT, labelString);
								}
								else
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
							else
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

							if (intent != null)
								startActivity(intent);

						}

						result = true;
					}

					break;
				case 6:
					// Stores the track and shows the progress dialog; onPrepareDialog for that
					// dialog starts the actual info fetch.
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(checkedItemPosition);

						if (track != null)
						{
							track.stream.isLive();

							pendingTrackItem = track;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}

					result = true;
					break;
				case 11:
					// Download and play
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(checkedItemPosition);

						// With the cache service unbound, the download goes as a DOWNLOAD intent
						// so the service starts. AUTOPLAY true asks it to play the track once
						// downloaded.
						if (track != null && track.isCacheable() && !track.stream.isLive())
						{
							if (cacheService != null)
								cacheService.downloadItem(track.uri, false, true);
							else
							{
								Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", track.uri);
								intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}

					result = true;
					break;
				case 12:
					// Download
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(checkedItemPosition);

						// Same as group 11 but with AUTOPLAY false, so the track is only stored.
						if (item2 != null && item2.isCacheable() && !item2.stream.isLive())
						{
							if (cacheService != null)
								cacheService.downloadItem(item2.uri, false, false);
							else
							{
								Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", item2.uri);
								intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					result = true;
					break;
				case 13:    // Cancel download
					// Cancelling needs the bound cache service; without it the tap is consumed and
					// nothing happens.
					if (playlist != null && cacheService != null)
					{
						AudioItem item2 = playlist.getItem(checkedItemPosition);

						if (item2 != null)
							cacheService.cancelDownload(item2.uri);
					}

					result = true;
					break;
				case 14:    // Play command
					playTrack(checkedItemPosition);
					getEventName();
					getActivityTitleForAnalytics();
					result = true;
					break;
				case 15:
					playTrack(checkedItemPosition);
					getEventName();
					getActivityTitleForAnalytics();
					result = true;
					break;
				case 16:    // Pause command
					// Pause and Stop act only when the tapped row is the service's current item in
					// this list. Autoplay is switched off before the command is sent.
					if (audioService != null && playlist != null)
					{
						boolean filePlaying = playlist.isSameAs(audioService.getPlaylist())
											&& playlist.isCurrentIndex(checkedItemPosition);

						if (filePlaying)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}

					result = true;
					break;
				case 17:    // Stop command
					if (audioService != null && playlist != null)
					{
						boolean filePlaying = playlist.isSameAs(audioService.getPlaylist())
											&& playlist.isCurrentIndex(checkedItemPosition);

						if (filePlaying)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}

					result = true;
					break;
				case 18:    // Reset the item's cached size
					// The current track is first seeked to 0 and then its cached size is reset.
					// Other rows only have the size reset, which needs the cache service.
					if (audioService != null && playlist != null)
					{
						boolean needToRedraw = false;

						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(checkedItemPosition))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							audioService.seekTo(0);

							if (cacheService != null)
								cacheService.setItemSize(playlist.getUri(checkedItemPosition), 0);

							needToRedraw = true;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setItemSize(playlist.getUri(checkedItemPosition), 0);
								needToRedraw = true;
							}
						}

						if (needToRedraw)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}

					result = true;
					break;
				case 19:    // Remove from cache
					{
						// Deletion goes directly to the bound cache service or, when unbound, as a
						// DELETE intent that starts it.
						AudioItem track = (playlist != null) ? playlist.getItem(checkedItemPosition) : null;

						if (track != null)
						{
							if (cacheService != null)
								cacheService.deleteItem(track.uri);
							else
							{
								Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}

					result = true;
					break;
			}
		}

		if (!result)
			result = super.onContextItemSelected(item);

		return result;
	}

	/*
	 *  Activity lifecycle member functions
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set the activity title.
		setToolbarTitle(R.string.Audio243388_activity_title);

		// Inflates the control bar into its stub; -1 (View.NO_ID) lets the inflated layout keep
		// its own id.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(-1);
			View controlsLayout = musicControls.inflate();
			if (controlsLayout == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}

		// The same activity-level onClick handles all six control buttons, told apart by view id.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The recycler view and layout manager must exist before updateTrackList, which sets the
		// adapter and scrolls the layout manager.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// improve performance if you know that changes in content
		// do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
			themeColor = ColorResolver.resolve(this);

		boolean gettingInfo = false;

		// Retrieve the state of the UI under certain conditions.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_BUNDLE_KEY);
			pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_BUNDLE_KEY);
			gettingInfo = pendingTrackItem != null || showingTrackInfo;

			infoTitle = savedInstanceState.getString(INFO_TITLE_KEY);
			infoAlbum = savedInstanceState.getString(INFO_ALBUM_KEY);
			infoArtist = savedInstanceState.getString(INFO_ARTIST_KEY);
			infoYear = savedInstanceState.getString(INFO_YEAR_KEY);
			infoShoutcast = savedInstanceState.getString(INFO_SHOUTCAST_KEY);
			infoDescription = savedInstanceState.getString(INFO_DESC_KEY);
			infoScrollY = savedInstanceState.getInt(INFO_SCROLL_Y_KEY, 0);

			// Retrieve the status text and update any TextView.
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

			if (statusText != null)
				setTrackTitle(statusText);

			// Get a flag saying if we need to start a progress indication when
			// we finish building the action bar menu.
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);

			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
			playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE_KEY);
		}

		resumePending = false;

		// If the playlist manager isn't busy with the playlist, load or build it here.
		if (!Audio243388_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio243388_track_types, R.array.Audio243388_track_files);

			if (playlistExpandable)
			{
				needRefresh = true;
				// Use a zero expiry time while track info is being shown or fetched.
				loadPlaylist((showingTrackInfo || gettingInfo) ? 0 : PLAYLIST_EXPIRATION);
			}
			else
			{
				// If the playlist is not expandable, initialize it here.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = PLAYLIST_KEY;
				Playlist.PlaylistBuilder trackBuilder = builder.withResources(this, R.array.Audio243388_track_files, R.array.Audio243388_track_titles, R.array.Audio243388_track_descriptions, R.array.Audio243388_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.className = getClass().getName();
				this.playlist = trackBuilder.build();
				updateTrackList();
			}
		}
		else
		{
			// When the manager is busy, its result arrives by broadcast. A fresh start only
			// recomputes the expandable flag, and a running expansion shows the spinner.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio243388_track_types, R.array.Audio243388_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio243388_PlaylistManager.isExpanding(this))
				showRefreshSpinner();
		}

		// Set the volume control stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show the content ad.
		AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			rotation = display.getRotation();

		// -1 makes applyThemeColors take the tint from the toolbar theme; onToolbarSwatchReady
		// later calls it again with a swatch colour.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case TRACK_INFO_DIALOG:
				{
					// OK and cancel both clear showingTrackInfo, so a recreated activity does not
					// reopen the dialog.
					trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

					dialog = new AlertDialog.Builder(this)
											.setTitle(R.string.audio_context_menu_track_info)
											.setView(trackInfoView)
											.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dlg, int num)
										{
											showingTrackInfo = false;
										}
									})
									.setOnCancelListener(new DialogInterface.OnCancelListener()
									{
										@Override
										public void onCancel(DialogInterface dlg)
										{
											showingTrackInfo = false;
										}
									})
									.create();
				}

				break;
			case GETTING_TRACK_INFO_DIALOG:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;

					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					// Cancelling the progress dialog stops the fetch and forgets the track.
					// removeDialog discards the cached dialog, so the next showDialog builds it
					// again and onPrepareDialog runs anew.
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface arg0)
						{
							if (infoLoadTask != null)
							{
								infoLoadTask.cancel(true);
								infoLoadTask = null;
								pendingTrackItem = null;
								removeDialog(GETTING_TRACK_INFO_DIALOG);
							}
						}
					});
				}

				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = true;

		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled the share item is pinned as an always-visible icon; otherwise it
		// is removed.
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item is kept only for expandable lists. A spinner requested earlier starts
		// now that the item exists.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				showRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		result = super.onCreateOptionsMenu(inflater, menu, false);

		return result;
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running info task and drops the service reference, so later callbacks find
		// audioService null and skip their work.
		super.onDestroy();

		// If we have a pending track info task, cancel it.
		if (infoLoadTask != null)
		{
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}

		pendingTrackItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		String labelString = null;

		switch (item.getItemId())
		{
			case R.id.share:
				// Sharing prefers the service's now-playing text, adding the URI for a remote
				// track: text "Song" and a remote URI give listening_to("Song") plus a space and
				// the URI. Without a service track it labels the local current item.
				if (audioService != null && audioService.hasTrack())
				{
					String stringValue = audioService.getNowPlayingText();

					if (stringValue != null && stringValue.length() > 0 && !stringValue.equals(getString(R.string.no_track)))
					{
						// Listening to [name]
						labelString = getString(R.string.listening_to, stringValue);
					}
					else
						labelString = "";

					AudioItem trackData = audioService.getCurrentItem();

					if (trackData != null)
					{
						if (trackData.isRemote())
						{
							if (labelString.length() > 0)
								labelString += " ";

							labelString += trackData.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					labelString = buildTrackLabel(playlist.getCurrentItem());
				}

				if (labelString == null || labelString.length() == 0)
					labelString = getString(R.string.listening_to, ColorResolver.resolve(this, themeColor));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, labelString);
				startActivity(intent);

				result = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				result = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expansion replaces the list, and
				// updateTrackList restores it later.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			// The shuffle items leave result false, so the superclass also receives them after the
			// mode changes.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}

				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}

				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}

				break;
			// Only shows a toast; it never scrolls.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
		}

		if (!result)
			result = super.onOptionsItemSelected(item);

		return result;
	}

	@Override
	protected void onPause()
	{
		// Scroll position, player state and current index are saved on every pause.
		super.onPause();

		// Save the list position and playlist state.
		savePlaylistState();

		retainingInstance = false;
	}

	/*
	 *  Called when preparing to show a dialog
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Fills each info section; an empty value hides its heading, divider and text together.
		if (id == TRACK_INFO_DIALOG)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView view;

				view = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (view != null)
				{
					if (infoTitle != null && infoTitle.length() > 0)
						view.setText(infoTitle);
					else
						view.setText(getString(R.string.track_has_no_title));
				}

				// Artist
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);

				view = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (infoArtist != null && infoArtist.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (view != null)
					{
						view.setText(infoArtist);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}

				// Album
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);

				view = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (infoAlbum != null && infoAlbum.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (view != null)
					{
						view.setText(infoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}

				// Year
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);

				view = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (infoYear != null && infoYear.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (view != null)
					{
						view.setText(infoYear);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}

				// Shoutcast info
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);

				view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (infoShoutcast != null && infoShoutcast.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (view != null)
					{
						view.setText(infoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}

				// Description
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);

				view = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (infoDescription != null && infoDescription.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (view != null)
					{
						view.setText(infoDescription);
						view.setVisibility(View.VISIBLE);

						// The scroll restore is posted so it runs after the dialog's views have
						// been laid out and the ScrollView can reach the saved offset.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}
			}
		}
		else if (id == GETTING_TRACK_INFO_DIALOG)
		{
			// If we are currently waiting on a task to return metadata, start the task.
			final AudioItem track = pendingTrackItem;

			if (track != null)
			{
				if (track.stream.isLive())
				{
					if (isNewTrackInfo(track.uri))
					{
						pendingTrackItem = track;

						// Start async task to fetch the metadata.
						MetadataFetchTask.LoadListener listener = new Audio243388MetadataListener(this, track);
						MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
						infoLoadTask = metadataTask;
						metadataTask.execute(new String[] {track.uri});
					}
					else
					{
						showTrackInfo(track, ShoutcastInfo.empty());
					}
				}
				else
				{
					pendingTrackItem = track;

					TrackInfoListener listener = new Audio243388TrackInfoListener(this, track);

					if (track.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoLoadTask = assetTask;
						try
						{
							String path = track.uri;
							// An asset path gets the playlist folder prepended: folder "music" and
							// URI "a.mp3" give "music/a.mp3".
							String folder = playlist != null ? playlist.folder : null;

							// Add the folder if there is one.
							if (folder != null && !"".equals(folder))
								path = folder + "/" + path;

							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the task references are cleared and
							// a fallback runnable is posted to the UI thread.
							e.printStackTrace();
							infoLoadTask = null;
							pendingTrackItem = null;

							if (handler != null)
							{
								handler.post(new Audio243388TrackInfoFallback(this, track));
							}
						}
					}
					else    // File URI
					{
						FileInfoTask fileTask = new FileInfoTask(listener);
						infoLoadTask = fileTask;
						fileTask.execute(new String[] {track.uri});
					}
				}
			}
			else
			{
				// With no pending track, the fetch cannot start, so a runnable is posted that
				// deals with the progress dialog.
				if (handler != null)
				{
					// Remove the progress dialog.
					handler.post(new Audio243388TrackInfoError(this));
				}
			}
		}
	}

	/*
	 *  Called prior to showing the options menu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the radio items that match the persisted shuffle and repeat modes each time the
		// menu is about to show; an unknown repeat mode checks OFF.
		boolean result = true;
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null)
		{
			SubMenu sub = item.getSubMenu();

			if (sub != null)
			{
				MenuItem checkableItem = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
												? R.id.shuffle_mode_off
												: R.id.shuffle_mode_on);

				if (checkableItem != null)
					checkableItem.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null)
		{
			SubMenu sub = item.getSubMenu();

			if (sub != null)
			{
				Playlist.RepeatMode repeat = getRepeatMode();
				int itemID;

				switch (repeat)
				{
					case OFF:
						itemID = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemID = R.id.repeat_mode_all;
						break;
					default:
						itemID = R.id.repeat_mode_off;
						break;
				}

				MenuItem checkableItem = sub.findItem(itemID);

				if (checkableItem != null)
					checkableItem.setChecked(true);
			}
		}

		result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	/*
	 *  Called for permission request response
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code names the sound type and pendingRequestGroup holds the row position. A
		// denial does nothing, and the pending pair is cleared in every case.
		switch (requestCode)
		{
			case WRITE_RINGTONE_REQUEST_CODE:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						// Continue the set request.
						setMediaAs(pendingRequestGroup, RingtoneManager.TYPE_RINGTONE);
					}
				}

				break;

			case WRITE_NOTIFICATION_SOUND_REQUEST_CODE:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						// Continue the set request.
						setMediaAs(pendingRequestGroup, RingtoneManager.TYPE_NOTIFICATION);
					}
				}

				break;

			case WRITE_ALARM_SOUND_REQUEST_CODE:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						// Continue the set request.
						setMediaAs(pendingRequestGroup, RingtoneManager.TYPE_ALARM);
					}
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingRequestGroup = -1;
	}

	@Override
	protected void onRestart()
	{
		// Only expandable lists are refreshed on restart: an EXPANDED status is expanded again,
		// and a SAVED status is reloaded with the normal max age.
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.resume();

			PlaylistStatus status = Audio243388_PlaylistManager.getStoredStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(PLAYLIST_EXPIRATION);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/*
	 *  Called during activity state preservation, before the activity becomes stopped
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The description scroll offset is read only while the info dialog is showing; otherwise
		// no offset is stored.
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
			outState.putParcelable(GETTING_TRACK_INFO_BUNDLE_KEY, pendingTrackItem);

		outState.putString(LAST_BAD_7_HTML_BUNDLE_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				infoScrollY = scrollView.getScrollY();
				outState.putInt(INFO_SCROLL_Y_KEY, infoScrollY);
			}
		}

		outState.putString(INFO_TITLE_KEY, infoTitle);
		outState.putString(INFO_ALBUM_KEY, infoAlbum);
		outState.putString(INFO_ARTIST_KEY, infoArtist);
		outState.putString(INFO_YEAR_KEY, infoYear);
		outState.putString(INFO_SHOUTCAST_KEY, infoShoutcast);
		outState.putString(INFO_DESC_KEY, infoDescription);

		// Record if we've wanted a progress wheel in the action bar.
		outState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_KEY, needRefresh);
		outState.putBoolean(IS_EXPANDABLE_KEY, playlistExpandable);

		// Record the current status text to the state bundle.
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	/*
	 *  Activity starts
	 */
	@Override
	protected void onStart()
	{
		// Binding, receiver registration and the UI refresh are paired with the matching teardown
		// in onStop.
		super.onStart();

		// Get the player type preference.
		streamType = PodcastPreferences.getPlayerType(this);

		// If we're not bound or not currently binding...
		if (!serviceBound && !serviceBinding)
		{
			// Start binding to the service.
			serviceBinding = true;

			Intent bindIntent = new Intent("com.Velmerel.Velmerel.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);

			bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent("com.Velmerel.Velmerel.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// The three receivers are registered only while the activity is started; onStop
		// unregisters them and clears the references.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Velmerel.Velmerel.broadcast.STATE_CHANGED");
			filter.addAction("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED");
			filter.addAction("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED");
			filter.addAction("com.Velmerel.Velmerel.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			// Receive events when the ringtone is set
			IntentFilter filter = new IntentFilter("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Velmerel.Velmerel.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Velmerel.Velmerel.Audio243388.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.Velmerel.Velmerel.Audio243388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Velmerel.Velmerel.Audio243388.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Velmerel.Velmerel.Audio243388.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Velmerel.Velmerel.Audio243388.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		// Runs before the service connects, so it uses whatever audioService the activity still
		// holds; the connection callback refreshes again.
		refreshPlaybackUi();
	}

	/*
	 *  Activity stops
	 */
	@Override
	protected void onStop()
	{
		// The list is saved unless the manager is already saving or expanding it. Then the cache
		// task stops, both services are unbound and the receivers are removed.
		super.onStop();

		if (playlistExpandable && !Audio243388_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The blinker is stopped and the time left visible, so a restart never begins with the
		// time hidden.
		if (blinker != null)
		{
			blinker.stop();

			if (currentTimeView != null)
				currentTimeView.setVisibility(View.VISIBLE);
		}

		// Dropping these references makes the next setTrackTitle and refreshPlaybackUi look them
		// up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int alternativeColor)
	{
		// A swatch of -1 leaves the control bar background unchanged; the icons are re-tinted
		// either way.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(alternativeColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// Class members

	private static String getEventName()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	// Private member functions

	private void applyThemeColors(int alternativeColor)
	{
		// -1 means: take the icon color from the toolbar theme.
		if (alternativeColor == -1)
		{
			int themeResID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (themeResID != 0)
				tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResID));
		}
		else
		{
			tintColor = alternativeColor;
		}

		inactiveTint = tintColor;

		int themeResID;
		themeResID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (themeResID != 0)
		{
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResID), tintColor);
		}

		ImageView img;

		img = (ImageView)findViewById(R.id.play);

		if (img != null)
			img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		img = (ImageView)findViewById(R.id.pause);

		if (img != null)
			img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView view;

		view = (TextView)findViewById(R.id.track_title);

		if (view != null)
			view.setTextColor(tintColor);

		view = (TextView)findViewById(R.id.time_current);

		if (view != null)
			view.setTextColor(tintColor);

		img = (ImageView)findViewById(R.id.prev);

		if (img != null)
			img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		img = (ImageView)findViewById(R.id.next);

		if (img != null)
			img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		// Shuffle and repeat start with the inactive tint; setShuffleIndicator and
		// setRepeatIndicator switch them to the active tint when a mode is on.
		img = (ImageView)findViewById(R.id.indicator_shuffle);

		if (img != null)
			img.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

		img = (ImageView)findViewById(R.id.indicator_repeat);

		if (img != null)
			img.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

		view = (TextView)findViewById(R.id.time_total);

		if (view != null)
			view.setTextColor(tintColor);
	}

	private boolean canWriteSettings()
	{
		boolean result;

		// From API 23 changing system sounds needs the special write-settings grant; older
		// versions always report true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		else
			result = true;

		return result;
	}

	/**
	 * Example: title "Rain", artist "A", no album and year "2001" give "Rain (A, 2001)". " " and
	 * the URI are added when isRemote() is true.
	 */
	private String buildTrackLabel(AudioItem trackItem)
	{
		String result = null;

		// Every result is wrapped in listening_to. A null item gives listening_to(""), and an
		// empty title falls back to the URI, so an empty title with URI "x.mp3" gives
		// listening_to("x.mp3").
		if (trackItem != null)
		{
			result = trackItem.title;

			if (result != null && result.length() > 0)
			{
				String artist = trackItem.artist;
				String album = trackItem.album;
				String year = trackItem.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				if (haveArtist || haveAlbum || haveYear)
				{
					result += " (";

					if (haveArtist)
					{
						result += artist;

						if (haveAlbum)
							result += ", " + album;

						if (haveYear)
							result += ", " + year;
					}
					else if (haveAlbum)
					{
						result += album;

						if (haveYear)
							result += ", " + year;
					}
					else if (haveYear)
						result += year;

					result += ")";
				}

				if (trackItem.isRemote())
				{
					if (result.length() > 0)
						result += " ";

					result += trackItem.uri;
				}
			}
			else
			{
				String uri = trackItem.uri;

				if (uri != null && uri.length() > 0)
					result = trackItem.uri;
				else
					result = "";
			}
		}
		else
			result = "";

		return getString(R.string.listening_to, result);
	}

	// Initiates the capture of the write settings permission
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		// The pending pair is stored before the dialog so onActivityResult can continue the
		// request after the system settings screen returns.
		pendingRequestCode = requestCode;
		pendingRequestGroup = index;

		String prompt = getString(R.string.write_settings_permission_request);

		showPermissionDialog(prompt,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dlg, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the write-settings page for this app
								// instead of the general list.
								intent.setData(Uri.parse("package:com.Velmerel.Velmerel"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
							}

							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRequestGroup = -1;

							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dlg)
				{
					pendingRequestCode = -1;
					pendingRequestGroup = -1;
				}
			});
	}

	// Initiates the capture of the write external storage permission
	private void requestSavePermission(int requestCode, int index)
	{
		// With storage permission already granted, the sound is set at once and the pending pair
		// cleared. Otherwise the grant result arrives in onRequestPermissionsResult, which
		// finishes the request.
		pendingRequestCode = requestCode;
		pendingRequestGroup = index;

		if (ContextCompat.checkSelfPermission(this,
												Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			switch (requestCode)
			{
				case WRITE_RINGTONE_REQUEST_CODE:
					setMediaAs(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case WRITE_NOTIFICATION_SOUND_REQUEST_CODE:
					setMediaAs(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case WRITE_ALARM_SOUND_REQUEST_CODE:
					setMediaAs(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingRequestGroup = -1;
		}
		else
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Display a dialog describing why we need the storage permission.

				String prompt = getString(R.string.file_save_permission_request);

				showPermissionDialog(prompt,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dlg, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// pendingRequestCode is used as the request code so the result
									// maps back to the chosen sound type.
									ActivityCompat.requestPermissions(Audio243388.this,
											new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);

									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingRequestGroup = -1;

									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dlg)
						{
							pendingRequestCode = -1;
							pendingRequestGroup = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
	}

	private void loadPlaylist(long expirationMillisecs)
	{
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
		// PlaylistManagerReceiver handles both.
		Intent intent = new Intent("com.Velmerel.Velmerel.Audio243388.PlaylistManager.action.LOAD", null, this, Audio243388_PlaylistManager.class);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillisecs);
		startService(intent);
	}

	private void showPermissionDialog(String prompt,
									DialogInterface.OnClickListener onClickListener,
									DialogInterface.OnCancelListener onCancelListener)
	{
		// The same click listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this)
							.setMessage(prompt)
							.setPositiveButton(android.R.string.ok, onClickListener)
							.setNegativeButton(android.R.string.cancel, onClickListener)
							.setOnCancelListener(onCancelListener)
							.create()
							.show();
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// The stored name wins and defaults to SEQUENTIAL. Enum valueOf never returns null; it
		// throws IllegalArgumentException for an unknown name. So the fallback below runs only
		// when the preferences object is null.
		Playlist.ShuffleMode result = null;
		SharedPreferences options = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (options != null)
		{
			String modeString = options.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(modeString);
		}

		// If we're still here with a null result...
		if (result == null)
		{
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return result;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		// The local list is reordered when shuffling starts. The service list is reshuffled only
		// when there is no local list or its order differs from the local one, then the mode is
		// persisted.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist newPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (newPlaylist != null)
		{
			newPlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !newPlaylist.hasSameOrder(playlist) : true))
				newPlaylist.shuffle();
		}

		setShuffleIndicator(mode);

		// Save the new shuffle mode to the options.
		SharedPreferences options = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (options != null)
		{
			SharedPreferences.Editor e = options.edit();

			if (e != null)
			{
				e.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getShuffleMode call right after sees the new
				// value.
				e.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Same lookup as getShuffleMode, defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = null;
		SharedPreferences options = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (options != null)
		{
			String modeString = options.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(modeString);
		}

		// If we're still here with a null result...
		if (result == null)
		{
			if (playlist != null)
				result = playlist.repeatMode;
			else if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		}

		return result;
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		// The mode goes to both the service and the local list, so a later handover between them
		// keeps it, and is then persisted.
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		setRepeatIndicator(mode);

		// Save the new repeat mode to the options.
		SharedPreferences options = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (options != null)
		{
			SharedPreferences.Editor e = options.edit();

			if (e != null)
			{
				e.putString("REPEAT_MODE", mode.name());
				e.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	private void setShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (button != null)
		{
			// SHUFFLE keeps the current drawable and only switches to the active tint; any other
			// mode restores the shuffle icon with the inactive tint.
			switch (mode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

					break;
				case SHUFFLE:
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

					break;
			}
		}
	}

	private void setRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);

		if (view != null)
		{
			// ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS keeps the repeat icon and uses
			// the active tint.
			switch (mode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

					break;
			}
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is recorded even when the view is missing, so onSaveInstanceState can keep
		// it.
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void refreshPlaybackUi()
	{
		// The bar is enabled only while the service plays this list. Its range is the track
		// duration, the position and times are refreshed, and the updater loop restarts when
		// playing.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				// If we have a track...
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when trackTitleView is null.
					// playTrack clears it so that a track change picks up the new now-playing
					// text.
					if (trackTitleView == null)
					{
						String trackName = audioService.getNowPlayingText();

						setTrackTitle(trackName);
					}

					int pos = audioService.getPosition();

					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int dur = audioService.getDuration();

					if (dur != -1)
						setTotalTimeText(TimeFormatter.format(dur));
					else
						setTotalTimeText("0:00");

					// If it's playing...
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				// Add the listener.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean isFromUser)
					{
						if (isFromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrentPlaylist())
									audioService.seekTo(progress);

								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}

	private void updatePlayPauseButtons(boolean showPauseButton)
	{
		// If the current playlist is playing, show the
		// pause button and hide the play button.
		if (showPauseButton && isPlayingCurrentPlaylist())
			showPauseButton = true;
		else
			showPauseButton = false;

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			if (showPauseButton)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (showPauseButton)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// False when either side is missing; otherwise it depends on Playlist.isSameAs between the
		// local list and the service's list.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	// Hands the service's playlist state over to a newly loaded or expanded playlist.
	private void syncServicePlaylist(Playlist newList)
	{
		// When the service holds a list different from the old one but matching the new one, its
		// current item is located in the new list by item, then by URI. For example, the service's
		// current item may sit at index 5 in the new list while the service index is 3; indexOf
		// finds 5. The playback state is then copied and the new list handed to the service.
		if (audioService != null && newList != null)
		{
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null)
			{
				Playlist.validate();

				if (!serviceList.isEqualTo(playlist))
				{
					// A service list that matches neither the old nor the new list is left
					// untouched, and the handover below is skipped.
					if (!serviceList.isSameAs(newList))
						return;

					// Make the service's current item current in the new list.
					int serviceIndex = serviceList.getCurrentIndex();

					// If the service's index doesn't match the service's item...
					if (serviceIndex == -1 ||
						!AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							serviceIndex = newList.indexOf(currentItem);

							// If the attempt didn't succeed, try again with the URI only.
							if (serviceIndex == -1)
								serviceIndex = newList.indexOfUri(currentItem.uri);
						}
						else
							serviceIndex = -1;
					}

					if (newList.isValidIndex(serviceIndex))
						newList.setCurrentIndex(serviceIndex);
				}

				newList.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	//----------------------------------------------------------------------
	//	setMediaAs
	//
	//	Sets an audio file as the current ringtone, alarm sound or notification
	//	sound for the device.
	//----------------------------------------------------------------------
	private void setMediaAs(int checkedItemPosition, int relationship)
	{
		// If the external store is in the mounted state...
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem wantedItem = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(checkedItemPosition))
					wantedItem = playlist.getItem(checkedItemPosition);

				if (wantedItem != null)
				{
					// A live stream can't be set as a sound.
					if (wantedItem.stream.isLive())
					{
						String wantedWhatString = getTypeLabel(relationship);

						String text = getString(R.string.unable_to_set_live_stream, wantedWhatString);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					}
					else
					{
						// A ringtone can't be set on a device without telephony.

						if (!isPhone() && relationship == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							String audioFolder = playlist.folder;

							Intent i = new Intent(this, SetRingtoneService.class);
							i.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_ITEM", wantedItem);
							i.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_FOLDER", audioFolder);
							i.putExtra("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_TYPE", relationship);
							startService(i);
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			String text = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(relationship));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	private boolean isPhone()
	{
		// A missing telephony manager counts as a phone, so the ringtone option stays available.
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String getTypeLabel(int type)
	{
		String result;

		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return result;
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	//----------------------------------------------------------------------
	//	playTrack
	//----------------------------------------------------------------------
	private void playTrack(int trackIndex)
	{
		// The local index moves even when nothing can play; starting playback also needs an
		// adapter row at that index and a connected service.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		AudioItem trackItem = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;

		if (trackItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Cleared so refreshPlaybackUi fetches the title from the service's now-playing text
			// instead of keeping the old one.
			trackTitleView = null;

			// Bind to the service if we're not already bound.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshPlaybackUi();
		}
	}

	//----------------------------------------------------------------------
	//	updateTrackList
	//----------------------------------------------------------------------
	void updateTrackList()
	{
		// The first call creates the adapter with this activity as its click and context-menu
		// listener; later calls swap the playlist into it. Each call scrolls to the saved first
		// visible row.
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				// Create the adapter and specify a custom row resource.
				recyclerView.setAdapter(new PlaylistAdapter(this,
																this,
																this,
																playlist,
																R.layout.audio_list_row_audio243388));
			}
			else
			{
				// Tell the adapter that the underlying data has changed.
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// Restore the scroll position.
			SharedPreferences options = getPreferences(Context.MODE_PRIVATE);

			if (options != null)
			{
				int firstVisibleItem = options.getInt(LIST_INDEX_KEY, 0);

				if (layoutManager != null)
					layoutManager.scrollToPosition(firstVisibleItem);
			}

			// If we're supposed to be resuming play after a pause...
			if (resumePending && playlist != null && audioService != null)
			{
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());

				// A pending resume starts track 0 when the service is stopped, or when it is
				// paused on another list.
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrack(0);
				}

				resumePending = false;
			}
		}
	}

	private void expandPlaylist()
	{
		// Start a service to initiate expansion of the playlist.

		Intent intent = new Intent("com.Velmerel.Velmerel.Audio243388.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio243388_PlaylistManager.class);

		// Seeds the manager with an empty list carrying the key, modes and class name. The manager
		// fills it from the four resource arrays, saves it to PLAYLIST_FILENAME and broadcasts
		// PLAYLIST_EXPANDED.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = PLAYLIST_KEY;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();

		Audio243388_PlaylistManager.setCurrentPlaylist(builder.build());

		// Set the resource ID for the arrays that contain type and location
		// information.  The playlist manager will expand the arrays into
		// new playlist entries.

		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243388_track_files);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243388_track_titles);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243388_track_descriptions);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243388_track_types);

		// Save the playlist to this file after the expansion finishes.
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshSpinner();
	}

	void hideRefreshSpinner()
	{
		// Clearing startProgressWhenReady keeps onCreateOptionsMenu from starting a spinner for a
		// request that has already finished.
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);

		startProgressWhenReady = false;
	}

	//----------------------------------------------------------------------
	//	isNewTrackInfo
	//
	//	Checks whether the URI differs from the last one without usable metadata
	//----------------------------------------------------------------------
	private boolean isNewTrackInfo(String uri)
	{
		// A null URI counts as not new. With lastBadHtml "u1", "u2" is new and "u1" is not.
		boolean result = false;

		if (uri != null && !uri.equals(lastBadHtml))
		{
			result = true;
		}

		return result;
	}

	void showTrackInfo(AudioItem item, ShoutcastInfo updatedInfo)
	{
		// May be called by a task listener off the UI thread; the task references are cleared at
		// once and the dialog work is posted to the handler.
		infoLoadTask = null;
		pendingTrackItem = null;

		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Dismiss the progress dialog.
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					// Add the radio station name and description.
					if (updatedInfo != null && updatedInfo != ShoutcastInfo.empty())
					{
						// If there's a station description, append it to the track title.
						String newLine = System.getProperty("line.separator");
						String supplementalDescription = updatedInfo.getSongTitle();

						// A non-empty song title is appended after a blank line, so title "Radio"
						// and song "Song" give "Radio", an empty line, then "Song".
						if (supplementalDescription.length() > 0)
							infoTitle = item.title + newLine + newLine + supplementalDescription;
						else
							infoTitle = item.title;

						// Add the online status.
						String onlineStatus = (updatedInfo.online != 0)
										? getString(R.string.metadata_status_online)
										: getString(R.string.metadata_status_offline);

						infoShoutcast = onlineStatus + newLine +
										getString(R.string.metadata_current_listeners,
																updatedInfo.currentListeners,
																updatedInfo.uniqueListeners) + newLine +
										getString(R.string.metadata_peak_listeners, updatedInfo.peakListeners) + newLine +
										getString(R.string.metadata_max_listeners, updatedInfo.maxListeners) + newLine +
										getString(R.string.metadata_bitrate, updatedInfo.bitrate);
					}
					else
					{
						infoTitle = item.title;
						infoShoutcast = "";
					}

					// Artist, album and year are cleared because this path only has stream
					// metadata; the description comes from the playlist item.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					infoScrollY = 0;

					showingTrackInfo = true;

					showDialog(TRACK_INFO_DIALOG);

					isNewTrackInfo(item.uri);
				}
			} );
	}

	private void showToast(String text)
	{
		// Null or empty text is ignored; otherwise the shared toast is created once and its text
		// replaced.
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void savePlaylistState()
	{
		// Saves the first fully visible row, with 0 when none is fully visible, plus the
		// playlist's player state and current index, in one commit.
		if (layoutManager != null)
		{
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisibleItem == RecyclerView.NO_POSITION)
			{
				firstVisibleItem = 0;
			}

			SharedPreferences options = getPreferences(Context.MODE_PRIVATE);

			if (options != null)
			{
				SharedPreferences.Editor e = options.edit();

				if (e != null)
				{
					e.putInt(LIST_INDEX_KEY, firstVisibleItem);

					// Save the current playlist's most recent status.
					if (playlist != null)
					{
						e.putString("playerState", playlist.playerState.name());
						e.putInt(TRACK_INDEX_KEY, playlist.getCurrentIndex());
					}

					e.commit();
				}
			}
		}
	}

	//----------------------------------------------------------------------
	//	savePlaylist
	//----------------------------------------------------------------------
	private void savePlaylist()
	{
		// The playlist is placed in the manager's static slot before startService, so the SAVE
		// request finds the list to write.
		Intent i = new Intent("com.Velmerel.Velmerel.Audio243388.PlaylistManager.action.SAVE", null, this, Audio243388_PlaylistManager.class);

		i.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// Hand the playlist to the manager for saving.
		Audio243388_PlaylistManager.setCurrentPlaylist(playlist);

		startService(i);
	}

	private void showRefreshSpinner()
	{
		// If the action bar menu has been built...
		if (refreshMenuItem != null)
		{
			// ...start the progress spinner in the action bar.
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else // Start it once the menu is built.
			startProgressWhenReady = true;
	}
}
