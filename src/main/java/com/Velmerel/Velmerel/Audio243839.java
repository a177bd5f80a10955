/*
 * Shows one fixed playlist of audio tracks in a RecyclerView, with transport, shuffle and repeat
 * controls that drive a bound AudioService. It also binds an AudioCacheService for per-track
 * downloads and reconciles cache states with the player in a background CacheScanTask. An
 * expandable playlist is not built here: it is loaded or expanded by Audio243839_PlaylistManager,
 * and the result arrives through PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts that swap it in
 * and hand it to the service. Shuffle and repeat modes live in shared preferences and are copied
 * into both the local and the service playlist. onStart binds and registers the receivers; onStop
 * saves, unbinds and unregisters, so each visible period pairs them.
 */
package com.Velmerel.Velmerel;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as click listener for the transport buttons and as the adapter's row-click and context-menu
 * listener, so row taps reach playTrackAt and long presses reach onCreateContextMenu with the row
 * position.
 */
public class Audio243839 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean firstRun = true;

	/**
	 * Names the preferences file that holds the shuffle and repeat modes, read by getShuffleMode
	 * and getRepeatMode and written by setPlaylistMode and setRepeatMode. The list scroll position
	 * and player state go to getPreferences() instead, a separate file.
	 */
	private static final String SHARED_PREFS_NAME = "com.Velmerel.Velmerel.AudioActivity";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	/**
	 * Sent to the playlist manager as the FILENAME extra by loadPlaylist, expandPlaylist and
	 * savePlaylist, so all three work on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio243839_playlist.json";
	/**
	 * Selected in the cache service as soon as cacheConnection connects, before the first cache
	 * scan runs.
	 */
	private static final String CACHE_FILENAME = "Audio243839_cache.dat";

	// Context menu groups; the first three also serve as permission request codes
	private static final int RINGTONE_MENU = 1;
	private static final int NOTIFICATION_SOUND_MENU = 2;
	private static final int ALARM_SOUND_MENU = 3;
	/**
	 * Group ids in the context menu must stay distinct: 1 to 4 and 6 are named here, and
	 * onContextItemSelected also handles the literal groups 11 to 19.
	 */
	private static final int SHARE_MENU = 4;
	private static final int GET_INFO_ID = 6;

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettings;
	 * onActivityResult matches it. It must not equal 1 to 3, which are used as permission request
	 * codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; they share no namespace with
	 * the menu group ids, so the overlap with NOTIFICATION_SOUND_MENU is harmless.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;

	/**
	 * Each receiver is created and registered in onStart only while null, and unregistered and set
	 * back to null in onStop, which keeps every registration paired with one unregistration.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Playlist
	private boolean playlistExpandable;
	/**
	 * When true, the first track starts as soon as both the playlist and the service are present,
	 * either in onServiceConnected or in refreshPlaylistView, and the flag is cleared there.
	 */
	private boolean awaitingPlaylist;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;

	// Information about the music
	private String statusText;

	// UI elements
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * The trackInfo strings feed the rows of the track info dialog in onPrepareDialog; an empty or
	 * null value hides that row. They are saved and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before showDialog(PROGRESS_DIALOG), because
	 * onPrepareDialog reads it to choose the fetch; a non-null value in saved state makes onCreate
	 * pass a max age of 0 to loadPlaylist.
	 */
	private AudioItem trackInfoItem;
	private View trackInfoView;
	/**
	 * The running info fetch; cancelled in onDestroy or when the progress dialog is cancelled, and
	 * cleared by showTrackInfo.
	 */
	private TrackInfoTask trackInfoTask;
	/**
	 * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
	 * re-applied in onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * A live item whose uri equals this value skips the metadata fetch and shows empty stream
	 * info; isDifferentFromLastBad does the comparison. It is saved and restored under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is open; both its OK button and its cancel listener clear
	 * it, and onPrepareDialog fills the dialog only while it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * While true the share item is forced into the action bar with an icon; when false it is
	 * removed from the menu.
	 */
	private boolean shareActionVisible = true;
	/**
	 * Set only when refreshNeeded holds at menu creation; showRefreshItem and hideRefreshItem
	 * expand and collapse its action view to show or hide progress.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a showRefreshItem call that came before the menu existed; onCreateOptionsMenu
	 * replays it once refreshMenuItem is found.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu; true for expandable playlists, and saved across
	 * recreation.
	 */
	private boolean refreshNeeded;

	// Objects for working with the Audio Player
	private Playlist playlist;
	/**
	 * Service instances are taken from the binders in the two ServiceConnection callbacks;
	 * audioService stays set after unbinding and is cleared only in onDestroy.
	 */
	private AudioCacheService cacheService;
	private CacheServiceHandle cacheRef;
	/**
	 * Set only once the cache connection is established, so onStart asks to bind again while it is
	 * false.
	 */
	private boolean cacheBound;
	private AudioService audioService;
	/**
	 * Scan started on each cache connection and cancelled in onStop.
	 */
	private CacheScanTask cacheTask;

	/**
	 * Swatch color last applied as the background of the music controls layout.
	 */
	private int toolbarColor;
	/**
	 * Both values are -1 when no ringtone action is pending. pendingRequestCode holds the menu
	 * group (1 to 3); pendingRingtoneType holds the row position of the chosen track, which
	 * setRingtoneFromItem later uses as the track index.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Read again from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Placeholder colors; applyToolbarColors replaces them in onCreate and again when a toolbar
	 * swatch arrives.
	 */
	private int accentColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * One Toast reused by showToast, created on first use.
	 */
	private Toast toast = null;
	// Other objects
	private boolean serviceConnected = false;
	private boolean bindRequested = false;
	/**
	 * Each flag gates both adding the item in onCreateContextMenu and acting on it in
	 * onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Flipped by each blinker tick to alternate the elapsed-time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 until resolved in onCreate; also passed to ColorResolver.resolve when share text falls
	 * back to a default.
	 */
	int appCategory = -1;

	/**
	 * Created with the activity, so posted runnables run on the thread that built the activity;
	 * info results and dialog changes go through it.
	 */
	private final Handler handler = new Handler();

	// Display rotation
	private int lastRotation = -1;

	/**
	 * On connect, adopts the service's playlist when it is the same list as ours, so both share
	 * one instance with one current index; if the service has no playlist or an empty one, ours is
	 * handed over. A service holding a different non-empty list is left untouched, and
	 * isPlaylistPlaying then stays false. Autoplay is turned off in both branches.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			// We've bound to the AudioService, cast the IBinder and get
			// the service instance
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceConnected = true;
			updateSeekBar();
			// A service already paused gets the blinking elapsed time at once, since no Paused
			// broadcast will arrive for a state that was reached earlier.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// Example: our list and the service's list match by isSameAs and the service is on
			// track 4; swapping in the service instance makes the list and the controls show track
			// 4 without restarting playback.
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// Runs after the playlist hand-off above, so the track index refers to the list
				// the service now holds.
				if (awaitingPlaylist) {
					playTrackAt(0);
					awaitingPlaylist = false;
				}
			}

			// Refresh the indicators from the stored modes now that the service can also supply
			// them.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			serviceConnected = false;
		}
	};

	/**
	 * Selects the cache file before the scan starts, so every lookup in CacheScanTask works on
	 * this activity's cache. The task gets its activity reference before execute because
	 * doInBackground reads it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			// We've bound to the AudioCacheService, cast the IBinder and get
			// the service instance
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.selectCache(CACHE_FILENAME);
			cacheTask = new CacheScanTask();
			cacheTask.activity = Audio243839.this;
			cacheTask.execute();
		}

		// Only the flag is cleared; the cacheService field keeps its last value.
		@Override
		public void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			cacheRef = null;
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio243839_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Builds the controls, restores saved state, then either builds the playlist directly from
	 * resource arrays or asks the playlist manager for it. The order matters: recyclerView and
	 * layoutManager must exist before refreshPlaylistView, and appCategory must be resolved before
	 * any share text is built.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio243839_activity_title);

		// The stub is absent once inflated, so this block runs only on the first inflation in a
		// layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With -1 the inflated view keeps the id given in its own layout.
			stub.setInflatedId(-1);

			// "inflate" the stubbed view
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each control is optional; a layout without it just loses that action.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		// Not null-checked: the layout must contain R.id.recycler or setHasFixedSize throws.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get the app category, used to look up colors
		if (appCategory == -1) {
			appCategory = ColorResolver.resolve(this);
		}

		boolean startLoading = false;

		// Keys here must match those written in onSaveInstanceState exactly, including
		// "LastBad7Html".
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved item means an info fetch was in progress; this forces a fresh playlist load
			// below.
			if (trackInfoItem != null) startLoading = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitleText(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		awaitingPlaylist = false;

		// If the manager is not busy: an expandable list is requested with a max age of 0 when an
		// info fetch or the info dialog is being restored, and DateUtils.DAY_IN_MILLIS (86,400,000
		// ms) otherwise, passed on as MAX_AGE_MILLISECS.
		if (!Audio243839_PlaylistManager.isLoading(this)) {
			// Build the playlist
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio243839_track_types,
					R.array.Audio243839_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist(startLoading || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// No background expansion required
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same key, source, modes and class name are used in expandPlaylist, so both
				// paths describe the same playlist.
				builder.key = "Audio243839/playlist_723709_591227_243839";
				final Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
					R.array.Audio243839_track_files,
					R.array.Audio243839_track_titles,
					R.array.Audio243839_track_descriptions,
					R.array.Audio243839_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				// Shows the built list at once; no broadcast will follow on this path.
				refreshPlaylistView();
			}
		} else {
			// The playlist manager is still busy; only restore the flags on a
			// first start
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio243839_track_types,
					R.array.Audio243839_track_files);
				refreshNeeded = playlistExpandable;
			}
			// Before the options menu exists this only sets progressPending; the menu then shows
			// the progress.
			if (Audio243839_PlaylistManager.isExpanding(this)) showRefreshItem();
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.load(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
			.getDefaultDisplay();
		if (display != null) lastRotation = display.getRotation();

		// -1 means no swatch yet, so accent colors come from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * The scroll position is captured only while the info dialog is showing; otherwise the last
	 * stored value is written again.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView
				.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binds both services and registers three receivers; each step is guarded so a repeated
	 * onStart without onStop neither binds the audio service twice nor registers a receiver twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to AudioService
		if (!serviceConnected && !bindRequested) {
			bindRequested = true;
			final Intent audioIntent = new Intent(
					"com.Velmerel.Velmerel.audio.action.START", null,
					this, AudioService.class);
			audioIntent.putExtra(
					"com.Velmerel.Velmerel.extra.PLAYER_TYPE",
					0);
			bindService(audioIntent, audioConnection,
					Context.BIND_AUTO_CREATE);
		}
		// Guarded only by cacheBound, which is set on connection rather than on request.
		if (!cacheBound) {
			bindService(new Intent("com.Velmerel.Velmerel.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register our receiver for receiving audio player status broadcasts
		if (audioReceiver == null) {
			// Actions from the audio service; AudioServiceReceiver acts on them only while the
			// service holds our playlist.
			final IntentFilter filter = new IntentFilter(
					"com.Velmerel.Velmerel.broadcast.STATE_CHANGED");
			filter
					.addAction("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter
					.addAction("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED");
			filter
					.addAction("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED");
			filter.addAction("com.Velmerel.Velmerel.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Created with new, so the null check always passes.
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			// Results of SetRingtoneService, which setRingtoneFromItem starts.
			final IntentFilter filter = new IntentFilter(
					"com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET");
			filter
					.addAction("com.Velmerel.Velmerel.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			// Register to receive status broadcasts for the playlist manager
			final IntentFilter filter = new IntentFilter(
					"com.Velmerel.Velmerel.Audio243839.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter
					.addAction("com.Velmerel.Velmerel.Audio243839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter
					.addAction("com.Velmerel.Velmerel.Audio243839.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter
					.addAction("com.Velmerel.Velmerel.Audio243839.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Velmerel.Velmerel.Audio243839.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes seek bar, times and buttons for whatever the service is doing at this moment.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, then cancels the cache scan,
	 * unbinds, unregisters, stops blinking and drops the cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The manager is asked whether it is saving so a save does not overlap one in progress.
		if (playlistExpandable
				&& !Audio243839_PlaylistManager.isSaving(this))
			savePlaylist();
		// The scan loop checks isCancelled on every item and onPostExecute skips the redraw once
		// cancelled.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Only an established connection is unbound; both flags reset so the next onStart binds
		// again.
		if (serviceConnected) {
			unbindService(audioConnection);
			serviceConnected = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			// Unregister for system events from the audioReceiver
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			// Unregister for system events from the ringtoneReceiver
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			// Unregister for system events from the playlistReceiver
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Stopping mid-blink could leave the time invisible, so it is forced visible.
		if (blinker != null) {
			blinker.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
		// These views are looked up again on next use: updateSeekBar finds the seek bar and
		// setTrackTitleText finds the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the list scroll position and the player state each time the screen leaves the
		// foreground.
		savePlaybackPosition();
		configChanging = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The activity is being recreated for a configuration change
		configChanging = true;

		final Object result = super.onRetainCustomNonConfigurationInstance();
		return result;
	}

	/**
	 * For an expandable list, re-runs the manager step that matches its saved status: EXPANDED
	 * asks for a new expansion, SAVED reloads with a one-day max age, any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			// Reload or re-expand the playlist depending on how far the
			// playlist manager got
			final PlaylistStatus status = Audio243839_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a running info fetch so it cannot post results to a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
		// -1 means no swatch, so the controls keep their background.
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;

			// The layout element is a LinearLayout
			final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) linearLayout
					.setBackgroundColor(this.toolbarColor);
		}
		// Passes the toolbarColor argument, which shadows the field of the same name.
		applyToolbarColors(toolbarColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * With -1 the accent color comes from the toolbar theme's text color; if the theme attribute
	 * is absent, the previous accent stays. The inactive color is derived from the accent through
	 * the theme, or equals the accent without one. Transport buttons and times get the accent;
	 * shuffle and repeat start inactive until their update methods tint the active mode.
	 */
	private void applyToolbarColors(final int toolbarColor) {
		if (toolbarColor == -1) {
			final int toolbarTheme = ThemeUtils.getAttrResourceId(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			this.accentColor = toolbarColor;
		}
		this.inactiveColor = this.accentColor;
		final int toolbarTheme = ThemeUtils.getAttrResourceId(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),
					this.accentColor);
		}
		final ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}
		final TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(accentColor);
		}

		final ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(accentColor);
		}
	}

	/**
	 * Adds the share item as an action and keeps the refresh item only for expandable playlists; a
	 * refresh request made before the menu existed is replayed through progressPending.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) showRefreshItem();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		final boolean result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	/**
	 * Checks the submenu entry matching the stored shuffle and repeat modes each time the menu
	 * opens, so the checks follow changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				final int shuffleModeId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				final MenuItem modeMenu = shuffleMenu.findItem(shuffleModeId);
				if (modeMenu != null) modeMenu.setChecked(true);
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				int repeatModeId;
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// An unknown mode falls back to checking repeat off.
				switch (repeatMode) {
					case OFF:
						repeatModeId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
					default:
						repeatModeId = R.id.repeat_mode_off;
						break;
				}

				final MenuItem modeMenu = repeatMenu.findItem(repeatModeId);
				if (modeMenu != null) modeMenu.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Menu actions send intents to the bound service or change the stored modes. Shuffle items
	 * leave handled false, so they are also passed to super.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Forward anything we don't recognize to AndromoActivity
		boolean handled = false;

		switch (item.getItemId()) {
      // With no bound service the stop request is dropped, yet it still counts as handled.
      case R.id.stop:
        if (audioService != null) {
          final Intent intent = new Intent(
                                           audioService.getStopAction(),
                                           null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      // Share text comes from the service's now-playing text, with a remote item's uri appended;
      // failing that from the local current item; failing both, a default. Example: now playing
      // "Song A" on a remote item gives the listening_to string formatted with "Song A", a space,
      // then the uri.
      case R.id.share:
    		  {
    			  String message;
    			  final AudioService service = audioService;
    			  if (service != null && service.hasTrack()) {
      		  final String trackName = service.getNowPlayingText();
      		  // The no_track placeholder counts as no title.
      		  if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
      			  message = getString(R.string.listening_to, trackName);
      		  } else {
      			  message = "";
      		  }
      		  final AudioItem trackItem = service.getCurrentItem();
      		  if (trackItem != null && trackItem.isRemote()) {
      			  if (message.length() > 0) message += " ";
      			  message += trackItem.uri;
      		  }
      	  } else if (playlist != null && playlist.getCurrentIndex() != -1) {
      		  message = buildTrackLabel(playlist.getCurrentItem());
      	  } else {
      		  message = "";
      	  }
      	  if (message.length() == 0) {
      		  message = getString(R.string.listening_to, ColorResolver.resolve(this, appCategory));
      	  }
      	  final Intent intent = new Intent(Intent.ACTION_SEND);
      	  intent.setType("text/plain");
      	  intent.putExtra(Intent.EXTRA_TEXT, message);
      	  startActivity(intent);
      	  handled = true;
    		  }
          break;

      case R.id.shuffle_mode_off:
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
          break;

        case R.id.shuffle_mode_on:
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
          break;

        // Repeat changes apply only when a playlist exists; otherwise the item falls through to
        // super.
        case R.id.repeat_mode_off:
          if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
          }
          break;
        case R.id.repeat_mode_single:
          if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
          }
          break;
        case R.id.repeat_mode_all:
          if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
          }
          break;

        // Always shows the no-current-track message.
        case R.id.goto_current_track:
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
            .show();
          handled = true;
          break;

        case R.id.refresh:
          {
            // The scroll position is saved before the list is replaced by the expansion.
            savePlaybackPosition();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
          }
          break;

        default:
          break;
      }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Each context item's id is the row position it was added with, and its group picks the action.
   * An id of -1 goes to super, as does an unknown group; every known group counts as handled even
   * when its enable flag is off.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    // Find which menu item was selected
    boolean handled;
    final int menuItemIndex = item.getItemId();
    if (menuItemIndex != -1) {
      // See which group it belongs to
      final int groupId = item.getGroupId();
      switch (groupId) {
        case RINGTONE_MENU:
          {
            if (ringtoneMenuEnabled) {
              // Without write-settings access the request is stored and resumed in
              // onActivityResult once the settings screen returns.
              if (canWriteSettings()) {
                startRingtoneSave(RINGTONE_MENU, menuItemIndex);
              } else {
                requestWriteSettings(RINGTONE_MENU, menuItemIndex);
              }
            }
          }
          break;
        case NOTIFICATION_SOUND_MENU:
          {
            if (notificationMenuEnabled) {
              if (canWriteSettings()) {
                startRingtoneSave(NOTIFICATION_SOUND_MENU,
                                  menuItemIndex);
              } else {
                requestWriteSettings(NOTIFICATION_SOUND_MENU,
                                     menuItemIndex);
              }
            }
          }
          break;
        case ALARM_SOUND_MENU:
          {
            if (alarmMenuEnabled) {
              if (canWriteSettings()) {
                startRingtoneSave(ALARM_SOUND_MENU, menuItemIndex);
              } else {
                requestWriteSettings(ALARM_SOUND_MENU, menuItemIndex);
              }
            }
          }
          break;
        case SHARE_MENU:
          {
            if (shareMenuEnabled) {
              Intent intent = null;
              if (playlist != null) {
                // Uses that row's item, not the playing one.
                final AudioItem menuItem = playlist.getItem(menuItemIndex);
                if (menuItem != null) {
                  String text = buildTrackLabel(menuItem);
                  if (text.length() == 0) {
                      text = getString(R.string.listening_to, ColorResolver.resolve(this, appCategory));
                  }
                  intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, text);
                } else {
                  Toast
                      .makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
              }
              if (intent != null) startActivity(intent);
            }
          }
          break;
        case GET_INFO_ID:
          // trackInfoItem must be set before showDialog, because onPrepareDialog reads it to start
          // the fetch.
          if (playlist != null) {
            final AudioItem menuItem = playlist.getItem(menuItemIndex);
            if (menuItem != null) {
              menuItem.stream.isLive();
              trackInfoItem = menuItem;
              showDialog(PROGRESS_DIALOG);
            }
          }
          break;
        case 11:
          // Download a media item to the cache and play it
          {
            if (playlist != null) {
              final AudioItem cacheItem = playlist.getItem(menuItemIndex);
              // Live streams and items that cannot be cached are never downloaded.
              if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.stream.isLive()) {
                // A bound cache service is called directly; otherwise a DOWNLOAD intent starts the
                // service with the uri and the autoplay flag.
                if (cacheService != null) {
                  cacheService.downloadItem(cacheItem.uri, false, true);
                } else {
                  final Intent intent = new Intent(
                      "com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(),
                      AudioCacheService.class);
                  intent.putExtra(
                      "com.Velmerel.Velmerel.extra.FROM_URI",
                      cacheItem.uri);
                  intent.putExtra(
                      "com.Velmerel.Velmerel.extra.AUTOPLAY",
                      true);
                  startService(intent);
                }
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
              }
            }
          }
          break;
        case 12:
          // Download a media item to the cache without playing it
          {
            if (playlist != null) {
              final AudioItem cacheItem = playlist.getItem(menuItemIndex);
              if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.stream.isLive()) {
                if (cacheService != null) {
                  cacheService.downloadItem(cacheItem.uri, false,
                    false);
                } else {
                  final Intent intent = new Intent(
                      "com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(),
                      AudioCacheService.class);
                  intent.putExtra(
                      "com.Velmerel.Velmerel.extra.FROM_URI",
                      cacheItem.uri);
                  intent.putExtra(
                      "com.Velmerel.Velmerel.extra.AUTOPLAY",
                      false);
                  startService(intent);
                }
              }
            }
          }
          break;
        case 13:
          {
            // Cancelling needs a bound cache service; there is no intent fallback here.
            if (playlist != null && cacheService != null) {
              final AudioItem cacheItem = playlist.getItem(menuItemIndex);
              if (cacheItem != null) {
                cacheService.cancelDownload(cacheItem.uri);
              }
            }
          }
          break;
        case 14:
          {
            playTrackAt(menuItemIndex);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
          }
          break;
        case 15:
          {
            playTrackAt(menuItemIndex);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
          }
          break;
        case 16:
          // Pause the current track
          {
            // Acts only when the service plays our playlist and the chosen row is its current
            // track.
            if (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
                && playlist.isCurrentIndex(menuItemIndex)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              final Intent intent = new Intent(audioService
                  .getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case 17:
          // Stop the current track
          {
            if (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
                && playlist.isCurrentIndex(menuItemIndex)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              final Intent intent = new Intent(audioService
                  .getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case 18:
          // Rewind a track to its start
          {
            if (audioService != null && playlist != null) {
              boolean updated;
              // A current track is sought to 0 and its cached size reset; any other row only has
              // its cached size reset. Without a cache service a non-current row is not changed
              // and the list is not redrawn.
              if (playlist.isSameAs(audioService.getPlaylist())
                  && playlist.isCurrentIndex(menuItemIndex)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                audioService.seekTo(0);
                if (cacheService != null) {
                  cacheService.setItemSize(playlist.getUri(menuItemIndex), 0);
                }
                updated = true;
              } else if (cacheService != null) {
                cacheService.setItemSize(playlist.getUri(menuItemIndex), 0);
                updated = true;
              } else {
                updated = false;
              }
              if (updated) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19:
          // Delete downloaded media
          if (playlist != null) {
            final AudioItem cacheItem = playlist.getItem(menuItemIndex);
            if (cacheItem != null) {
              if (cacheService != null) {
                cacheService.deleteItem(cacheItem.uri);
              } else {
                final Intent intent = new Intent(
                    "com.Velmerel.Velmerel.AudioCache.action.DELETE",
                    null, getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra(
                    "com.Velmerel.Velmerel.extra.FROM_URI",
                    cacheItem.uri);
                startService(intent);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      handled = true;
    } else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  /**
   * Creates the adapter on first use and later only swaps its playlist, then scrolls to the row
   * stored by savePlaybackPosition (0 if none). A pending autoplay starts track 0 only when the
   * service is stopped, or paused on a different playlist.
   */
  void refreshPlaylistView() {
    if (recyclerView == null) return;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                                                  playlist, R.layout.audio_list_row_audio243839));
    } else {
      final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }
    final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      final int savedPlaybackPosition = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(savedPlaybackPosition);
    }
    if (awaitingPlaylist && playlist != null && audioService != null) {
      final boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
      if (audioService.isStopped()
          || audioService.isPaused() && !matchingPlaylist) {
        // Start playing the first item in the list
        playTrackAt(0);
      }
      awaitingPlaylist = false;
    }
  }

  /**
   * Stored preference first, OFF by default. valueOf never returns null and throws on a stored
   * name that is not an enum constant, so the fallbacks below run only when getSharedPreferences
   * returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same lookup as getRepeatMode, for the shuffle mode, with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY,
          Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    public SetRingtoneReceiver() {
      super();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET"
          .equals(action)) {
      } else if ("com.Velmerel.Velmerel.SetRingtoneService.ERROR"
          .equals(action)) {
      }
    }
  }

  /**
   * Applies playlist manager results. LOADED and EXPANDED swap in the new list, keep the stored
   * modes, carry the service's current track over and hand the list to the service when it was
   * ours; NOT_LOADED asks for an expansion; ERROR with ERROR_EXPANDING hides the progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public PlaylistManagerReceiver() {
      super();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.Velmerel.Velmerel.Audio243839.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Computed before the playlist is replaced: true when the service has no playlist or holds
        // the one being replaced.
        final boolean wasServicePlaylist = audioService != null
            && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSameAs(playlist));
        // Modes are read from preferences before the swap and copied into the loaded list, so
        // stored choices override what the loaded list carried.
        final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
        final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
        final Playlist loadedPlaylist = Audio243839_PlaylistManager
          .getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldShuffleMode;
          Playlist playlistToAssign = playlist;
          if (playlistToAssign != null && audioService != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
              Playlist.validate();
              // An equal service list needs no track carry-over; a different list that is not the
              // same playlist is left alone by clearing playlistToAssign.
              if (!servicePlaylist.isEqualTo(playlist)) {
                if (servicePlaylist.isSameAs(playlistToAssign)) {
                  // Carry the service's current track over to the new playlist
                  int servicePlaylistTrackIndex = servicePlaylist.getCurrentIndex();
                  // Example: the service list has current index -1, the service is playing uri X,
                  // and X sits at position 5 of the loaded list; indexOf or, failing that,
                  // indexOfUri returns 5, and the loaded list is set to track 5.
                  if (servicePlaylistTrackIndex == -1
                      || !AudioItem.areSame(
                          servicePlaylist.getItem(servicePlaylistTrackIndex),
                          audioService.getCurrentItem())) {
                    final AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null) {
                      servicePlaylistTrackIndex = playlist
                          .indexOf(serviceItem);
                      if (servicePlaylistTrackIndex == -1)
                        servicePlaylistTrackIndex = playlist
                          .indexOfUri(serviceItem.uri);
                    } else {
                      servicePlaylistTrackIndex = -1;
                    }
                  }
                  // An index of -1 from a failed lookup is skipped by this check.
                  if (playlist
                      .isValidIndex(servicePlaylistTrackIndex))
                    playlist
                      .setCurrentIndex(servicePlaylistTrackIndex);
                } else {
                  playlistToAssign = null;
                }
              }
              if (playlistToAssign != null)
                playlist.playerState = audioService
                    .getPlaybackState();
            }
            // Reached also when the service has no playlist, which then gets ours.
            if (playlistToAssign != null) {
              audioService.setPlaylist(playlist);
              audioService.startIndex = 0;
            }
          }
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // Save the track information for future use
          savePlaylist();

          // Actually assign the new playlist to the service
          if (wasServicePlaylist) {
            // audioService is known to be non-null here, because wasServicePlaylist requires it.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();

          // A paused service gets the blinking time, since no new state broadcast may follow the
          // swap.
          if (audioService != null && isPlaylistPlaying()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinker != null) blinker.start();
            }
          }
        }
      } else if ("com.Velmerel.Velmerel.Audio243839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
        .equals(action)) {
        // Nothing was stored, so the list is rebuilt from resources.
        expandPlaylist();
      } else if ("com.Velmerel.Velmerel.Audio243839.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
        .equals(action)) {
        final boolean wasServicePlaylist = audioService != null
            && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSameAs(playlist));
        final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
        final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
        final Playlist loadedPlaylist = Audio243839_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldShuffleMode;
          Playlist playlistToAssign = playlist;
          if (playlistToAssign != null && audioService != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
              Playlist.validate();
              if (!servicePlaylist.isEqualTo(playlist)) {
                if (servicePlaylist.isSameAs(playlistToAssign)) {
                  // Carry the service's current track over to the new playlist
                  int servicePlaylistTrackIndex = servicePlaylist
                      .getCurrentIndex();
                  if (servicePlaylistTrackIndex == -1
                      || !AudioItem.areSame(
                          servicePlaylist
                            .getItem(servicePlaylistTrackIndex),
                          audioService.getCurrentItem())) {
                    final AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null) {
                      servicePlaylistTrackIndex = playlist
                          .indexOf(serviceItem);
                      if (servicePlaylistTrackIndex == -1)
                        servicePlaylistTrackIndex = playlist
                          .indexOfUri(serviceItem.uri);
                    } else {
                      servicePlaylistTrackIndex = -1;
                    }
                  }
                  if (playlist
                      .isValidIndex(servicePlaylistTrackIndex))
                    playlist
                      .setCurrentIndex(servicePlaylistTrackIndex);
                } else {
                  playlistToAssign = null;
                }
              }
              if (playlistToAssign != null)
                playlist.playerState = audioService
                    .getPlaybackState();
            }
            if (playlistToAssign != null) {
              audioService.setPlaylist(playlist);
              audioService.startIndex = 0;
            }
          }
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // Actually assign the new playlist to the service
          if (wasServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The progress is hidden even when the manager returned no playlist.
        hideRefreshItem();
      } else if ("com.Velmerel.Velmerel.Audio243839.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        // valueOf throws for a status name that is not a PlaylistStatus constant.
        final String statusString = intent
            .getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
          case ERROR_EXPANDING:
            hideRefreshItem();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public AudioCacheServiceReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Updates the controls from player broadcasts, but only while the service holds our playlist, so
   * another list's playback leaves this screen as it is.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {
      super();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (isPlaylistPlaying()) {
        if ("com.Velmerel.Velmerel.broadcast.STATE_CHANGED"
            .equals(action)) {
          final String stateString = intent
            .getStringExtra("com.Velmerel.Velmerel.extra.STATE");
          intent.getIntExtra(
                         "com.Velmerel.Velmerel.extra.PLAYER_TYPE",
                         0);
          // A broadcast with a missing or unknown state name is ignored.
          final AudioService.PlaybackState state = AudioService.PlaybackState.of(stateString);
          if (state == null) {
            return;
          }
          switch (state) {
          // Stop resets seek bar and time, shows play, stops blinking and blanks the title unless
          // it already reads no_track.
          case Stopped:
            {
              if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
              if (seekBar != null) seekBar.setProgress(0);
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              if (blinker != null && currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitleText("");
              }
            }
            break;

          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;

          // updateSeekBar restarts the one-second progress loop.
          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;

          // A new track is starting: its title is shown and progress is reset to zero.
          case Preparing:
            if (audioService != null) {
              setTrackTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;

          default:
            break;
          }

          // Update the list view if the state changed
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else if ("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED"
            .equals(action)) {
          if (seekBar != null) {
            final int seekPosition = intent
              .getIntExtra(
                           "com.Velmerel.Velmerel.extra.SEEK_POSITION",
                           0);
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
        } else if ("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED"
            .equals(action)) {
          String nowPlaying = intent
            .getStringExtra("com.Velmerel.Velmerel.extra.NOW_PLAYING_TEXT");
          // Empty text shows no_track; non-empty text while stopped is blanked unless the title
          // already reads no_track.
          if (nowPlaying == null || nowPlaying.length() == 0) {
            nowPlaying = getString(R.string.no_track);
          } else {
            if (audioService != null
                && audioService.getPlaybackState()
                  == AudioService.PlaybackState.Stopped) {
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                nowPlaying = "";
              }
            }
          }
          setTrackTitleText(nowPlaying);
        } else if ("com.Velmerel.Velmerel.broadcast.ERROR"
            .equals(action)) {
          final String errorMessage = intent
            .getStringExtra("com.Velmerel.Velmerel.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitleText(errorMessage);
          }
        }
      }
    }
  }

  /**
   * Play hands our playlist to the service and sends its current index, or 0 without a playlist; a
   * current index of -1 is sent as it is.
   */
  @Override
  public void onClick(final View v) {
    if (v != null) {
      final int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          final Intent intent = new Intent(
              audioService.getPlayAction(), null, this,
              audioService.getClass());
          intent
            .putExtra(
                      "com.Velmerel.Velmerel.extra.TRACK_INDEX",
                      playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra(
                          "com.Velmerel.Velmerel.extra.PLAYER_TYPE",
                          0);
          startService(intent);
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          final Intent intent = new Intent(
              audioService.getPauseAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          final Intent intent = new Intent(
              audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
          // When the service plays our list it moves the track; otherwise only the local selection
          // moves and the list is redrawn.
          if (isPlaylistPlaying()) {
        	  final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        	  startService(intent);
          } else if (playlist != null) {
            playlist.previous();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
          if (isPlaylistPlaying()) {
        	  final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        	  startService(intent);
          } else if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between sequential and shuffle, with a toast naming the new mode.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
          final Playlist.RepeatMode adjustedRepeatMode;
          Playlist.RepeatMode repeatMode = getRepeatMode();
          switch (repeatMode) {
            // Repeat modes advance in this order: OFF -> ONE_TRACK ->
            // ALL_TRACKS -> OFF...
            case OFF:
              adjustedRepeatMode = Playlist.RepeatMode.ONE_TRACK;
              setRepeatMode(adjustedRepeatMode,
                            getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              adjustedRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
              setRepeatMode(adjustedRepeatMode, getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              adjustedRepeatMode = Playlist.RepeatMode.OFF;
              setRepeatMode(adjustedRepeatMode, getString(R.string.repeat_is_off));
              break;
            default:
              break;
          }
      }
    }
  }

  // Keeps the cache item states in step with the player and the playlist
  final class CacheScanTask extends AsyncTask {
    /**
     * Set before execute; doInBackground reads the activity's playlist and services from the
     * worker thread.
     */
    Audio243839 activity;

    /**
     * Redraws the list only when the scan changed a cache state and was not cancelled.
     */
    @Override
    protected final void onPostExecute(final Object result) {
      final Boolean changed = (Boolean) result;
      if (!isCancelled() && changed) {
        if (activity.recyclerView != null) {
          final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * With a bound audio service, each cached row is checked: an available item whose file is gone
     * becomes unavailable, a queued item downloads when downloads are allowed, and a row marked
     * playing or streaming that is not the service's current track becomes stopped. The service's
     * current track then takes PLAYING, STREAMING or PAUSED. Without a service only the file check
     * runs. Example: 3 rows, row 1 marked available but its file deleted, so it is marked
     * unavailable and the result is true.
     */
    @Override
    protected final Object doInBackground(final Object[] arg0) {
      boolean changed = false;
      if (activity.playlist != null && activity.cacheService != null) {
        final boolean autoDownload = NetworkState
          .isDownloadAllowed();
        if (activity.audioService != null) {
          final boolean matchingPlaylist = activity.playlist
            .isSameAs(activity.audioService.getPlaylist());
          // With a different playlist an empty item is used, so no row matches the service.
          final AudioItem serviceItem = matchingPlaylist ? activity.audioService.getCurrentItem()
              : AudioItem.empty();
          for (int i = 0, size = activity.playlist.size(); i < size; i++) {
            if (isCancelled()) break;
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String uri = item.uri;
              final boolean matchingServiceUri = item.isSameAs(serviceItem);
              if (activity.cacheService.hasItem(uri)) {
                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.available) {
                  // A downloaded item is marked unavailable when its file is gone.
                  if (!(activity.cacheService != null
                      && uri != null
                      && uri.length() > 0
                      && new File(activity.cacheService
                        .getItemFilePath(uri))
                        .exists())) {
                    // The cached file is gone
                    activity.cacheService
                        .setItemAvailable(
                            uri, false);
                    changed = true;
                  }
                }
                final CacheItem.CacheState cacheState = cacheItem.state;
                // Automatic downloads follow the same cacheable and non-live rule as the menu.
                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.stream.isLive()) {
                    activity.cacheService.downloadItem(item.uri, false,
                      false);
                  }
                } else if (cacheState == CacheItem.CacheState.PLAYING
                    || cacheState == CacheItem.CacheState.STREAMING) {
                  if (!matchingPlaylist || !matchingServiceUri) {
                    activity.cacheService.setItemStatus(
                      uri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // A stopped service leaves the current track's state unchanged.
              if (matchingPlaylist && matchingServiceUri) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setItemStatus(uri,
                      CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    activity.cacheService.setItemStatus(uri,
                      CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemStatus(uri,
                    CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          for (int i = 0, size = activity.playlist.size(); i < size;
            i++) {
            AudioItem item;
            if (isCancelled()) break;
            item = activity.playlist.getItem(i);
            if (item != null) {
              final String uri = item.uri;
              if (activity.cacheService.hasItem(uri)
                  && activity.cacheService.getItem(uri).available) {
                if (!(activity.cacheService != null
                    && uri != null
                    && uri.length() > 0
                    && new File(activity.cacheService
                      .getItemFilePath(uri))
                      .exists())) {
                  // The cached file is gone
                  activity.cacheService.setItemAvailable(
                    uri, false);
                  changed = true;
                }
              }
            }
          }
        }
      }
      // Boxed for the untyped AsyncTask; onPostExecute casts it back.
      return new Boolean(changed);
    }
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView's -1 for no position, are ignored.
    if (position >= 0) {
      playTrackAt(position);
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Each item's id is the row position, which onContextItemSelected reads back through getItemId.
   * The ringtone entry appears only on devices with a phone radio, and download, cancel and delete
   * only for cacheable non-live items.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      final AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(GET_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && isCellularPhone())
        menu.add(RINGTONE_MENU, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationMenuEnabled)
        menu.add(NOTIFICATION_SOUND_MENU, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmMenuEnabled)
        menu.add(ALARM_SOUND_MENU, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareMenuEnabled)
        menu.add(SHARE_MENU, position, 0, R.string.audio_context_menu_share);
      if (item != null && item.isCacheable() && !item.stream.isLive()) {
        menu.add(12, position, 0, R.string.audio_context_menu_download);
        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        menu.add(19, position, 0, R.string.audio_context_menu_delete);
      }
    }
  }

  /**
   * Returns "audio_event": "Audio" lowercased is "audio", then "_event" is appended.
   */
  private static String getAnalyticsEvent() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * The manager receives the stored-file name and the oldest age it may return.
   */
  private void loadPlaylist(final long maxAgeMillis) {
		Intent intent = new Intent("com.Velmerel.Velmerel.Audio243839.PlaylistManager.action.LOAD",
				null, this, Audio243839_PlaylistManager.class);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Seeds the manager's current playlist with an empty list carrying the same key, source, modes
	 * and class name as onCreate, before sending EXPAND with the four resource array ids.
	 * SAVE_AFTER_EXPANDING asks the manager to store the result, and the refresh progress is shown
	 * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.Velmerel.Velmerel.Audio243839.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio243839_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio243839/playlist_723709_591227_243839";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio243839_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio243839_track_files);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio243839_track_titles);
		intent.putExtra(
				"com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio243839_track_descriptions);
		intent.putExtra(
				"com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio243839_track_types);
		intent.putExtra(
				"com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra(
				"com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * The info view is inflated once here and filled in onPrepareDialog on each show. Cancelling
	 * the progress dialog cancels the fetch and removes the dialog, so the next show builds a new
	 * one; it does nothing if no fetch is running.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG:
				final LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialogInterface, final int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					});
				dialog = builder.create();
				break;
			case PROGRESS_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Fills the info dialog from the trackInfo strings, showing each row with its heading and
	 * divider only when its text is non-empty. For the progress dialog it starts the fetch that
	 * fits the item: stream metadata for live items, asset info for bundled assets, file info
	 * otherwise.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv;
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						// An empty title still shows a row, with the no-title text.
						tv.setText(getString(R.string.track_has_no_title));
					}
				}
				final View artistHeading = trackInfoView
					.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView
					.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading
						.setVisibility(View.VISIBLE);
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading
						.setVisibility(View.GONE);
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				final View albumHeading = trackInfoView
					.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView
					.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading
						.setVisibility(View.VISIBLE);
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading
						.setVisibility(View.GONE);
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				final View yearHeading = trackInfoView
					.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView
					.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading
						.setVisibility(View.VISIBLE);
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading
						.setVisibility(View.GONE);
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = trackInfoView
					.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView
					.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading
						.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading
						.setVisibility(View.GONE);
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = trackInfoView
					.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView
					.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading
						.setVisibility(View.VISIBLE);
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the description has been laid out;
							// scrolling earlier has no content height to scroll within.
							scrollView.post(new Runnable() {
							// Scroll to the previous y
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading
						.setVisibility(View.GONE);
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == PROGRESS_DIALOG) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// A live uri equal to lastBadHtml shows empty stream info at once instead of
				// fetching again.
				if (item.stream.isLive()) {
					if (isDifferentFromLastBad(item.uri)) {
						trackInfoItem = item;
						final Audio243839LoadListener listener = new Audio243839LoadListener(this, item);
						final MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = item;
					final Audio243839TrackInfoListener listener = new Audio243839TrackInfoListener(this, item);
					if (item.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String uri = item.uri;
							// Assets are opened relative to the playlist folder. Example: folder
							// "music" and uri "a.mp3" open "music/a.mp3".
							final String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								uri = folder + "/" + uri;
							AssetFileDescriptor afd = getAssets().openFd(uri);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) handler.post(new Audio243839FallbackTrackInfo(this, item));
						}
					} else {
						final FileInfoTask task = new FileInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else if (handler != null) {
				// The dialog was shown with no item to fetch, so an error is posted.
				handler.post(new Audio243839TrackInfoError(this));
			}
		}
	}

	/**
	 * The request code is the menu group passed to requestPermissions. On a grant the stored row
	 * position becomes the track index and the group picks the ringtone type; pending values are
	 * cleared on every result, granted or not.
	 */
	@Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
          case RINGTONE_MENU:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
              setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
          case NOTIFICATION_SOUND_MENU:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
              setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
          case ALARM_SOUND_MENU:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        	  setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;
          default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

  /**
   * On return from the settings screen a granted write access resumes the stored request through
   * startRingtoneSave, which then checks storage permission; a refusal clears it.
   */
  @Override
  protected void onActivityResult(final int requestCode, final int responseCode, final Intent data) {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS:
        // Returning from the system "modify system settings" screen
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
            startRingtoneSave(pendingRequestCode, pendingRingtoneType);
          }
        } else {
          pendingRequestCode = -1;
          pendingRingtoneType = -1;
        }
        break;
      default:
        break;
    }
    super.onActivityResult(requestCode, responseCode, data);
  }

  /**
   * Records the pending request first, so the rationale dialog and onRequestPermissionsResult can
   * pick it up. With storage permission already granted it calls setRingtoneFromItem at once, with
   * type as the track index, and clears the pending values.
   */
  private void startRingtoneSave(final int requestCode, final int type) {
    pendingRequestCode = requestCode;
    pendingRingtoneType = type;
    if (ContextCompat.checkSelfPermission(this,
                                          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                              android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user, then request the permission again
        final String message = getString(R.string.file_save_permission_request);
        final DialogInterface.OnClickListener requestListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int id) {
            // The same listener serves both buttons of the confirm dialog, so the button id
            // decides whether to ask again or give up.
            switch (id) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio243839.this,
                                                  new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  pendingRequestCode);
                break;
              default:
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
          }
        };
        showConfirmDialog(message, requestListener, cancelListener);
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
                                          new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                          requestCode);
      }
    } else {
      // File action permission already granted
      switch (requestCode) {
        case RINGTONE_MENU:
          setRingtoneFromItem(type, RingtoneManager.TYPE_RINGTONE);
          break;
        case NOTIFICATION_SOUND_MENU:
          setRingtoneFromItem(type, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case ALARM_SOUND_MENU:
          setRingtoneFromItem(type, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * Requires mounted external storage and a valid track index. Live streams are refused for any
   * type and ringtones on devices without a phone radio; otherwise SetRingtoneService gets the
   * item, the playlist folder and the type, and reports back through the receiver registered in
   * onStart.
   */
  private void setRingtoneFromItem(final int trackIndex, final int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        final AudioItem item;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        } else {
            item = null;
        }
        if (item != null) {
          if (item.stream.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
          } else {
            if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              final Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                     Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types used in this class are accepted; any other throws.
   */
  private String getRingtoneTypeName(final int type) {
    String texts;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        texts = getString(R.string.ringtone);
          break;
      case RingtoneManager.TYPE_NOTIFICATION:
        texts = getString(R.string.notification_sound);
          break;
      case RingtoneManager.TYPE_ALARM:
        texts = getString(R.string.alarm_sound);
          break;
      default:
          throw new IllegalArgumentException("Invalid type: " + type);
    }
    return texts;
  }

  /**
   * The title is followed by the non-empty parts of artist, album and year in brackets, and a
   * remote item gets its uri appended; with no title the uri alone is used. Example: title "Song",
   * artist "Ann", no album, year "1999" gives "Song (Ann, 1999)". The result is always wrapped in
   * listening_to.
   */
  private String buildTrackLabel(final AudioItem trackItem) {
    String label;
      if (trackItem != null) {
      label = trackItem.title;
      if (label != null && label.length() > 0) {
        final String artist = trackItem.artist;
        final String album = trackItem.album;
          final String year = trackItem.year;
          boolean hasArtist = artist != null && artist.length() > 0;
          boolean hasAlbum = album != null && album.length() > 0;
          boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) { // Use metadata
          label += " (";
          if (hasArtist) {
            label += artist;
            if (hasAlbum) label += ", " + album;
            if (hasYear) label += ", " + year;
          } else if (hasAlbum) {
            label += album;
            if (hasYear) label += ", " + year;
          } else if (hasYear) {
            label += year;
          }
          label += ")";
        }
        if (trackItem.isRemote()) {
          if (label.length() > 0) label += " ";
          label += trackItem.uri;
        }
      } else {
        String link = trackItem.uri;
        if (link == null || link.length() <= 0) {
          label = "";
        } else {
          label = trackItem.uri;
        }
      }
    } else {
      label = "";
    }
    return getString(R.string.listening_to, label);
  }

  /**
   * Enables seeking only while the service holds our playlist. The bar's max is the track duration
   * and a position of -1 shows as 0; while playing, progressUpdater is posted to run after 1000
   * ms. Each call also installs a new change listener and syncs the play and pause buttons.
   */
  private void updateSeekBar() {
    // Find and store the seekbar on each activity start
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlaylistPlaying()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null) {
            setTrackTitleText(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          position = audioService.getDuration();
          if (position != -1) {
            setTotalTimeText(TimeFormatter.format(position));
          } else {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater,
                                      1000);
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(final SeekBar seekBar, final int progress,
              final boolean fromUser) {
            // Only user drags seek, and only on our own playlist; progress set from code does not
            // call seekTo.
            if (fromUser) {
              if (audioService != null) {
                if (isPlaylistPlaying())
                  audioService.seekTo(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Updates seek bar and elapsed time, then reposts itself every 1000 ms while the service is
   * playing. The loop ends when playback stops, the service is gone or onStop has cleared seekBar.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          final int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater,
              1000);
        }
      }
    }
  };

  /**
   * A null uri returns false and is handled like the stored value. Example: stored value null and
   * uri "x" returns true, so a fetch runs.
   */
  private boolean isDifferentFromLastBad(final String url7) {
    return url7 != null && !url7.equals(lastBadHtml);
  }

  /**
   * Clears the fetch state, then on the handler closes the progress dialog, builds the info texts
   * and opens the info dialog. With stream info the title gets the song title two lines below it,
   * and the ShoutcastInfo text lists online status, listener counts and bitrate on separate lines.
   * Artist, album and year are blanked, so those rows are hidden.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(PROGRESS_DIALOG);
          final String line1 = System.getProperty("line.separator");
          if (info != null && info != ShoutcastInfo.empty()) {
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + line1
                + line1 + info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            trackInfoShoutcast = (info.online != 0
                ? getString(R.string.metadata_status_online)
                  : getString(R.string.metadata_status_offline))
                + line1
                + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)
                + line1
                + getString(R.string.metadata_peak_listeners,
                    info.peakListeners)
                + line1
                + getString(R.string.metadata_max_listeners,
                    info.maxListeners)
                + line1
                + getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          Audio243839.this.showDialog(TRACK_INFO_DIALOG);
          isDifferentFromLastBad(item.uri);
        }
      });
    }
  }

  /**
   * Applies the mode to the service, the local playlist and the indicator, then commits it to
   * preferences, where getRepeatMode reads it first. Menu calls pass null, so no toast is shown
   * for them.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
      if (audioService != null) {
        audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
        playlist.repeatMode = repeatMode;
      }
	  updateRepeatIndicator(repeatMode);
      final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putString(REPEAT_MODE_KEY, repeatMode.name());
          editor.commit();
        }
      }
	  if (message != null && message.length() > 0) {
		  showToast(message);
	  }
	}

	/**
	 * Sets the mode on both playlists. Shuffling reorders ours, and the service's list is
	 * reshuffled only when hasSameOrder reports an order different from ours or we have no
	 * playlist; sequential mode does not reorder either list.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
          playlist.shuffleMode = shuffleMode;
          if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
          }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
          servicePlaylist = audioService.getPlaylist();
        } else {
          servicePlaylist = null;
        }
        if (servicePlaylist != null) {
          servicePlaylist.shuffleMode = shuffleMode;
          if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
              (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
            servicePlaylist.shuffle();
          }
        }
		updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
          final SharedPreferences.Editor editor = prefs.edit();
          if (editor != null) {
            editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
            editor.commit();
          }
        }
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

  /**
   * Shuffle mode keeps the current icon and only takes the accent tint; other modes reset the icon
   * and use the inactive tint.
   */
  private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
	  final ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleView != null) {
        switch (mode) {
          case SEQUENTIAL:
            shuffleView.setImageDrawable(getResources()
                .getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
          case SHUFFLE:
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;
          default:
            shuffleView.setImageDrawable(getResources()
                                             .getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        }
      }
	}

	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
		final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
          switch (mode) {
            case OFF:
              repeatView.setImageDrawable(getResources()
                  .getDrawable(R.drawable.ic_repeat_black_24dp));
              repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
              break;
            case ONE_TRACK:
              repeatView.setImageDrawable(getResources()
                  .getDrawable(R.drawable.ic_repeat_one_black_24dp));
              repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
              break;
            case ALL_TRACKS:
              repeatView.setImageDrawable(getResources()
                  .getDrawable(R.drawable.ic_repeat_black_24dp));
              // The next setColorFilter call replaces this one, so the accent tint is what shows.
              repeatView.setColorFilter(ThemeUtils.getAttrColor(this,
                                                     R.attr.colorPrimary));
              repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
              break;
            default:
              repeatView.setImageDrawable(getResources()
                  .getDrawable(R.drawable.ic_repeat_black_24dp));
              repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
              break;
          }
        }
	}

	/**
	 * Places our playlist in the manager's current-playlist slot before sending SAVE, the same
	 * hand-over expandPlaylist uses.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.Velmerel.Velmerel.Audio243839.PlaylistManager.action.SAVE",
				null, this, Audio243839_PlaylistManager.class);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio243839_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, and, with a playlist, its player
	 * state and current index. Example: row 4 partly and row 5 fully visible stores 5, and
	 * refreshPlaylistView later scrolls back to it.
	 */
	private void savePlaybackPosition() {
		if (layoutManager == null) return;
		int savedPlaybackPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (savedPlaybackPosition == -1) {
			savedPlaybackPosition = 0;
		}

		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", savedPlaybackPosition);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True whenever the service holds a playlist isSameAs ours, whether or not it is actually
	 * playing.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * From API 23 writing system settings needs the user's grant; earlier versions always allow
	 * it.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no phone.
	 */
	private boolean isCellularPhone() {
		boolean result;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Expands the refresh item's action view when the menu exists, or defers through
	 * progressPending until onCreateOptionsMenu runs.
	 */
	private void showRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	void hideRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Exactly one of play and pause is visible: pause only while playing our own playlist.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		boolean playerOn = isPlaying && isPlaylistPlaying();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playerOn) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playerOn) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * statusText is stored even when no title view exists, so saved state keeps the last title.
	 */
	private void setTrackTitleText(final String title) {
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(final String title) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(title);
	}

	private void setTotalTimeText(final String title) {
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(title);
	}

	/**
	 * Selects the track, then reads it back through the adapter, which needs recyclerView from
	 * onCreate. Nothing is sent without a row item or a service reference. An unconnected service
	 * is bound with the same play intent; otherwise the seek bar is refreshed at once.
	 */
	private void playTrackAt(final int trackIndex) {
		if (playlist != null) {
			// Update the playlist
			playlist.setCurrentIndex(trackIndex);
		}

		// Hand the playlist and track to the service, then start playing
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The adapter lookup relies on the adapter sharing the current playlist, as
		// refreshPlaylistView arranges.
		final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// The title view is looked up again on the next title update.
			trackTitleView = null;

			// The service may require binding
			if (!serviceConnected) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	// Blinks the elapsed time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
            if (currentTimeView != null) {
              // Each tick flips visibility, so two ticks make one full blink.
              if (blinkVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
              } else {
                currentTimeView.setVisibility(View.INVISIBLE);
              }
              blinkVisible = !blinkVisible;
            }
		}
	});

	/**
	 * The same listener handles OK and Cancel; it tells them apart by the button id it receives.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveButtonListener,
		DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveButtonListener).setNegativeButton(android.R.string.cancel, positiveButtonListener)
			.setOnCancelListener(cancelListener).create().show();

	}

	/**
	 * Records the pending request, then explains and, on OK, opens the write-settings screen for
	 * this app's package with REQUEST_WRITE_SETTINGS. Cancel or dismissal clears the pending
	 * values.
	 */
	private void requestWriteSettings(final int requestCode, final int type) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = type;
		// Explain why the settings screen is needed before opening it
		final String message = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener requestListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int id) {
				switch (id) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.Velmerel.Velmerel"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				default:
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};
		showConfirmDialog(message, requestListener, cancelListener);
	}

	/**
	 * Empty messages are ignored; the single Toast is created with empty text on first use, then
	 * given each message.
	 */
	private void showToast(final String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
}
