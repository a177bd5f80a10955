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
import android.graphics.drawable.Drawable;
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
 * Screen that lists one playlist of audio tracks, controls playback through a bound AudioService,
 * and lets the user share a track or set it as a ringtone, notification or alarm sound. The
 * service binding and the three receivers live from onStart to onStop. The playlist is either
 * built from resource arrays in onCreate or loaded and expanded by Audio243295_PlaylistManager,
 * which reports back by broadcast.
 */
public class Audio243295 extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/** Bundle key: Status text. */
	protected static final String STATUS_TEXT_KEY = "StatusText";
	/** Bundle key: Whether the progress animation should be started when the refresh action menu item becomes available. */
	protected static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
	/** Bundle key: Last bad7 html. */
	protected static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
	/** Bundle key: Whether we're getting track info. */
	protected static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	/** Bundle key: Whether we're showing track info. */
	protected static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	/** Bundle key: Track info title. */
	protected static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	/** Bundle key: Track info album. */
	protected static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	/** Bundle key: Track info artist. */
	protected static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	/** Bundle key: Track info year. */
	protected static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	/** Bundle key: Track info Shoutcast. */
	protected static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	/** Bundle key: Track info description. */
	protected static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	/** Bundle key: Track info scroll y. */
	protected static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	/** Bundle key: Whether the refresh action menu item needs to be visible. */
	protected static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	/** Bundle key: Whether the playlist is expandable. */
	protected static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	/** Dialog id: Track info. */
	protected static final int TRACK_INFO_DIALOG_ID = 2;
	/** Dialog id: Getting track info. */
	protected static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
	/** Request code: save ringtone file. */
	protected static final int REQUEST_CODE_RINGTONE = 1;
	/** Request code: save notification sound file. */
	protected static final int REQUEST_CODE_NOTIFICATION = 2;
	/** Request code: save alarm sound file. */
	protected static final int REQUEST_CODE_ALARM = 3;
	/** Request code: write settings permission request. */
	protected static final int REQUEST_CODE_WRITE_SETTINGS_OPEN = 50;
	/** Shared preference name: playlist mode. */
	protected static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	/** Shared preference name: repeat mode. */
	protected static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	/** Static flag, set on class load. */
	private static boolean firstLaunch = true;
	/** Checks whether the parent activity can be reached. */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	/** Current toolbar color. */
	private int toolbarColor;
	/** Used to save status text in onSaveInstanceState. */
	private String statusText;
	/** Handle to the audio service for controlling playback. */
	private AudioService audioService;
	/** Handle to AudioServiceReceiver instance. */
	private AudioServiceReceiver audioServiceReceiver;
	/** Whether we've successfully bound to the cache service. */
	private boolean cacheServiceBound;
	/** Handle to the cache service. */
	private AudioCacheService audioCacheService;
	/** Handle to SetRingtoneReceiver instance. */
	private SetRingtoneReceiver setRingtoneReceiver;
	/** Handle to PlaylistManagerReceiver instance. */
	private PlaylistManagerReceiver playlistManagerReceiver;
	/** Task that syncs the cache state of the playlist items. */
	private CacheSyncTask cacheSyncTask;
	/** Track info view. */
	private View trackInfoView;
	/** Track info scroll y. */
	int trackInfoScrollY;
	/** Track info title. */
	String trackInfoTitle;
	/** Track info album. */
	String trackInfoAlbum;
	/** Track info artist. */
	String trackInfoArtist;
	/** Track info year. */
	String trackInfoYear;
	/** Track info shoutcast. */
	String trackInfoShoutcast;
	/** Track info description. */
	String trackInfoDescription;
	/** When getting info for a track, this holds it. */
	AudioItem pendingTrackItem;
	/** Task used to get track info asynchronously. */
	TrackInfoTask trackInfoTask;
	/** Last bad html, restored from the saved state. */
	volatile String lastBadHtml;
	/** Whether the media playlist is expandable. */
	private boolean playlistExpandable;
	/** Whether pending playback of the first track should occur. */
	private boolean pendingPlaybackStart;
	/** Whether a non-configuration instance is being retained. */
	private boolean retainingInstance;
	/** Recycler view. */
	protected RecyclerView recyclerView;
	/** Layout manager. */
	protected LinearLayoutManager layoutManager;
	/** Handle to menu item used to start/stop the progress animation. */
	private MenuItem refreshMenuItem;
	/** Used to save flag in onSaveInstanceState:  whether the progress wheel needs to be restarted automatically when ready. */
	private boolean progressPending;
	/** Used to save flag in onSaveInstanceState: Whether the refresh action menu item is visible. */
	private boolean needRefresh;
	/** Flag to indicate that the track info dialog is showing. */
	boolean showingTrackInfo;
	/** Handle to the playlist object. */
	private Playlist playlist;
	/** CacheService session handle. */
	private CacheServiceHandle cacheSession;
	/** Seek bar. */
	private SeekBar seekBar;
	/** Current time. */
	private TextView currentTimeView;
	/** Total time. */
	private TextView totalTimeView;
	/** Track title text view. */
	private TextView trackTitleView;
	/** Play button. */
	private ImageButton playButton;
	/** Pause button. */
	private ImageButton pauseButton;
	/** Station id, used to build the share text. */
	int stationId = -1;
	/** Request code received by handleResponse until permission is granted. */
	private int pendingRequestCode = -1;
	/** Used while waiting for permission to set a sound. */
	private int pendingPosition = -1;
	/** Player type. */
	private PlayerType playerType = PlayerType.STREAM;
	/** Handle to active toast for display of messages. */
	private Toast toast = null;
	/** Active color for toolbar icons and text. */
	private int activeColor = -536870913;
	/** Inactive color for toolbar icons and text. */
	private int inactiveColor = -536870913;
	/** Whether we've successfully bound to the service. */
	private boolean serviceBound = false;
	/** Whether we're currently binding to the service. */
	private boolean serviceBindRequested = false;
	/** Whether the ringtone context menu item is shown. */
	private boolean ringtoneMenuEnabled = true;
	/** Whether the notification sound context menu item is shown. */
	private boolean notificationMenuEnabled = true;
	/** Whether the alarm sound context menu item is shown. */
	private boolean alarmMenuEnabled = true;
	/** Whether the share context menu item is shown. */
	private boolean shareMenuEnabled = true;
	/** Whether the share action is shown in the options menu. */
	private boolean shareActionVisible = true;
	/** Current visibility phase of the blinking time text. */
	private boolean blinkOn = false;
	/** Handler used to post work to the UI thread. */
	private final Handler handler = new Handler();
	/** Display rotation at creation time. */
	private int displayRotation = -1;
	/** Connection to the audio service. */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The cast assumes the service returns a ServiceBinder from onBind. Any other binder
			// type makes this line throw ClassCastException.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// When the service already holds a non-empty playlist judged the same, the activity
			// adopts the service's instance, so both share one current index and playback state.
			// When the service holds a different non-empty playlist, neither side is changed and
			// the service keeps playing its own list.
			if ((playlist != null) && (audioService != null)) {
				@Nullable final Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						@Nullable final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no usable playlist yet, so it is given this screen's list,
					// with autoplay off so nothing starts by itself.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// The first track is started at most once. The flag is cleared so a later
				// reconnect does not start playback again.
				if (pendingPlaybackStart) {
					playTrack(0);
					pendingPlaybackStart = false;
				}
			}
			// The indicators are redrawn from the stored modes now that the service is connected.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// The platform calls this only when the connection is lost unexpectedly, not after
			// unbindService. onStop clears serviceBound itself.
			serviceBound = false;
		}
	};
	/** Connection to the audio cache service. */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			// Each audio screen opens a cache file named after itself, so the cache state of
			// different screens stays apart.
			audioCacheService.selectCache("Audio243295_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio243295.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheServiceBound = false;
			// The session handle is dropped together with the connection so that no handle from an
			// old connection is reused.
			cacheSession = null;
		}
	};
	/** Makes the current time text blink while paused. */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips blinkOn, so the current time alternates between visible and
			// invisible. The timing comes from BlinkTimer.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/** Updates the seek bar and current time once a second while playing. */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// This runnable reschedules itself every 1000 ms, but only while the service reports
			// that it is playing. Once playback pauses or stops, the chain ends and updateSeekBar
			// has to post it again.
			if (Audio243295.this.audioService != null) {
				// onStop clears seekBar, so the next tick after onStop finds null and ends the
				// chain without posting again.
				if (Audio243295.this.seekBar != null) {
					int position = Audio243295.this.audioService.getPosition();
					// A position of -1 means the service has no position. The bar still receives
					// -1, which ProgressBar clamps to its minimum, and the text shows 0:00.
					if (position != -1) {
						Audio243295.this.seekBar.setProgress(position);
						Audio243295.this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						Audio243295.this.seekBar.setProgress(position);
						Audio243295.this.setCurrentTimeText("0:00");
					}
					if (Audio243295.this.audioService.isPlaying()) {
						Audio243295.this.seekBar.postDelayed(Audio243295.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};
	/** Receives notifications about Set Ringtone requests.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/** Called when an intent has been received.
		 *
		 * @param context
		 *            Context in which receiver is running.
		 * @param intent
		 *            Intent received.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			@Nullable final String actionText = intent.getAction();
			// Both result actions are matched, but neither one changes anything on this screen.
			if ("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET".equals(actionText)) {
			} else if ("com.Velmerel.Velmerel.SetRingtoneService.ERROR".equals(actionText)) {
			}
		}
	}
	/** Receives notifications about the PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/** Called when an intent has been received.
		 *
		 * @param context
		 *            Context in which receiver is running.
		 * @param intent
		 *            Intent received.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			boolean bindToService;
			@Nullable final String actionText = intent.getAction();
			if ("com.Velmerel.Velmerel.Audio243295.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionText)) {
				// bindToService is computed before this.playlist is replaced, so it compares the
				// service's playlist with the playlist being replaced. It is true when the service
				// has no playlist or holds one equivalent to the old list.
				bindToService = (Audio243295.this.audioService != null) && ((Audio243295.this.audioService.getPlaylist() == null) || Audio243295.this.audioService.getPlaylist().isSameAs(Audio243295.this.playlist));
				// The modes are read before the swap so the incoming playlist takes the stored
				// shuffle and repeat settings instead of whatever it was built with.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands over its result through a static accessor. On null, this
				// screen keeps its current playlist and controls unchanged.
				@Nullable final Playlist fileItems = Audio243295_PlaylistManager.getPlaylist();
				if (fileItems != null) {
					Audio243295.this.playlist = fileItems;
					Audio243295.this.playlist.repeatMode = repeatMode;
					Audio243295.this.playlist.shuffleMode = shuffleMode;
					// Runs after this.playlist has been replaced, so inside
					// attachPlaylistToService the field and the argument are the same object.
					attachPlaylistToService(Audio243295.this.playlist);
					setupRecyclerAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded playlist is written back through the manager. The expand
					// path needs no such call because expandPlaylist sends SAVE_AFTER_EXPANDING.
					savePlaylistFile();
					if (bindToService) {
						Audio243295.this.audioService.setPlaylist(Audio243295.this.playlist);
						Audio243295.this.audioService.startIndex = 0;
					}
					updateSeekBar();
					// The controls were just rebuilt, so blinking is restarted when the service is
					// paused on this same playlist.
					if ((Audio243295.this.audioService != null) && isCurrentPlaylistPlaying()
							&& (Audio243295.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (Audio243295.this.blinker != null) {
							Audio243295.this.blinker.start();
						}
					}
				}
			} else if ("com.Velmerel.Velmerel.Audio243295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionText)) {
				// No saved playlist could be used, so it is built again from the resource arrays.
				// The result arrives later as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.Velmerel.Velmerel.Audio243295.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionText)) {
				bindToService = (Audio243295.this.audioService != null) && ((Audio243295.this.audioService.getPlaylist() == null) || Audio243295.this.audioService.getPlaylist().isSameAs(Audio243295.this.playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				@Nullable final Playlist fileItems = Audio243295_PlaylistManager.getPlaylist();
				if (fileItems != null) {
					Audio243295.this.playlist = fileItems;
					Audio243295.this.playlist.repeatMode = repeatMode;
					Audio243295.this.playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(Audio243295.this.playlist);
					setupRecyclerAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (bindToService) {
						Audio243295.this.audioService.setPlaylist(Audio243295.this.playlist);
						Audio243295.this.audioService.startIndex = 0;
					}
				}
				// The spinner is stopped whether or not the expanded playlist came back, so it
				// never keeps running after an expand.
				stopRefreshAnimation();
			} else if ("com.Velmerel.Velmerel.Audio243295.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionText)) {
			} else if ("com.Velmerel.Velmerel.Audio243295.PlaylistManager.broadcast.ERROR".equals(actionText)) {
				@Nullable final String statusText = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					@Nullable final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					if (status != null) {
						switch (status) {
							case ERROR_EXPANDING:
								// Only a failed expansion needs UI cleanup here: the spinner
								// started by expandPlaylist.
								stopRefreshAnimation();
								break;
							default:
								break;
						}
					}
				}
			}
		}
	}
	/** Receives notifications about the cache service. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/** Called when an intent has been received.
		 *
		 * @param context
		 *            Context in which receiver is running.
		 * @param intent
		 *            Intent received.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}
	/** Receives notifications about the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/** Called when an intent has been received.
		 *
		 * @param context
		 *            Context in which receiver is running.
		 * @param intent
		 *            Intent received.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			@Nullable final String actionText = intent.getAction();
			String metadataString;
			if (isCurrentPlaylistPlaying()) {
				if ("com.Velmerel.Velmerel.broadcast.STATE_CHANGED".equals(actionText)) {
					final String stateString = intent.getStringExtra("com.Velmerel.Velmerel.extra.STATE");
					intent.getIntExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
					@Nullable final AudioService.PlaybackState state = AudioService.PlaybackState.of(stateString);
					if (state == null) {
						return;
					}
					if (state != null) {
						switch (state) {
							// While a track is preparing, the title is shown at once, the pause
							// button is displayed, blinking stops, and the time resets to 0:00
							// until position updates arrive.
							case Preparing:
								if (Audio243295.this.audioService != null) {
									setTrackTitle(Audio243295.this.audioService.getNowPlayingText());
								}
								updatePlayPauseButtons(true);
								if (Audio243295.this.blinker != null) {
									if (Audio243295.this.currentTimeView != null) {
										Audio243295.this.blinker.stop();
										Audio243295.this.currentTimeView.setVisibility(View.VISIBLE);
									}
								}
								if (Audio243295.this.seekBar != null) {
									Audio243295.this.seekBar.setProgress(0);
								}
								setCurrentTimeText("0:00");
								break;
							case Stopped:
								// seekBar is null after onStop, so it is looked up again here to
								// make sure the bar is reset.
								if (Audio243295.this.seekBar == null) {
									Audio243295.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
								}
								if (Audio243295.this.seekBar != null) {
									Audio243295.this.seekBar.setProgress(0);
								}
								setCurrentTimeText("0:00");
								updatePlayPauseButtons(false);
								if (Audio243295.this.blinker != null) {
									if (Audio243295.this.currentTimeView != null) {
										Audio243295.this.blinker.stop();
										Audio243295.this.currentTimeView.setVisibility(View.VISIBLE);
									}
								}
								// The title is cleared on stop unless it already shows the
								// no-track text, so that message stays visible.
								if (Audio243295.this.statusText != null && !Audio243295.this.statusText.equals(getString(R.string.no_track))) {
									setTrackTitle("");
								}
								break;
							case Playing:
								// updateSeekBar sets the maximum and the position, and restarts
								// the once-per-second progress chain.
								updateSeekBar();
								updatePlayPauseButtons(true);
								if (Audio243295.this.blinker != null) {
									if (Audio243295.this.currentTimeView != null) {
										Audio243295.this.blinker.stop();
										Audio243295.this.currentTimeView.setVisibility(View.VISIBLE);
									}
								}
								break;
							case Paused:
								updatePlayPauseButtons(false);
								if (Audio243295.this.blinker != null) {
									// While paused, the current time blinks to mark the pause.
									Audio243295.this.blinker.start();
								}
								break;
							default:
								break;
						}
					}
					// update play icon
					@Nullable RecyclerView.Adapter adapter = recyclerView.getAdapter();
					// The whole list is refreshed because the row that shows the play icon may
					// have changed.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED".equals(actionText)) {
					// update the seek bar
					if (Audio243295.this.seekBar != null) {
						// The position uses the same unit as the bar's maximum, which comes from
						// the service's duration. A missing extra counts as 0.
						int seekPosition = intent.getIntExtra("com.Velmerel.Velmerel.extra.SEEK_POSITION", 0);
						Audio243295.this.seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionText)) {
					metadataString = intent.getStringExtra("com.Velmerel.Velmerel.extra.NOW_PLAYING_TEXT");
					// An empty or absent text shows the no-track string. While the service is
					// stopped, an incoming text blanks the title, unless the title currently shows
					// the no-track string.
					if ((metadataString == null) || (metadataString.length() == 0)) {
						metadataString = getString(R.string.no_track);
					} else if ((Audio243295.this.audioService != null) && Audio243295.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && (Audio243295.this.statusText != null) && !Audio243295.this.statusText.equals(getString(R.string.no_track))) {
						metadataString = "";
					}
					setTrackTitle(metadataString);
				} else if ("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED".equals(actionText)) {
				} else if ("com.Velmerel.Velmerel.broadcast.ERROR".equals(actionText)) {
					// An error message replaces the title. A null message leaves the title as it
					// is.
					metadataString = intent.getStringExtra("com.Velmerel.Velmerel.extra.ERROR_MESSAGE");
					if (metadataString != null) {
						setTrackTitle(metadataString);
					}
				}
			}
		}
	}
	/** (Context menu listener)
	 * Builds a context menu for the specified item.
	 *
	 * @param menu
	 *            Menu object.
	 * @param position
	 *            Menu item position.
	 */
	@Override
	public final void onCreateContextMenu(@NonNull final ContextMenu menu, final int position) {
		// The group id selects the action in onContextItemSelected: 1 ringtone, 2 notification, 3
		// alarm, 4 share, 6 track info. The item id carries the row position. An invalid position
		// gives an empty menu.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			@Nullable final AudioItem pendingItem = playlist.getItem(position);
			if (pendingItem != null) {
				menu.setHeaderTitle(pendingItem.title);
				// Track info is offered only when the row has an item to describe.
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled) {
				// The ringtone entry is hidden on devices without telephony, matching the check in
				// setAsSound.
				if (hasPhoneService()) {
					menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
			// Downloads apply to remote tracks that are not live streams.
			if ((pendingItem != null) && pendingItem.isCacheable() && !pendingItem.stream.isLive()) {
				menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
				menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
				menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
			}
		}
	}
	/** (AndromoActivity method)
	 * Used for Analytics.
	 *
	 * @return String containing Activity type of "Audio".
	 */
	@Override
	@NonNull
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	/** (AndromoActivity method)
	 * Used for Analytics.
	 *
	 * @return String containing activity title (page path).
	 */
	@Override
	@NonNull
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio243295_activity_title);
	}
	/** (AndromoActivity method)
	 * Returns whether the activity wants to handle custom window colors.
	 *
	 * @return Whether the activity wants to handle customized window colors.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	/** (AndromoActivity method)
	 * Returns array representing an ancestor tree for navigation.
	 *
	 * @return Array representing the parent tree for navigation.
	 */
	@Override
	@NonNull
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	/** (AndromoActivity method)
	 * Returns whether the activity represents a detail item in a larger
	 * collection.
	 *
	 * @return Whether the activity represents a detail item in a larger
	 * collection (not implemented).
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	/** (AndromoActivity method)
	 * Returns whether the parent is reachable.
	 *
	 * @return Whether the parent is reachable.
	 *
	 * @see AndromoActivity.ParentChecker
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}
	/** (AndromoActivity method)
	 * Returns whether to display the toolbar.
	 *
	 * @return Whether to display the toolbar.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	/** (Activity method)
	 * The activity is about to become visible.
	 */
	@Override
	protected void onStart() {
		// The player type is read on every start, because the preferences may have changed while
		// the screen was hidden.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceBindRequested stops a second bind while the first connection is still pending.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.Velmerel.Velmerel.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
			bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent("com.Velmerel.Velmerel.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver field is non-null exactly while its receiver is registered. onStop
		// unregisters the receiver and clears the field, so the receivers are registered once per
		// start.
		if (audioServiceReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.Velmerel.Velmerel.broadcast.STATE_CHANGED");
			filter.addAction("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED");
			filter.addAction("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED");
			filter.addAction("com.Velmerel.Velmerel.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Velmerel.Velmerel.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.Velmerel.Velmerel.Audio243295.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Velmerel.Velmerel.Audio243295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Velmerel.Velmerel.Audio243295.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Velmerel.Velmerel.Audio243295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Velmerel.Velmerel.Audio243295.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateSeekBar();
	}
	/** (Activity method)
	 * The activity is about no longer be visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The playlist file is saved only when the manager is not already saving or expanding, so
		// a save started here never overlaps one of its own runs.
		if (playlistExpandable) {
			if (!Audio243295_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}
		// The cache sync task is cancelled because it reads fields of this activity from its
		// background thread.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(this.playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(this.cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (blinker != null) {
			blinker.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
		// The cached views are dropped so they are looked up again on the next start. Clearing
		// seekBar also ends the progress chain.
		this.trackTitleView = null;
		this.seekBar = null;
		stopRefreshAnimation();
	}
	/** (Activity method)
	 * Restore the activity's state after having been shutdown by the
	 * system.
	 *
	 * @param savedInstanceState
	 *            Bundle to use for restoration.
	 */
	@Override
	protected void onRestoreInstanceState(@NonNull final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	/** (Activity method)
	 * Save the activity's current state in case it is shutdown while in
	 * the background.
	 *
	 * @param savedInstanceState
	 *            Bundle to use for saving state.
	 */
	@Override
	public void onSaveInstanceState(@NonNull final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The item under lookup is saved so the lookup starts again after recreation, when the
		// progress dialog is prepared again.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
		}
		savedInstanceState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The scroll offset is read from the live dialog view, because trackInfoScrollY is only
		// updated here and reset when new info arrives.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY_KEY, progressPending);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefresh);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
	}
	/** (Activity method)
	 * Called when the activity is resuming.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}
	/** (Activity method)
	 * The activity is going into the background.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// The list position and playback state are written on every pause, so setupRecyclerAdapter
		// can restore the scroll position later.
		savePlaylistState();
		retainingInstance = false;
	}
	/** (Activity method)
	 * The activity is about to resume
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only a playlist built by the manager is refreshed on restart. An EXPANDED status
		// triggers a new expansion, and a SAVED status triggers a load that accepts files up to
		// 86,400,000 ms old (24 × 60 × 60 × 1000, one day).
		if (playlistExpandable) {
			AdManager.resume();
			@Nullable final PlaylistStatus status = Audio243295_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	/** (Activity method)
	 * Marks that a non-configuration instance is being retained.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set while the activity is torn down for a configuration change. onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/** (Activity method)
	 * The user is leaving the activity; nothing to do.
	 */
	@Override
	protected void onUserLeaveHint() {
	}
	/** (AndromoActivity method)
	 * Sets the layout of this activity.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/** (AndromoActivity method)
	 * Applies the toolbar swatch colors to the music controls.
	 *
	 * @param backgroundColor
	 *            Background color, or -1 if none.
	 * @param foregroundColor
	 *            Color for icons and text.
	 */
	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
		// A background color of -1 leaves the controls' background unchanged, but the foreground
		// color is always applied.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(foregroundColor);
	}
	/** (Activity method)
	 * Creates the activity.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio243295_activity_title);
		@Nullable final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			// setInflatedId(-1) passes View.NO_ID, so the inflated view keeps the id from its own
			// layout. Hiding the stub covers an inflation that returns nothing.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleModeIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleModeIndicator != null) {
			shuffleModeIndicator.setOnClickListener(this);
		}
		ImageButton repeatModeIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatModeIndicator != null) {
			repeatModeIndicator.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The station id is resolved once. It is used only to build the share text when a track
		// gives no text.
		if (stationId == -1) {
			stationId = ColorResolver.resolve(this);
		}
		// The saved fields are restored before the playlist is set up, because showingTrackInfo
		// and pendingTrackItem decide the load age further down.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean(Audio243295.SHOWING_TRACK_INFO_KEY);
			this.lastBadHtml = savedInstanceState.getString(Audio243295.LAST_BAD_7_HTML_KEY);
			this.pendingTrackItem = savedInstanceState.getParcelable(Audio243295.GETTING_TRACK_INFO_KEY);
			this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			this.statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
			this.needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}
		this.pendingPlaybackStart = false;
		// When the manager is idle, an expandable playlist is requested from it and any other
		// playlist is built from the resources at once. When the manager is busy, its result
		// arrives by broadcast and only the flags are recomputed, and only on a fresh start.
		if (!Audio243295_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio243295_track_types, R.array.Audio243295_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				// A maximum age of 0 is passed while a track-info dialog is being restored.
				// Otherwise the limit is 86,400,000 ms, one day.
				loadPlaylist((this.showingTrackInfo || (this.pendingTrackItem != null)) ? 0L : 86400000L);
			} else {
				Playlist.PlaylistBuilder builder;
				builder = new Playlist.PlaylistBuilder(this);
				// The cache key and source match the ones used in expandPlaylist, so both ways of
				// building give comparable playlists.
				builder.key = "Audio243295/playlist_723709_591227_243295";
				builder = builder.withResources(this, R.array.Audio243295_track_files, R.array.Audio243295_track_titles, R.array.Audio243295_track_descriptions, R.array.Audio243295_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				this.playlist = builder.build();
				setupRecyclerAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio243295_track_types, R.array.Audio243295_track_files);
				this.needRefresh = this.playlistExpandable;
			}
			if (Audio243295_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// While this screen is in front, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		@Nullable final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// -1 asks applyToolbarColors to take the colors from the toolbar theme until a swatch
		// arrives.
		applyToolbarColors(-1);
	}
	/** (Activity/AppCompatActivity method)
	 * Creates the options menu for this activity.
	 *
	 * @param menu
	 *            Menu to attach items to.
	 *
	 * @return true, indicating that a menu has been created.
	 */
	@Override
	public boolean onCreateOptionsMenu(@NonNull final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share stays on the action bar while it is enabled. Otherwise it is removed from the
		// menu.
		if (shareActionVisible) {
			@Nullable MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshMenuItem has to be set before startRefreshAnimation runs. A spin requested before
		// the menu existed is replayed here through progressPending.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	/** (AndromoActivity/AppCompatActivity method)
	 * Allows for show of run-time-dependent menu items.
	 *
	 * @param menu
	 *            options menu
	 *
	 * @return Whether the menu was configured.
	 */
	@Override
	public boolean onPrepareOptionsMenu(@NonNull final Menu menu) {
		// The submenus check the item for the stored modes, so they agree with the indicators.
		@Nullable final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			@Nullable final SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				@Nullable final MenuItem item;
				item = shuffleMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		@Nullable final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			@Nullable final SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				@Nullable final MenuItem item;
				int resId;
				@Nullable final Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						resId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						resId = R.id.repeat_mode_off;
						break;
				}
				item = repeatMenu.findItem(resId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/** (AndromoActivity method)
	 * Handles selections on the options menu.
	 *
	 * @param item
	 *            Menu item that was selected.
	 *
	 * @return Whether selection was handled.
	 */
	@Override
	public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
		boolean handled;
		handled = true;
		@Nullable final Intent intent;
		switch (item.getItemId()) {
			case R.id.share:
				// The share text comes from the service's current track, then from the playlist's
				// current item, and finally from the station name when neither gives any text.
				String nowPlayingText = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					// A URL is added only when the item allows showing it, separated from the
					// title by one space.
					if ((currentItem != null) && currentItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					@Nullable final AudioItem currentItem = playlist.getCurrentItem();
					nowPlayingText = buildTrackText(currentItem);
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, ColorResolver.resolve(this, stationId));
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.refresh:
				// The list position is saved before the playlist is expanded again.
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_on:
				// handled stays false, so the base class also receives this selection after the
				// mode has changed.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// Without a playlist the repeat selection falls through to the base class and
				// nothing is stored.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.goto_current_track:
				// This entry always shows the no-current-track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	/** (Activity method)
	 * Called prior to making dialog visible.
	 *
	 * @param id
	 *            Dialog id for dialog to show.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(final int id, @NonNull final Dialog dialog) {
		TextView view;
		super.onPrepareDialog(id, dialog);
		// Each optional field (artist, album, year, stream info, description) shows or hides its
		// heading, divider and text together. A null or empty value hides all three. The title
		// falls back to a fixed no-title string.
		if (id == TRACK_INFO_DIALOG_ID) {
			if (showingTrackInfo && (trackInfoView != null)) {
				view = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						view.setText(trackInfoTitle);
					} else {
						view.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				view = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				view = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				view = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);
						final ScrollView scrollView;
						scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The saved scroll offset is applied after layout through a post.
							// ScrollView clamps scrollTo to the content height, so scrolling
							// earlier could be lost. The offset is applied only when a description
							// is shown.
							Runnable runnable = new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							};
							scrollView.post(runnable);
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
			// Preparing the progress dialog is what starts the lookup. This applies both when the
			// context menu shows it and when it is recreated after a configuration change with
			// pendingTrackItem restored.
			@Nullable final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.stream.isLive()) {
					// The stream metadata of a live stream is fetched only when its URL differs
					// from lastBadHtml. Otherwise the dialog opens at once with empty metadata.
					if (hasNewHtml(item.uri)) {
						pendingTrackItem = item;
						final MetadataFetchTask task = new MetadataFetchTask(new Audio243295MetadataListener(this, item));
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackItem = item;
					TrackInfoListener listener = new Audio243295TrackInfoListener(this, item);
					if (item.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String itemUrl = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Assets sit under playlist.folder when one is set. For example,
							// folder "sounds" and url "a.mp3" give "sounds/a.mp3".
							String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + itemUrl : itemUrl;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (@NonNull final IOException e) {
							// openFd throws IOException for a missing asset or for one stored
							// compressed. The info dialog then shows only the title and
							// description.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio243295TrackInfoFallback(this, item));
							}
						}
					} else {
						final FileInfoTask task = new FileInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// There is nothing to look up, so the progress dialog is removed through a post
				// instead of directly during its own preparation.
				if (handler != null) {
					handler.post(new Audio243295TrackInfoError(this));
				}
			}
		}
	}
	/** (Activity method/Platform Callback on selection of context menu item)
	 * Dispatches context item selections.
	 *
	 * @param item
	 *            Menu item that was selected.
	 *
	 * @return Whether selection was handled.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int position;
		@Nullable AudioItem pendingItem;
		@Nullable Intent intent;
		boolean handled = true;
		position = item.getItemId();
		// A context item with id -1 carries no row position and goes straight to the base class.
		if (position == -1) {
			handled = super.onContextItemSelected(item);
		} else {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneMenuEnabled) {
						// Setting a sound needs two grants. The write-settings grant (API 23 and
						// later) is requested first. onActivityResult then continues with the
						// storage permission, and requestStoragePermission sets the sound.
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_CODE_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, position);
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_CODE_NOTIFICATION, position);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, position);
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_CODE_ALARM, position);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_ALARM, position);
						}
					}
					break;
				case 4:
					if (shareMenuEnabled) {
						if (playlist != null) {
							@Nullable final AudioItem track = playlist.getItem(position);
							if (track != null) {
								String text = buildTrackText(track);
								// The track text is used as it is, and the station text is used
								// only when the track text is empty.
								String message = (text.length() == 0) ? getString(R.string.listening_to, ColorResolver.resolve(this, stationId)) : text;
								intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						pendingItem = playlist.getItem(position);
						if (pendingItem != null) {
							pendingItem.stream.isLive();
							pendingTrackItem = pendingItem;
							showDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
					break;
				// Group 11 downloads the item with AUTOPLAY true when it goes through the service
				// intent, and group 12 does the same with false. Live streams and items that
				// cannot be downloaded are skipped.
				case 11:
					if (playlist != null) {
						final AudioItem item3 = playlist.getItem(position);
						if ((item3 != null) && item3.isCacheable() && !item3.stream.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.downloadItem(item3.uri, false, true);
							} else {
								// With the cache service unbound, the request is sent by
								// startService, which also starts the service.
								intent = new android.content.Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", item3.uri);
								intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", true);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (playlist != null) {
						final AudioItem item4 = playlist.getItem(position);
						if ((item4 != null) && item4.isCacheable() && !item4.stream.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.downloadItem(item4.uri, false, false);
							} else {
								intent = new android.content.Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", item4.uri);
								intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancelling a download needs the bound cache service. Without it the
					// selection does nothing.
					if ((playlist != null) && (audioCacheService != null)) {
						pendingItem = playlist.getItem(position);
						if (pendingItem != null) {
							audioCacheService.cancelDownload(pendingItem.uri);
						}
					}
					break;
				case 14:
					playTrack(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrack(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and stop act only when the row belongs to the playlist the service is
					// playing and can be played.
					if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					if ((audioService != null) && (playlist != null)) {
						boolean changed = false;
						// Group 18 rewinds to 0 only when the service plays this row's playlist.
						// In both branches the row's cached size is set to 0. The list is redrawn
						// only when something was reset.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (Audio243295.this.audioCacheService != null) {
								Audio243295.this.audioCacheService.setItemSize(playlist.getUri(position), 0);
							}
							changed = true;
						} else if (Audio243295.this.audioCacheService != null) {
							Audio243295.this.audioCacheService.setItemSize(playlist.getUri(position), 0);
							changed = true;
						}
						if (changed) {
							@Nullable RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						pendingItem = playlist.getItem(position);
						if (pendingItem != null) {
							// With the cache service bound, the item is deleted directly.
							// Otherwise a DELETE intent starts the service.
							if (Audio243295.this.audioCacheService != null) {
								Audio243295.this.audioCacheService.deleteItem(pendingItem.uri);
							} else {
								intent = new android.content.Intent("com.Velmerel.Velmerel.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", pendingItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		return handled;
	}

	/** (AndromoActivity method)
	 * Creates a dialog when needed.
	 *
	 * @param id
	 *            Which dialog to create.
	 *
	 * @return The specific dialog, or null.
	 */
	@SuppressWarnings("deprecation")
	@Override
	@Nullable
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder infoBuilder;
				infoBuilder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
				infoBuilder = infoBuilder.setView(trackInfoView);
				infoBuilder = infoBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(@NonNull final DialogInterface dialog, final int whichButton) {
						// Closing the dialog by its button or by cancelling clears
						// showingTrackInfo, so it is not shown again after recreation.
						showingTrackInfo = false;
					}
				});
				infoBuilder = infoBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(@NonNull final DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = infoBuilder.create();
				break;
			case GETTING_TRACK_INFO_DIALOG_ID:
				final ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(@NonNull final DialogInterface dialog) {
						// Cancelling the progress dialog stops the running lookup and drops the
						// pending item. Nothing happens when no lookup is running.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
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
	/** (Activity method)
	 * The activity is no longer needed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the running task keeps its result callbacks from reaching the destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}
	/** (Activity method)
	 * Continues a pending sound request once the write settings screen returns.
	 *
	 * @param requestCode
	 *            The request code we received when sending the request off to Android.
	 * @param resultCode
	 *            Indicates either success or failure.
	 * @param data
	 *            An intent with any returned details.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			// Returning from the system write-settings page continues with the storage permission
			// when the grant was given. Otherwise the remembered request is forgotten.
			case REQUEST_CODE_WRITE_SETTINGS_OPEN:
				if (canWriteSettings()) {
					if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
						requestStoragePermission(pendingRequestCode, pendingPosition);
					}
				} else {
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/** (Activity method)
	 * Handles the back button.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Request write external storage permission.
	 *
	 * @param requestCode
	 *            Request code to be passed to the callback.
	 * @param position
	 *            Selected position in list.
	 */
	private void requestStoragePermission(final int requestCode, final int position) {
		// The request is remembered first, because the permission result carries only the request
		// code. The position is taken back from pendingPosition.
		pendingRequestCode = requestCode;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// After an earlier refusal, an explanation is shown first. Its positive button asks
			// again with the saved code, and its negative button or a cancel clears the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener buttonClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(@NonNull final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								int pendingRequestCodeSaved = pendingRequestCode;
								String[] permissions = new String[1];
								permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
								ActivityCompat.requestPermissions(Audio243295.this, permissions, pendingRequestCodeSaved);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(@NonNull final DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), buttonClick, cancelListener);
			} else {
				String[] permissions = new String[1];
				permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				ActivityCompat.requestPermissions(this, permissions, requestCode);
			}
		} else {
			// The permission is already held, so the sound is set at once and the pending request
			// is cleared.
			switch (requestCode) {
				case REQUEST_CODE_RINGTONE:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE_NOTIFICATION:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_ALARM:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}
	/**
	 * Callback for the result from requesting permissions.
	 *
	 * @param requestCode
	 *            The request code passed when requesting the permissions.
	 * @param permissions
	 *            The requested permissions. Never null.
	 * @param grantResults
	 *            The grant results for the corresponding permissions which is either {@link PackageManager#PERMISSION_GRANTED}
	 *            or {@link PackageManager#PERMISSION_DENIED}. Never null.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
		// REQUEST_CODE_RINGTONE, NOTIFICATION and ALARM also serve as permission request codes.
		// grantResults can be empty when the request is interrupted, and nothing is set then.
		switch (requestCode) {
			case REQUEST_CODE_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_CODE_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_CODE_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every result, including codes handled by the base
		// class.
		pendingRequestCode = -1;
		pendingPosition = -1;
	}
	/** Handles clicks for this Activity.
	 *
	 * @param view
	 *            View that was clicked.
	 */
	@Override
	public void onClick(@Nullable final View view) {
		if (view != null) {
			int id = view.getId();
			@Nullable final Intent intent;
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands this screen's playlist to the service and starts at its current
					// index, or at 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					intent = new android.content.Intent(audioService.getPlayAction(), null, Audio243295.this, audioService.getClass());
					intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, Audio243295.this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio243295.this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is not playing this list, prev and next only move the list's
				// cursor, and the refresh shows the new highlight.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, Audio243295.this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						@Nullable RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio243295.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, Audio243295.this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						@Nullable RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio243295.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				@Nullable final Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves the repeat mode along the cycle OFF → ONE_TRACK → ALL_TRACKS →
				// OFF.
				@Nullable final Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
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
	/** Builds a "listening to" message about the specified track.
	 *
	 * @param item
	 *            Selected track from the playlist.
	 *
	 * @return The message text.
	 */
	private String buildTrackText(@Nullable final AudioItem item) {
		// Example: title "Purr", artist "Tom", album "Alley" give "Purr (Tom, Alley)". A missing
		// title falls back to the URL, and then the tags and the URL suffix are skipped.
		String text;
		if (item != null) {
			text = item.title;
			if ((text == null) || (text.length() <= 0)) {
				if ((item.uri != null) && (item.uri.length() > 0)) {
					text = item.uri;
				} else {
					text = "";
				}
			} else {
				boolean hasArtist;
				boolean hasAlbum;
				boolean hasYear;
				String artist;
				String album;
				String year;
				artist = item.artist;
				album = item.album;
				year = item.year;
				hasArtist = (artist != null) && (artist.length() > 0);
				hasAlbum = (album != null) && (album.length() > 0);
				hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
		} else {
			text = "";
		}
		// The result always goes through R.string.listening_to, even when the track text is empty.
		return getString(R.string.listening_to, text);
	}
	/** String describes the type of sound.
	 *
	 * @param type
	 *            Defined in ringtonemanager.
	 *
	 * @return Localized user readable name of the sound type.
	 */
	private String getSoundTypeName(final int type) {
		String typeString;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeString = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeString = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeString = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types are accepted. Any other value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeString;
	}
	/** Check if the device has a phone.
	 *
	 * @return true if the user can use the phone
	 */
	private boolean hasPhoneService() {
		// When the telephony manager cannot be obtained, the device is treated as having a phone.
		boolean hasPhone = true;
		@Nullable final TelephonyManager phone = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (phone != null) {
			int phoneType = phone.getPhoneType();
			hasPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasPhone;
	}
	/** Check if the app can set a sound. On older OS versions calling the service will do it.
	 *
	 * @return true if the app can set the sound on this OS.
	 */
	private boolean canWriteSettings() {
		boolean ok = true;
		// Before API 23 there is no runtime grant for system settings, so writing counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ok = Settings.System.canWrite(this);
		}
		return ok;
	}
	/** Generates a name for building an event name for Analytics.
	 *
	 * @return String representing prefix for analytics event names
	 */
	@NonNull
	private static String getAnalyticsEventName() {
		String strippedName = "Audio";
		// The result is always "audio_event".
		String eventName = strippedName.toLowerCase() + "_event";
		return eventName;
	}
	/** Shows a dialog to ask the user to confirm something.
	 *
	 * @param message
	 *            Message to display.
	 * @param buttonClick
	 *            Handler for the buttons.
	 * @param cancelListener
	 *            Handler for cancellation.
	 */
	private void showConfirmDialog(@NonNull String message, @NonNull DialogInterface.OnClickListener buttonClick, @NonNull DialogInterface.OnCancelListener cancelListener) {
		// The listeners passed here switch on the which argument, so one click listener serves
		// every button.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonClick).setNegativeButton(android.R.string.cancel, buttonClick).setOnCancelListener(cancelListener).create().show();
	}
	/** Applies the given color to the music control icons and text.
	 *
	 * @param color
	 *            Active color, or -1 to take it from the toolbar theme.
	 */
	private void applyToolbarColors(final int color) {
		// -1 takes the text color of the toolbar theme. When the theme gives none, activeColor
		// keeps its previous value.
		if (color == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			activeColor = color;
		}
		// The inactive color is derived from the theme when one exists and otherwise equals the
		// active color. The shuffle and repeat indicators start inactive until their update
		// methods recolor them.
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
		}
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(activeColor);
		}
	}
	/** Update play and pause buttons.
	 *
	 * @param isPlaying
	 *            playing boolean.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when the caller reports playing and the service holds this
		// playlist. Exactly one of play and pause is visible.
		boolean playing = false;
		if (isPlaying) {
			if (isCurrentPlaylistPlaying()) {
				playing = true;
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/** Updates the shuffle indicator.
	 *
	 * @param mode
	 *            playlist shuffle mode.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		@Nullable ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		Drawable drawable;
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleIndicator.setImageDrawable(drawable);
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// Shuffle on keeps the current icon and only switches it to the active color.
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleIndicator.setImageDrawable(drawable);
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/** Updates the repeat indicator.
	 *
	 * @param mode
	 *            playlist repeat mode.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		@Nullable ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		Drawable drawable;
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIndicator.setImageDrawable(drawable);
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// Repeat-one has its own icon. OFF and ALL_TRACKS share an icon and differ only in
				// color.
				case ONE_TRACK:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					repeatIndicator.setImageDrawable(drawable);
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIndicator.setImageDrawable(drawable);
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIndicator.setImageDrawable(drawable);
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/** Sets the total time text. */
	private void setTotalTimeText(@NonNull String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	/** Sets the current time text. */
	private void setCurrentTimeText(@NonNull String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	/** Starts playback of the track at the given position.
	 *
	 * @param position
	 *            Position in the playlist.
	 */
	private void playTrack(final int position) {
		@Nullable final Intent intent;
		if (playlist != null) {
			// The list cursor moves first, so the adapter highlights the chosen row even when no
			// command is sent.
			playlist.setCurrentIndex(position);
		}
		@Nullable final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		@Nullable final AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
		// Nothing is sent when the adapter has no item at this position or the service is not
		// bound yet.
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			intent = new android.content.Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes updateSeekBar take the title from the service
			// again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
	/** Sets the track title text and remembers it as the status text.
	 *
	 * @param text
	 *            Text to show.
	 */
	private void setTrackTitle(final String text) {
		// statusText is saved across recreation and decides whether a stop clears the title.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	/** Asks the playlist manager to load the saved playlist.
	 *
	 * @param maxAgeMillis
	 *            Maximum age of the saved playlist in milliseconds.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		Intent intent = new Intent("com.Velmerel.Velmerel.Audio243295.PlaylistManager.action.LOAD", null, this, Audio243295_PlaylistManager.class);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243295_playlist.json");
		// The age limit is passed to the manager as it is. The callers use 0 or 86,400,000 ms.
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	/** Asks the playlist manager to save the current playlist.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.Velmerel.Velmerel.Audio243295.PlaylistManager.action.SAVE", null, this, Audio243295_PlaylistManager.class);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243295_playlist.json");
		// The playlist goes to the manager through a static setter before SAVE starts, because the
		// intent carries only the file name.
		Audio243295_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}
	/** Asks the playlist manager to expand the playlist from the resources.
	 */
	private void expandPlaylist() {
		@Nullable final Intent intent;
		intent = new Intent("com.Velmerel.Velmerel.Audio243295.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio243295_PlaylistManager.class);
		Playlist.PlaylistBuilder builder;
		// The manager receives an empty playlist with the same cache key and modes as in onCreate
		// and fills it from the resource arrays named in the intent.
		builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio243295/playlist_723709_591227_243295";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio243295_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243295_track_files);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243295_track_titles);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243295_track_descriptions);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243295_track_types);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243295_playlist.json");
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner started here is stopped by PLAYLIST_EXPANDED or by an ERROR_EXPANDING
		// status.
		startRefreshAnimation();
	}
	/** Hands a freshly loaded playlist to the audio service, keeping the current track if the
	 * service already plays an equivalent playlist.
	 *
	 * @param newPlaylist
	 *            Playlist to hand over.
	 */
	private void attachPlaylistToService(final Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			@Nullable final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				// An identical service playlist keeps its current track as it is, and only the
				// playback state is copied.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// When the service plays an unrelated playlist, it is left untouched.
						return;
					}
					// When the service's index still points at its current item, that index is
					// reused in the new list. Otherwise the current item is looked up in the new
					// list, first as an item and then by URL. Example: the service index 3 no
					// longer matches track X, and X sits at 5 in the new list, so the new index is
					// 5.
					int listIndex = servicePlaylist.getCurrentIndex();
					if ((listIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(listIndex), audioService.getCurrentItem())) {
						@Nullable final AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							listIndex = newPlaylist.indexOf(currentTrack);
							if (listIndex == -1) {
								listIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							listIndex = -1;
						}
					}
					// An index not found (-1) or out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(listIndex)) {
						newPlaylist.setCurrentIndex(listIndex);
					}
				}
				// The new list takes the service's playback state, so the rows show the same state
				// as the service.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	/** Sets up or updates the list adapter and restores the scroll position.
	 */
	void setupRecyclerAdapter() {
		if (recyclerView != null) {
			// The adapter is created once and updated afterwards, so the list's view state
			// survives a playlist swap.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, Audio243295.this, Audio243295.this, playlist, R.layout.audio_list_row_audio243295));
			} else {
				@Nullable PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// This restores the row saved by savePlaylistState, or row 0 when nothing was
				// saved.
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (pendingPlaybackStart && (playlist != null) && (audioService != null)) {
				boolean sameServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Pending playback starts the first track only when the service is stopped, or
				// paused on another playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !sameServicePlaylist)) {
					playTrack(0);
				}
				pendingPlaybackStart = false;
			}
		}
	}
	/** Retrieve the playlist's repeat mode or the last saved mode.
	 *
	 * @return how the playlist should repeat.
	 */
	@Nullable
	private Playlist.RepeatMode getRepeatMode() {
		@Nullable Playlist.RepeatMode mode = null;
		final SharedPreferences settings = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			// The stored name wins and defaults to OFF. The playlist and the service are consulted
			// only when the preferences cannot be opened.
			mode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	/** Sets the playlist's repeat mode and data.
	 *
	 * @param mode
	 *            mode for the playlist.
	 * @param toastMessage
	 *            message to show, may be null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// The mode goes to the service, the activity playlist and the preferences, and commit
		// writes it synchronously, so the next getRepeatMode sees it.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences settings = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}
	/** Retrieve the playlist's shuffle mode or the last saved mode.
	 *
	 * @return how the playlist should be ordered.
	 */
	@Nullable
	private Playlist.ShuffleMode getShuffleMode() {
		@Nullable Playlist.ShuffleMode mode = null;
		final SharedPreferences settings = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			// The stored name wins and defaults to SEQUENTIAL. The other sources are used only
			// when the preferences cannot be opened.
			mode = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	/** Sets the playlist's shuffle mode and data.
	 *
	 * @param mode
	 *            mode for the playlist.
	 * @param toastMessage
	 *            message to show, may be null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Turning shuffle on reorders the list at once. Turning it off only changes the mode
			// and leaves the current order.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		@Nullable Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needsShuffle;
				if (playlist != null) {
					// The service's list is shuffled as well only when hasSameOrder reports
					// that it differs from the activity playlist shuffled above.
					needsShuffle = !servicePlaylist.hasSameOrder(playlist);
				} else {
					needsShuffle = true;
				}
				if (needsShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences settings = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}
	/** Saves the list position and playlist state in the activity preferences.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int index;
			// This is the first fully visible row. When no row is fully visible it gives -1, which
			// is stored as 0.
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// The playback state and current track are stored with the scroll position
						// under "playerState" and "currentTrack".
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/** Updates the seek bar, according to current playlist data.
	 */
	private void updateSeekBar() {
		// The bar is looked up on every call, since onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean thisService = isCurrentPlaylistPlaying();
			// The bar is enabled only when the service holds this playlist, and its maximum is the
			// service's duration. A position or duration of -1 shows 0:00.
			if ((audioService != null) && thisService) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// The progress chain is restarted only while playing. progressUpdater
						// stops itself once playback ends.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// A drag seeks only when the service plays this playlist, but the time
						// text always follows the thumb.
						if (fromUser && Audio243295.this.audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								Audio243295.this.audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	/** Determines whether the current playlist is the one being played by the service.
	 *
	 * @return Whether the current playlist is playing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service holds an equivalent playlist, whatever the playback state.
		return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
	}
	/** Syncs the cache state of the playlist items with the playback state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The task reads activity fields from a background thread, so activity has to be set
		 * before execute. onStop cancels the task, and each loop pass checks for cancellation.
		 */
		Audio243295 activity;

		@Override
		protected final Object doInBackground(final Object[] unused) {
			boolean playlistChanged = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				boolean providerIsWifi;
				providerIsWifi = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, the rows are compared against
					// AudioItem.empty() instead of the service's item.
					@Nullable AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					AudioItem item;
					boolean isServiceItem;
					String url;
					CacheItem cacheItem;
					boolean available;
					CacheItem.CacheState state;
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						item = activity.playlist.getItem(i);
						if (item != null) {
							url = item.uri;
							isServiceItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(url)) {
								cacheItem = activity.audioCacheService.getItem(url);
								// A cached item counts as available only while its cache file
								// exists. Otherwise its flag is cleared.
								available = cacheItem.available && ((activity.audioCacheService != null) && (url != null) && (url.length() > 0) && new File(activity.audioCacheService.getItemFilePath(url)).exists());
								if (cacheItem.available && !available) {
									activity.audioCacheService.setItemAvailable(url, false);
									playlistChanged = true;
								}
								state = cacheItem.state;
								// Queued downloads are started only on Wi-Fi. A row still marked
								// playing or streaming is set to STOPPED unless it is the
								// service's current item.
								if (providerIsWifi && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && !item.stream.isLive()) {
										activity.audioCacheService.downloadItem(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									if (!isServicePlaylist || !isServiceItem) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										playlistChanged = true;
									}
								}
							}
							// The service's current item is marked STREAMING, PLAYING or PAUSED to
							// match the service.
							if (isServicePlaylist && isServiceItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
										playlistChanged = true;
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
										playlistChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only cache availability is checked.
					int count = activity.playlist.size();
					AudioItem item;
					String url;
					CacheItem cacheItem;
					boolean available;
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						item = activity.playlist.getItem(i);
						if (item != null) {
							url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								cacheItem = activity.audioCacheService.getItem(url);
								available = cacheItem.available && ((activity.audioCacheService != null) && (url != null) && (url.length() > 0) && new File(activity.audioCacheService.getItemFilePath(url)).exists());
								if (cacheItem.available && !available) {
									activity.audioCacheService.setItemAvailable(url, false);
									playlistChanged = true;
								}
							}
						}
					}
				}
			}
			@Nullable Boolean obj = playlistChanged;
			// The result tells onPostExecute whether the list has to be redrawn.
			return (Object) obj;
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(@NonNull final Object obj) {
			@Nullable final Boolean playlistChanged = (Boolean) obj;
			// A cancelled task leaves the UI untouched.
			if (!isCancelled()) {
				if (playlistChanged) {
					if (activity.recyclerView != null) {
						@Nullable RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/** Starts the refresh menu item's progress animation. */
	private void startRefreshAnimation() {
		// Before the menu exists, the request is remembered in progressPending.
		// onCreateOptionsMenu replays it, and the flag survives recreation in the bundle.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	/** Stops the refresh menu item's progress animation. */
	void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Any pending spin is dropped, even when the menu item does not exist yet.
		progressPending = false;
	}
	/** (PlaylistAdapter method)
	 * (Called when an item is clicked.)
	 *
	 * @param position
	 *            Row position in the list.
	 */
	@Override
	public final void onItemClick(final int position) {
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if (position >= 0) {
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}
	/** Shows the track info.
	 *
	 * @param item
	 *            Audio item.
	 * @param shoutcastInfo
	 *            Shoutcast info, may be null.
	 */
	void showTrackInfo(@NonNull final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		// Called from the metadata task's listener, so the dialog work is posted to the handler.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
						String description;
						String newLine = System.getProperty("line.separator");
						// A non-empty station name is added to the title after a blank line.
						if (shoutcastInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + shoutcastInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// The stream text has one line each for status, current and unique
						// listeners, peak listeners, maximum listeners and bitrate.
						description = (shoutcastInfo.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						description += newLine;
						description += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
						description += newLine;
						description += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
						description += newLine;
						description += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
						description += newLine;
						description += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
						trackInfoShoutcast = description;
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
					showDialog(TRACK_INFO_DIALOG_ID);
					hasNewHtml(item.uri);
				}
			});
		}
	}
	/** Checks whether the URL differs from the last bad html source.
	 *
	 * @param url
	 *            URL from station item.
	 */
	private boolean hasNewHtml(@Nullable final String url) {
		// A null URL never counts as new, so no metadata fetch starts for it.
		boolean isNew = (url != null) && !url.equals(lastBadHtml);
		return isNew;
	}
	/** Shows a toast.
	 *
	 * @param message
	 *            Message to display.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			// One Toast is reused, so a new message replaces the one showing instead of queueing
			// behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	/** Request write settings permission, used in setting ringtones.
	 *
	 * @param requestCode
	 *            Request code to be passed to the callback.
	 * @param position
	 *            Position of the sound file to save.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		// The request is remembered before the dialog is shown, because onActivityResult reports
		// only REQUEST_CODE_WRITE_SETTINGS_OPEN.
		pendingRequestCode = requestCode;
		pendingPosition = position;
		DialogInterface.OnClickListener buttonClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(@NonNull final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// This opens the system write-settings page for this package. The result
						// comes back in onActivityResult.
						Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettingsIntent.setData(Uri.parse("package:com.Velmerel.Velmerel"));
						startActivityForResult(writeSettingsIntent, REQUEST_CODE_WRITE_SETTINGS_OPEN);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(@NonNull final DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), buttonClick, cancelListener);
	}
	/**
	 * Asks the SetRingtoneService to set the track as a sound.
	 *
	 * @param position
	 *            Position in the playlist.
	 * @param type
	 *            Type of saved file: notification, alarm or ringtone.
	 */
	private void setAsSound(final int position, final int type) {
		@Nullable final AudioItem audioItem;
		@Nullable final Intent intent;
		// Setting a sound needs mounted external storage and a valid position, and live streams
		// are refused. A ringtone is also refused without telephony.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (audioItem != null) {
					if (audioItem.stream.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE)) {
						// The service receives the item, the asset folder and the RingtoneManager
						// type. It reports through the actions handled by SetRingtoneReceiver.
						intent = new android.content.Intent(this, SetRingtoneService.class);
						intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
}
