/*
 * Shows a track list in a RecyclerView above play, pause, skip, shuffle and repeat controls, and
 * hands the actual playback to a bound AudioService and download bookkeeping to a bound
 * AudioCacheService. onStart binds both services and registers three broadcast receivers, and
 * onStop undoes all of it, so service fields are usable only between those calls. The playlist is
 * either built at once from resource arrays or, when it is expandable, requested from
 * Audio243299_PlaylistManager, whose LOADED or EXPANDED broadcast installs it. User actions reach
 * the player as intents, and the player's state broadcasts drive the seek bar, title, buttons and
 * row redraws. Context-menu actions cover ringtones (through a permission chain), sharing,
 * track-info dialogs and cache downloads.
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
 * The audio player screen: shows the playlist in a RecyclerView together with the playback controls.
 */
public class Audio243299 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean sFirstRun = true;
	private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Set to true when the activity hands over a non-configuration instance and cleared again in
	 * onPause.
	 */
	private boolean retainedConfig;
	/**
	 * Last text given to setTrackTitle. It is kept even while no title view exists, so
	 * onSaveInstanceState can save it and onCreate can show it again after recreation.
	 */
	private String statusText;
	/**
	 * -1 means not yet resolved; onCreate fills it from ColorResolver. The share paths pass it
	 * back to ColorResolver to build a fallback text.
	 */
	int themeIndex = -1;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the action bar with its own icon;
	 * otherwise the item is removed from the menu.
	 */
	private boolean shareInActionBar = true;
	/**
	 * These four flags gate both the adding of context-menu entries and the handling of the same
	 * groups in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the track list must go through the playlist manager service (load, expand, save)
	 * instead of being built directly from resources; saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next adapter refresh or service connection starts track 0.
	 * refreshPlaylistAdapter clears it only once the service is bound, so the connection callback
	 * can still act on it.
	 */
	private boolean pendingPlaylistRefresh;
	private Playlist playlist;
	/**
	 * Remembers that the refresh spinner was requested before the menu item existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
	 * saved across recreation.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshMenuItem;
	/**
	 * True while the track-info dialog should be visible. It is saved so a recreated activity
	 * reloads the playlist with a zero max age and keeps restoring the dialog.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info text, saved from the live view and reapplied after the
	 * dialog is laid out.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details the progress dialog is fetching. It is parcelled into the saved state so
	 * a fetch in flight can restart after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running fetch for track details; the progress dialog's cancel and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewHtml treats a path equal to this one as already known, so a live stream with this uri
	 * shows empty metadata without another fetch. The value is saved in and restored from the
	 * instance state.
	 */
	volatile String lastBadHtml;
	private static final String KEY_TRACKINFOTITLE = "TrackInfoTitle";
	private static final String KEY_TRACKINFOALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACKINFOARTIST = "TrackInfoArtist";
	private static final String KEY_TRACKINFOYEAR = "TrackInfoYear";
	private static final String KEY_TRACKINFOSHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACKINFODESCRIPTION = "TrackInfoDescription";
	private static final String KEY_GETTINGTRACKINFO = "GettingTrackInfo";
	private static final String KEY_LASTBAD7HTML = "LastBad7Html";
	private static final String KEY_SHOWINGTRACKINFO = "ShowingTrackInfo";
	private static final String KEY_TRACKINFOSCROLLY = "TrackInfoScrollY";
	/**
	 * Ids for the deprecated showDialog/onCreateDialog/onPrepareDialog mechanism. The progress
	 * dialog starts the fetch, and its result replaces it with the info dialog.
	 */
	private static final int TRACKINFODIALOG = 2;
	private static final int PROGRESSDIALOG = 3;
	private CacheServiceHandle cacheSetupTask;
	private CacheStateUpdater cacheStateTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Request code (1 to 3) and playlist position carried across the permission dialogs and the
	 * system settings screen; -1 means no request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One toast is reused, so rapid shuffle or repeat toggles replace the text instead of queueing
	 * several toasts.
	 */
	private Toast messageToast = null;
	// Slightly translucent white until the toolbar colors are known
	private int activeTint = 0xDFFFFFFF;
	/**
	 * Tint for the shuffle and repeat indicators when they are off; applyThemeColors derives it
	 * from the active tint.
	 */
	private int inactiveTint = 0xDFFFFFFF;
	/**
	 * serviceConnecting blocks a second bindService from onStart while the first bind is still
	 * waiting for its callback.
	 */
	private boolean serviceConnected = false;
	private boolean serviceConnecting = false;
	private static final String ANALYTICS_TYPE = "Audio";
	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the ringtone
	 * flow with it.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * When bound, it selects this activity's cache file and then runs CacheStateUpdater once to
	 * reconcile cache entries with the playlist and player.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder sb = (ServiceBinder)service;
			Audio243299.this.audioCacheService = (AudioCacheService)sb.serviceReference.get();
			Audio243299.this.cacheBound = true;
			// Must come before the updater starts, because the updater's hasItem and getItem calls
			// read whichever cache is selected.
			Audio243299.this.audioCacheService.selectCache("Audio243299_cache.dat");
			cacheStateTask = new CacheStateUpdater();
			cacheStateTask.activity = Audio243299.this;
			cacheStateTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Audio243299.this.cacheBound = false;
			Audio243299.this.cacheSetupTask = null;
		}
	};
	/**
	 * Runs while playback is paused and makes the current-time label blink. Every caller that
	 * stops it also forces the label visible, so it never stays hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (Audio243299.this.currentTimeView != null) {
				if (Audio243299.this.blinkOn) {
					Audio243299.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio243299.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Flipping after each tick alternates visible and invisible on successive ticks.
				Audio243299.this.blinkOn = !Audio243299.this.blinkOn;
			}
		}

	});
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Once the player is bound, this refreshes the seek bar, restarts the pause blink and
	 * reconciles the activity's playlist with the one the service holds.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder sb = (ServiceBinder)service;
			Audio243299.this.audioService = (AudioService)sb.serviceReference.get();
			serviceConnected = true;
			updateSeekBar();
			if (Audio243299.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (Audio243299.this.blinker != null) {
					Audio243299.this.blinker.start();
				}
			}
			if (Audio243299.this.playlist != null && Audio243299.this.audioService != null) {
				Playlist servicePlaylist = Audio243299.this.audioService.getPlaylist();
				// If the service already has a non-empty list that isSameAs ours, the activity
				// adopts the service's instance so both share the current index and state. If the
				// service has nothing, ours is pushed to it. A different non-empty list is left
				// alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio243299.this.playlist.isSameAs(servicePlaylist)) {
						Audio243299.this.playlist = servicePlaylist;
						Audio243299.this.audioService.startIndex = 0;
						Audio243299.this.audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)Audio243299.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio243299.this.audioService.setPlaylist(Audio243299.this.playlist);
					Audio243299.this.audioService.startIndex = 0;
					Audio243299.this.audioService.setAutoPlay(false);
				}
				// A refresh that was deferred until the service existed starts playback from the
				// first track now.
				if (Audio243299.this.pendingPlaylistRefresh) {
					Audio243299.this.playTrackAt(0);
					Audio243299.this.pendingPlaylistRefresh = false;
				}
			}
			// The indicators are redrawn from the stored preferences, not from either playlist.
			Audio243299.this.updateShuffleIndicator(getSavedShuffleMode());
			Audio243299.this.updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceConnected = false;
		}
	};

	private AudioCacheService audioCacheService;

	private boolean cacheBound;

	/**
	 * Polls the service once a second while it plays. It stops rescheduling as soon as isPlaying
	 * is false, and updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the player has no position, so the label falls back to 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						Audio243299.this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						Audio243299.this.setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}

	};
	private AudioService audioService;
	private static final String KEY_STARTPROGRESSWHENACTIONREADY = "StartProgressWhenActionReady";
	private static final String KEY_REFRESHNEEDED = "NeedRefreshAction";
	private static final String KEY_PLAYLISTEXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUSTEXT = "StatusText";

	/**
	 * Builds "title (artist, album, year)" from whichever parts are non-empty, appends the uri for
	 * remote items and wraps the result in the listening_to string. For example, title "Song",
	 * artist "A", no album and year "1999" give "Song (A, 1999)". Without a title the uri alone is
	 * used.
	 */
	private String buildNowPlayingText(AudioItem current) {
		String nowPlayingText = "";
		if (current != null && current.title != null && current.title.length() > 0) {
			String artist = current.artist;
			String album = current.album;
			String year = current.year;
			boolean haveArtist = artist != null && artist.length() > 0;
			boolean haveAlbum = album != null && album.length() > 0;
			boolean haveYear = year != null && year.length() > 0;
			nowPlayingText = current.title;
			// The parenthesis is written only if at least one of artist, album or year exists, and
			// the parts are comma-joined in that fixed order.
			if (haveArtist || haveAlbum || haveYear) {
				nowPlayingText += " (";
				if (haveArtist) {
					nowPlayingText += artist;
					if (haveAlbum) {
						nowPlayingText += ", " + album;
					}
					if (haveYear) {
						nowPlayingText += ", " + year;
					}
				} else if (haveAlbum) {
					nowPlayingText += album;
					if (haveYear) {
						nowPlayingText += ", " + year;
					}
				} else if (haveYear) {
					nowPlayingText += year;
				}
				nowPlayingText += ")";
			}
			if (current.isRemote()) {
				if (nowPlayingText.length() > 0) {
					nowPlayingText += " ";
				}
				nowPlayingText += current.uri;
			}
		} else if (current != null && current.uri != null && current.uri.length() > 0) {
			nowPlayingText = current.uri;
		}
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	/**
	 * Second step of the ringtone flow. It records the request, then either sets the sound at once
	 * if storage writes are already allowed, or asks for the permission. When asked, the answer
	 * arrives in onRequestPermissionsResult, which reads the recorded position.
	 */
	private void requestStoragePermission(int code, int ringtoneType) {
		pendingRequestCode = code;
		pendingRingtoneType = ringtoneType;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						switch (arg1) {
							case DialogInterface.BUTTON_POSITIVE:
								// The listener runs later, so it reads the request code from the
								// field rather than from the parameter.
								ActivityCompat.requestPermissions(Audio243299.this, new String[] {
									Manifest.permission.WRITE_EXTERNAL_STORAGE
								}, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						// Negative and any other button drop the pending request, so a later
						// result can't act on stale values.
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}

				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, code);
			}
		} else {
			// Codes 1, 2 and 3 are REQUEST_RINGTONE, REQUEST_NOTIFICATION and REQUEST_ALARM,
			// mapped to the matching RingtoneManager type; ringtoneType is the playlist position.
			switch (code) {
				case 1:
					setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
				case 2:
					setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
				case 3:
					setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
				break;
				default:
				break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the given max age
	 * in milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.Velmerel.Velmerel.Audio243299.PlaylistManager.action.LOAD", null, this, Audio243299_PlaylistManager.class);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243299_playlist.json");
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(GROUP_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs phone hardware, checked through hasTelephony.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Downloads apply to remote tracks that are not live streams.
			if (audioItem != null && audioItem.isCacheable() && !audioItem.stream.isLive()) {
				menu.add(GROUP_ADD_TO_CACHE, position, 0, R.string.audio_context_menu_download);
				menu.add(GROUP_FORGET, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio243299_activity_title);
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return ANALYTICS_TYPE.toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_TYPE;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int which) {
		String soundTypeDescription = "";
		switch (which) {
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeDescription = getString(R.string.ringtone);
			break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeDescription = getString(R.string.notification_sound);
			break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeDescription = getString(R.string.alarm_sound);
			break;
			default:
				throw new IllegalArgumentException("Invalid type: " + which);
		}
		return soundTypeDescription;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
						requestStoragePermission(pendingRequestCode, pendingRingtoneType);
					}
				} else {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The playlist must be set on the service before the play intent arrives, so
					// the index refers to this list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Without an active service playlist, moving the local index does not start
				// playback; it only changes which row is current.
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so a click turns it off.
				if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id is not a resource id here: onCreateContextMenu stores the playlist
		// position in it, and the group id picks the action. A position of -1 is passed to the
		// superclass unhandled.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				// Ringtone, notification and alarm each need WRITE_SETTINGS first (granted by
				// default before API 23) and then the storage permission. The request code equals
				// the group id, and the position travels along as the ringtone type argument.
				case 1:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_RINGTONE, position);
						} else {
							requestSettingsPermission(REQUEST_RINGTONE, position);
						}
					}
				break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_NOTIFICATION, position);
						} else {
							requestSettingsPermission(REQUEST_NOTIFICATION, position);
						}
					}
				break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_ALARM, position);
						} else {
							requestSettingsPermission(REQUEST_ALARM, position);
						}
					}
				break;
				case 4:
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String str;
								str = buildNowPlayingText(audioItem);
								// Falls back to a generic listening_to text built from the theme
								// index when the built text is empty.
								if (str.length() == 0) {
									str = getString(R.string.listening_to, ColorResolver.resolve(this, themeIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, str);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
				break;
				// The fetch is not started here: showDialog leads to onPrepareDialog, which reads
				// pendingTrackItem and starts the matching task.
				case GROUP_TRACKINFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.stream.isLive();
							pendingTrackItem = audioItem;
							showDialog(PROGRESSDIALOG);
						}
					}
				break;
				// Downloads the item with autoplay on. When the cache service is not bound, a
				// DOWNLOAD intent starts the service with the same uri and flag.
				case GROUP_ADD_TO_CACHE_AND_PLAY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isCacheable() && !audioItem.stream.isLive()) {
								if (audioCacheService != null) {
									audioCacheService.downloadItem(audioItem.uri, false, true);
								} else {
									Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", true);
									startService(intent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
				break;
				case GROUP_ADD_TO_CACHE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isCacheable() && !audioItem.stream.isLive()) {
								// Same as the case above but without autoplay.
								if (audioCacheService != null) {
									audioCacheService.downloadItem(audioItem.uri, false, false);
								} else {
									Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
				break;
				// Cancelling needs the bound cache service; there is no intent fallback for it.
				case GROUP_FORGET:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				break;
				case GROUP_CACHE:
					playTrackAt(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				break;
				case GROUP_PLAY:
					playTrackAt(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				break;
				case GROUP_PAUSE:
					// Pause and stop act only when the row is the current track of the playlist
					// the service is playing.
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				break;
				case GROUP_STOP:
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				break;
				// For the service's current track it also seeks to 0. In both branches the cached
				// size is zeroed, and the rows are redrawn only when something changed.
				case GROUP_RESET: {
					boolean refresh = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getUri(position), 0);
							}
							refresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(position), 0);
							refresh = true;
						}
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				case GROUP_DELETE: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
				}
				break;
				default:
					return super.onContextItemSelected(item);
			}
			// Every handled group returns true; unknown groups went to the superclass in the
			// default branch.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio243299_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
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
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeIndex == -1) {
			themeIndex = ColorResolver.resolve(this);
		}
		boolean playStream = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWINGTRACKINFO);
			lastBadHtml = savedInstanceState.getString(KEY_LASTBAD7HTML);
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTINGTRACKINFO);
			// A pending fetch or a visible info dialog counts as restoring track info, which makes
			// the load below use a max age of 0.
			playStream = pendingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(KEY_TRACKINFOTITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACKINFOALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACKINFOARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACKINFOYEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACKINFOSHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACKINFODESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACKINFOSCROLLY, 0);
			statusText = savedInstanceState.getString(KEY_STATUSTEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean(KEY_STARTPROGRESSWHENACTIONREADY);
			refreshNeeded = savedInstanceState.getBoolean(KEY_REFRESHNEEDED);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLISTEXPANDABLE);
		}
		pendingPlaylistRefresh = false;
		// If the manager is still loading for an earlier instance, no new load starts. The flags
		// are recomputed only on a fresh start, and the spinner is restored if an expansion is
		// running.
		if (!Audio243299_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio243299_track_types, R.array.Audio243299_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// A day-old saved playlist is reloaded from scratch unless track info is being restored
				loadPlaylist(!showingTrackInfo && !playStream ? 86400000L : 0L);
			} else {
				// A non-expandable list is built synchronously, using the saved shuffle and repeat
				// modes so it matches the indicators.
				Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
				b.key = "Audio243299/playlist_723709_591227_243299";
				Playlist.PlaylistBuilder loaded = b.withResources(this, R.array.Audio243299_track_files, R.array.Audio243299_track_titles,
						R.array.Audio243299_track_descriptions, R.array.Audio243299_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getSavedShuffleMode();
				loaded.repeatMode = getSavedRepeatMode();
				loaded.className = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(Audio243299.this, R.array.Audio243299_track_types, R.array.Audio243299_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio243299_PlaylistManager.isExpanding(Audio243299.this)) {
				startRefreshSpinner();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyThemeColors take the tint from the toolbar theme attribute;
		// onToolbarSwatchReady reapplies it later with real colors.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case TRACKINFODIALOG: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				final AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setTitle(R.string.audio_context_menu_track_info);
				b.setView(trackInfoView);
				b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int item) {
						// Both ways of closing the dialog clear the flag, so it is not saved and
						// shown again after recreation.
						showingTrackInfo = false;
					}

				});
				b.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
						showingTrackInfo = false;
					}

				});
				dialog = b.create();
			}
			break;
			case PROGRESSDIALOG: {
				dialog = new ProgressDialog(this);
				ProgressDialog progress = (ProgressDialog)dialog;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
						// Cancelling the progress dialog cancels the running fetch and removes the
						// dialog, so the next request builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(PROGRESSDIALOG);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInActionBar) {
			MenuItem shareItem = menu.findItem(R.id.share);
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
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The fetch is cancelled so it doesn't report into a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		final int id = item.getItemId();
		if (id == R.id.share) {
			String subject = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				// The no_track placeholder is not worth sharing, so only a real title becomes the
				// subject.
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					subject = getString(R.string.listening_to, trackTitle);
				}
				AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null) {
					if (item1.isRemote()) {
						if (subject.length() > 0) {
							subject += " ";
						}
						subject += item1.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem item1 = playlist.getCurrentItem();
				subject = buildNowPlayingText(item1);
			}
			if (subject.length() == 0) {
				subject = getString(R.string.listening_to, ColorResolver.resolve(this, themeIndex));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
			startActivity(shareIntent);
			handled = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		} else if (id == R.id.refresh) {
			savePlaylistState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Saves the list scroll position and player state each time the activity leaves the
		// foreground.
		super.onPause();
		savePlaylistState();
		retainedConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACKINFODIALOG:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (view != null) {
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								view.setText(trackInfoTitle);
							} else {
								view.setText(getString(R.string.track_has_no_title));
							}
						}
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						view = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (view != null) {
								view.setText(trackInfoArtist);
								view.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if (view != null) {
								view.setVisibility(View.GONE);
							}
						}
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						view = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (view != null) {
								view.setText(trackInfoAlbum);
								view.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (view != null) {
								view.setVisibility(View.GONE);
							}
						}
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						view = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (view != null) {
								view.setText(trackInfoYear);
								view.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (view != null) {
								view.setVisibility(View.GONE);
							}
						}
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (view != null) {
								view.setText(trackInfoShoutcast);
								view.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (view != null) {
								view.setVisibility(View.GONE);
							}
						}
						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						view = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (view != null) {
								view.setText(trackInfoDescription);
								view.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The scroll is posted so it runs after the dialog has been
									// laid out; scrolling earlier would have no content height to
									// scroll into.
									scrollView.post(new Runnable() {

										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}

									});
								}
							}
						} else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (view != null) {
								view.setVisibility(View.GONE);
							}
						}
					}
				}
			break;
			case PROGRESSDIALOG:
				final AudioItem toCheck = pendingTrackItem;
				if (toCheck != null) {
					// A live stream gets a metadata fetch unless its uri equals lastBadHtml, in
					// which case empty metadata is shown at once.
					if (toCheck.stream.isLive()) {
						if (isNewHtml(toCheck.uri)) {
							pendingTrackItem = toCheck;
							MetadataFetchTask.LoadListener infoFetchListener = new Audio243299MetadataListener(this, toCheck);
							MetadataFetchTask task = new MetadataFetchTask(infoFetchListener);
							trackInfoTask = task;
							task.execute(new String[] {
								toCheck.uri
							});
						} else {
							showTrackInfo(toCheck, ShoutcastInfo.empty());
						}
					} else {
						pendingTrackItem = toCheck;
						TrackInfoListener infoFetchListener = new Audio243299TrackInfoListener(this, toCheck);
						if (toCheck.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(infoFetchListener);
							trackInfoTask = assetInfoTask;
							try {
								AssetFileDescriptor afd = null;
								String assetPath = null;
								String assetName = toCheck.uri;
								// Asset paths are relative to the playlist folder. For example,
								// folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
								// empty folder opens the uri as is.
								String folderName = playlist != null ? playlist.folder : null;
								if (folderName == null || "".equals(folderName)) {
									assetPath = assetName;
								} else {
									assetPath = folderName + "/" + assetName;
								}
								afd = getAssets().openFd(assetPath);
								assetInfoTask.execute(afd);
							} catch (IOException ioe) {
								// If the asset can't be opened, the task state is cleared and a
								// fallback runnable is posted.
								ioe.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Audio243299TrackInfoFallback(this, toCheck));
								}
							}
						} else {
							FileInfoTask fileInfoTask = new FileInfoTask(infoFetchListener);
							trackInfoTask = fileInfoTask;
							fileInfoTask.execute(new String[] {
								toCheck.uri
							});
						}
					}
				} else {
					// No pending item, for example a progress dialog restored without one, posts
					// the error runnable instead.
					if (handler != null) {
						handler.post(new Audio243299TrackInfoError(this));
					}
				}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				MenuItem submenuItem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				int repeatSubMenuId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
					case OFF:
						repeatSubMenuId = R.id.repeat_mode_off;
					break;
					case ONE_TRACK:
						repeatSubMenuId = R.id.repeat_mode_single;
					break;
					case ALL_TRACKS:
						repeatSubMenuId = R.id.repeat_mode_all;
					break;
					default:
						repeatSubMenuId = R.id.repeat_mode_off;
					break;
				}
				MenuItem submenuItem = submenu.findItem(repeatSubMenuId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
			break;
			case REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
			break;
			case REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio243299_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable(KEY_GETTINGTRACKINFO, pendingTrackItem);
		}
		outState.putString(KEY_LASTBAD7HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWINGTRACKINFO, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(KEY_TRACKINFOSCROLLY, trackInfoScrollY);
				}
			}
		}
		outState.putString(KEY_TRACKINFOTITLE, trackInfoTitle);
		outState.putString(KEY_TRACKINFOALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACKINFOARTIST, trackInfoArtist);
		outState.putString(KEY_TRACKINFOYEAR, trackInfoYear);
		outState.putString(KEY_TRACKINFOSHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACKINFODESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_STARTPROGRESSWHENACTIONREADY, refreshSpinning);
		outState.putBoolean(KEY_REFRESHNEEDED, refreshNeeded);
		outState.putBoolean(KEY_PLAYLISTEXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUSTEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceConnected && !serviceConnecting) {
			// Set before binding, so a second onStart before the callback does not bind again.
			serviceConnecting = true;
			Intent intent = new Intent("com.Velmerel.Velmerel.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.Velmerel.Velmerel.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Velmerel.Velmerel.broadcast.STATE_CHANGED");
			filter.addAction("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED");
			filter.addAction("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED");
			filter.addAction("com.Velmerel.Velmerel.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				Audio243299.this.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Velmerel.Velmerel.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				Audio243299.this.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Velmerel.Velmerel.Audio243299.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Velmerel.Velmerel.Audio243299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Velmerel.Velmerel.Audio243299.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Velmerel.Velmerel.Audio243299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Velmerel.Velmerel.Audio243299.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				Audio243299.this.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Updates the seek bar at once; if the service is not bound yet, playbackConnection
		// updates it again on connect.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio243299_PlaylistManager.isSaving(Audio243299.this)) {
			savePlaylistFile();
		}
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		if (serviceConnected) {
			unbindService(playbackConnection);
			serviceConnected = false;
			serviceConnecting = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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
		// Cached views are dropped so later lookups find them again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	private int toolbarColor;

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarTheme) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(toolbarTheme);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Stores the first fully visible row (-1 becomes 0), the player state and the current index in
	 * the activity's private preferences; refreshPlaylistAdapter reads listIndex back.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (idx == -1) {
				idx = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", idx);
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * The intent carries only the file name; the playlist itself is handed to the manager through
	 * its static setter before the service starts.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.Velmerel.Velmerel.Audio243299.PlaylistManager.action.SAVE", null, this, Audio243299_PlaylistManager.class);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243299_playlist.json");
		Audio243299_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The view is looked up lazily and cached; a missing view makes the call do nothing.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Builds an empty playlist with the same key and saved modes, registers it as the manager's
	 * current playlist and sends the resource array ids. The manager then fills it, saves it
	 * afterward and broadcasts PLAYLIST_EXPANDED; the spinner runs until then.
	 */
	void expandPlaylist() {
		Intent intent = new Intent("com.Velmerel.Velmerel.Audio243299.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio243299_PlaylistManager.class);
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
		b.key = "Audio243299/playlist_723709_591227_243299";
		b.source = Playlist.PlaylistSource.AUTOMATIC;
		b.shuffleMode = this.getSavedShuffleMode();
		b.repeatMode = this.getSavedRepeatMode();
		b.className = getClass().getName();
		Playlist newPlaylist = b.build();
		Audio243299_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243299_track_files);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243299_track_titles);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243299_track_descriptions);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243299_track_types);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243299_playlist.json");
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshSpinner();
	}

	/**
	 * Context-menu group ids. They start at 6 so they don't collide with the literal groups 1 to 4
	 * used for ringtone, notification, alarm and share.
	 */
	private static final int GROUP_TRACKINFO = 6;
	private static final int GROUP_ADD_TO_CACHE_AND_PLAY = 11;
	private static final int GROUP_ADD_TO_CACHE = 12;
	private static final int GROUP_FORGET = 13;
	private static final int GROUP_CACHE = 14;
	private static final int GROUP_PLAY = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET = 18;
	private static final int GROUP_DELETE = 19;

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
	 * row. A pending refresh starts track 0 when the service is stopped, or paused on a different
	 * playlist.
	 */
	void refreshPlaylistAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio243299);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int idx = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(idx);
				}
			}
			if (pendingPlaylistRefresh) {
				if (playlist != null) {
					if (audioService != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean isSame = playlist.isSameAs(servicePlaylist);
						if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
							playTrackAt(0);
						}
						pendingPlaylistRefresh = false;
					}
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Playlist newPlaylist;
			Playlist.RepeatMode currentRepeatMode;
			Playlist.ShuffleMode currentShuffleMode;
			boolean isSame = false;
			if ("com.Velmerel.Velmerel.Audio243299.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// isSame is computed before the playlist is replaced: it is true when the service
				// has no list or holds the old one, and then the new list is handed to the service
				// as well.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					isSame = true;
				}
				currentRepeatMode = getSavedRepeatMode();
				currentShuffleMode = getSavedShuffleMode();
				newPlaylist = Audio243299_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio243299.this.playlist = newPlaylist;
					// The freshly loaded list takes the modes stored in preferences, so it matches
					// the indicators whatever the file held.
					Audio243299.this.playlist.repeatMode = currentRepeatMode;
					Audio243299.this.playlist.shuffleMode = currentShuffleMode;
					syncServicePlaylist(Audio243299.this.playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// A loaded list is saved again at once; the expanded branch below skips this
					// because the manager saves after expanding.
					savePlaylistFile();
					if (isSame) {
						audioService.setPlaylist(Audio243299.this.playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (Audio243299.this.blinker != null) {
							Audio243299.this.blinker.start();
						}
					}
				}
			} else if ("com.Velmerel.Velmerel.Audio243299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					// Nothing could be loaded, so the list is rebuilt from the resource arrays.
					expandPlaylist();
				} else if ("com.Velmerel.Velmerel.Audio243299.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
						if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
							isSame = true;
						}
						currentRepeatMode = getSavedRepeatMode();
						currentShuffleMode = getSavedShuffleMode();
						newPlaylist = Audio243299_PlaylistManager.getCurrentPlaylist();
						if (newPlaylist != null) {
							Audio243299.this.playlist = newPlaylist;
							Audio243299.this.playlist.repeatMode = currentRepeatMode;
							Audio243299.this.playlist.shuffleMode = currentShuffleMode;
							syncServicePlaylist(Audio243299.this.playlist);
							refreshPlaylistAdapter();
							updateShuffleIndicator(getSavedShuffleMode());
							updateRepeatIndicator(getSavedRepeatMode());
							if (isSame) {
								audioService.setPlaylist(Audio243299.this.playlist);
								audioService.startIndex = 0;
							}
						}
						stopRefreshSpinner();
					} else if ("com.Velmerel.Velmerel.Audio243299.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
					} else if ("com.Velmerel.Velmerel.Audio243299.PlaylistManager.broadcast.ERROR".equals(action)) {
						String statusString = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS");
						if (statusString != null) {
							// valueOf throws for a name that is not a PlaylistStatus constant;
							// only ERROR_EXPANDING gets handling.
							PlaylistStatus status = PlaylistStatus.valueOf(statusString);
							switch (status) {
								case ERROR_EXPANDING:
									stopRefreshSpinner();
								break;
								default:
								break;
							}
						}
					}
		}

	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlaylistActive()) {
				boolean changed = false;
				if ("com.Velmerel.Velmerel.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.Velmerel.Velmerel.extra.STATE");
					intent.getIntExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
					// A broadcast with a missing or unknown state name is ignored.
					AudioService.PlaybackState state = AudioService.PlaybackState.of(stateString);
					if (state == null) {
						return;
					}
					switch (state) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseVisibility(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
						break;
						case Playing:
							updateSeekBar();
							updatePlayPauseVisibility(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						break;
						case Paused:
							updatePlayPauseVisibility(false);
							if (blinker != null) {
								blinker.start();
							}
						break;
						case Stopped:
							// The seek bar may have been dropped in onStop, so it is looked up
							// again here.
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseVisibility(false);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// On stop the title is cleared, unless it already shows the no_track
							// placeholder.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						break;
						default:
						break;
					}
					changed = true;
				} else if ("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED".equals(action)) {
						if (seekBar != null) {
							int seekPosition = intent.getIntExtra("com.Velmerel.Velmerel.extra.SEEK_POSITION", 0);
							seekBar.setProgress(seekPosition);
							Audio243299.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
						}
					} else if ("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
							String nowPlayingText = intent.getStringExtra("com.Velmerel.Velmerel.extra.NOW_PLAYING_TEXT");
							// An empty text becomes the no_track placeholder. While stopped, any
							// title other than that placeholder is blanked.
							if (nowPlayingText == null || nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.no_track);
							} else if (Audio243299.this.audioService != null) {
									if (Audio243299.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
										if (Audio243299.this.statusText != null && !Audio243299.this.statusText.equals(getString(R.string.no_track))) {
											nowPlayingText = "";
										}
									}
								}
							setTrackTitle(nowPlayingText);
						} else if ("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED".equals(action)) {
							} else if ("com.Velmerel.Velmerel.broadcast.ERROR".equals(action)) {
									String errorMessage = intent.getStringExtra("com.Velmerel.Velmerel.extra.ERROR_MESSAGE");
									if (errorMessage != null) {
										setTrackTitle(errorMessage);
									}
								}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	private boolean isPlaylistActive() {
		// True only when the service is bound and holds a playlist that isSameAs this one; most
		// service-driven UI updates depend on it.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Moves the local index, then plays only if the adapter has an item at that position. The
	 * service receives the playlist and a play intent with the index. If not connected yet, the
	 * same intent is used to bind.
	 */
	void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (selectedItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", position);
				startService(intent);
				// Dropping the cached title view makes the next updateSeekBar call take the title
				// from the service.
				trackTitleView = null;
				if (!serviceConnected) {
					serviceConnecting = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			// The menu is not ready yet; start the spinner once it is created
			refreshSpinning = true;
		}
	}

	/**
	 * Also clears a deferred start, so a later menu creation does not start the spinner again.
	 */
	void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * The write-settings permission is checked only from API 23, where Settings.System.canWrite
	 * exists; older versions count as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Safe to call from the fetch listeners: the dialog swap is posted to the main-thread handler.
	 * It clears the task state first so a cancel can no longer act on a finished fetch.
	 */
	void showTrackInfo(final AudioItem itemToShow, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(PROGRESSDIALOG);
					fillTrackInfo(itemToShow, info);
					// A new info dialog always opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACKINFODIALOG);
					isNewHtml(itemToShow.uri);
				}

			});
		}
	}

	void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		// ShoutcastInfo.empty() is compared by identity and means no metadata. Real metadata
		// appends the song title after two line separators and fills the stream section with
		// status, listener counts, peak, maximum and bitrate on separate lines.
		if (info != null && info != ShoutcastInfo.empty()) {
			String newline = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			StringBuilder sb = new StringBuilder();
			sb.append((info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
			sb.append(newline);
			sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
			sb.append(newline);
			sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
			sb.append(newline);
			sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
			sb.append(newline);
			sb.append(getString(R.string.metadata_bitrate, info.bitrate));
			trackInfoShoutcast = sb.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked here, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track selected in it.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				// Index matching is needed only when the service list differs from the current
				// one. If the service plays an unrelated list, the method returns without handing
				// over.
				if (!servicePlaylist.isEqualTo((Object)playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int idx = servicePlaylist.getCurrentIndex();
					// If the service list has no valid current index, or it doesn't match the
					// playing item, the playing item is looked up in the new list, first as an
					// item and then by uri; -1 leaves the index as it was.
					if (idx == -1 || !AudioItem.areSame(servicePlaylist.getItem(idx), audioService.getCurrentItem())) {
						AudioItem servicePlayingItem = audioService.getCurrentItem();
						if (servicePlayingItem != null) {
							idx = newPlaylist.indexOf(servicePlayingItem);
							if (idx == -1) {
								idx = newPlaylist.indexOfUri(servicePlayingItem.uri);
							}
						} else {
							idx = -1;
						}
					}
					if (newPlaylist.isValidIndex(idx)) {
						newPlaylist.setCurrentIndex(idx);
					}
				}
				// The new list takes over the service's playback state, so the rows show the
				// correct play or pause marker.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Null always counts as not new, and so does a path equal to lastBadHtml.
	 */
	boolean isNewHtml(String path) {
		return path != null && !path.equals(lastBadHtml);
	}

	/**
	 * -1 takes the active tint from the toolbar theme's text color; any other value is used as the
	 * tint itself. Shuffle and repeat start with the inactive tint, and the update methods recolor
	 * them when a mode is on.
	 */
	private void applyThemeColors(int toolbarTheme) {
		if (toolbarTheme == -1) {
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		} else {
			this.activeTint = toolbarTheme;
		}
		inactiveTint = activeTint;
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeTint);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView track_title = (TextView)findViewById(R.id.track_title);
		if (track_title != null) {
			track_title.setTextColor(activeTint);
		}
		TextView time_current = (TextView)findViewById(R.id.time_current);
		if (time_current != null) {
			time_current.setTextColor(activeTint);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView time_total = (TextView)findViewById(R.id.time_total);
		if (time_total != null) {
			time_total.setTextColor(activeTint);
		}
	}

	/**
	 * These equal the context-menu groups 1 to 3 and the cases in requestStoragePermission.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;

	/**
	 * which is a playlist position and type a RingtoneManager type. The call needs mounted
	 * external storage and a valid non-live item, and a ringtone also needs telephony. The work is
	 * then delegated to SetRingtoneService, which reports through the RINGTONE_SET or ERROR
	 * broadcasts.
	 */
	private void setAsSound(int which, int type) {
		String name = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(which)) {
					item = playlist.getItem(which);
				}
				if (item != null) {
					if (item.stream.isLive()) {
						name = getSoundTypeName(type);
						String text = getString(R.string.unable_to_set_live_stream, name);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			name = getSoundTypeName(type);
			String text = getString(R.string.unable_to_set_no_external_storage, name);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing and when the
	 * service's playlist is this one.
	 */
	private void updatePlayPauseVisibility(boolean playing) {
		boolean showPause = playing && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Re-finds the seek bar every call and enables it only for the active playlist. It sets the
	 * maximum to the duration, shows position and total (0:00 for -1), and starts the one-second
	 * poll while playing.
	 */
	void updateSeekBar() {
		seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						Audio243299.this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						Audio243299.this.setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
						// Only user drags seek; programmatic setProgress calls from the poll don't
						// loop back into the player.
						if (arg2) {
							if (audioService != null) {
								if (isPlaylistActive()) {
									audioService.seekTo(arg1);
								}
								Audio243299.this.setCurrentTimeText(TimeFormatter.format(arg1));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				});
				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		// The mode is stored by name under PLAYLIST_MODE with SEQUENTIAL as the default. valueOf
		// throws if the stored name is not a constant.
		SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			// In SHUFFLE the drawable stays as it is and only the tint becomes active.
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
				case SHUFFLE:
					button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, persists it and toasts
	 * any non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// If the service holds the same instance, the local shuffle already reordered it
				// and hasSameOrder prevents a second shuffle. A separate list is shuffled on its
				// own.
				boolean isSame = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
				if (!isSame) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Mirrors getSavedShuffleMode, using the REPEAT_MODE key with OFF as the default.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the service and to the local playlist, redraws the indicator and
	 * persists the mode by name.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void showToast(final String msg) {
		if (msg != null && msg.length() > 0) {
			if (messageToast == null) {
				messageToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (messageToast != null) {
				messageToast.setText(msg);
				messageToast.show();
			}
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		boolean hasTelephony = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasTelephony;
	}

	/**
	 * First step of the ringtone flow when settings writes are not allowed. It records the request
	 * and explains it, then opens the system screen for this package. onActivityResult continues
	 * with REQUEST_WRITE_SETTINGS.
	 */
	private void requestSettingsPermission(int code, final int ringtoneType) {
		pendingRequestCode = code;
		pendingRingtoneType = ringtoneType;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				switch (arg1) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.Velmerel.Velmerel"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				}
			}

		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}

		});
	}

	private void showPermissionDialog(String message, final DialogInterface.OnClickListener onClickPositive, final DialogInterface.OnCancelListener onCancel) {
		// The same listener serves both buttons and tells them apart by the button constant it
		// receives.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickPositive).setNegativeButton(android.R.string.cancel, onClickPositive).setOnCancelListener(onCancel).create().show();
	}

	/**
	 * Background pass over the playlist that reconciles cache entries with the player. Entries
	 * whose file is gone become unavailable, queued downloads start when downloading is allowed,
	 * stale PLAYING or STREAMING marks become STOPPED, and the service's current item gets
	 * STREAMING, PLAYING or PAUSED. It returns whether anything changed.
	 */
	private class CacheStateUpdater extends AsyncTask<Object, Void, Object> {

		/**
		 * Assigned before execute; doInBackground reads the activity's fields from the worker
		 * thread.
		 */
		Audio243299 activity;

		@Override
		protected Object doInBackground(Object... args) {
			boolean itemUpdated = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean connectedToWifi = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem servicePlayingItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = activity.playlist.size();
					// isCancelled is checked on every item, so onStop's cancel ends the loop
					// early.
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String path = item.uri;
						boolean isPlaying = item.isSameAs(servicePlayingItem);
						if (activity.audioCacheService.hasItem(path)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(path);
							if (cacheItem.available) {
								// A cached item is marked unavailable when its file is missing.
								boolean fileExists = (activity.audioCacheService != null && path != null && path.length() > 0 && new File(activity.audioCacheService.getItemFilePath(path)).exists());
								if (!fileExists) {
									activity.audioCacheService.setItemAvailable(path, false);
									itemUpdated = true;
								}
							}
							CacheItem.CacheState state = cacheItem.state;
							if (connectedToWifi && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.stream.isLive()) {
									activity.audioCacheService.downloadItem(item.uri, false, false);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									boolean stopPlayingItem = false;
									// Only the service's current item in this playlist may keep a
									// playing or streaming mark.
									if (!isServicePlaylist || !isPlaying) {
										stopPlayingItem = true;
									}
									if (stopPlayingItem) {
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
										itemUpdated = true;
									}
								}
						}
						if (isServicePlaylist && isPlaying) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
									itemUpdated = true;
								} else {
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
									itemUpdated = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
								itemUpdated = true;
							}
						}
					}
				} else {
					// Without a player only the file checks run.
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String path = item.uri;
						if (activity.audioCacheService.hasItem(path)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(path);
							if (cacheItem.available) {
								boolean fileExists = (activity.audioCacheService != null && path != null && path.length() > 0 && new File(activity.audioCacheService.getItemFilePath(path)).exists());
								if (!fileExists) {
									activity.audioCacheService.setItemAvailable(path, false);
									itemUpdated = true;
								}
							}
						}
					}
				}
			}
			Boolean changed = itemUpdated;
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// Rows are redrawn only for a result that changed something and a task that was not
			// cancelled.
			boolean changed = (Boolean)result;
			if (!isCancelled()) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.Velmerel.Velmerel.SetRingtoneService.ERROR".equals(action)) {
				}
		}

	}

}
