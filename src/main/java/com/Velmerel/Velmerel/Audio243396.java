/*
 * Shows one playlist of audio tracks as a scrolling list with play, pause, previous, next, shuffle
 * and repeat controls, and drives playback through a bound AudioService while a bound
 * AudioCacheService tracks downloaded copies. onStart binds both services and registers three
 * broadcast receivers, and onStop undoes each of those steps, so the bindings and receivers last
 * only from one call to the other. The playlist is either built from resource arrays in onCreate
 * or loaded and expanded by the Audio243396_PlaylistManager service, whose broadcasts swap the new
 * list in and hand it to the audio service through syncServicePlaylist. Shuffle and repeat modes
 * live in a shared preferences file and are read back each time a control, menu or new playlist
 * needs them. Row context menus set a track as ringtone, notification or alarm sound after a
 * two-step permission flow, share it, download or delete its cached copy, or open a track info
 * dialog filled by a background task.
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
import android.content.res.Resources;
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
 * Acts as the click listener for the control buttons and as the adapter's row-click and
 * row-context-menu listener, so all user input from the list and the controls lands in this
 * class's handlers.
 */
@SuppressWarnings("FieldCanBeLocal")
public class Audio243396 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so one checker is shared by all instances of this activity; isParentReachable hands
	 * it the activity and the "material" argument.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean analyticsEnabled = true;

	/**
	 * Vertical scroll offset of the track info dialog: read from the live view in
	 * onSaveInstanceState, restored in onCreate, applied again in onPrepareDialog, and reset to 0
	 * whenever showTrackInfo loads a new track.
	 */
	int trackInfoScrollY;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * serviceBound is true only between onServiceConnected and onStop or a disconnect;
	 * serviceBinding marks a bind already requested, so onStart does not call bindService a second
	 * time while the first connection is still pending. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private boolean cacheServiceBound;

	/**
	 * Receives the AudioService instance through the ServiceBinder's reference, then brings the
	 * controls and the service's playlist in line with this activity. Both onStart and
	 * playTrackAtIndex bind with this connection, and its callbacks run on the main thread, so
	 * they may touch views directly.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updateSeekBar();

			// The receiver starts the blink only when a STATE_CHANGED broadcast arrives, so a
			// service found already paused at connection time starts it here.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes this activity's list with
				// startIndex 0 and auto-play off, so handing the list over does not start playback
				// by itself.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(serviceList)) {
					// When both lists are the same playlist by isSameAs, the activity adopts the
					// service's object and gives it to the adapter, so the current index and
					// player state the service changes are the ones the rows show. Lists that
					// differ are left as they are.
					playlist = serviceList;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(serviceList);
					}
				}
				// needsRefresh asks for the first track to start once a service is available; the
				// flag is cleared here, and setupAdapter clears it too, so the request is acted on
				// once.
				if (needsRefresh) {
					int index = 0;
					playTrackAtIndex(index);
					needsRefresh = false;
				}
			}
			// Indicators are redrawn from the persisted modes in shared preferences, not from the
			// service's playlist.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	private AudioService audioService;

	/**
	 * Connection to the cache service: once bound it selects this activity's cache file and starts
	 * a CacheSyncTask, which needs both playlist and audioCacheService. onStop cancels that task
	 * before unbinding.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;

			// Must come before the sync task starts, because the task's hasItem, getItem and
			// setItemStatus calls all work on the selected cache.
			audioCacheService.selectCache("Audio243396_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio243396.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Each tick flips the current time label between visible and invisible. It runs while the
	 * service is paused; every place that stops it also forces the label visible, since a stop may
	 * land on an invisible phase.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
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
	 * Polls the service once a second: reads the position, moves the seek bar and time label, and
	 * posts itself again while the service is playing. The chain ends when playback stops, or when
	 * audioService or seekBar is null, which onDestroy and onStop arrange.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none to report; the label then shows
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Rescheduling is tied to isPlaying, so a paused or stopped service ends the
					// polling; the next Playing broadcast calls updateSeekBar, which starts a new
					// chain.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Views looked up lazily by the set*Text helpers and cached here; onStop and playTrackAtIndex
	 * set some of them back to null so the next use looks them up again.
	 */
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	private boolean needsRefresh;
	/**
	 * Set when the framework asks for a retained instance during a configuration change and
	 * cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the shown one
	 * instead of stacking another toast.
	 */
	private Toast toast = null;

	/**
	 * Each receiver field is non-null only while that receiver is registered; onStart creates and
	 * registers it when null, and onStop unregisters it and sets it back to null, which keeps
	 * registrations from piling up.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	int themeIndex = -1;

	private Playlist playlist;
	/**
	 * True when the playlist comes from Audio243396_PlaylistManager instead of being built here;
	 * it decides whether onStop saves the list and whether onRestart reloads or expands it, and is
	 * kept across recreation in the saved state.
	 */
	private boolean playlistExpandable;

	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	private CacheServiceHandle cacheLoader;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * refreshMenuItem is set only while the options menu contains the refresh action.
	 * refreshSpinnerActive records a spinner requested before the menu existed, and
	 * needRefreshAction decides whether the refresh action stays in the menu at all; onCreate sets
	 * it for expandable playlists.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinnerActive;
	private boolean needRefreshAction;

	private int toolbarColor;
	/**
	 * Both colors start at a fixed value that applyThemeColors replaces in onCreate, before the
	 * indicators are tinted with them.
	 */
	private int activeColor = -0x20000001;
	private int inactiveColor = -0x20000001;

	/**
	 * Switches read by onCreateContextMenu and onContextItemSelected; a disabled entry is neither
	 * added to the menu nor acted on, and shareAsAction decides whether share sits in the toolbar
	 * or is removed from the options menu.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean ringtoneMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareAsAction = true;

	private boolean blinkVisible = false;

	/**
	 * Created on the thread that builds the activity, the main thread, so anything posted to it
	 * runs where views and dialogs may be touched.
	 */
	private final Handler handler = new Handler();

	/**
	 * The sound type and row of a ringtone request waiting on a permission screen or dialog; -1 in
	 * both means nothing is pending. They are cleared when the request is denied or cancelled and
	 * after the sound is set.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * Rotation of the default display, recorded once in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved and
	 * restored with the instance state and compared with the no_track string to decide whether a
	 * stop should blank the title.
	 */
	private String statusText;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the age limit
	 * through as an extra; callers use 0 or 86400000 ms, which is 24 hours. The answer comes back
	 * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the
	 * second one starts an expansion.
	 */
	private void loadPlaylistIfStale(long maxAgeInMilliseconds) {
		Intent intent = new Intent("com.Velmerel.Velmerel.Audio243396.PlaylistManager.action.LOAD", null,
				this, Audio243396_PlaylistManager.class);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243396_playlist.json");
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);

		startService(intent);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return "" + getString(R.string.Audio243396_activity_title);
	}

	/**
	 * Yields "audio_event": the lower-cased type name followed by "_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Share becomes an always-visible toolbar action with its own icon when shareAsAction is set
	 * and is otherwise removed; refresh stays only when needRefreshAction is set, and a spinner
	 * requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareAsAction) {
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

		if (needRefreshAction) {
			// Keeping the item lets startRefreshAnimation and stopRefreshAnimation expand and
			// collapse its action view later.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerActive) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			// Cleared once the view is expanded, so a later rebuild of the menu does not expand it
			// again.
			refreshSpinnerActive = false;
		} else {
			// the menu is not created yet; start once it is
			refreshSpinnerActive = true;
		}
	}

	/**
	 * Collapses the refresh action view if the menu holds one, and always drops any pending
	 * request, so a menu built afterwards does not start spinning. Called when expansion ends or
	 * fails and in onStop.
	 */
	void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinnerActive = false;
	}

	/**
	 * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
	 * menu is about to show, so the radio marks follow changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleItem;
		SubMenu shuffleMenu;
		shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem modeItem;
				// Any mode other than SEQUENTIAL and SHUFFLE falls to the default and checks the
				// shuffle-on entry; the repeat switch below defaults to the off entry instead.
				switch (getPlaylistMode()) {
				case SEQUENTIAL:
					modeItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
					break;
				case SHUFFLE:
					modeItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
					break;
				default:
					modeItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
					break;
				}
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem;
		SubMenu repeatMenu;
		repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				MenuItem modeItem;
				switch (getRepeatMode()) {
				case OFF:
					modeItem = repeatMenu.findItem(R.id.repeat_mode_off);
					break;
				case ONE_TRACK:
					modeItem = repeatMenu.findItem(R.id.repeat_mode_single);
					break;
				case ALL_TRACKS:
					modeItem = repeatMenu.findItem(R.id.repeat_mode_all);
					break;
				default:
					modeItem = repeatMenu.findItem(R.id.repeat_mode_off);
					break;
				}
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * After the superclass has run, cancels a running track info task with interruption and drops
	 * the item it was loading and the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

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
		Playlist.RepeatMode repeatMode;
		switch (item.getItemId()) {
		// Refresh saves the list position first, so the rebuilt list can scroll back to it through
		// setupAdapter, then asks the manager to expand the playlist again, which also starts the
		// spinner.
		case R.id.refresh:
			savePlaybackPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			
			handled = true;
			break;
		case R.id.share:
			// The share text is built from the service when it holds a track: listening_to with
			// the now-playing title, unless it is empty or the no_track text, plus the uri of a
			// remote current item after a space. Without a service track it describes the
			// playlist's current item.
			String listeningTo = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, trackTitle);
                }
				AudioItem track = audioService.getCurrentItem();
                if (track != null && track.isRemote()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += track.uri;
                }
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				listeningTo = describeItem(playlist.getCurrentItem());
			}
			// Nothing found either way: listening_to is formatted with what ColorResolver.resolve
			// returns for themeIndex.
			if (listeningTo.length() == 0) {
				listeningTo = getString(R.string.listening_to,
						ColorResolver.resolve(this, themeIndex));
			}
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(shareIntent);

			handled = true;
			break;
		// The shuffle cases leave handled false, so these items are also passed on to the
		// superclass.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		// Repeat changes need a playlist; without one the item is left to the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null){
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null){
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null){
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		// Stop is sent as an intent carrying the service's stop action to the service's own class,
		// the same way the stop button does it.
		case R.id.stop:
            if (audioService != null) {
                startService(new Intent(
                        audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
			handled = true;
			break;
		// Always answers with a toast; the list is not scrolled.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Sets the mode on both the activity's playlist and the service's, reshuffling when the new
	 * mode is SHUFFLE, redraws the indicator, persists the mode under PLAYLIST_MODE and shows the
	 * message if one is given. The options menu passes null, so menu changes show no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			// The service list is shuffled only when there is no activity list or hasSameOrder
			// reports a different order; when both fields hold one object, as after
			// onServiceConnected adopts the service list, this avoids reshuffling the list the
			// block above has just shuffled, provided hasSameOrder reports their order as equal.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// commit writes synchronously, so getPlaylistMode, which reads this file directly, sees
		// the new value at once.
		SharedPreferences sharedPreferences = this.getSharedPreferences(
				"com.Velmerel.Velmerel.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@SuppressWarnings("deprecation")
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
			case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
                shuffleIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF:
                repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
                repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the activity's playlist, redraws the indicator, persists
	 * it under REPEAT_MODE with a synchronous commit, and shows the message when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
            playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences sharedPreferences = this.getSharedPreferences(
				"com.Velmerel.Velmerel.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Stores the list's scroll position, not a time within a track: the first fully visible row,
	 * or 0 when none is, under listIndex, plus the playlist's player state name and current index.
	 * Nothing is written without a layout manager, and setupAdapter later scrolls back to
	 * listIndex.
	 */
	private void savePlaybackPosition() {
        if (layoutManager != null) {
            int visible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visible == RecyclerView.NO_POSITION) {
                visible = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being kept for a configuration change; onPause clears the mark
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Two managed dialogs: the track info dialog and an indeterminate progress dialog shown while
	 * the info loads. Content is filled in onPrepareDialog, which the framework calls on every
	 * showDialog, not only at creation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		default:
			dialog = super.onCreateDialog(id);
			break;
		// The inflated view is kept in trackInfoView because onPrepareDialog fills it on each show
		// and onSaveInstanceState reads its scroll offset.
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info,
					null);
			dialog = new android.support.v7.app.AlertDialog.Builder(
					this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Dismissing by button or by cancel clears showingTrackInfo, so the
							// saved state no longer asks onCreate to bring the dialog back.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the wait interrupts the load, forgets the pending item and removes the
			// managed dialog, so the next request builds a fresh one. With no task running the
			// dialog simply closes.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// For the info dialog each optional section (artist, album, year, stream metadata,
		// description) has a heading, a divider line and a text view that are shown or hidden
		// together, depending on whether the matching trackInfo string is non-empty.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					View view;
					TextView titleText = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (titleText != null) {
						// A null or empty title shows the track_has_no_title text instead of a
						// blank line.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					view = trackInfoView.findViewById(R.id.artist_heading);
					View artistHeading = view;
					view = trackInfoView.findViewById(R.id.artist_line);
					View artistLine = view;
					TextView artistText = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.album_heading);
					View albumHeading = view;
					view = trackInfoView.findViewById(R.id.album_line);
					View albumLine = view;
					TextView albumText = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.year_heading);
					View yearHeading = view;
					view = trackInfoView.findViewById(R.id.year_line);
					View yearLine = view;
					TextView yearText = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastHeading = view;
					view = trackInfoView.findViewById(R.id.shoutcast_line);
					View shoutcastLine = view;
					TextView shoutcastText = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.description_heading);
					View descriptionHeading = view;
					view = trackInfoView.findViewById(R.id.description_line);
					View descriptionLine = view;
					TextView descriptionText = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								// Posted so the scroll happens after the new text is laid out. The
								// saved offset is restored only when a description is shown.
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
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// pendingTrackItem must be set before showDialog. A null value closes the
			// progress dialog and shows an error toast.
			final AudioItem itemToLoad = pendingTrackItem;
			if (itemToLoad != null) {
				// A live stream with a new uri, one different from lastBadHtml, gets a
				// MetadataFetchTask on that uri; a uri equal to lastBadHtml skips the fetch and
				// shows the dialog at once with empty metadata.
				if (itemToLoad.stream.isLive()) {
					if (hasNewBadHtml(itemToLoad.uri)) {
						pendingTrackItem = itemToLoad;

						MetadataFetchTask.LoadListener metadataTaskListener = new ShoutcastLoadListener(this, itemToLoad);

						MetadataFetchTask shoutcastInfoTask = new MetadataFetchTask(
								metadataTaskListener);

						// Stored before execute so the progress dialog's cancel listener and
						// onDestroy can cancel this task.
						trackInfoTask = shoutcastInfoTask;
						shoutcastInfoTask.execute(new String[]{itemToLoad.uri});
					} else {
						showTrackInfo(itemToLoad, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackItem = itemToLoad;

					TrackInfoListener fileInfoListener = new TrackInfoReceiver(this, itemToLoad);
					// Assets and other files go to separate tasks: an asset is opened through the
					// AssetManager and its descriptor passed to AssetInfoTask, anything else goes
					// to FileInfoTask by uri. Both report to a TrackInfoReceiver built for this
					// activity and the item.
					if (itemToLoad.isAsset()) {
						AssetInfoTask assetInfo = new AssetInfoTask(fileInfoListener);
						trackInfoTask = assetInfo;
						try {
							String srcPath = itemToLoad.uri;

							String assetFilename;
							// Assets are looked up under the playlist's folder when it has one:
							// folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null or empty
							// folder uses the uri alone.
							String sourceLocation = playlist != null ? playlist.folder : null;
							if (sourceLocation != null && !"".equals(sourceLocation)) {
								assetFilename = sourceLocation + "/" + srcPath;
							} else {
								assetFilename = srcPath;
							}

							// openFd throws IOException for a missing asset or a compressed one.
							// The catch below then shows the item's own title and description.
							AssetFileDescriptor aFileDescriptor = getAssets().openFd(assetFilename);
							assetInfo.execute(aFileDescriptor);
						} catch (IOException exception) {
							exception.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								// Posted rather than run inline, so the fallback runs after
								// onPrepareDialog has returned.
								handler.post(new TrackInfoFallback(this, itemToLoad));
							}
						}
					} else {
						FileInfoTask fileInfo = new FileInfoTask(fileInfoListener);
						trackInfoTask = fileInfo;
						fileInfo.execute(new String[]{itemToLoad.uri});
					}
				}
			} else {
				if (handler != null) {
					// Posted for the same reason as the fallback above: the error runnable runs
					// after onPrepareDialog returns.
					handler.post(new TrackInfoErrorNotifier(this));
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

	/**
	 * Turns broadcasts from the audio service into control updates. Every broadcast is dropped
	 * unless the service holds this activity's playlist, so a service playing another list does
	 * not move these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.Velmerel.Velmerel.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.Velmerel.Velmerel.extra.STATE");
                intent.getIntExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
				// A broadcast with a missing or unknown state name is ignored.
				AudioService.PlaybackState newState = AudioService.PlaybackState.of(stateValue);
				if (newState == null) {
					return;
				}
				switch (newState) {
				// Paused shows the play button and starts the blinking time display.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				// Preparing takes the new title from the service, shows pause, stops the blink
				// with the label forced visible and resets progress to 0:00 before the track
				// starts.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// Playing calls updateSeekBar, which reads the track's duration and starts the
				// once-a-second progress polling.
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Stopped:
					// seekBar may have been set to null by onStop, so it is looked up again before
					// the reset.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// The title is blanked on stop unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				// Rows are redrawn after any known state change, so the list's per-row state
				// follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            } else if ("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.Velmerel.Velmerel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent
                        .getStringExtra("com.Velmerel.Velmerel.extra.NOW_PLAYING_TEXT");
                // A missing or empty now-playing text shows no_track. A real text that arrives
                // while the service is stopped is replaced by an empty title unless the title
                // currently reads no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.Velmerel.Velmerel.broadcast.TRACK_CHANGED".equals(action)
                    && "com.Velmerel.Velmerel.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; the error message extra, when
                // present, is shown in place of the title.
                String errorCode = intent.getStringExtra("com.Velmerel.Velmerel.extra.ERROR_MESSAGE");
                if (errorCode != null) {
                    setTrackTitle(errorCode);
                }
            }
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Reacts to the playlist manager's results. LOADED and EXPANDED both adopt the manager's
	 * current playlist with the persisted modes, hand it to the service, rebuild the adapter and
	 * redraw the indicators; NOT_LOADED starts an expansion; EXPANDED and an ERROR_EXPANDING
	 * status stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

			if ("com.Velmerel.Velmerel.Audio243396.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before playlist is replaced, because it must compare the service's
                // list with the old one: true when the service has no playlist or its playlist
                // isSameAs the activity's previous list.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode radioRepeatMode = getRepeatMode();
                Playlist.ShuffleMode radioOrderMode = getPlaylistMode();
                Playlist radioPlaylist = Audio243396_PlaylistManager.getCurrentPlaylist();

                if (radioPlaylist != null) {

					playlist = radioPlaylist;
					playlist.repeatMode = radioRepeatMode;
					playlist.shuffleMode = radioOrderMode;

					syncServicePlaylist(playlist);

					setupAdapter();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					// A freshly loaded list is sent back to the manager to be saved under the same
					// file name; the expanded branch below has no such call.
					savePlaylist();
					// If the service was on the old list or had none, it is handed the new list
					// here with startIndex 0, whatever syncServicePlaylist decided above.
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();

					// A paused service that holds the new list gets the blinking time label, as
					// onServiceConnected does on reconnect.
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}

            } else if ("com.Velmerel.Velmerel.Audio243396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so the manager is asked to build it from the
				// resource arrays instead.
				expandPlaylist();
            } else if ("com.Velmerel.Velmerel.Audio243396.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.Velmerel.Velmerel.Audio243396.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode radioRepeatMode = getRepeatMode();
                Playlist.ShuffleMode radioOrderMode = getPlaylistMode();
                Playlist radioPlaylist = Audio243396_PlaylistManager.getCurrentPlaylist();

                if (radioPlaylist != null) {

					playlist = radioPlaylist;
					playlist.repeatMode = radioRepeatMode;
					playlist.shuffleMode = radioOrderMode;

					syncServicePlaylist(playlist);

					setupAdapter();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

                stopRefreshAnimation();
            } else if ("com.Velmerel.Velmerel.Audio243396.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING has an action; PlaylistStatus.valueOf throws
                    // IllegalArgumentException for a status name it does not know.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }

            }
		}
	}

	// Hands the freshly loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a bound service or a new list. When the service has no playlist,
		// the new list is handed over as it is.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				// The current track is carried over only when the service list differs from the
				// activity's current list by isEqualTo; a service list that is not the same
				// playlist as the new one by isSameAs is left untouched, and the method returns
				// without calling setPlaylist.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int newIndex = servicePlaylist.getCurrentIndex();
					// The service's own current index is kept when the item there is the one the
					// service is playing. Otherwise the playing item is looked up in the new list,
					// first with indexOf and then by uri. Example: service index 2 holding the
					// playing item gives the new list index 2; an index whose item differs leads
					// to the lookup instead.
					if (newIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem trackToPlay = audioService.getCurrentItem();
						if (trackToPlay != null) {
							newIndex = newPlaylist.indexOf(trackToPlay);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(trackToPlay.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					// An index of -1, from no playing item or no match, leaves the new list's
					// current index as it was.
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The player state is copied from the service whenever it has a playlist, whether
				// or not the index was carried over.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Brings the cache records in line with the files on disk and with what the service is doing,
	 * off the main thread. It reads the outer activity's fields through the activity field, which
	 * must be set before execute, and returns whether any record changed so onPostExecute knows to
	 * redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio243396 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Without a playlist or a bound cache service there is nothing to check, and false is
			// returned.
			if (activity.playlist == null || activity.audioCacheService == null) {
				boolean changed = false;
				if (activity.playlist != null) {
					AudioCacheService acs = activity.audioCacheService;
				}
				return changed;
			}
			boolean changed = false;
			// Read once per run: queued downloads start only when NetworkState allows downloading
			// at the time the task begins.
			boolean downloadQueueItems = NetworkState.isDownloadAllowed();
			if (activity.audioService != null) {
				boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				// When the service is on another list, each row is compared with AudioItem.empty()
				// instead of the service's current item.
				AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int itemCount = activity.playlist.size();
				for (int index = 0; index < itemCount; index++) {
					// Checked before every row, so the cancel(true) from onStop ends the loop
					// after the row in progress.
					if (isCancelled()) {
						break;
					}
					AudioItem item = activity.playlist.getItem(index);
					if (item != null) {
						String trackUri = item.uri;
						boolean isCurrentTrack = item.isSameAs(currentItem);
						if (activity.audioCacheService.hasItem(trackUri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
							if (cacheItem.available) {
								// A missing file or a null or empty uri marks the entry
								// unavailable.
								boolean fileExists = (activity.audioCacheService != null && trackUri != null && trackUri.length() > 0 && new File(activity.audioCacheService.getItemFilePath(trackUri)).exists());
								if (!fileExists) {
									activity.audioCacheService.setItemAvailable(trackUri, false);
									changed = true;
								}
							}
							CacheItem.CacheState status = cacheItem.state;
							// Queued entries start downloading only for cacheable items that are
							// not live streams, with the same arguments the context menu's plain
							// download entry uses.
							if (downloadQueueItems && status == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.stream.isLive()) {
									activity.audioCacheService.downloadItem(item.uri, false, false);
								}
							} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING record on any row other than the
								// service's current track of this list is reset to STOPPED.
								if (!isCurrentPlaylist || !isCurrentTrack) {
									activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current track's record is then set from the service: STREAMING or
						// PLAYING while it plays, depending on isStreaming, and PAUSED while
						// paused; a stopped service leaves it as it was.
						if (isCurrentPlaylist && isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STREAMING);
									changed = true;
								} else {
									activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				// Without the audio service only the file availability check runs, since there is
				// no playback state to mirror.
				int itemCount = activity.playlist.size();
				for (int index = 0; index < itemCount; index++) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = activity.playlist.getItem(index);
					if (item != null) {
						String trackUri = item.uri;
						if (activity.audioCacheService.hasItem(trackUri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
							if (cacheItem.available) {
								boolean fileExists = (activity.audioCacheService != null && trackUri != null && trackUri.length() > 0 && new File(activity.audioCacheService.getItemFilePath(trackUri)).exists());
								if (!fileExists) {
									activity.audioCacheService.setItemAvailable(trackUri, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so the cast holds. A cancelled run skips
			// the redraw.
			boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {

		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from the activity_000_classes string array resource.
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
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
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves what is needed to bring back the track info flow after recreation: the item being
	 * loaded, whether the info dialog was open with its scroll offset, its text fields, plus
	 * spinner, refresh-action, expandable and title state. onCreate reads the same keys back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a load in progress has a pending item; its presence on restore can make onCreate
		// request the playlist with an age limit of 0.
		if (pendingTrackItem != null) {
			outState.putParcelable(STATE_KEY_GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(STATE_KEY_BAD624_HTML, lastBadHtml);
		outState.putBoolean(STATE_KEY_TRACK_INFO_SHOWING, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// no offset is written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_KEY_PROGRESS_WHEN_ACTION_READY, refreshSpinnerActive);
		outState.putBoolean(STATE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// serviceBinding keeps a second onStart from binding again while a connection is still
		// pending; BIND_AUTO_CREATE creates the service if it is not running.
		if (!serviceBound && !serviceBinding) {

			serviceBinding = true;

			Intent intent = new Intent("com.Velmerel.Velmerel.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound on every start that finds it unbound; its connection starts
		// the sync task.
		if (!cacheServiceBound) {
			bindService(new Intent("com.Velmerel.Velmerel.AudioCache.action.START", null,
					this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters and
		// clears it, so every registration is paired with an unregistration.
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

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Velmerel.Velmerel.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.Velmerel.Velmerel.Audio243396.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Velmerel.Velmerel.Audio243396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Velmerel.Velmerel.Audio243396.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Velmerel.Velmerel.Audio243396.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Velmerel.Velmerel.Audio243396.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

        // On a first start audioService is still null here, which leaves the seek bar disabled
        // until onServiceConnected calls this again.
        updateSeekBar();

    }

	/**
	 * Looks the seek bar up again each time, since onStop clears the field. It is disabled unless
	 * the service holds this activity's playlist; otherwise it is sized to the track's duration,
	 * set to the current position and given a listener that seeks on user drags.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when titleView is null, which is
                    // the case after onStop or playTrackAtIndex cleared it.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

					int currentPosition = audioService.getPosition();
					// -1 from getPosition or getDuration shows 0:00 instead of a formatted time.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}

					// Starts the once-a-second polling only for a playing service; a paused one
					// keeps the position set above.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					// Only user drags seek, and only while the service is on this activity's list;
					// the time label follows the thumb either way.
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);

							}

							setCurrentTimeText(TimeFormatter
									.format(progress));
						}
					}
				});

				// The play and pause buttons are set from isPlaying last, after the seek bar is
				// ready.
				updatePlayPauseButtons(audioService.isPlaying());

			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable playlist is saved on stop unless the manager reports a save already
		// running.
		if (playlistExpandable) {
			if (!Audio243396_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		// The sync task is cancelled before the cache service is unbound, since it calls that
		// service on every row.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding clears both flags, so the next onStart binds again.
		if (serviceBound) {

			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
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

		// The blink may have stopped on its invisible phase, so the label is forced visible.
		if (blinker != null) {
			blinker.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		// Dropping these views makes updateSeekBar and setTrackTitle look them up again after the
		// next start; it also ends the progress polling, which stops when seekBar is null.
		titleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}

	/**
	 * On return from the stopped state an expandable playlist is refreshed according to the
	 * manager's saved status: EXPANDED expands again and SAVED reloads the file with a 24-hour
	 * (86400000 ms) age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio243396_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// The list position is written on every pause, so setupAdapter finds the latest one.
		savePlaybackPosition();
		retainingInstance = false;
	}

	/**
	 * Request code 50 comes back from the system write-settings screen. If the permission is now
	 * granted and a request is pending, it moves on to the storage permission step; otherwise the
	 * pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case RINGTONE_PERMISSION_GRANTED:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingIndex != -1) {
						setRingtoneWithPermission(pendingType, pendingIndex);
					}
				} else {
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
			default:
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored; any other row is played through playTrackAtIndex.
		if (position >= 0) {
			playTrackAtIndex(position);
			
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * The item id carries the list position (see onCreateContextMenu), and the group id picks the
	 * action. An id of -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;

		int position = item.getItemId();
		if (position != -1) {
			handled = true;
			switch (item.getGroupId()) {
				case CONTEXT_MENU_GROUP_ID_RINGTONE:
					// Each sound type first needs the write-settings permission;
					// setRingtoneWithPermission then checks storage permission before setting the
					// sound, while the request path stores the type and row for onActivityResult.
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_NOTIFICATION:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION, position);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_ALARM:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(PERMISSION_REQUEST_ALARM, position);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, position);
						}
					}
					break;
				// Shares describeItem's text for the row; a missing playlist or row gets an error
				// toast and no share intent.
				case CONTEXT_MENU_GROUP_ID_TRACK_SHARE:
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(position);
							if (track != null) {
								String listeningTo = describeItem(track);
								if (listeningTo.length() == 0) {
									listeningTo = getString(R.string.listening_to,
											ColorResolver.resolve(this, themeIndex));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// pendingTrackItem is set before showDialog because onPrepareDialog reads it to
				// decide which loader to start.
				case CONTEXT_MENU_GROUP_ID_TRACK_INFO:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
                            item2.stream.isLive();
							pendingTrackItem = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
					}
					break;

				// Queue and download differ only in autoplay: the third downloadItem argument here
				// is true, matching the AUTOPLAY extra of the intent sent when the cache service
				// is not bound.
				case CONTEXT_MENU_GROUP_ID_CACHE_QUEUE:
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(position);
						if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.stream.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.downloadItem(cacheItem.uri, false, true);
							} else {
								Intent intent = new Intent(
										"com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", cacheItem.uri);
								intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				// Same as the queue entry with autoplay false; without a bound cache service the
				// request goes to the service as a DOWNLOAD intent.
				case CONTEXT_MENU_GROUP_ID_CACHE_DOWNLOAD:
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(position);
						if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.stream.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.downloadItem(cacheItem.uri, false, false);
							} else {
								Intent intent = new Intent(
										"com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", cacheItem.uri);
								intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancel needs the bound cache service; unlike download and delete it has no
				// intent to fall back on.
				case CONTEXT_MENU_GROUP_ID_CACHE_CANCEL:
					if (playlist != null && audioCacheService != null) {
						AudioItem cacheItem = playlist.getItem(position);
						if (cacheItem != null) {
							audioCacheService.cancelDownload(cacheItem.uri);
						}
					}
					break;
				// Delete goes straight to the bound cache service, or as a DELETE intent when it
				// is not bound.
				case CONTEXT_MENU_GROUP_ID_CACHE_DELETE:
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(position);
						if (cacheItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(cacheItem.uri);
							} else {
								Intent intent = new Intent(
										"com.Velmerel.Velmerel.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", cacheItem.uri);
								startService(intent);
							}
						}
					}
					break;

				case CONTEXT_MENU_GROUP_ID_TRACK_PLAY:  // 14
					playTrackAtIndex(position);
					
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case CONTEXT_MENU_GROUP_ID_TRACK_PAUSE:  // 15
						playTrackAtIndex(position);
						
						getEventName();
						getActivityTitleForAnalytics();
					break;
				// Unpause and stop act only when the row is the current track of the list the
				// service holds; they send the service's pause or stop action as an intent to its
				// own class.
				case CONTEXT_MENU_GROUP_ID_TRACK_UNPAUSE:  // 16
                    boolean samePlaylist = audioService != null && playlist != null
                            && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
					if (samePlaylist) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(
								audioService.getPauseAction(), null,
								this, audioService.getClass()));
					}
					break;
				case CONTEXT_MENU_GROUP_ID_TRACK_STOP:  // 17: stop
                    samePlaylist = audioService != null && playlist != null
                            && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
					if (samePlaylist) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(
								audioService.getStopAction(), null,
								this, audioService.getClass()));
					}
					break;
				// Replay seeks to the start when the row is the service's current track; in either
				// case, with a bound cache service, the row's cached size is set to 0 and the list
				// is redrawn.
				case CONTEXT_MENU_GROUP_ID_TRACK_REPLAY:  // 18
					if (audioService != null && playlist != null) {
						samePlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						boolean refreshList = false;
						if (samePlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								String fromUri = playlist.getUri(position);
								audioCacheService.setItemSize(fromUri, 0);
							}
							refreshList = true;
						} else if (audioCacheService != null) {
							String fromUri = playlist.getUri(position);
							audioCacheService.setItemSize(fromUri, 0);
							refreshList = true;
						}
						if (refreshList) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the controls and list, restores the track info and menu state saved by
	 * onSaveInstanceState, and then either builds the playlist from resources or asks the manager
	 * for it. Service binding waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio243396_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
			// of taking one from the stub.
			controlsStub.setInflatedId(-1);
			View inflated = controlsStub.inflate();
			if (inflated == null){
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = ColorResolver.resolve(this);
		}

		// resumeInfoDialog is true when the saved state had an info load in progress or the info
		// dialog open; in that case the playlist is requested with an age limit of 0 instead of 24
		// hours.
		boolean resumeInfoDialog = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_KEY_TRACK_INFO_SHOWING);
			lastBadHtml = savedInstanceState.getString(STATE_KEY_BAD624_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(STATE_KEY_GETTING_TRACK_INFO);
			resumeInfoDialog = pendingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(STATE_KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATE_KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshSpinnerActive = savedInstanceState.getBoolean(STATE_KEY_PROGRESS_WHEN_ACTION_READY);

			needRefreshAction = savedInstanceState.getBoolean(STATE_KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_KEY_PLAYLIST_IS_EXPANDABLE);
		}

		needsRefresh = false;

		// When the manager is not already loading, the playlist source is decided here. A
		// non-expandable list is built at once from the four track resource arrays with the
		// persisted modes, and the adapter is set; an expandable one turns on the refresh action
		// and is requested from the manager.
		if (!Audio243396_PlaylistManager.isLoading(this)){
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio243396_track_types, R.array.Audio243396_track_files);
			if (!playlistExpandable) {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio243396/playlist_723709_591227_243396";
				Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this,
						R.array.Audio243396_track_files,
						R.array.Audio243396_track_titles,
						R.array.Audio243396_track_descriptions,
						R.array.Audio243396_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlaylistMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.className = getClass().getName();
				playlist = tracksBuilder.build();

				setupAdapter();
			} else {
				needRefreshAction = true;
				long minAgeMillis = resumeInfoDialog ? 0 : 86400000;
				loadPlaylistIfStale(minAgeMillis);
			}
		} else {
			// The manager is already loading. A fresh start works out the expandable and refresh
			// flags, which a recreation takes from the saved state instead, and an expansion in
			// progress starts the spinner.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio243396_track_types, R.array.Audio243396_track_files);
			}
			if (Audio243396_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Tints the controls with colors from the toolbar theme; onToolbarSwatchReady calls this
		// again once a swatch color is known.
		applyThemeColors(-1);
	}

	/**
	 * A dark color of -1 means the swatch has none, and the controls bar keeps its background; the
	 * primary color is passed on either way, so -1 there also falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryDarkColor, int primaryColor) {
		if (primaryDarkColor != -1) {
			toolbarColor = primaryDarkColor;

			LinearLayout controlsList = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsList != null) {
				controlsList.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(primaryColor);
	}

	// -1 means no toolbar color is known yet; it is taken from the toolbar theme instead
	private void applyThemeColors(int primaryColor) {
		if (primaryColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}

		} else {
			activeColor = primaryColor;
		}

		// The inactive color is derived from the active one through the toolbar theme; without a
		// toolbar theme the two are equal.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}
		ImageView controlPrev = (ImageView) findViewById(R.id.prev);
		if (controlPrev != null) {
			controlPrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView controlNext = (ImageView) findViewById(R.id.next);
		if (controlNext != null) {
			controlNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start with the inactive tint; update*Indicator switches them to the
		// active color for their modes.
		ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}
	}

	/**
	 * The adapter is created on the first call and only given the new playlist afterwards, so the
	 * same adapter serves every reload. The list then scrolls back to the row saved under
	 * listIndex, 0 when none was saved.
	 */
	void setupAdapter(){
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio243396));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				int lastIndex = sharedPreferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(lastIndex);
				}
			}

			// A refresh request starts the first track when the service is stopped, or paused on a
			// different list; a service playing, or paused on this list, is left alone.
			if (needsRefresh && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAtIndex(0);
				}
				needsRefresh = false;
			}
		}

	}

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
	 * Track info dialog state. The trackInfo strings are what onPrepareDialog shows, written by
	 * showTrackInfo and saved across recreation; showingTrackInfo is true while the dialog is
	 * open.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * volatile, so a value written on one thread is seen by reads on another. It holds the uri
	 * that hasNewBadHtml compares against and is saved with the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info is being loaded, set from the context menu or restored state, and cleared by
	 * showTrackInfo, a cancel, a failed asset open or onDestroy.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info loader, kept so it can be cancelled from the progress dialog and onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	private View trackInfoView;

	/**
	 * Clears the task fields at once and posts all dialog work to the handler, so callers need not
	 * be on the main thread. The posted runnable closes the progress dialog, fills the trackInfo
	 * fields and opens the info dialog.
	 */
	void showTrackInfo(final AudioItem itemToLoad, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Compared by identity with the empty() instance, so only that same object
					// counts as no metadata; it keeps the item's own title and an empty metadata
					// block.
					if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = itemToLoad.title;
						trackInfoShoutcast = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");

						// A song title is appended after a blank line: title "Radio" and song
						// "Tune" give "Radio", the line separator twice, then "Tune"; an empty
						// song title keeps "Radio" alone.
						String trackTitle = info.getSongTitle();
						if (trackTitle.length() > 0) {
							trackInfoTitle = itemToLoad.title + lineSeparator + lineSeparator + trackTitle;
						} else {
							trackInfoTitle = itemToLoad.title;
						}

						StringBuilder shoutcastBuilder = new StringBuilder();

						// The stream block is five lines: status (online when online != 0),
						// current and unique listeners, peak, max, and bitrate, with no separator
						// after the last line.
						shoutcastBuilder.append( (info.online != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline) )
						);
						shoutcastBuilder.append(lineSeparator);

						int currentListeners = info.currentListeners;
						int uniqueListeners = info.uniqueListeners;
						String listenersText =
								getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners);
						shoutcastBuilder.append(listenersText);
						shoutcastBuilder.append(lineSeparator);

						int peakListeners = info.peakListeners;
						String peakListenerText = getString(R.string.metadata_peak_listeners, peakListeners);
						shoutcastBuilder.append(peakListenerText);
						shoutcastBuilder.append(lineSeparator);

						int maxListeners = info.maxListeners;
						String maxListenerText = getString(R.string.metadata_max_listeners, maxListeners);
						shoutcastBuilder.append(maxListenerText);
						shoutcastBuilder.append(lineSeparator);

						int bitrate = info.bitrate;
						String bitrateText = getString(R.string.metadata_bitrate, bitrate);
						shoutcastBuilder.append(bitrateText);

						trackInfoShoutcast = shoutcastBuilder.toString();
					}

					// Artist, album and year are always cleared here, the description comes from
					// the playlist item, and the scroll offset is reset to 0 so the dialog opens
					// at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = itemToLoad.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewBadHtml(itemToLoad.uri);
				}
			});
		}
	}
	
	/**
	 * True for a non-null uri that differs from lastBadHtml; with lastBadHtml null any non-null
	 * uri counts, and a null uri never does.
	 */
	private boolean hasNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Builds share text for one item and wraps it in the listening_to string. A title gets its
	 * artist, album and year in parentheses, comma-separated and skipping empty ones: "Song" with
	 * album "Best" and year "2001" gives "Song (Best, 2001)"; with none of the three it is just
	 * "Song". A remote item's uri follows after a space. Without a title the uri is used alone.
	 */
	private String describeItem(AudioItem item) {
		String listeningTo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				String details = title;
				if (hasArtist || hasAlbum || hasYear) {
					details += " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					details += ")";
				}
				listeningTo = details;
				if (item.isRemote()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += item.uri;
				}
			} else {
				String sourceUri = item.uri;
				if (sourceUri != null && sourceUri.length() > 0 ) {
					listeningTo = item.uri;
				}
			}
		}
		// Formatting always happens, even when listeningTo is still empty for a null item or one
		// with neither title nor uri.
		listeningTo = getString(R.string.listening_to, listeningTo);
		return listeningTo;
	}

	/**
	 * Reports whether the device can take calls, which the ringtone entry requires.
	 * PHONE_TYPE_NONE gives false; a missing TelephonyManager is treated as having a phone.
	 */
	private boolean hasPhoneRadio() {
		boolean hasPhone = false;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			hasPhone = true;
		}
		return hasPhone;
	}

	/**
	 * Below API 23 (M) there is no runtime check and true is returned; from API 23
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Stores the request, then asks in a dialog. OK opens the system write-settings screen for
	 * this package with request code 50, whose result onActivityResult handles; the negative
	 * button or dismissing the dialog clears the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;

		String message = getString(R.string.write_settings_permission_request);

		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.Velmerel.Velmerel"));
						startActivityForResult(intent, RINGTONE_PERMISSION_GRANTED);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	/**
	 * Second step of setting a sound: storage permission. When it is missing, the request goes out
	 * with the sound type as its request code, so onRequestPermissionsResult can tell the types
	 * apart by code, and the row waits in pendingIndex. When it is granted, the sound is set at
	 * once and the pending request cleared.
	 */
	private void setRingtoneWithPermission(int type, int position) {
		pendingType = type;
		pendingIndex = position;
		int permissionStatus = ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the explanation dialog comes first
			// and OK then makes the request; otherwise the request is made directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Audio243396.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// type is one of the PERMISSION_REQUEST codes here, mapped to the matching
			// RingtoneManager type.
			switch (type) {
				case PERMISSION_REQUEST_RINGTONE:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
									  DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Request codes 1 to 3 are the sound types from setRingtoneWithPermission; a grant sets that
	 * sound for the row in pendingIndex. The pending request is cleared afterwards in every case,
	 * including codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case PERMISSION_REQUEST_NOTIFICATION: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case PERMISSION_REQUEST_ALARM: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int RINGTONE_PERMISSION_GRANTED = 50;

	// permission request codes, also kept in pendingType
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;

	/**
	 * Sets a playlist row as a system sound by starting SetRingtoneService with the item, the
	 * playlist folder and the RingtoneManager type. It first needs mounted external storage, a
	 * playlist, a valid row and a track that is not a live stream, and each failing check shows
	 * its own toast; SetRingtoneReceiver is registered for that service's RINGTONE_SET and ERROR
	 * actions.
	 */
	private void setAsSound(int index, int type) {
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
                    if (item.stream.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone needs a phone radio; notification and alarm sounds are
                        // allowed on any device.
                        if (hasPhoneRadio() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage
                            , getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Names the sound type for toasts; only the three RingtoneManager types used here are
	 * accepted, anything else throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * statusText is updated even when no title view is found, so the saved instance state keeps
	 * the latest title.
	 */
	private void setTrackTitle(String trackTitle) {

		statusText = trackTitle;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	 }

	/**
	 * Both time helpers look their view up on first use and cache it; without a view the text is
	 * dropped.
	 */
	private void setCurrentTimeText(String positionText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(positionText);
		}
	}

	private void setTotalTimeText(String positionText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(positionText);
		}
	}

	/**
	 * Every entry uses the row position as its item id and the action as its group id, which is
	 * what onContextItemSelected reads back. Rows outside the playlist get no entries.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if ( (playlist != null) && (playlist.isValidIndex(position)) ){
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with a phone radio; notification, alarm
			// and share depend only on their switches.
			if (ringtoneMenuEnabled) {
				if (hasPhoneRadio()) {
					menu.add(CONTEXT_MENU_GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ID_TRACK_SHARE, position, 0, R.string.audio_context_menu_share);
			}
			// Downloads apply to remote tracks that are not live streams.
			if (item != null && item.isCacheable() && !item.stream.isLive()) {
				menu.add(CONTEXT_MENU_GROUP_ID_CACHE_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
				menu.add(CONTEXT_MENU_GROUP_ID_CACHE_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(CONTEXT_MENU_GROUP_ID_CACHE_DELETE, position, 0, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Handles the control buttons. Play hands the whole playlist to the service and starts it at
	 * the playlist's current index, or 0 without a playlist. Previous and next go to the service
	 * only when it holds this list; otherwise they move the activity's own current index and
	 * redraw the rows without starting playback.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
            int buttonViewId = view.getId();
            if (buttonViewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    i.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    i.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
                    startService(i);

					getEventName();
					getActivityTitleForAnalytics();
                }

            } else if (buttonViewId == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }

            } else if (buttonViewId == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }

            } else if (buttonViewId == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null ) {
                        playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if (buttonViewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}

            } else if (buttonViewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between sequential and shuffle, with a toast naming
                // the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (buttonViewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                }
            }
		}
	}

	/**
	 * Marks the row current, then plays it through the service: the playlist is handed over with
	 * auto-play off and a play intent carrying the index is sent. Nothing is sent when the adapter
	 * has no item at that row or no service is known.
	 */
	private void playTrackAtIndex(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
		if (item != null) {
			if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
				audioService.setAutoPlay(false);

                Intent serviceIntent = new Intent(
                        audioService.getPlayAction(), null,
                        this, audioService.getClass());
                serviceIntent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", index);
                startService(serviceIntent);

				// Clearing titleView lets updateSeekBar take the new title from the service.
				// Without a bound service the play intent is reused to bind, and
				// onServiceConnected then refreshes the seek bar.
				titleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Asks the manager to build the playlist from the track resource arrays and save it as JSON
	 * afterwards. A playlist built with only the key, source, modes and class name is set as the
	 * manager's current one first, and the spinner starts at once; the result arrives as
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.Velmerel.Velmerel.Audio243396.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio243396_PlaylistManager.class);
		
		 Playlist.PlaylistBuilder builder =
				 new Playlist.PlaylistBuilder(this);
		 builder.key = "Audio243396/playlist_723709_591227_243396";
		 builder.source = Playlist.PlaylistSource.AUTOMATIC;
		 builder.shuffleMode = getPlaylistMode();
		 builder.repeatMode = getRepeatMode();
		 builder.className = getClass().getName();
		 Playlist currentPlaylist = builder.build();
		Audio243396_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243396_track_files);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243396_track_titles);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243396_track_descriptions);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243396_track_types);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243396_playlist.json");
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The intent carries only the file name, so the playlist itself is passed through
	 * setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.Velmerel.Velmerel.Audio243396.PlaylistManager.action.SAVE", null,
				this, Audio243396_PlaylistManager.class);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243396_playlist.json");
		 Audio243396_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

    /**
     * True when the service holds a playlist that isSameAs this activity's, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Exactly one of play and pause is visible: pause only when the caller reports playing and the
	 * service holds this list.
	 */
	private void updatePlayPauseButtons(boolean mayBePlaying) {

		boolean playing = mayBePlaying && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Reads the persisted repeat mode, OFF when none is saved; valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences = this.getSharedPreferences(
				"com.Velmerel.Velmerel.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			String modeName = sharedPreferences.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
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
	 * Same as getRepeatMode for the shuffle mode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
		SharedPreferences sharedPreferences = this.getSharedPreferences(
				"com.Velmerel.Velmerel.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			String modeName = sharedPreferences.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(modeName);
		}
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
        }
        return playlistMode;
	}

	/**
	 * Bundle keys written in onSaveInstanceState and read in onCreate; changing one means state
	 * saved under the old key is not found after recreation.
	 */
	private static final String STATE_KEY_TRACK_INFO_SHOWING =
			"ShowingTrackInfo";

	private static final String STATE_KEY_BAD624_HTML =
			"LastBad7Html";
	private static final String STATE_KEY_GETTING_TRACK_INFO =
			"GettingTrackInfo";

	private static final String STATE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";

	private static final String STATE_KEY_STATUS_TEXT = "StatusText";
	private static final String STATE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	private static final String STATE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_KEY_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Context menu group ids, one per action; onContextItemSelected switches on them, so each must
	 * be distinct.
	 */
	private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ID_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_ID_TRACK_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_ID_CACHE_QUEUE = 11;
	private static final int CONTEXT_MENU_GROUP_ID_CACHE_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_ID_CACHE_CANCEL = 13;
	private static final int CONTEXT_MENU_GROUP_ID_CACHE_DELETE = 19;
	private static final int CONTEXT_MENU_GROUP_ID_TRACK_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_ID_TRACK_PAUSE = 15;
	private static final int CONTEXT_MENU_GROUP_ID_TRACK_UNPAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_ID_TRACK_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_ID_TRACK_REPLAY = 18;

}
