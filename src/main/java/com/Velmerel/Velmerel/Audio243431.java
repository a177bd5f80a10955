/*
 * Shows one audio playlist as a RecyclerView screen and drives playback through a bound
 * AudioService, with a bound AudioCacheService tracking downloaded copies. The playlist is either
 * built inline from four resource arrays or, when Playlist.isExpandable says so, produced by
 * Audio243431_PlaylistManager: LOAD, EXPAND and SAVE requests go out as service intents, and their
 * results come back as broadcasts handled by PlaylistManagerReceiver. Services are bound and
 * receivers registered in onStart and all are released in onStop. Service broadcasts and a
 * one-second self-reposting runnable keep the seek bar, time labels and play/pause buttons
 * current. Shuffle and repeat choices persist in a shared preferences file and are copied into
 * both the local and the service playlist. A per-row context menu sets ringtones behind a two-step
 * permission flow, shares, manages cached copies and opens a track-info dialog filled by
 * background tasks.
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
 * Acts as the click listener for the transport and mode buttons and as the PlaylistAdapter's
 * row-click and context-menu listener, so row taps and long presses arrive here with the row
 * position.
 */
public class Audio243431 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * The three receivers are created and registered together in onStart and unregistered and
	 * nulled in onStop, so a non-null value means that receiver is currently registered and must
	 * not be registered again.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Taken from the binder in playlistConnection. It is kept after unbinding and is cleared only
	 * in onDestroy, so every use is guarded by a null check rather than by serviceBound.
	 */
	private AudioService audioService;
	/**
	 * Set when the cache service connects. Several context-menu actions call it directly when it
	 * is set and otherwise fall back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	/**
	 * Gates the bindService call in onStart and the matching unbindService in onStop, so the cache
	 * connection is bound at most once per start.
	 */
	private boolean cacheBound;
	private CacheServiceHandle cacheServiceRef;
	/**
	 * Replaced by a new task on each cache-service connection and cancelled in onStop, which makes
	 * its per-item loop stop at the next isCancelled check.
	 */
	private CacheStateTask cacheTask;

	private static boolean firstLaunch = true;
	private int toolbarColor;

	/**
	 * Static, so one instance is shared by every instance of this screen; isParentReachable is its
	 * only caller here.
	 */
	private static AndromoActivity.ParentChecker analyticsHelper = new AndromoActivity.ParentChecker();
	/**
	 * The value -1 means the theme has not been resolved yet; onCreate resolves it once through
	 * ColorResolver, and the share fallbacks pass it back to ColorResolver.
	 */
	int colorTheme = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both tints start equal and are replaced by applyThemeColors; activeColor marks enabled
	 * controls and modes that are on, inactiveColor marks shuffle and repeat when they are off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * These visibility flags are only read in this class, so every optional context-menu entry and
	 * the pinned share action are offered.
	 */
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareAction = true;
	/**
	 * Holds the display rotation read in onCreate; it stays -1 if no default display is returned.
	 */
	private int displayRotation = -1;

	/**
	 * Context-menu items carry their action in the group id and the playlist row in the item id,
	 * and onContextItemSelected switches on the group to pick the action and uses the item id as
	 * the position.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE_TRACK = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD = 11;
	private static final int MENU_GROUP_DOWNLOAD_WITHOUT_AUTOPLAY = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_TRACK = 14;
	private static final int MENU_GROUP_SET_CURRENT_TRACK = 15;
	private static final int MENU_GROUP_PAUSE_IF_CURRENT = 16;
	private static final int MENU_GROUP_STOP_IF_CURRENT = 17;
	private static final int MENU_GROUP_SET_NOT_FOR_OFFLINE = 18;
	private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

	/**
	 * Builds the key by lowercasing a fixed word and appending a suffix: "Audio" becomes "audio",
	 * then "_" and "event" give "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_" + "event";
	}

	/**
	 * The pending type (1 ringtone, 2 notification, 3 alarm) doubles as the permission request
	 * code, and the position is the playlist row; -1 in either means nothing is pending, and every
	 * outcome of the permission flow resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionPosition = -1;

	/**
	 * Stores the request before any prompt, because the grant or denial arrives later in
	 * onRequestPermissionsResult, which only receives the request code. If storage access is
	 * already granted, the ringtone is set at once; otherwise a rationale dialog or the system
	 * prompt comes first.
	 */
	private void requestFilePermission(int type, int position) {
		pendingPermissionType = type;
		pendingPermissionPosition = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The stored type is used as the request code so that
									// onRequestPermissionsResult can map 1, 2 or 3 back to the
									// matching RingtoneManager type.
									ActivityCompat.requestPermissions(Audio243431.this,
											new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Declining clears the pending request so that a later
									// permission result or settings return cannot act on a stale
									// row.
									pendingPermissionType = -1;
									pendingPermissionPosition = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionPosition = -1;
					}
				});
			} else {
				// No rationale is needed, so the system prompt is shown straight away, again with
				// the type as the request code.
				ActivityCompat.requestPermissions(this,
						new String []{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			// The permission is already held, so the type is mapped to its RingtoneManager
			// constant here; a type outside 1 to 3 sets nothing but still clears the pending state
			// below.
			switch (type) {
			case 1:
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionType = -1;
			pendingPermissionPosition = -1;
		}
	}

	/**
	 * Handles only request codes 1 to 3 issued by requestFilePermission and acts only when the
	 * first result is granted; an empty results array, which a cancelled request yields, is
	 * treated as a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Cleared for every request code, including those passed to super, so one pending ringtone
		// request can be consumed at most once.
		pendingPermissionType = -1;
		pendingPermissionPosition = -1;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestSettingsPermission. The result
	 * code is not used; canWriteSettings is checked again instead, and if writing is now allowed
	 * the flow continues to the storage-permission step with the remembered type and row.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionPosition != -1) {
					requestFilePermission(pendingPermissionType, pendingPermissionPosition);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionPosition = -1;
			}
		}
		// Called for every request code, so results meant for the base activity still reach it.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * First step of the two-step ringtone flow when the app may not yet write system settings.
	 * Confirming the dialog opens the system screen, and the answer comes back through
	 * onActivityResult under request code 50.
	 */
	private void requestSettingsPermission(int type, int position) {
		pendingPermissionType = type;
		pendingPermissionPosition = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI points the settings screen at this app's own entry.
							intent.setData(Uri.parse("package:com.Velmerel.Velmerel"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionPosition = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionPosition = -1;
			}
		});
	}

	/**
	 * Settings.System.canWrite only exists from API 23, so earlier versions report true and the
	 * write-settings step is skipped.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager is treated as a phone; only a device reporting PHONE_TYPE_NONE
	 * counts as non-phone, which hides the ringtone menu entry and refuses the ringtone type in
	 * setAsRingtone.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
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

	/**
	 * Ignores every broadcast unless isPlayingCurrentPlaylist holds, so playback of a different
	 * playlist never changes this screen's controls; otherwise it dispatches on the action.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.Velmerel.Velmerel.broadcast.STATE_CHANGED".equals(action)) {
					// The state arrives as an enum name; PlaybackState.of returns null for a name
					// it does not know, and the broadcast is then dropped before any UI change.
					String stateName = intent.getStringExtra("com.Velmerel.Velmerel.extra.STATE");
					intent.getIntExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState newState = AudioService.PlaybackState.of(stateName);
					if (newState == null) {
						return;
					}
					switch (newState) {
					// A new track is being prepared: its now-playing text is shown, the pause
					// button appears, blinking stops and progress restarts at 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// The title is blanked unless it already reads the no_track string, so a
					// screen that says there is no track keeps saying so.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// updateSeekBar reloads the duration and position and restarts the one-second
					// progress updater, which stops itself while not playing.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					// While paused the current-time label blinks through progressRunner; the other
					// states call stopTimeBlink to end it and leave the label visible.
					case Paused:
						updatePlayPauseButtons(false);
						if (progressRunner != null) {
							progressRunner.start();
						}
						break;
					default:
						break;
					}
					// Every handled state change redraws all rows, since row content can depend on
					// the playback state.
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position is applied straight to the seek bar, whose maximum
						// updateSeekBar set from the service's duration, and is formatted for the
						// current-time label.
						int position = intent.getIntExtra("com.Velmerel.Velmerel.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.Velmerel.Velmerel.extra.NOW_PLAYING_TEXT");
					// Missing or empty text shows the no_track string. Non-empty text is blanked
					// while the service is stopped, unless the label already shows no_track, which
					// matches how the Stopped state treats the title.
					if (nowPlaying != null && nowPlaying.length() != 0) {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					} else {
						nowPlaying = getString(R.string.no_track);
					}
					setTrackTitle(nowPlaying);
				} else if (!"com.Velmerel.Velmerel.broadcast.TRACK_CHANGED".equals(action)
						&& "com.Velmerel.Velmerel.broadcast.ERROR".equals(action)) {
					// Only the ERROR action passes this condition; its message replaces the title
					// when one is present.
					String errorMessage = intent.getStringExtra("com.Velmerel.Velmerel.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * progressRunner may stop while the label is hidden mid-blink, so the label is forced visible
	 * afterwards.
	 */
	private void stopTimeBlink() {
		if (progressRunner != null && currentTimeView != null) {
			progressRunner.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * onStop nulls the cached seek bar, so it is looked up again before being reset.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Stores the first fully visible row under listIndex in this activity's private preferences;
	 * -1, returned when no row is fully visible, is stored as 0. refreshList scrolls back to it.
	 * The playlist's player-state name and current index are stored too, and commit writes
	 * synchronously because this runs from onPause.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						int currentIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Reads the mode from the shared "AudioActivity" preferences file that setShuffleMode writes,
	 * defaulting to SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name the enum
	 * lacks. The fallback chain through the playlist and the service is reached only when no
	 * preferences object is returned.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode savedMode = null;
		SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			savedMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (savedMode == null) {
			if (playlist != null) {
				savedMode = playlist.shuffleMode;
			} else if (audioService != null) {
				savedMode = audioService.getShuffleMode();
			} else {
				savedMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return savedMode;
	}

	/**
	 * Same scheme as getSavedShuffleMode, for the REPEAT_MODE key with OFF as the default;
	 * setRepeatMode writes this key.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode savedMode = null;
		SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			savedMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (savedMode == null) {
			if (playlist != null) {
				savedMode = playlist.repeatMode;
			} else if (audioService != null) {
				savedMode = audioService.getRepeatMode();
			} else {
				savedMode = Playlist.RepeatMode.OFF;
			}
		}
		return savedMode;
	}

	/**
	 * True only when both the service and a local playlist exist and isSameAs matches them;
	 * playback state is not consulted. Most UI updates and the prev/next routing are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	// Hands the newly loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens until both the service and a new playlist exist, and the service's own
		// playlist is only inspected when it has one.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.validate();
				// When the service's playlist is isEqualTo the screen's previous playlist the
				// index search is skipped; otherwise the method returns without handing anything
				// over unless the service's playlist isSameAs the new one.
				if (!currentPlaylist.isEqualTo(playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is kept only if the item there matches the service's
					// current item; otherwise the current item is looked up in the new list, first
					// by indexOf and then by URI. For example, if that item now sits at row 5 of
					// the reloaded list, index becomes 5.
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's own current
					// index untouched.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so the new playlist reports the same state
				// as the one it replaces.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// The service gets the new playlist even when it had none, and its start index is
			// reset to 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Receives the manager's results for LOAD, EXPAND and SAVE requests. Load and expand both swap
	 * in the manager's current playlist, reapply the saved modes, sync it to the service and
	 * redraw the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean refreshService = false;
			String action = intent.getAction();

			if ("com.Velmerel.Velmerel.Audio243431.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the local playlist is replaced, because it must compare the
				// service's playlist with the playlist this screen had before the broadcast.
				refreshService = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				// The saved modes override whatever modes the loaded playlist carries, so the
				// user's last shuffle and repeat choices survive a reload.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio243431_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					// Sends the merged playlist back to the manager with a SAVE request.
					savePlaylistFile();

					// Hands over the new playlist again when the service had no playlist or held
					// this screen's earlier one.
					if (refreshService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// If the service is paused on this playlist, the current-time blink is
					// restarted.
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (progressRunner != null) {
							progressRunner.start();
						}
					}
				}
			} else if ("com.Velmerel.Velmerel.Audio243431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When loading yields no playlist, the list is rebuilt by expanding the resource
				// arrays instead.
				expandPlaylist();
			} else if ("com.Velmerel.Velmerel.Audio243431.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as the loaded case but without a SAVE request, since expandPlaylist
				// already asked the manager to save after expanding.
				refreshService = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio243431_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					if (refreshService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The refresh spinner is hidden even when the manager has no playlist to hand
				// over.
				hideRefreshAction();
			} else if ("com.Velmerel.Velmerel.Audio243431.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.Velmerel.Velmerel.Audio243431.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as an enum name and valueOf throws for an unknown name; only
				// ERROR_EXPANDING triggers an action, hiding the refresh spinner.
				String statusStr = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * bindingService is set when a bind is requested so onStart does not issue a second bind
	 * before the connection arrives; it stays set after connecting, and onStop clears both flags.
	 */
	private boolean serviceBound = false;
	private boolean bindingService = false;
	/**
	 * Cached views are looked up lazily; onStop nulls seekBar and titleView, and a null titleView
	 * also tells updateSeekBar to rewrite the title from the service.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The last text given to setTrackTitle, kept even when the view is missing, saved with the
	 * instance state and compared with the no_track string.
	 */
	private String statusText;
	private boolean resumed;
	/**
	 * When set, the next service connection or refreshList plays track 0 and clears it; onCreate
	 * resets it to false.
	 */
	private boolean restorePending;
	/**
	 * Records a refresh-spinner request made before the menu item existed, so onCreateOptionsMenu
	 * can show it once the menu is built.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu; it is only set for playlists that the manager
	 * expands.
	 */
	private boolean refreshNeeded;
	/**
	 * True when the manager produces the playlist; onRestart and onStop only reload or save
	 * through the manager in that case.
	 */
	private boolean playlistExpandable;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null whenever the menu has no refresh item, in which case show and hide only track
	 * progressPending.
	 */
	private MenuItem refreshItem;

	/**
	 * The screen's playlist; on service connection it may be replaced by the service's own
	 * instance when the two match.
	 */
	private Playlist playlist;
	/**
	 * On connection, takes the service from the binder's weak reference, updates the controls and
	 * reconciles the playlists: an empty service receives this screen's list with autoplay off,
	 * and a matching one is adopted so both share one object. A service holding a different
	 * non-empty playlist is left alone.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			updateSeekBar();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (progressRunner != null) {
					progressRunner.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(currentPlaylist)) {
					// Adopting the service's instance means later index and mode changes act on
					// the same object the service plays from, and the adapter is pointed at it
					// too.
					playlist = currentPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}

				if (restorePending) {
					playTrackAt(0);
					restorePending = false;
				}
			}

			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Selects this screen's cache data file on the service, then starts a fresh CacheStateTask
	 * that reconciles cache records with files on disk and with the playback state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			String dataFileName = "Audio243431_cache.dat";

			cacheService.selectCache(dataFileName);
			cacheTask = new CacheStateTask();
			cacheTask.activity = Audio243431.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears cacheBound and cacheServiceRef; the cacheService field keeps its reference.
			cacheBound = false;
			cacheServiceRef = null;
		}
	};

	private boolean blinkOn = false;
	/**
	 * Each run of the timer's runnable flips blinkOn and shows or hides the current-time label, so
	 * the label alternates between visible and invisible while the timer runs.
	 */
	private BlinkTimer progressRunner = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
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

	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread; the track-info code uses it to move work off task callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Reposts itself through the seek bar every 1000 ms while the service reports playing, so the
	 * chain ends on its own once playback stops. A position of -1 is passed through to the bar,
	 * which clamps progress to its range, and the label shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
            int position;

            if (audioService != null) {
				if (seekBar != null) {
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The music-controls stub is inflated before any button is looked up, because the buttons live
	 * in that layout. Saved state is restored before the playlist source is chosen, since it
	 * decides the maximum file age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio243431_activity_title);

		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID as the inflated id, the inflated root keeps the id given in its own
			// layout.
			musicControls.setInflatedId(View.NO_ID);
			View controls = musicControls.inflate();
			if (controls == null) {
				musicControls.setVisibility(View.GONE);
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

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recycler = (RecyclerView)findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (colorTheme == -1) {
			colorTheme = ColorResolver.resolve(this);
		}

		// True when a track-info fetch or dialog was active before recreation; the playlist load
		// then asks for a maximum age of 0.
		boolean needRestoreTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The keys must match those written in onSaveInstanceState exactly.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			needRestoreTrackInfo = (gettingTrackInfo != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		restorePending = false;
		// When the manager is neither loading nor expanding, an expandable playlist is requested
		// from the saved file with a maximum age of 86400000 ms, one day, or 0 while restoring
		// track info; a fixed playlist is built here from the four resource arrays and shown at
		// once.
		if (!Audio243431_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio243431_track_types,
					R.array.Audio243431_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist(!showingTrackInfo && !needRestoreTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This key names the playlist in both the inline build and expandPlaylist, so both
				// produce playlists with the same key.
				builder.key = "Audio243431/playlist_723709_591227_243431";
				Playlist.PlaylistBuilder trackBuilder = builder.withResources(this,
						R.array.Audio243431_track_files,
						R.array.Audio243431_track_titles,
						R.array.Audio243431_track_descriptions,
						R.array.Audio243431_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getSavedShuffleMode();
				trackBuilder.repeatMode = getSavedRepeatMode();
				trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
			}
		} else {
			// The manager is busy, so its result will arrive as a broadcast. Only a fresh start
			// recomputes the expandable flags; a recreated screen keeps the restored ones, and the
			// spinner is shown while an expand is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio243431_track_types,
						R.array.Audio243431_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio243431_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContainer = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdManager.load(this, adContainer);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing -1 makes applyThemeColors take its colors from the toolbar theme until a swatch
		// arrives.
		applyThemeColors(-1);
	}

	/**
	 * Mirrors the keys read in onCreate. The dialog's scroll offset is read from the live view
	 * only while the info dialog is showing; otherwise no scroll key is written and onCreate falls
	 * back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (gettingTrackInfo != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					int scrollY = scrollView.getScrollY();
					trackInfoScrollY = scrollY;
					savedInstanceState.putInt("TrackInfoScrollY", scrollY);
				}
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Rechecks the submenu each time the menu opens so it reflects the saved modes; any shuffle
	 * mode other than SEQUENTIAL checks the "on" item, and an unmatched repeat mode falls to OFF.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				MenuItem menuItem = shuffleMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int itemId;
				switch (repeatMode) {
				default:
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				}
				MenuItem menuItem = repeatMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The share item is pinned to the toolbar or removed. The refresh item is kept, and captured
	 * for showRefreshAction, only when refreshNeeded; a spinner request made earlier is replayed
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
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
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise the request is
	 * remembered in progressPending for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * progressPending is cleared even without a menu item, so a spinner hidden before the menu
	 * exists is not shown later.
	 */
	void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Asks the manager to load the playlist file, passing the maximum age in milliseconds; the
	 * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.Velmerel.Velmerel.Audio243431.PlaylistManager.action.LOAD", null,
				this, Audio243431_PlaylistManager.class);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243431_playlist.json");
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Seeds the manager's static current playlist with an empty build that carries this screen's
	 * key, source, modes and class name, then asks it to expand the four resource arrays and save
	 * afterwards. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.Velmerel.Velmerel.Audio243431.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio243431_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio243431/playlist_723709_591227_243431";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.className = getClass().getName();
		Audio243431_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio243431_track_files);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio243431_track_titles);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio243431_track_descriptions);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio243431_track_types);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243431_playlist.json");
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * The playlist reaches the manager through its static holder, set just before the SAVE intent
	 * starts, not through an intent extra.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.Velmerel.Velmerel.Audio243431.PlaylistManager.action.SAVE", null,
				this, Audio243431_PlaylistManager.class);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243431_playlist.json");
		Audio243431_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
	 * saved by savePlaylistState. With restorePending set it plays track 0 when the service is
	 * stopped, or paused on a different playlist; the condition groups as stopped || (paused &&
	 * not current).
	 */
	void refreshList() {
		if (recycler != null) {
			if (recycler.getAdapter() == null) {
				recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio243431));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (restorePending && playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrackAt(0);
				}
				restorePending = false;
			}
		}
	}

	/**
	 * An argument of -1 takes the active color from the toolbar theme's text color; any other
	 * value is used as given. The inactive color comes from ThemeUtils.getInactiveColor when a
	 * toolbar theme exists and otherwise equals the active one. Views are looked up afresh here
	 * rather than through the cached fields.
	 */
	private void applyThemeColors(int titleBarColor) {
		if (titleBarColor == -1) {
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				activeColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			activeColor = titleBarColor;
		}

		int alphaActiveColor = activeColor;
		inactiveColor = activeColor;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme),
					alphaActiveColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}

		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}

		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator switch them to active when a mode is on.
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int titleBarTextColor) {
		// A swatch of -1 means none is available, so the controls' background is only changed for
		// a real color; the controls are recolored in both cases.
		if (swatch != -1) {
			toolbarColor = swatch;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(titleBarTextColor);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists react to a restart: an EXPANDED status repeats the expand, a
		// SAVED status reloads the file with a one-day maximum age, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Audio243431_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		return analyticsHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	protected void onUserLeaveHint() {
	}

	/**
	 * Saving on every pause keeps the list position and current track for refreshList and later
	 * launches.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		resumed = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		resumed = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds both services and registers the three receivers, each behind a guard so repeated
	 * starts do not bind or register twice; onStop undoes each. updateSeekBar runs at the end with
	 * whatever service reference is already held.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindingService) {
			bindingService = true;
			Intent intent = new Intent("com.Velmerel.Velmerel.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
			bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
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
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Velmerel.Velmerel.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Velmerel.Velmerel.Audio243431.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Velmerel.Velmerel.Audio243431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Velmerel.Velmerel.Audio243431.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Velmerel.Velmerel.Audio243431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Velmerel.Velmerel.Audio243431.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * A manager-produced playlist is saved first unless the manager is already saving or
	 * expanding. Then the cache task is cancelled, services unbound, receivers unregistered,
	 * blinking stopped with the label left visible, and cached views nulled so the next start
	 * looks them up and rewrites the title.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio243431_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playlistConnection);
			serviceBound = false;
			bindingService = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (progressRunner != null) {
			progressRunner.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		// Cancels any running track-info task and drops the service reference, the only place
		// audioService is cleared.
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Fills the info dialog from the trackInfo fields; each optional section (artist, album,
		// year, stream status, description) hides its heading, divider and text when its value is
		// null or empty.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView text;
				View heading;
				View line;

				TextView trackTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (trackTitleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						trackTitleView.setText(trackInfoTitle);
					} else {
						trackTitleView.setText(getString(R.string.track_has_no_title));
					}
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the newly set description has
							// been laid out; scrolling earlier could be limited by the old content
							// height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_WAITING_FOR_TRACK) {
			// The waiting dialog starts the metadata fetch. Live streams use MetadataFetchTask,
			// except when the uri equals lastBadHtml, which shows empty stream info at once. Other
			// items use AssetInfoTask or FileInfoTask.
			final AudioItem item = gettingTrackInfo;
			// A null item posts the error runnable instead of starting any task.
			if (item != null) {
				if (item.stream.isLive()) {
					if (hasNewHtml(item.uri)) {
						gettingTrackInfo = item;
						MetadataFetchTask.LoadListener shoutcastListener = new Audio243431MetadataListener(this, item);
						MetadataFetchTask task = new MetadataFetchTask(shoutcastListener);
						trackInfoTask = task;
						task.execute(new String[]{ item.uri });
					} else {
						showShoutcastInfo(item, ShoutcastInfo.empty());
					}
				} else {
					gettingTrackInfo = item;
					TrackInfoListener listener = new Audio243431TrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String fileName = item.uri;
							String folderPath = playlist != null ? playlist.folder : null;
							// Asset items are opened under the playlist's folder: folder "music"
							// and uri "a.mp3" open "music/a.mp3", while a null or empty folder
							// opens the uri as it is.
							String path = (folderPath != null) && !"".equals(folderPath)
									? folderPath + "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Audio243431TrackInfoFallback(this, item));
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{ item.uri });
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Audio243431TrackInfoError(this));
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio243431_activity_title);
	}

    /**
     * Appends whichever of artist, album and year exist in parentheses after a non-empty title,
     * and adds the URI for remote items: title "T", artist "A", year "Y" gives "T (A, Y)". Without
     * a title the URI alone is used, or "" if there is none, and the result is always wrapped in
     * the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String title;
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                String uriString = item.uri;
                if (uriString != null && uriString.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        } else {
            title = "";
        }
        title = getString(R.string.listening_to, title);
        return title;
    }

	/**
	 * Only the three RingtoneManager types used by this screen have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName;
		switch (ringtoneType) {
		default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeName = getString(R.string.alarm_sound);
			break;
		}
		return ringtoneTypeName;
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the position is valid, the item
	 * is not a live stream, and for the ringtone type that the device is a phone; each failure
	 * shows a toast. Success hands item, folder and type to SetRingtoneService. A position of -1
	 * gives the could-not-get-item toast.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.stream.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						// Non-phone devices may still set notification and alarm sounds; only the
						// ringtone type is refused.
						if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * statusText is recorded even when the view cannot be found, so the text can be saved and
	 * restored; the view is cached after the first lookup.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		TextView titleView = this.titleView;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
			this.titleView = titleView;
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setTotalTimeText(String text) {
		TextView totalTimeView = this.totalTimeView;
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
			this.totalTimeView = totalTimeView;
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		TextView currentTimeView = this.currentTimeView;
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
			this.currentTimeView = currentTimeView;
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Null or empty messages are ignored; one Toast is created and reused, so each new message
	 * updates its text instead of creating another Toast.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * dismissing with back or outside touches goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The mode must be non-null, because switching on a null enum throws. SEQUENTIAL and unknown
	 * modes reset the icon with the inactive tint; SHUFFLE only retints with the active color and
	 * keeps the current icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
			default:
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both ending with the active tint; the mode must be non-null.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			default:
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this,
						R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the local current index, then takes the row's item from the adapter. Only when that
	 * item and the service both exist does it hand over the whole playlist with autoplay off and
	 * send the play action with TRACK_INDEX. The title view is dropped so updateSeekBar rewrites
	 * the title, and the same intent binds the service if it is not bound.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", index);
			startService(intent);
			this.titleView = null;
			if (!serviceBound) {
				bindingService = true;
				bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Applies the mode to the local and the service playlist. When the service's list already has
	 * the same order as the shuffled local list, for example when both fields hold one object, it
	 * is not shuffled a second time. The choice is stored under PLAYLIST_MODE for
	 * getSavedShuffleMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist =
				audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null || !audioServicePlaylist.hasSameOrder(playlist))) {
				audioServicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The service, the local playlist, the indicator and the REPEAT_MODE preference are all
	 * updated, so getSavedRepeatMode and the options menu agree with the new mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Looks the seek bar up on every call and enables it only while this screen's playlist is the
	 * service's. The maximum is the duration, and -1 for position or duration shows 0:00. The
	 * progress updater starts when the service is playing, and the play/pause buttons follow the
	 * service.
	 */
	private void updateSeekBar() {
		SeekBar seekBar = (SeekBar)findViewById(R.id.seekbar);
		this.seekBar = seekBar;
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (titleView == null) {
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
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when playing is true and this
	 * screen's playlist is the service's.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingCurrentFolder = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingCurrentFolder) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingCurrentFolder) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int buttonId = view.getId();
			// Play hands the whole playlist to the service and starts the local current index, or
			// 0 when there is no playlist.
			if (buttonId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					Intent intent = new Intent(audioService.getPlayAction(), null,
							Audio243431.this,
							audioService.getClass());
					intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", index);
					intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (buttonId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							Audio243431.this,
							audioService.getClass());
					startService(intent);
				}
			} else if (buttonId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							Audio243431.this,
							audioService.getClass());
					startService(intent);
				}
			} else if (buttonId == R.id.prev) {
				// Prev and next go to the service only while it holds this playlist; otherwise
				// they just move the local cursor and redraw the rows, so no playback starts.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							Audio243431.this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter =
								this.recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (buttonId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							Audio243431.this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (buttonId == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two modes, starting from the saved mode
				// rather than the playlist field.
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				String stringId = null;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					stringId = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					stringId = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(shuffleMode, stringId);
			} else if (buttonId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
				// step with its own toast.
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
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handledEvent = false;
		int itemId = item.getItemId();
		if (itemId == R.id.refresh) {
			handledEvent = true;

			// The list position is saved before the re-expand, so refreshList can scroll back to
			// it when the expanded playlist arrives.
			savePlaylistState();
			expandPlaylist();

			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		} else if (itemId == R.id.stop) {
			handledEvent = true;

			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						Audio243431.this,
						audioService.getClass());
				startService(intent);
			}
		} else if (itemId == R.id.goto_current_track) {
			handledEvent = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (itemId == R.id.shuffle_mode_on) {
			// The shuffle items leave handledEvent false, so the result comes from super after the
			// mode has been changed.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (itemId == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (itemId == R.id.repeat_mode_off) {
			// The repeat items change nothing without a playlist and then fall through to super.
			if (playlist != null) {
				handledEvent = true;

				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				handledEvent = true;

				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				handledEvent = true;

				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
		} else if (itemId == R.id.share) {
			handledEvent = true;

			String title = "";

			// With a service track, the text is listening_to wrapped around the now-playing text,
			// blank when that text is empty or equals no_track, and the URI is appended for remote
			// items; otherwise it is built from the local current item.
			if (audioService != null && audioService.hasTrack()) {
				title = audioService.getNowPlayingText();
				if (title == null || (title.length() == 0) || (title.equals(getString(R.string.no_track)))) {
					title = "";
				} else {
					title = getString(R.string.listening_to,
							title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += currentItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					title = buildTrackLabel(currentItem);
				}
			}
			// If no label could be built, the text falls back to listening_to formatted with the
			// ColorResolver.resolve result.
			if (title.length() == 0) {
				title = getString(R.string.listening_to,
						ColorResolver.resolve(this, this.colorTheme));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(intent);
		}

		return handledEvent || super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, as the adapter may report for a row no longer bound, are ignored.
		if (position >= 0) {
			playTrackAt(position);

			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Every item gets the row position as its item id so onContextItemSelected can find the track;
	 * the ringtone entry needs a phone device, and the cache entries need a cacheable item that is
	 * not a live stream.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneItem && isPhoneDevice()) {
				menu.add(MENU_GROUP_RINGTONE, position,
						0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationItem) {
				menu.add(MENU_GROUP_NOTIFICATION, position,
						0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmItem) {
				menu.add(MENU_GROUP_ALARM, position,
						0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareItem) {
				menu.add(MENU_GROUP_SHARE_TRACK, position, 0,
						R.string.audio_context_menu_share);
			}
			if (item != null && item.isCacheable() && !item.stream.isLive()) {
				menu.add(MENU_GROUP_DOWNLOAD_WITHOUT_AUTOPLAY, position, 0, R.string.audio_context_menu_download);
				menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(MENU_GROUP_DELETE_FROM_CACHE, position, 0, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		// Items without a row id are left to the base class.
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}

		boolean currentIsSelected;
		switch (menuItem.getGroupId()) {
		// Ringtone, notification and alarm map to types 1, 2 and 3, and go through the
		// write-settings step first when canWriteSettings is false.
		case MENU_GROUP_RINGTONE:
			if (showRingtoneItem) {
				if (canWriteSettings()) {
					requestFilePermission(1, itemId);
				} else {
					requestSettingsPermission(1, itemId);
				}
			}
			break;
		case MENU_GROUP_NOTIFICATION:
			if (showNotificationItem) {
				if (canWriteSettings()) {
					requestFilePermission(2, itemId);
				} else {
					requestSettingsPermission(2, itemId);
				}
			}
			break;
		case MENU_GROUP_ALARM:
			if (showAlarmItem) {
				if (canWriteSettings()) {
					requestFilePermission(3, itemId);
				} else {
					requestSettingsPermission(3, itemId);
				}
			}
			break;
		case MENU_GROUP_SHARE_TRACK:
			if (showShareItem) {
				Intent intent;
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						String label = buildTrackLabel(item);
						String shareText = label.length() == 0
								? getString(R.string.listening_to, ColorResolver.resolve(this, colorTheme))
								: label;
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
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
		case MENU_GROUP_DOWNLOAD:
			if (playlist != null) {
				AudioItem item = playlist.getItem(itemId);
				// The bound-service path passes true as the last argument, and the intent fallback
				// sets AUTOPLAY true; the without-autoplay group below passes false in both paths.
				if (item != null && item.isCacheable() && !item.stream.isLive()) {
					if (cacheService != null) {
						cacheService.downloadItem(item.uri, false, true);
					} else {
						Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI",
								item.uri);
						intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", true);
						startService(intent);
					}

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			break;
		case MENU_GROUP_DOWNLOAD_WITHOUT_AUTOPLAY:
			if (playlist != null) {
				AudioItem item = playlist.getItem(itemId);
				if (item != null && item.isCacheable() && !item.stream.isLive()) {
					if (cacheService != null) {
						cacheService.downloadItem(item.uri, false, false);
					} else {
						Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI",
								item.uri);
						intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case MENU_GROUP_CANCEL_DOWNLOAD:
			if (playlist != null && cacheService != null) {
				AudioItem item = playlist.getItem(itemId);
				if (item != null) {
					cacheService.cancelDownload(item.uri);
				}
			}
			break;
		case MENU_GROUP_PLAY_TRACK:
			playTrackAt(itemId);

			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			break;
		case MENU_GROUP_SET_CURRENT_TRACK:
			playTrackAt(itemId);

			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			break;
		case MENU_GROUP_PAUSE_IF_CURRENT:
			// Pause and stop are sent only when the row is the current index of the playlist the
			// service is playing.
			currentIsSelected =
					audioService != null &&
							playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemId);
			if (currentIsSelected) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPauseAction(), null,
						Audio243431.this,
						audioService.getClass());
				startService(intent);
			}
			break;
		case MENU_GROUP_STOP_IF_CURRENT:
			currentIsSelected =
					audioService != null &&
							playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemId);
			if (currentIsSelected) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getStopAction(), null,
						Audio243431.this,
						audioService.getClass());
				startService(intent);
			}
			break;
		case MENU_GROUP_SET_NOT_FOR_OFFLINE:
			if (audioService != null && playlist != null) {
				// For the current item the service is also rewound to 0; a size of 0 is recorded
				// for the item's URI, and the rows redraw only if something changed.
				currentIsSelected =
						playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(itemId);
				boolean changed = false;
				if (currentIsSelected) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(itemId), 0);
					}
					changed = true;
				} else {
					if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(itemId), 0);
						changed = true;
					}
				}
				if (changed) {
					RecyclerView.Adapter adapter = this.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case MENU_GROUP_DELETE_FROM_CACHE:
			if (playlist != null) {
				AudioItem item = playlist.getItem(itemId);
				if (item != null) {
					if (cacheService != null) {
						cacheService.deleteItem(item.uri);
					} else {
						Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DELETE",
								null, this.getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI",
								item.uri);
						startService(intent);
					}
				}
			}
			break;
		case MENU_GROUP_TRACK_INFO:
			if (playlist != null) {
				AudioItem item = playlist.getItem(itemId);
				if (item != null) {
					// Both branches record the item and open the waiting dialog; onPrepareDialog
					// then chooses the fetch task by stream type.
					if (item.stream.isLive()) {
						gettingTrackInfo = item;
						showDialog(DIALOG_WAITING_FOR_TRACK);
					} else {
						gettingTrackInfo = item;
						showDialog(DIALOG_WAITING_FOR_TRACK);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * These ids drive the managed-dialog calls showDialog and removeDialog and must match the
	 * cases in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_WAITING_FOR_TRACK = 3;
	private static final int DIALOG_TRACK_INFO = 2;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_WAITING_FOR_TRACK:
				// Cancelling the waiting dialog cancels the fetch and removes the dialog, so the
				// next showDialog builds it again; with no task running the cancel does nothing
				// extra.
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);
				((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_WAITING_FOR_TRACK);
						}
						}});
				break;
			case DIALOG_TRACK_INFO:
				// The info view is inflated once per dialog creation and kept in trackInfoView so
				// onPrepareDialog and onSaveInstanceState can reach its fields and scroll view.
				trackInfoView = LayoutInflater.from(this).
						inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear showingTrackInfo, so saved state no
								// longer asks for the dialog to be restored.
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Values shown by the info dialog; they are filled before it is shown and saved across
	 * recreation so a rotated dialog shows the same content.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * May be called from a task callback, so the task references are cleared at once and the
	 * dialog work is posted to the UI thread: the waiting dialog is removed, fields filled, scroll
	 * reset to the top and the info dialog shown.
	 */
	void showShoutcastInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		gettingTrackInfo = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_WAITING_FOR_TRACK);
					fillShoutcastInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * A null info or the ShoutcastInfo.empty() instance, compared by reference, gives only the
	 * item title and no stream section. Otherwise the song title follows two line breaks (title
	 * "R", song "S" gives R, a blank line, then S), and the stream section lists online status,
	 * current and unique listeners, peak, maximum and bitrate.
	 */
	private void fillShoutcastInfo(AudioItem item, ShoutcastInfo info) {
		if (info != null && info != ShoutcastInfo.empty()) {
			String newLine = System.getProperty("line.separator");
			String streamTitle = info.getSongTitle();
			if (streamTitle.length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + streamTitle;
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) :
					getString(R.string.metadata_status_offline)) + newLine +
					getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners) + newLine +
					getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
					getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
					getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are blanked so onPrepareDialog hides those sections for streams;
		// the description comes from the playlist item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Volatile so a write made on another thread is seen by the UI thread when hasNewHtml compares
	 * it.
	 */
	volatile String lastBadHtml;
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;

	/**
	 * Returns false for a null URI or one equal to lastBadHtml, which sends a live item straight
	 * to the empty-info dialog instead of a fetch.
	 */
	private boolean hasNewHtml(String uriString) {
		return (uriString != null && !uriString.equals(lastBadHtml));
	}

	/**
	 * Runs over the playlist in the background, reading the activity's fields directly, and
	 * reports whether any cache record changed so onPostExecute can redraw the rows on the UI
	 * thread.
	 */
	final class CacheStateTask extends AsyncTask {
		Audio243431 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			Playlist playlist = activity.playlist;
			AudioCacheService cacheService = activity.cacheService;

			if (playlist != null && cacheService != null) {
				boolean storageReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
				boolean downloadAllowed = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean thisIsTheCurrentFolder = playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem;
					// Outside the service's current folder the current item is AudioItem.empty(),
					// and the checks below also require thisIsTheCurrentFolder before treating an
					// item as current.
					if (thisIsTheCurrentFolder) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					boolean fileExists;
					File f;
					int count = playlist.size();

					for (int i = 0; i < count; ++i) {
						// Checked per item so the cancel(true) from onStop ends the loop at the
						// next item.
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);

						if (item != null) {
							String itemUriString = item.uri;

							boolean itemIsCurrent = item.isSameAs(currentItem);

							if (cacheService.hasItem(itemUriString)) {
								CacheItem cacheItem = cacheService.getItem(itemUriString);

								if (cacheItem.available) {
									fileExists = false;
									// If storage is not mounted, fileExists stays false and every
									// item marked available is marked unavailable.
									if (storageReady) {
										if (activity.cacheService != null) {
											if (itemUriString != null && itemUriString.length() > 0) {
												String itemFileName =
														activity.cacheService.getItemFilePath(itemUriString);
												f = new File(itemFileName);
												fileExists = f.exists();
											}
										}
									}

									if (!fileExists) {
										cacheService.setItemAvailable(itemUriString, false);
										changed = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading only when the network allows it
								// and the item is cacheable and not live; PLAYING or STREAMING
								// records for anything other than the current item are reset to
								// STOPPED.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.stream.isLive()) {
										cacheService.downloadItem(item.uri, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									if (!thisIsTheCurrentFolder || !itemIsCurrent) {
										cacheService.setItemStatus(itemUriString, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current item's record then follows the service: streaming gives
							// STREAMING, other playback PLAYING, and paused PAUSED.
							if (thisIsTheCurrentFolder && itemIsCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheService.setItemStatus(itemUriString,
												CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										cacheService.setItemStatus(itemUriString,
												CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									cacheService.setItemStatus(itemUriString,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file-availability check runs; playback-related
					// records are left as they are.
					int count = playlist.size();

					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uriString = item.uri;

							if (cacheService.hasItem(uriString)) {
								CacheItem cacheItem = cacheService.getItem(uriString);

								if (cacheItem.available) {
									boolean fileExists = false;
									if (storageReady) {
										if (activity.cacheService != null) {
											if (uriString != null && uriString.length() > 0) {
												String itemFileName =
														activity.cacheService.getItemFilePath(uriString);
												File f = new File(itemFileName);
												fileExists = f.exists();
											}
										}
									}

									if (!fileExists) {
										cacheService.setItemAvailable(uriString, false);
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
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// A cancelled task does not redraw, and nothing is redrawn when no record changed.
			if (!isCancelled()) {
				if (changed) {
					if (activity.recycler != null) {
						RecyclerView.Adapter adapter = activity.recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}
