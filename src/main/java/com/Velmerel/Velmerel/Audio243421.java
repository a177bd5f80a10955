/*
 * Runs a screen that lists a fixed set of audio tracks, plays them through a bound AudioService
 * and manages their downloads through a bound AudioCacheService. The playlist is built straight
 * from resource arrays, or, when it is expandable, it comes from Audio243421_PlaylistManager. That
 * manager is driven by intents and answers with broadcasts that PlaylistManagerReceiver handles.
 * Both services are bound and three receivers registered in onStart and released in onStop, so any
 * code that uses a service must cope with a null reference outside that window. Shuffle and repeat
 * modes live in shared preferences and are pushed to both the local and the service playlist.
 * Track details are fetched by background tasks behind dialog 3 and shown in dialog 2, and the
 * fetched fields are kept on the activity so they survive recreation.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import java.lang.ref.WeakReference;

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so every user action on the list or the controls
 * lands in one of its callbacks.
 */
public class Audio243421 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * A value of -1 means not yet resolved; onCreate replaces it with ColorResolver.resolve(this)
	 * only while it is still -1.
	 */
	int themeColor = -1;
	private int toolbarColor;
	/**
	 * When true, onServiceConnected and refreshAdapter start track 0 and then clear the flag;
	 * onCreate resets it to false on every creation.
	 */
	private boolean pendingRefresh;
	/**
	 * Together with pendingTrackIndex this holds a ringtone request across the write-settings
	 * screen and the storage-permission prompt; -1 in either field means no request is pending,
	 * and every exit path puts both back to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Mirrors the text last passed to setTrackTitle, even when the title view was not found, and
	 * is saved in instance state so the title can be put back after recreation.
	 */
	private String statusText;

	private boolean cacheBound;
	private boolean playlistExpandable;
	/**
	 * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu checks
	 * it and expands the refresh item once that item is available.
	 */
	private boolean progressStartPending;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu or is removed; it
	 * is saved in instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Replaced in onStart by the value read from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private static boolean enabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private MenuItem refreshMenuItem;
	private CacheServiceHandle cacheInfo;

	boolean showingTrackInfo;
	/**
	 * Written by MetadataListener when a stream metadata fetch fails, and read by isNewHtml on the
	 * main thread; it holds the uri of that failing stream so the same stream is not fetched again
	 * straight away.
	 */
	volatile String lastBadHtml;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details dialog 3 is fetching; it is parceled into instance state so a pending
	 * fetch is restarted after recreation, and every success, error or cancel path sets it back to
	 * null.
	 */
	AudioItem gettingTrackItem;
	/**
	 * Vertical scroll offset of the description in dialog 2; it is saved only while that dialog is
	 * showing and reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The running details task, kept so that cancelling dialog 3 or destroying the activity can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	View trackInfoView;
	CacheSyncTask cacheSyncTask;

	/**
	 * serviceBound becomes true only in onServiceConnected, while serviceBinding marks a bind
	 * request in flight; onStart binds only when both are false, which stops a second bind while
	 * the first is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * A single Toast is reused by showToast so that quick successive messages replace each other
	 * on screen instead of queueing.
	 */
	private Toast toast = null;
	private boolean allowRingtoneMenu = true;
	private boolean allowNotificationMenu = true;
	private boolean allowAlarmMenu = true;
	private boolean allowShareMenu = true;
	private boolean showShareAction = true;

	/**
	 * Set when the activity retains a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Default tint for the controls until applyToolbarColors replaces it with a theme or swatch
	 * colour; inactiveColor starts with the same value.
	 */
	private int accentColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Flipped on every blink tick; it decides whether the next tick shows or hides the
	 * current-time text.
	 */
	private boolean blinkOn = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here from
	 * background task listeners run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Receives the AudioService binding and reconciles the activity's playlist with whatever the
	 * service already holds.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name,
				IBinder service) {
			// The binder must be a ServiceBinder whose serviceReference yields the service
			// instance; any other binder type fails this cast.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference
					.get();
			serviceBound = true;
			updateSeekBar();
			// A service that is already paused when the screen comes back makes the elapsed time
			// start blinking at once, matching what the Paused broadcast does.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist receives the local one without autoplay;
				// when both describe the same playlist, the activity adopts the service's instance
				// so the current index and state shown in the list follow the service.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// From here on the activity and the service share one Playlist object, so
					// index changes made by the service are visible to the adapter.
					playlist = servicePlaylist;

					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			// The indicators are refreshed from the stored preferences rather than from the
			// service, so the buttons always reflect the saved modes.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * Receives the AudioCacheService binding and starts a fresh reconciliation of cache entries
	 * against the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name,
				IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference
					.get();
			cacheBound = true;
			// The cache file is selected before the sync task starts, so every lookup the task
			// makes reads this screen's cache.
			audioCacheService.selectCache("Audio243421_cache.dat");
			// A new task is created for each connection; onStop cancels it and drops the
			// reference.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio243421.this;
			cacheSyncTask.execute();
		}

		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheInfo = null;
		}
	};

	/**
	 * Each tick toggles the current-time view; with blinkOn false the first tick hides it and sets
	 * blinkOn to true, the next one shows it again. The timer runs only while playback is paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(
							View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Refreshes the seek bar and elapsed time, then reposts itself one second later for as long as
	 * the service reports playing; it stops silently once the service or seek bar reference is
	 * gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (audioService == null || seekBar == null) {
				return;
			}
			int position = audioService.getPosition();
			// A position of -1 means the service has no position yet, so the elapsed time shows
			// "0:00".
			if (position != -1) {
				seekBar.setProgress(position);
				setTimeCurrent(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setTimeCurrent("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Always returns "audio_event".
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for one track. For a title "Song" with artist "A" and year "1999" the
	 * inner text is "Song (A, 1999)"; a remote item then gets a space and its uri appended. An
	 * item with no title yields just its uri, and a null item or one with neither title nor uri
	 * yields an empty inner text.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				nowPlayingText = trackTitle;
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;
				boolean haveArtist = (trackArtist != null) && (trackArtist.length() > 0);
				boolean haveAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
				boolean haveYear = (trackYear != null) && (trackYear.length() > 0);
				// Parentheses appear only when at least one of artist, album or year is non-empty,
				// and the fields that are present are joined by ", " in the order artist, album,
				// year.
				if ((haveArtist) || (haveAlbum) || (haveYear)) {
					nowPlayingText = nowPlayingText + " (";
					if (haveArtist) {
						nowPlayingText = nowPlayingText + trackArtist;
						if (haveAlbum) {
							nowPlayingText = nowPlayingText + ", " + trackAlbum;
						}
						if (haveYear) {
							nowPlayingText = nowPlayingText + ", " + trackYear;
						}
					} else if (haveAlbum) {
						nowPlayingText = nowPlayingText + trackAlbum;
						if (haveYear) {
							nowPlayingText = nowPlayingText + ", " + trackYear;
						}
					} else if (haveYear) {
						nowPlayingText = nowPlayingText + trackYear;
					}
					nowPlayingText = nowPlayingText + ")";
				}
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText = nowPlayingText + " ";
					}
					nowPlayingText = nowPlayingText + item.uri;
				}
			} else {
				String trackUri = item.uri;
				if (trackUri != null && trackUri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		// The inner text always passes through the listening_to format string, so the result
		// carries that string's fixed wording even when the inner text is empty.
		return getString(R.string.listening_to,
				new Object[] { nowPlayingText });
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * From API 23 the permission to change system settings has to be granted by the user, and
	 * Settings.System.canWrite reports it; earlier versions need no grant, so the method returns
	 * true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Asks Audio243421_PlaylistManager to expand the playlist from the resource arrays and save
	 * the result to the JSON file. The answer arrives as a PLAYLIST_EXPANDED or ERROR broadcast
	 * handled by PlaylistManagerReceiver, and the refresh spinner is shown meanwhile.
	 */
	private void expandPlaylist() {
		Intent managerIntent = new Intent(
				"com.Velmerel.Velmerel.Audio243421.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio243421_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio243421/playlist_723709_591227_243421";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = getClass().getName();
		// The base playlist, carrying the stored shuffle and repeat modes, is published before
		// startService, so it is already in place when the manager handles the intent.
		Audio243421_PlaylistManager.setLoadedPlaylist(builder.build());
		managerIntent.putExtra(
				"com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio243421_track_files);

		managerIntent.putExtra(
				"com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio243421_track_titles);

		managerIntent.putExtra(
				"com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio243421_track_descriptions);

		managerIntent.putExtra(
				"com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio243421_track_types);

		managerIntent.putExtra(
				"com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME",
				"Audio243421_playlist.json");

		managerIntent.putExtra(
				"com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(managerIntent);
		showRefreshAction();
	}

	/**
	 * Negative positions are ignored, so a click on a row that has no adapter position does
	 * nothing.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			buildEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group id of each entry encodes the action and the item id carries the playlist position;
	 * onContextItemSelected decodes both. Groups used here: 6 details, 1 ringtone, 2 notification,
	 * 3 alarm, 4 share, 12 download, 13 cancel download, 19 delete.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry appears only when isNotPhone() returns true; setAudioAsRingtone
		// checks the same condition again.
		if ((allowRingtoneMenu) && (isNotPhone())) {
			menu.add(1, position, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (allowNotificationMenu) {
			menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (allowAlarmMenu) {
			menu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (allowShareMenu) {
			menu.add(4, position, 0,
					R.string.audio_context_menu_share);
		}
		// Download, cancel and delete are offered only for cacheable items that are not live
		// streams.
		if (item != null && item.isCacheable() && !item.stream.isLive()) {
			menu.add(12, position, 0, R.string.audio_context_menu_download);
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			menu.add(19, position, 0, R.string.audio_context_menu_delete);
		}
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio243421_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the static checker shared by all instances, using "material" as the second
	 * argument.
	 */
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returns true when there is no TelephonyManager or its phone type is anything other than 0,
	 * which is PHONE_TYPE_NONE.
	 */
	private boolean isNotPhone() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(
				"phone");
		return (telephony == null) || (telephony.getPhoneType() != 0);
	}

	/**
	 * True for any non-null uri that differs from the last one whose metadata fetch failed;
	 * onPrepareDialog uses it to skip refetching a stream that just failed.
	 */
	private boolean isNewHtml(String html) {
		return (html != null) && (!html.equals(lastBadHtml));
	}

	/**
	 * Compares with isSameAs rather than identity, so a different Playlist object describing the
	 * same list still counts as the one being played.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if ((audioService != null) && (playlist != null)) {
			return playlist.isSameAs(audioService.getPlaylist());
		}
		return false;
	}

	/**
	 * Static because it is called from CacheSyncTask on a background thread with the activity
	 * passed in. It is true only when the cache service is bound, the url is non-empty and the
	 * cached file exists on disk.
	 */
	private static boolean isCached(Audio243421 activity, String url) {
		return (activity.audioCacheService != null) && (url != null)
				&& (url.length() > 0)
				&& (new File(activity.audioCacheService.getItemFilePath(url))
						.exists());
	}

	/**
	 * Reads "PLAYLIST_MODE" from the shared AudioActivity preferences, defaulting to SEQUENTIAL.
	 * Enum valueOf throws on an unknown stored name, and the fallback chain below runs only when
	 * no preferences object is returned.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.Velmerel.Velmerel.AudioActivity", 0);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs
					.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		// Fallback order: the local playlist's mode, then the service's mode, then SEQUENTIAL.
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

	/**
	 * Asks the manager to load the saved JSON playlist only if it is no older than age
	 * milliseconds. The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
	 * receiver fall back to expandPlaylist. onCreate passes 0 when restoring a details dialog.
	 */
	private void loadPlaylistWithMaxAge(long age) {
		Intent managerIntent = new Intent(
				"com.Velmerel.Velmerel.Audio243421.PlaylistManager.action.LOAD",
				null, this, Audio243421_PlaylistManager.class);

		managerIntent.putExtra(
				"com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME",
				"Audio243421_playlist.json");

		managerIntent.putExtra(
				"com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS",
				age);

		startService(managerIntent);
	}

	/**
	 * Same pattern as loadShuffleMode, using the "REPEAT_MODE" key with OFF as the default and as
	 * the final fallback.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.Velmerel.Velmerel.AudioActivity", 0);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs
					.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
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
	 * Request 50 is the system write-settings screen opened by requestWriteSettingsPermission. The
	 * result code is not used; the permission is rechecked directly. If it was granted, the
	 * pending request moves on to the storage-permission step, otherwise it is dropped.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRingtoneType != -1)
						&& (pendingTrackIndex != -1)) {
					requestStoragePermissionFor(pendingRingtoneType,
							pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles the control bar buttons; a null view or an unknown id does nothing.
	 */
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		switch (view.getId()) {
		case R.id.play:
			if (audioService != null) {
				// Play hands the local playlist to the service and starts it at the playlist's
				// current index, or 0 when there is no playlist, with player type 0.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent clickIntent = new Intent(audioService.getPlayAction(), null,
						this,
						audioService.getClass());

				clickIntent.putExtra(
						"com.Velmerel.Velmerel.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);

				clickIntent.putExtra(
						"com.Velmerel.Velmerel.extra.PLAYER_TYPE",
						0);

				startService(clickIntent);
				buildEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				Intent clickIntent = new Intent(audioService.getPauseAction(),
						null, this,
						audioService.getClass());

				startService(clickIntent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent clickIntent = new Intent(audioService.getStopAction(),
						null, this,
						audioService.getClass());

				startService(clickIntent);
			}
			break;
		case R.id.prev:
			// When the service is playing this playlist, previous and next go to the service;
			// otherwise only the local current index moves and the list is redrawn, without
			// starting playback.
			if (isPlayingCurrentPlaylist()) {
				Intent clickIntent = new Intent(audioService.getPreviousAction(),
						null, this,
						audioService.getClass());

				startService(clickIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
			break;
		case R.id.next:
			if (isPlayingCurrentPlaylist()) {
				Intent clickIntent = new Intent(audioService.getNextAction(),
						null, this,
						audioService.getClass());

				startService(clickIntent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
			break;
		case R.id.indicator_shuffle:
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
			if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat:
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
			// toast.
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
			}
			break;
		}
	}

	/**
	 * The menu item id is the playlist position set in onCreateContextMenu, and -1 goes straight
	 * to the superclass. Unknown groups also fall through to the superclass, and every group
	 * handled here reports true.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (allowRingtoneMenu) {
					// The ringtone-style entries need two grants in order: first the permission to
					// change system settings, then storage access. On API levels below 23 the
					// first check always passes.
					boolean haveWriteSettingsPermission = canWriteSettings();
					if (haveWriteSettingsPermission) {
						requestStoragePermissionFor(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				result = true;
				break;
			case 2:
				if (allowNotificationMenu) {
					boolean haveWriteSettingsPermission = canWriteSettings();
					if (haveWriteSettingsPermission) {
						requestStoragePermissionFor(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				result = true;
				break;
			case 3:
				if (allowAlarmMenu) {
					boolean haveWriteSettingsPermission = canWriteSettings();
					if (haveWriteSettingsPermission) {
						requestStoragePermissionFor(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				result = true;
				break;
			// The share text falls back to R.string.listening_to filled with
			// ColorResolver.resolve when the built text is empty.
			case 4:
				if (allowShareMenu) {
					Intent shareIntent = null;
					if (playlist != null) {
						// The share text is built from the long-pressed item rather than from the
						// track currently playing.
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							String text = buildNowPlayingText(item2);

							if (text.length() == 0) {
								text = getString(
										R.string.listening_to,
										new Object[] { ColorResolver.resolve(
												this, themeColor) });
							}

							shareIntent = new Intent(
									"android.intent.action.SEND");

							shareIntent.setType("text/plain");

							shareIntent
									.putExtra(
											"android.intent.extra.TEXT",
											text);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}

					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				result = true;
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
			// Stores the chosen item and shows progress dialog 3; onPrepareDialog for that dialog
			// starts the actual fetch.
			case 6:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						item2.stream.isLive();
						gettingTrackItem = item2;
						showDialog(3);
					}
				}
				result = true;
				break;
			case 11:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					// Downloads go through the bound cache service directly, or, when it is not
					// bound, through a DOWNLOAD intent; this case and the next differ only in the
					// last flag, which the intent path sends as AUTOPLAY.
					if ((item2 != null) && (item2.isCacheable()) && (!item2.stream.isLive())) {
						if (audioCacheService != null) {
							audioCacheService
									.downloadItem(item2.uri, false, true);
						} else {
							Intent downloadIntent = new Intent(
									"com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);

							downloadIntent
									.putExtra(
											"com.Velmerel.Velmerel.extra.FROM_URI",
											item2.uri);

							downloadIntent
									.putExtra(
											"com.Velmerel.Velmerel.extra.AUTOPLAY",
											true);

							startService(downloadIntent);
						}
						buildEventName();
						getActivityTitleForAnalytics();
					}
				}
				result = true;
				break;
			case 12:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if ((item2 != null) && (item2.isCacheable()) && (!item2.stream.isLive())) {
						if (audioCacheService != null) {
							audioCacheService
									.downloadItem(item2.uri, false, false);
						} else {
							Intent downloadIntent = new Intent(
									"com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);

							downloadIntent
									.putExtra(
											"com.Velmerel.Velmerel.extra.FROM_URI",
											item2.uri);

							downloadIntent
									.putExtra(
											"com.Velmerel.Velmerel.extra.AUTOPLAY",
											false);

							startService(downloadIntent);
						}
					}
				}
				result = true;
				break;
			// Cancelling needs a bound cache service; unlike download and delete there is no
			// intent fallback.
			case 13:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						audioCacheService.cancelDownload(item2.uri);
					}
				}
				result = true;
				break;
			case 14:
				playTrackAt(position);
				buildEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case 15:
				playTrackAt(position);
				buildEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			// Pause and stop here act only when the long-pressed row is the service's current
			// track in the same playlist; before the intent, the service's start index is reset
			// and autoplay turned off.
			case 16:
				if (audioService != null) {
					if ((playlist != null)
							&& (playlist.isSameAs(audioService.getPlaylist()))
							&& (playlist.isCurrentIndex(position))) {
						audioService.startIndex = 0;

						audioService.setAutoPlay(false);

						Intent clickIntent = new Intent(
								audioService.getPauseAction(),
								null, this,
								audioService.getClass());

						startService(clickIntent);
					}
				}
				result = true;
				break;
			case 17:
				if (audioService != null) {
					if ((playlist != null)
							&& (playlist.isSameAs(audioService.getPlaylist()))
							&& (playlist.isCurrentIndex(position))) {
						audioService.startIndex = 0;

						audioService.setAutoPlay(false);

						Intent clickIntent = new Intent(
								audioService.getStopAction(),
								null, this,
								audioService.getClass());

						startService(clickIntent);
					}
				}
				result = true;
				break;
			// For the service's current track this rewinds playback to 0 and, if the cache is
			// bound, sets the cached size to 0. For any other row only the cached size is reset,
			// and only when the cache is bound. The list is redrawn only if something changed.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean updateRecycler = false;
					if ((playlist.isSameAs(audioService.getPlaylist()))
							&& (playlist.isCurrentIndex(position))) {
						audioService.startIndex = 0;

						audioService.setAutoPlay(false);

						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService
									.setItemSize(
											playlist.getUri(position),
											0);

						}
						updateRecycler = true;
					} else if (audioCacheService != null) {
						audioCacheService
								.setItemSize(
										playlist.getUri(position), 0);

						updateRecycler = true;
					}

					if (updateRecycler) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				result = true;
				break;
			// Deletion goes through the bound cache service, or through a DELETE intent when it is
			// not bound.
			case 19:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(item2.uri);
						} else {
							Intent deleteIntent = new Intent(
									"com.Velmerel.Velmerel.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);

							deleteIntent
									.putExtra(
											"com.Velmerel.Velmerel.extra.FROM_URI",
											item2.uri);

							startService(deleteIntent);
						}
					}
				}
				result = true;
				break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Inflates the control bar, wires the buttons, sets up the list, restores any details-dialog
	 * state and then picks the playlist source. The services are not bound here; onStart binds
	 * them.
	 */
	public void onCreate(Bundle savedInstanceState) {
		boolean restoredShowing = false;
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio243421_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);

			// -1 is View.NO_ID, so the inflated controls keep the root id defined in their own
			// layout.
			controlsStub.setInflatedId(-1);

			View inflatedView = controlsStub.inflate();
			if (inflatedView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		recyclerView = ((RecyclerView) findViewById(R.id.recycler));
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = ColorResolver.resolve(this);
		}
		if (savedInstanceState != null) {
			// restoredShowing ends up true when a details dialog was showing or a details fetch
			// was still pending; either case makes the playlist load below accept only a fresh
			// file.
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			restoredShowing = showingTrackInfo;
			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState
					.getString("LastBad7Html");
			gettingTrackItem = ((AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo"));
			if (gettingTrackItem != null) {
				restoredShowing = true;
			}
			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		pendingRefresh = false;
		// When the manager is idle, an expandable playlist is loaded from the saved JSON and a
		// fixed one is built synchronously from the resource arrays.
		if (!Audio243421_PlaylistManager
				.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio243421_track_types,
					R.array.Audio243421_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// a fresh start accepts a saved playlist up to one day old
				long age = (!showingTrackInfo) && (!restoredShowing) ? 86400000L
						: 0L;

				loadPlaylistWithMaxAge(age);
			} else {
				// On this path the adapter is attached immediately; on the expandable path it
				// stays unset until a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast reaches
				// refreshAdapter.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

				builder.key = "Audio243421/playlist_723709_591227_243421";

				Playlist.PlaylistBuilder loadedBuilder = builder
						.withResources(this,
								R.array.Audio243421_track_files,
								R.array.Audio243421_track_titles,
								R.array.Audio243421_track_descriptions,
								R.array.Audio243421_track_types);

				loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;

				loadedBuilder.shuffleMode = loadShuffleMode();

				loadedBuilder.repeatMode = loadRepeatMode();

				loadedBuilder.owner = getClass().getName();

				playlist = loadedBuilder.build();
				refreshAdapter();
			}
		} else {
			// With the manager already busy, restored flags are kept and only a fresh start
			// recomputes them; the spinner is shown if an expansion is under way.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio243421_track_types,
						R.array.Audio243421_track_files);

				needRefreshAction = playlistExpandable;
			}
			if (Audio243421_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
		// screen.
		setVolumeControlStream(3);
		AdManager.load(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService("window");
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyToolbarColors take its colours from the toolbar theme until a swatch
		// arrives in onToolbarSwatchReady.
		applyToolbarColors(-1);
	}

	/**
	 * The share item is forced into the toolbar (2 is SHOW_AS_ACTION_ALWAYS). The refresh item is
	 * kept only when needRefreshAction is set, and a spinner request that came before the menu
	 * existed is applied now that refreshMenuItem is known.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Id 2 is the details alert and id 3 the indeterminate progress shown while details load; any
	 * other id goes to the superclass.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = inflater.inflate(
			R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						// Closing the details dialog by the button or by cancelling clears
						// showingTrackInfo, so it is not restored after recreation.
						public final void onClick(DialogInterface dialog,
								int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();

			break;
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(
					R.string.getting_track_info));

			progress.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running task, forgets the item and
			// discards the dialog, but only when a task is recorded.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackItem = null;
						removeDialog(3);
					}
				}
			});
		}

		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Unbinding already happened in onStop; here the fetch is cancelled and the references are
	 * dropped so late listener callbacks find nothing to act on.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.share: {
			String text = "";
			// The share text prefers the service's now-playing text unless it is empty or equal to
			// no_track, and appends the uri for remote items. Without a service track it is built
			// from the local current item, with a theme-based fallback when still empty.
			if ((audioService != null) && (audioService.hasTrack())) {

				String trackTitle = audioService.getNowPlayingText();

				if ((trackTitle != null) && (trackTitle.length() > 0)
						&& (!trackTitle.equals(getString(R.string.no_track)))) {
					text = getString(R.string.listening_to,
							new Object[] { trackTitle });
				}

				AudioItem item2 = audioService.getCurrentItem();

				if ((item2 != null) && (item2.isRemote())) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item2.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				AudioItem item2 = playlist.getCurrentItem();
				text = buildNowPlayingText(item2);
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						new Object[] { ColorResolver.resolve(this, themeColor) });
			}

			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", text);
			startActivity(intent);
			result = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			result = true;
			break;
		// The list position is saved first, then the playlist is expanded again from the
		// resources.
		case R.id.refresh:
			savePreferences();
			expandPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat changes from the menu need a loaded playlist; without one the item is passed
			// on to the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			result = true;
		}

		// Any item not consumed above is offered to the superclass.
		if ((!result) && (super.onOptionsItemSelected(item))) {
			result = true;
		}
		return result;
	}

	protected void onPause() {
		super.onPause();
		// Scroll position, player state and current track are written on every pause so
		// refreshAdapter can restore the scroll position later.
		savePreferences();
		retainingConfig = false;
	}

	/**
	 * For id 2 each optional field hides its heading, divider line and text together when empty;
	 * the title falls back to track_has_no_title. For id 3 a fetch task is chosen: live streams
	 * use MetadataFetchTask, assets AssetInfoTask and other items FileInfoTask.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);

				if (textView != null) {
					if ((trackInfoTitle != null)
							&& (trackInfoTitle.length() > 0)) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(
								R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);

				View artistLine = trackInfoView.findViewById(R.id.artist_line);

				textView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);

						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);

				View albumLine = trackInfoView.findViewById(R.id.album_line);

				textView = (TextView) trackInfoView
						.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);

						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);

				View yearLine = trackInfoView.findViewById(R.id.year_line);

				textView = (TextView) trackInfoView
						.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);

						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);

				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);

				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null)
						&& (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);

						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);

				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);

				if ((trackInfoDescription == null)
						|| (trackInfoDescription.length() <= 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);

						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = ((ScrollView) trackInfoView
								.findViewById(R.id.scrollview));

						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog is laid out, when
							// the scroll view knows its content height.
							scrollView.post(new Runnable() {
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == 3) {
			AudioItem item = gettingTrackItem;
			if (item != null) {
				if (item.stream.isLive()) {
					// A stream whose previous fetch failed is not fetched again; its details are
					// shown at once from the item alone with empty stream info.
					if (isNewHtml(item.uri)) {
						gettingTrackItem = item;
						MetadataListener listener = new MetadataListener(this,
								item);
						MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
						trackInfoTask = fetchTask;

						fetchTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}

				} else {
					gettingTrackItem = item;
					AssetListener listener = new AssetListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String trackUri = item.uri;

							// A non-empty playlist folder prefixes the asset path, so folder
							// "music" and uri "a.mp3" open "music/a.mp3".
							String folder = playlist != null ? playlist.folder : null;

							if ((folder != null) && (!"".equals(folder))) {
								trackUri = folder + "/" + trackUri;
							}
							AssetFileDescriptor assetFileDescriptor = getAssets()
									.openFd(trackUri);
							assetTask
									.execute(new AssetFileDescriptor[] { assetFileDescriptor });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null) {
								handler.post(new LoadErrorRunnable(this, item));
							}
						}
					} else {
						FileInfoTask fileTask = new FileInfoTask(listener);
						trackInfoTask = fileTask;

						fileTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// Without an item there is nothing to fetch, so dialog 3 is closed through a
				// posted runnable.
				if (handler != null) {
					handler.post(new MissingItemRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes; an unexpected
	 * repeat value checks the off entry.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		MenuItem modeItem;
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				boolean isSequential = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;

				modeItem = shuffleMenu
						.findItem(isSequential ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);

				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int id;
				switch (repeatMode) {
				case OFF:
					id = R.id.repeat_mode_off;

					break;
				case ONE_TRACK:

					id = R.id.repeat_mode_single;

					break;
				case ALL_TRACKS:

					id = R.id.repeat_mode_all;

					break;
				default:
					id = R.id.repeat_mode_off;
				}
				modeItem = repeatMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the pending ringtone type passed by requestStoragePermissionFor: 1, 2 or
	 * 3, where 3 is sent on as type 4. An empty result array (the prompt was dismissed) or a code
	 * other than 0 (PERMISSION_GRANTED) does nothing.
	 */
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length <= 0) {
				break;
			}
			if (grantResults[0] != 0) {
				break;
			}
			setAudioAsRingtone(pendingTrackIndex, 1);

			break;
		case 2:
			if (grantResults.length <= 0) {
				break;
			}
			if (grantResults[0] != 0) {
				break;
			}
			setAudioAsRingtone(pendingTrackIndex, 2);

			break;
		case 3:
			if (grantResults.length <= 0) {
				break;
			}
			if (grantResults[0] != 0) {
				break;
			}
			setAudioAsRingtone(pendingTrackIndex, 4);

			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}

		// The pending request is cleared on every path, including codes handled by the superclass.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * When the playlist is expandable, a playlist the manager left in the expanded state is
	 * expanded again, and a saved one is reloaded if it is under a day old.
	 */
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Audio243421_PlaylistManager
					.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
			}
		}

	}

	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	protected void onResume() {
		super.onResume();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is captured only while the details dialog is showing; the other details
	 * fields are written unconditionally, including nulls.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if ((showingTrackInfo) && (trackInfoView != null)) {
			View scrollView = trackInfoView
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

		outState.putBoolean("StartProgressWhenActionReady",
				progressStartPending);

		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService with the START action unless it is already bound or a bind is pending
	 * (flag 1 is BIND_AUTO_CREATE), binds the cache service, and registers each receiver once. The
	 * final updateSeekBar leaves the bar disabled until the service connects.
	 */
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if ((!serviceBound) && (!serviceBinding)) {
			serviceBinding = true;

			Intent bindIntent = new Intent(
					"com.Velmerel.Velmerel.audio.action.START",
					null, this, AudioService.class);
			bindIntent.putExtra(
					"com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);

			bindService(bindIntent, serviceConnection, 1);
		}
		if (!cacheBound) {
			bindService(new Intent("com.Velmerel.Velmerel.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.Velmerel.Velmerel.broadcast.STATE_CHANGED");

			filter.addAction(
					"com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED");

			filter.addAction(
					"com.Velmerel.Velmerel.broadcast.POSITION_CHANGED");

			filter.addAction(
					"com.Velmerel.Velmerel.broadcast.TRACK_CHANGED");

			filter.addAction(
					"com.Velmerel.Velmerel.broadcast.ERROR");

			filter.addCategory("android.intent.category.DEFAULT");

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET");

			filter.addAction(
					"com.Velmerel.Velmerel.SetRingtoneService.ERROR");

			filter.addCategory("android.intent.category.DEFAULT");

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.Velmerel.Velmerel.Audio243421.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction(
					"com.Velmerel.Velmerel.Audio243421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

			filter.addAction(
					"com.Velmerel.Velmerel.Audio243421.PlaylistManager.broadcast.PLAYLIST_SAVED");

			filter.addAction(
					"com.Velmerel.Velmerel.Audio243421.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			filter.addAction(
					"com.Velmerel.Velmerel.Audio243421.PlaylistManager.broadcast.ERROR");

			filter.addCategory("android.intent.category.DEFAULT");

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateSeekBar();
	}

	/**
	 * The playlist is saved unless the manager is already saving or expanding it. Then the sync
	 * task is cancelled, both services are unbound, all three receivers are unregistered and
	 * blinking stops with the time left visible.
	 */
	protected void onStop() {
		super.onStop();
		if ((playlistExpandable)
				&& (!Audio243421_PlaylistManager
						.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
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
		if (blinkTimer != null) {
			blinkTimer.stop();
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
		// Dropping these references makes the next updateSeekBar look them up again and refill the
		// title from the service.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A darkColor of -1 means no swatch, so the control bar background stays as it is; lightColor
	 * is passed on, and -1 there again means theme colours.
	 */
	protected void onToolbarSwatchReady(int darkColor, int lightColor) {
		if (darkColor != -1) {
			toolbarColor = darkColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(lightColor);
	}

	protected void onUserLeaveHint() {
	}

	/**
	 * Marks the track as current locally, then asks the service to play it, but only when the
	 * adapter returns an item for that position and the service is connected. It rebinds if the
	 * service is not bound, otherwise refreshes the seek bar.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}

		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent clickIntent = new Intent(
					audioService.getPlayAction(),
					null, this,
					audioService.getClass());

			clickIntent
					.putExtra(
							"com.Velmerel.Velmerel.extra.TRACK_INDEX",
							position);

			startService(clickIntent);
			// Clearing the cached title view makes the next updateSeekBar reload the now-playing
			// text.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(clickIntent, serviceConnection, 1);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Attaches a new adapter the first time and later only swaps its playlist, then scrolls to the
	 * saved "listIndex", defaulting to 0.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(this, this, this,
								playlist,
								R.layout.audio_list_row_audio243421));

			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				int position = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(position);
				}
			}
			if ((pendingRefresh) && (playlist != null) && (audioService != null)) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				// A pending start is dropped when the service is busy elsewhere: playing, or
				// paused on this same playlist. Only a stopped service, or one paused on another
				// playlist, gets track 0 started.
				if ((!audioService.isStopped())
						&& ((!audioService.isPaused()) || (isSamePlaylist))) {
					pendingRefresh = false;
				} else {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
		}
	}

	/**
	 * Remembers the request, then asks for confirmation: -1 (BUTTON_POSITIVE) opens the system
	 * write-settings screen for this package with request code 50, while -2 (BUTTON_NEGATIVE), any
	 * other button or a cancel drops the request.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType,
			final int position) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = position;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog,
							int whichButton) {
						switch (whichButton) {
						case -2:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;

							break;
						case -1:

							Intent requestIntent = new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");

							requestIntent.setData(Uri
									.parse("package:com.Velmerel.Velmerel"));
							startActivityForResult(requestIntent, 50);

							break;
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Without storage access this shows a rationale dialog or asks directly, using the ringtone
	 * type as the request code. With access already granted it applies the sound at once, mapping
	 * type 3 to 4, and clears the pending request.
	 */
	private void requestStoragePermissionFor(final int ringtoneType,
			final int position) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(
				this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog,
									int whichButton) {
								switch (whichButton) {
								case -2:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;

									break;
								case -1:

									ActivityCompat
											.requestPermissions(
													Audio243421.this,
													new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
													pendingRingtoneType);

									break;
								default:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
								ringtoneType);
			}
		} else {
			switch (ringtoneType) {
			case 1:
				setAudioAsRingtone(position, 1);
				break;
			case 2:
				setAudioAsRingtone(position, 2);
				break;
			case 3:
				setAudioAsRingtone(position, 4);
				break;
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * SEQUENTIAL resets the icon and dims it with inactiveColor; SHUFFLE only tints the current
	 * icon with accentColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; for ALL_TRACKS the second setColorFilter replaces
	 * the first, so the indicator ends up tinted with accentColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this,
						R.attr.colorPrimary));

				repeatIndicator.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * player state and current index. commit writes synchronously before returning.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState

						.name());

						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Publishes the current playlist for the manager before sending SAVE, in the same order
	 * expandPlaylist uses.
	 */
	private void savePlaylist() {
		Intent managerIntent = new Intent(
				"com.Velmerel.Velmerel.Audio243421.PlaylistManager.action.SAVE",
				null, this, Audio243421_PlaylistManager.class);

		managerIntent.putExtra(
				"com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME",
				"Audio243421_playlist.json");

		Audio243421_PlaylistManager.setLoadedPlaylist(playlist);

		startService(managerIntent);
	}

	/**
	 * Needs external storage in the "mounted" state and a valid position. Live streams are
	 * refused, and type 1 goes ahead only when isNotPhone() is true. The item, playlist folder and
	 * type go to SetRingtoneService, which answers with broadcasts to SetRingtoneReceiver.
	 */
	private void setAudioAsRingtone(int position, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.stream.isLive()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										new Object[] { ringtoneTypeName(ringtoneType) }),
								Toast.LENGTH_LONG).show();
					} else if ((isNotPhone()) || (ringtoneType != 1)) {
						Intent ringtoneIntent = new Intent(
								this, SetRingtoneService.class);

						ringtoneIntent
								.putExtra(
										"com.Velmerel.Velmerel.SetRingtoneService.AUDIO_ITEM",
										item);

						ringtoneIntent
								.putExtra(
										"com.Velmerel.Velmerel.SetRingtoneService.AUDIO_FOLDER",
										playlist.folder);

						ringtoneIntent
								.putExtra(
										"com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_TYPE",
										ringtoneType);

						startService(ringtoneIntent);
					} else {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							new Object[] { ringtoneTypeName(ringtoneType) }),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Applies the mode to the service, the local playlist and the indicator, stores it under
	 * "REPEAT_MODE", and toasts only when a non-empty text is given; the menu paths pass null so
	 * no toast appears.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences(
				"com.Velmerel.Velmerel.AudioActivity",
				0);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						repeatMode.name());

				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * The local playlist is reshuffled when shuffle turns on. The service playlist is reshuffled
	 * only when there is no local playlist or hasSameOrder reports a different order, so a
	 * playlist shared with the service is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
					&& ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist)))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSharedPreferences(
				"com.Velmerel.Velmerel.AudioActivity",
				0);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						shuffleMode.name());

				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Looks up the view lazily on first use and skips the update if the layout has no such view.
	 */
	private void setTimeCurrent(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void setTimeTotal(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is recorded before the view lookup, so the text survives recreation even when
		// no title view exists.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which value: -1 for OK and -2
	 * for Cancel.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener buttonListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener)

				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Expands the refresh item's action view, or, when the menu is not built yet, records the
	 * request for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

			progressStartPending = false;
		} else {
			// the menu is not created yet; start once it is
			progressStartPending = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}

	// Hands the loaded playlist to the service, keeping the service's current track when both lists match.
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if ((audioService != null) && (loadedPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service playlist unrelated to the loaded one is left alone; the method
					// returns without handing anything to the service.
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();

					// The service's own current index is kept when the item at that index matches
					// its current item; otherwise the current item is searched in the loaded
					// playlist, first as an item, then by uri. For example, a current item now at
					// index 5 makes index 5 current, and a miss leaves the index as it was.
					if ((trackIndex == -1)
							|| (!AudioItem.areSame(
									servicePlaylist.getItem(trackIndex),
									audioService.getCurrentItem()))) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							trackIndex = loadedPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(trackIndex)) {
						loadedPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The loaded playlist takes over the service's playback state before it replaces
				// the service's playlist.
				loadedPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Listener callbacks may arrive off the main thread, so the task references are cleared here
	 * and all view and dialog work is posted to the handler.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(3);

					// ShoutcastInfo.empty() is compared by reference. With stream info, the title
					// gets a blank line and the song title appended (for example "Radio", blank
					// line, "Song"), and the stream text lists status, listeners, peak, maximum
					// and bitrate on separate lines.
					if ((shoutcastInfo != null)
							&& (shoutcastInfo != ShoutcastInfo.empty())) {
						String sep = System.getProperty("line.separator");
						if (shoutcastInfo.getSongTitle().length() > 0) {
							trackInfoTitle = (item.title + sep + sep + shoutcastInfo
									.getSongTitle());
						} else {
							trackInfoTitle = item.title;
						}

						trackInfoShoutcast = ((shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))

								+ sep

								+ getString(R.string.metadata_current_listeners, new Object[] {

								Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners) })

								+ sep

								+ getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(shoutcastInfo.peakListeners) }) + sep

								+ getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(shoutcastInfo.maxListeners) }) + sep

								+ getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(shoutcastInfo.bitrate) }));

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

					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Ignores null or empty text; the shared Toast is created once and then only retexted and
	 * shown again.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * With -1, the accent becomes the text colour of the toolbar theme, if one is set; otherwise
	 * the given colour is used. inactiveColor is derived from the theme when one exists and equals
	 * the accent otherwise. Buttons, title and times get the accent, the two indicators the
	 * inactive colour.
	 */
	private void applyToolbarColors(int barColor) {
		if (barColor == -1) {
			int swatch = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (swatch != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils
						.getThemedContext(this, swatch));
			}
		} else {
			accentColor = barColor;
		}
		inactiveColor = accentColor;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (theme != 0) {
			int inactiveRes = ThemeUtils
					.getInactiveColor(ThemeUtils.getThemedContext(this, theme), accentColor);

			inactiveColor = inactiveRes;
		}
		ImageButton playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageButton pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
	}

	/**
	 * Pause is shown only when playback is on and the service is playing this playlist; in every
	 * other case Play is shown.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isCurrentPlaylistPlaying;
		if ((isPlaying) && (isPlayingCurrentPlaylist())) {
			isCurrentPlaylistPlaying = true;
		} else {
			isCurrentPlaylistPlaying = false;
		}

		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			if (isCurrentPlaylistPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			if (isCurrentPlaylistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Re-finds the seek bar on every call. The bar stays disabled unless the service plays this
	 * playlist; otherwise its max is set to the track duration, the progress updater is started
	 * while playing, and the user-drag listener is reinstalled.
	 */
	private void updateSeekBar() {
		seekBar = ((SeekBar) findViewById(R.id.seekbar));
		if (seekBar == null) {
			return;
		}
		if ((audioService == null) || (!isPlayingCurrentPlaylist())) {
			seekBar.setEnabled(false);
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());
			// The title is filled from the service only when no title view is cached, which is why
			// onStop and playTrackAt clear it.
			if (trackTitleView == null) {
				setTrackTitle(audioService
						.getNowPlayingText());
			}
			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setTimeCurrent(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(0);
				setTimeCurrent("0:00");
			}
			int duration = audioService.getDuration();
			if (duration != -1) {
				setTimeTotal(TimeFormatter.format(duration));
			} else {
				setTimeTotal("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		} else {
			seekBar.setProgress(0);
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public final void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags seek, and only while the service plays this playlist; the
				// elapsed time text follows the thumb in either case.
				if ((!fromUser) || (audioService == null)) {
					return;
				}
				if (isPlayingCurrentPlaylist()) {
					audioService.seekTo(progress);
				}
				setTimeCurrent(TimeFormatter.format(progress));
			}

			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Only types 1, 2 and 4 have a name; any other value throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
		case 1:
			name = getString(R.string.ringtone);
			break;
		case 2:
			name = getString(R.string.notification_sound);
			break;
		case 4:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: "
					+ ringtoneType);
		}

		return name;
	}

	/**
	 * Holds the activity weakly so a queued error report does not keep a finished activity alive.
	 * It closes dialog 3 and shows a toast naming the uri, worded for streams or for files.
	 */
	static final class LoadErrorRunnable implements Runnable {
		private final WeakReference<Audio243421> reference;

		private final AudioItem item;

		LoadErrorRunnable(Audio243421 activity, AudioItem item) {
			this.reference = new WeakReference<Audio243421>(activity);
			this.item = item;
		}

		public final void run() {
			Audio243421 activity = reference.get();

			if (activity != null) {
				activity.removeDialog(3);

				if (item != null) {
					if (item.stream.isLive()) {
						Toast.makeText(
								activity,
								activity.getString(
										R.string.unable_to_get_track_info_for_stream,
										new Object[] { item.uri }),
								Toast.LENGTH_LONG)
								.show();
					} else {
						Toast.makeText(
								activity,
								activity.getString(
										R.string.unable_to_get_track_info_for_file,
										new Object[] { item.uri }),
								Toast.LENGTH_LONG)
								.show();
					}
				}
			}
		}
	}

	/**
	 * Closes dialog 3 when there was no item to fetch, through the same weak reference pattern.
	 */
	static final class MissingItemRunnable implements Runnable {
		private final WeakReference<Audio243421> reference;

		MissingItemRunnable(Audio243421 activity) {
			this.reference = new WeakReference<Audio243421>(activity);
		}

		public final void run() {
			Audio243421 activity = reference.get();
			if (activity != null) {
				activity.removeDialog(3);
			}
		}
	}

	/**
	 * Serves both asset and file tasks. A null result is treated as an error; otherwise the fields
	 * are filled on the main thread and dialog 2 is shown.
	 */
	static final class AssetListener implements TrackInfoListener {
		private WeakReference<Audio243421> reference;

		private AudioItem taskItem;

		public final void onLoadError(final AudioItem item) {
			Audio243421 activity = reference.get();
			if (activity != null) {
				activity.trackInfoTask = null;
				activity.gettingTrackItem = null;
				if (activity.handler != null) {
					activity.handler.post(new LoadErrorRunnable(activity, item));
				}
			}
		}

		AssetListener(Audio243421 activity, AudioItem item) {
			taskItem = item;
			this.reference = new WeakReference<Audio243421>(activity);
		}

		public final void onTrackInfo(final TrackInfo trackInfo) {
			Audio243421 activity = reference.get();

			if (activity != null) {
				final AudioItem item = taskItem;

				if (trackInfo == null) {
					onLoadError(item);

					return;
				}

				activity.trackInfoTask = null;
				activity.gettingTrackItem = null;
				if (activity.handler != null) {
					activity.handler.post(new Runnable() {
						public final void run() {
							Audio243421 activity = reference.get();

							if (activity != null) {
								activity.removeDialog(3);

								// Title falls back from the tag to the item title and then to the
								// uri; artist falls back to the item's artist and then to empty;
								// album uses the tag or empty; year is copied as is, and
								// onPrepareDialog hides it when null or empty.
								String title = trackInfo.title;
								if ((title == null) || (title.length() <= 0)) {
									title = item.title;
								}
								if ((title == null) || (title.length() <= 0)) {
									title = item.uri;
								}
								activity.trackInfoTitle = title;

								String album = trackInfo.album;
								if ((album != null) && (album.length() > 0)) {
									activity.trackInfoAlbum = album;
								} else {
									activity.trackInfoAlbum = "";
								}

								String artist = trackInfo.artist;
								if ((artist == null) || (artist.length() <= 0)) {
									artist = item.artist;
								}
								if ((artist != null) && (artist.length() > 0)) {
									activity.trackInfoArtist = artist;
								} else {
									activity.trackInfoArtist = "";
								}

								activity.trackInfoYear = trackInfo.year;

								activity.trackInfoDescription = item.description;

								activity.trackInfoShoutcast = "";

								activity.showingTrackInfo = true;

								activity.showDialog(2);
							}
						}
					});
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this playlist, so updates from
	 * another screen's playlist never touch these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.Velmerel.Velmerel.broadcast.STATE_CHANGED"
					.equals(action)) {
				String state = intent
						.getStringExtra("com.Velmerel.Velmerel.extra.STATE");

				intent.getIntExtra(
						"com.Velmerel.Velmerel.extra.PLAYER_TYPE",
						0);

				// A broadcast with a missing or unknown state name is ignored.
				AudioService.PlaybackState newState = AudioService.PlaybackState.of(state);
				if (newState == null) {
					return;
				}
				switch (newState) {
				// Preparing resets progress and elapsed time to zero, shows Pause and stops any
				// blinking.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService
								.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();

						timeCurrentView.setVisibility(
								View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeCurrent("0:00");
					break;
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();

						timeCurrentView.setVisibility(
								View.VISIBLE);
					}
					break;
				// Paused shows Play and starts blinking the elapsed time.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = ((SeekBar) findViewById(R.id.seekbar));
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeCurrent("0:00");
					updatePlayPauseButtons(false);
					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();

						timeCurrentView.setVisibility(
								View.VISIBLE);
					}
					// On Stopped the title is blanked unless it already reads no_track.
					if ((statusText != null)
							&& (!statusText
									.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}
					break;
				}

				// The list is redrawn after every recognised state so the row markers follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					int position = intent
							.getIntExtra(
									"com.Velmerel.Velmerel.extra.SEEK_POSITION",

									0);

					seekBar.setProgress(position);
					setTimeCurrent(TimeFormatter.format(position));
				}
			} else if ("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String trackTitle = intent
						.getStringExtra("com.Velmerel.Velmerel.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track. While the service is stopped, incoming text blanks
				// the title instead, unless the title currently reads no_track.
				if ((trackTitle == null) || (trackTitle.length() == 0)) {
					trackTitle = getString(R.string.no_track);
				} else if ((audioService != null)
						&& (audioService
								.getPlaybackState() == AudioService.PlaybackState.Stopped)

						&& (statusText != null)
						&& (!statusText.equals(getString(R.string.no_track)))) {
					trackTitle = "";
				}

				setTrackTitle(trackTitle);
			} else if ("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("com.Velmerel.Velmerel.broadcast.ERROR"
					.equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.Velmerel.Velmerel.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
			} else if ("com.Velmerel.Velmerel.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}
	}

	/**
	 * Runs on a background thread and reads activity fields directly. It marks entries whose files
	 * are gone as unavailable, starts queued downloads when NetworkState allows, turns stale
	 * PLAYING or STREAMING entries into STOPPED, and sets the current track to STREAMING, PLAYING
	 * or PAUSED. The result says whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio243421 activity;

		protected final Object doInBackground(Object[] parms) {
			boolean modified;
			if ((this.activity.playlist != null)
					&& (this.activity.audioCacheService != null)) {
				boolean isWifiState = NetworkState.isDownloadAllowed();
				if (this.activity.audioService != null) {
					boolean bound = this.activity.playlist
							.isSameAs(this.activity.audioService.getPlaylist());

					// When the service is playing some other playlist, each item is compared with
					// AudioItem.empty(), and the bound checks below keep status changes off every
					// track.
					AudioItem currentItem = bound ? this.activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int trackCount = this.activity.playlist.size();
					modified = false;
					for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);

							if (this.activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = this.activity.audioCacheService
										.getItem(url);

								// a cached file that can no longer be found is marked unavailable
								if (cacheItem.available
										&& !isCached(this.activity, url)) {
									this.activity.audioCacheService.setItemAvailable(
											url, false);

									modified = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if ((isWifiState)
										&& (cacheState == CacheItem.CacheState.QUEUED)) {
									if ((item.isCacheable())
											&& (!item.stream.isLive())) {
										this.activity.audioCacheService
												.downloadItem(
														item.uri,
														false,
														false);
									}
								} else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
										&& ((!bound) || (!isCurrent))) {

									this.activity.audioCacheService.setItemStatus(
											url,
											CacheItem.CacheState.STOPPED);

									modified = true;
								}
							}
							if ((bound) && (isCurrent)) {
								if (this.activity.audioService
										.isPlaying()) {
									if (this.activity.audioService
											.isStreaming()) {
										this.activity.audioCacheService
												.setItemStatus(
														url,
														CacheItem.CacheState.STREAMING);

										modified = true;
									} else {
										this.activity.audioCacheService
												.setItemStatus(
														url,
														CacheItem.CacheState.PLAYING);

										modified = true;
									}

								} else if (this.activity.audioService
										.isPaused()) {
									this.activity.audioCacheService
											.setItemStatus(
													url,
													CacheItem.CacheState.PAUSED);

									modified = true;
								}
							}
						}
					}
				} else {
					// Without a service only the availability check runs, so playback states are
					// left as they are.
					int trackCount = this.activity.playlist.size();
					modified = false;
					for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;

							if (this.activity.audioCacheService.hasItem(url)
									&& this.activity.audioCacheService.getItem(url).available
									&& !isCached(this.activity, url)) {
								this.activity.audioCacheService.setItemAvailable(
										url, false);

								modified = true;
							}
						}
					}
				}
			} else {
				modified = false;
			}
			return new Boolean(modified);
		}

		protected final void onCancelled() {
		}

		protected final void onPostExecute(Object result) {
			Boolean modified = (Boolean) result;

			// Nothing is redrawn after cancellation or when no entry changed.
			if ((!isCancelled()) && (modified) && (this.activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}
		}
	}

	/**
	 * onLoaded decides the outcome: a null result shows the item with empty stream info, the empty
	 * sentinel counts as an error, and any other info is shown in full.
	 */
	final class MetadataListener implements MetadataFetchTask.LoadListener {
		private WeakReference<Audio243421> reference;

		private AudioItem taskItem;

		public final void onMetadataLoadError(final AudioItem item) {
			Audio243421 activity = reference.get();
			if (activity != null) {
				activity.trackInfoTask = null;
				// Recording the failing uri makes the next details request for the same stream
				// skip the network.
				activity.lastBadHtml = item.uri;
				activity.gettingTrackItem = null;
				if (activity.handler != null) {
					activity.handler.post(new LoadErrorRunnable(activity, item));
				}
			}
		}

		MetadataListener(Audio243421 activity, AudioItem item) {
			taskItem = item;
			this.reference = new WeakReference<Audio243421>(activity);
		}

		// The empty result that follows every error is handled in onLoaded.
		public final void onError(String url, int code) {
		}

		public final void onLoaded(ShoutcastInfo shoutcastInfo) {
			Audio243421 activity = reference.get();

			if (activity != null) {
				AudioItem item = taskItem;

				if (shoutcastInfo == null) {
					activity.showTrackInfo(item,
							ShoutcastInfo.empty());
				} else if (shoutcastInfo == ShoutcastInfo
						.empty()) {
					onMetadataLoadError(item);
				} else {
					activity.showTrackInfo(item, shoutcastInfo);
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's playlist, apply the stored modes, sync it into the
	 * service and rebuild the list. LOADED also saves it back and refreshes the seek bar and
	 * blinking; NOT_LOADED falls back to expanding; EXPANDED and an expansion error collapse the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean samePlaylist;
			if ("com.Velmerel.Velmerel.Audio243421.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				samePlaylist = false;

				if (audioService != null) {
					// The comparison runs before the local playlist is replaced, so it checks
					// whether the service had no playlist or had the old local one.
					samePlaylist = (audioService.getPlaylist() == null)
							|| (audioService.getPlaylist().isSameAs(playlist));
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();

				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist loadedPlaylist = Audio243421_PlaylistManager
						.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					savePlaylist();
					// A service that had no playlist or the old local one gets the new playlist
					// outright, even where syncServicePlaylist returned early.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if ((audioService != null) && (isPlayingCurrentPlaylist())) {
						AudioService.PlaybackState currentState = audioService
								.getPlaybackState();

						if ((currentState == AudioService.PlaybackState.Paused)
								&& (blinkTimer != null)) {
							blinkTimer.start();
						}
					}
				}

			} else if ("com.Velmerel.Velmerel.Audio243421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.Velmerel.Velmerel.Audio243421.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.Velmerel.Velmerel.Audio243421.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				samePlaylist = false;

				if (audioService != null) {
					samePlaylist = (audioService.getPlaylist() == null)
							|| (audioService.getPlaylist().isSameAs(playlist));
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();

				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist loadedPlaylist = Audio243421_PlaylistManager
						.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.Velmerel.Velmerel.Audio243421.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String result = intent
						.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS");

				if (result != null) {
					// Enum valueOf throws on an unknown status name; only ERROR_EXPANDING gets
					// handling here.
					PlaylistStatus status = PlaylistStatus.valueOf(result);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
					}

				}
			}
		}
	}
}
