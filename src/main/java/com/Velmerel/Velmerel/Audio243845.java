/*
 * Shows one fixed audio playlist as a list with player controls, and drives playback through a
 * bound AudioService while a bound AudioCacheService tracks downloaded copies of the tracks. The
 * playlist is built directly from resource arrays in onCreate when it cannot be expanded;
 * otherwise the Audio243845_PlaylistManager service loads or expands it and broadcasts back, and
 * PlaylistManagerReceiver adopts the new list and reconciles it with the one the player service
 * holds. onStart binds both services and registers three broadcast receivers, and onStop saves the
 * list and undoes all of them, so each visible period starts from fresh bindings. Context-menu
 * actions such as setting a ringtone keep a pending action type and track index in fields while
 * the permission screens run. Track info uses a progress dialog (id 3) that starts a background
 * lookup and an info dialog (id 2), and its state is saved so it survives rotation.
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
 * Listens to clicks on the control buttons, and takes row taps and context-menu building from
 * PlaylistAdapter. Most state lives in fields shared by the lifecycle methods, the service
 * connections and the broadcast receivers.
 */
public class Audio243845 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean sEnabled = true;

	// This handles navigating to the parent activity via the Toolbar.
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

	////////////////////////////////////////////////////////////////////////////////////////////////
	//	instance fields
	////////////////////////////////////////////////////////////////////////////////////////////////
	// The app ID is used for the share message
	int appId = -1;
	/**
	 * Set only by onToolbarSwatchReady when it gets a real color (not -1), and used there as the
	 * background of the music controls.
	 */
	private int toolbarColor;
	/**
	 * Holds 1, 2 or 3 (ringtone, notification or alarm) while a permission step is under way, and
	 * -1 otherwise. The same number is passed as the permission request code, so
	 * onRequestPermissionsResult can tell which sound type to set.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Playlist position that the pending permission step applies to; reset to -1 together with
	 * pendingPermissionType on every outcome.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the one on screen
	 * instead of lining up behind it.
	 */
	private Toast toast = null;
	/**
	 * Replaced by applyThemeColors, which derives it from the toolbar theme or takes the swatch
	 * body color; it tints active controls and selected mode icons.
	 */
	private int primaryIconColor = -536870913;
	/**
	 * Tint for mode icons that are off; applyThemeColors derives it from the primary color through
	 * the toolbar theme.
	 */
	private int inactiveIconColor = -536870913;
	/**
	 * True from onServiceConnected until onStop unbinds; playTrack checks it to decide between
	 * binding and refreshing the progress UI.
	 */
	private boolean serviceBound = false;
	/**
	 * Stops onStart and playTrack from calling bindService again while a bind is outstanding;
	 * cleared in onStop together with serviceBound.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * The four flags below gate context-menu entries and are checked again when an entry is
	 * chosen; nothing in this class changes them from true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true the options menu shows the share item as an always-visible action; otherwise
	 * onCreateOptionsMenu removes it.
	 */
	private boolean shareInMenu = true;
	/**
	 * Last text given to setTitleText, kept even when the title view is missing; saved in the
	 * bundle, and compared with the no_track string to decide whether a stopped player blanks the
	 * title.
	 */
	private String statusText;
	/**
	 * Set by serviceConnection once bound and nulled in onDestroy; almost every control path
	 * checks it for null first and does nothing, or falls back to the local playlist, while it is
	 * missing.
	 */
	private AudioService audioService;
	/**
	 * Each of these three receivers is created and registered in onStart only when its field is
	 * null, and unregistered and nulled in onStop, so registration happens at most once per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	// The last stream address whose track info could not be crawled.
	// It's marked volatile so all threads will see the updated value.
	volatile String lastBadHtml;
	// This is used to manage searching for track info.
	TrackInfoTask trackInfoTask;
	// This holds the item we're getting track info for when we scroll,
	// start the ProgressDialog and then rotate.
	AudioItem pendingTrackItem;
	/**
	 * True while the track info dialog is up; both its OK button and cancel clear it. It is saved
	 * across rotation, and onPrepareDialog fills the dialog views only while it is true.
	 */
	boolean showingTrackInfo;
	// The following are for preparing the track info dialog.
	String trackInfoTitle;
	/**
	 * These strings are filled by fillShoutcastTrackInfo, saved and restored through the bundle,
	 * and read by onPrepareDialog to show or hide each section of the info dialog.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
	 * reapplied in onPrepareDialog; showTrackInfo resets it to 0 for a new track.
	 */
	int trackInfoScrollY;
	/**
	 * Inflated each time onCreateDialog builds dialog 2; onPrepareDialog and onSaveInstanceState
	 * look up their child views through it.
	 */
	private View trackInfoView;
	// Whether the refresh action is shown in the options menu.
	private boolean needRefreshAction;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean retainedInstance;
	// This determines if the playlist is loaded when the activity
	// starts to run. If there is no expansion, we just
	// load the playlist in onCreate; otherwise, we start the
	// service and wait for it to tell us the playlist has loaded.
	private boolean playlistExpandable;
	/**
	 * Read and cleared in onServiceConnected and refreshAdapter; onCreate sets it to false.
	 */
	private boolean startPlaybackOnResume;
	// This is the primary data we handle. It is populated when we
	// start and may change depending on events from the
	// playlist manager.
	private Playlist playlist;
	/**
	 * Looked up in onCreate, which calls setHasFixedSize on it without a null check, so the layout
	 * must contain R.id.recycler; many later paths call getAdapter() on it directly.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Also used to save and restore the first visible row through the listIndex preference.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only after onCreateOptionsMenu ran with needRefreshAction true; showRefreshButton
	 * and hideRefreshButton expand or collapse its action view to show progress.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshButton is called before the menu exists; onCreateOptionsMenu then starts
	 * the progress, and the flag is saved across rotation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Binding to the cache service triggers a sync of cache states against the playlist each time
	 * this activity starts.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
		                                     IBinder service) {
			// The binder is expected to be a ServiceBinder whose serviceReference holds the
			// running service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			// The cache file is selected before the sync task starts, because the task's hasItem,
			// getItem and setItem calls work on the selected cache.
			audioCacheService.selectCache("Audio243845_cache.dat");
			// A new task is made on each connection; onStop cancels and drops it. The owner field
			// must be set before execute, since doInBackground reads the playlist and services
			// through it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio243845.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private CacheServiceHandle cacheLoader;
	// Blinks the current time while playback is paused.
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * The views below are looked up lazily and cached; onStop nulls titleView and seekBar so the
	 * next start finds them in the current layout.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean blinkOn = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted to it from background
	 * listeners run on that thread and may touch views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, recorded once in onCreate; stays -1 if no display is
	 * returned.
	 */
	private int displayRotation = -1;
	/**
	 * Binding to the player service reconciles the two playlists and brings the controls up to
	 * date.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
		                                     IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// While connecting, make sure the UI is correct.
			updateProgressUi();
			// A paused player shows the blinking time straight away, as the PAUSED broadcast may
			// have gone out before this activity was listening.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// Our playlist and the service's playlist need to be reconciled.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service has a list, we can check if we need
				// to update it.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// If the service's playlist is the same as ours, use it.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						// Update the adapter to use the new items, which will have the state information in them.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// Otherwise the service is new and we should update it
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// Now that the service has been initialized, play if requested.
				if (startPlaybackOnResume) {
					playTrack(0);
					startPlaybackOnResume = false;
				}
			}
			// Get the current repeat and shuffle modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	/**
	 * Refreshes the seek bar and current-time label, then reschedules itself one second later only
	 * while the service reports playing, so the loop ends by itself on pause or stop;
	 * updateProgressUi restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// getPosition returns -1 when there is no position; the label then reads 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater,
								1000L);
					}
				}
			}
		}
	};

	////////////////////////////////////////////////////////////////////////////////////////////////
	//	utility methods
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Used to provide a proper share message.
	 */
	private String describeTrack(AudioItem track) {
		// Builds "title (artist, album, year)" with only the parts that are non-empty, then adds
		// the uri for remote tracks. Example: title "Blue", no artist, album "Sky", year "2001"
		// gives "Blue (Sky, 2001)". With no title the uri alone is used, and extra fields are
		// skipped. A null track gives an empty inner part. The result is always wrapped in the
		// listening_to format string.
		String innerDescription;

		if (track == null) {
			innerDescription = "";
		}
		else {
			innerDescription = track.title;
			if (innerDescription == null || innerDescription.length() <= 0) {
				innerDescription = track.uri;
				if (innerDescription == null || innerDescription.length() <= 0) {
					innerDescription = "";
				}
				else {
					innerDescription = track.uri;
				}
			}
			else {
				String art = track.artist;
				String alb = track.album;
				String yr = track.year;
				boolean gotArtist = art != null && art.length() > 0;
				boolean gotAlbum = alb != null && alb.length() > 0;
				boolean gotYear = yr != null && yr.length() > 0;
				// The parentheses are added only when at least one of the three parts exists, and
				// the first part present starts without a comma.
				if (gotArtist || gotAlbum || gotYear) {
					innerDescription = innerDescription + " (";
					if (gotArtist) {
						innerDescription = innerDescription + art;
						if (gotAlbum) {
							innerDescription = innerDescription + ", " + alb;
						}
						if (gotYear) {
							innerDescription = innerDescription + ", " + yr;
						}
					}
					else if (gotAlbum) {
						innerDescription = innerDescription + alb;
						if (gotYear) {
							innerDescription = innerDescription + ", " + yr;
						}
					}
					else if (gotYear) {
						innerDescription = innerDescription + yr;
					}
					innerDescription = innerDescription + ")";
				}
				// Remote tracks get their address after a space so the shared text can be
				// followed; a local track with a title never shows its uri.
				if (track.isRemote()) {
					if (innerDescription.length() > 0) {
						innerDescription = innerDescription + " ";
					}
					innerDescription = innerDescription + track.uri;
				}
			}
		}
		return getString(R.string.listening_to, innerDescription);
	}

	/**
	 * Makes sure external storage may be written before setting the track as a sound.
	 *
	 * @param subAction 1 for ringtone, 2 for notification sound, 3 for alarm sound
	 */
	private void ensureStoragePermission(int subAction, int trackIndex) {
		// The pending values are stored first because the permission answer arrives later, in
		// onRequestPermissionsResult, which reads pendingTrackIndex.
		this.pendingPermissionType = subAction;
		this.pendingTrackIndex = trackIndex;
		// If we do not have permission, display a dialog explaining why
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								// The request code is the stored action type (1, 2 or 3), which
								// onRequestPermissionsResult maps back to a ringtone type.
								case Dialog.BUTTON_POSITIVE:
									// If the user clicks OK on the dialog, request the permission.
									ActivityCompat.requestPermissions(Audio243845.this,
											new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionType);
									break;
								// Cancel, and any other button value, drops the pending action so
								// a later permission answer sets nothing.
								case Dialog.BUTTON_NEGATIVE:
								default:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// If the user cancels the dialog, make sure we do nothing.
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				// No rationale needed, so the system dialog is requested directly with the action
				// type as request code.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						subAction);
			}
		}
		// Otherwise, do the requested operation
		else {
			// Permission already held: 1 sets a ringtone, 2 a notification sound, 3 an alarm
			// sound, and any other value does nothing. Example: subAction 2 with trackIndex 4
			// calls setAsRingtoneType(4, TYPE_NOTIFICATION).
			switch (subAction) {
			case 1:
				setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// Clears the pending action, since nothing will come back for it.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file; the answer comes back as
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. onCreate
	 * passes 0 while track info is being shown or fetched, and 86400000 ms (24 hours) otherwise;
	 * onRestart always passes 86400000.
	 */
	private void loadPlaylist(long maxAge) {
		// Queue a request to the playlist manager service to load the saved list.
		Intent intent = new Intent("com.Velmerel.Velmerel.Audio243845.PlaylistManager.action.LOAD",
				null,
				this,
				Audio243845_PlaylistManager.class);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243845_playlist.json");
		// Tell the playlist manager how old the saved playlist may be.
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the track info fields from the item and the crawled stream data.
	 */
	private void fillShoutcastTrackInfo(AudioItem selectedItem, ShoutcastInfo info) {
		// empty() is compared by reference, so only that shared instance counts as "no data"; any
		// other info object, even with blank fields, builds the stream section.
		if (info != null && info != ShoutcastInfo.empty()) {
			String line = System.getProperty("line.separator");
			// With a song title the dialog title becomes the item title, a blank line, then the
			// song, using the platform line separator.
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = selectedItem.title + line + line + info.getSongTitle();
			}
			else {
				trackInfoTitle = selectedItem.title;
			}
			// Five lines: online or offline, current and unique listeners, peak, maximum, and
			// bitrate, joined by line separators with no trailing one.
			trackInfoShoutcast = new StringBuilder()
					.append(info.online != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(line)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(line)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(line)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(line)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		}
		else {
			trackInfoTitle = selectedItem.title;
			trackInfoShoutcast = "";
		}
		// Streams carry no tags, so artist, album and year are blanked and onPrepareDialog hides
		// their sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = selectedItem.description;
	}

	/**
	 * Called with the result of a background track info lookup; clearing trackInfoTask and
	 * pendingTrackItem first marks the lookup as finished, so cancelling the progress dialog or
	 * saving state no longer refers to it.
	 */
	void showTrackInfo(final AudioItem selectedItem, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			// The UI steps are posted to the activity's handler so they run on its thread,
			// whichever thread delivered the result.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Remove the progress dialog.
					Audio243845.this.removeDialog(3);
					fillShoutcastTrackInfo(selectedItem, info);
					Audio243845.this.trackInfoScrollY = 0;
					// The flag must be set before showDialog(2), because onPrepareDialog fills the
					// views only while it is true.
					Audio243845.this.showingTrackInfo = true;
					// Show the track info dialog.
					Audio243845.this.showDialog(2);
					isNewHtml(selectedItem.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL and unknown modes use the plain shuffle icon with the inactive tint; SHUFFLE
	 * keeps the current drawable and only switches to the primary tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveIconColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicator.setColorFilter(primaryIconColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveIconColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * One listener serves both buttons, so callers switch on the button value; pressing back goes
	 * to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Applies the mode to our playlist, to the service's playlist, to the icon and to the
	 * PLAYLIST_MODE preference that getShuffleMode reads, then shows the optional message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String userMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		// Keep a reference to the service's playlist.
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when its order differs from ours. When the
				// service holds the very instance adopted in onServiceConnected, the shuffle above
				// already reordered it. With no local playlist it is always shuffled.
				boolean looksLikeNew = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
				if (looksLikeNew) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						shuffleMode.name());
				// commit writes at once, so a getShuffleMode call right after, as in
				// onPrepareOptionsMenu, sees the new value.
				editor.commit();
			}
		}
		if (userMessage != null && userMessage.length() > 0) {
			showToast(userMessage);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon with the inactive tint, ONE_TRACK the
	 * repeat-one icon, and ALL_TRACKS the plain icon, the last two tinted with primaryIconColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
			case OFF:
				indicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveIconColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(primaryIconColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getAttrColor(this,
						R.attr.colorPrimary));
				indicator.setColorFilter(primaryIconColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveIconColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Unlike shuffle, the repeat mode is handed to the service through setRepeatMode rather than
	 * by editing its playlist; the REPEAT_MODE preference is what getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String userMessage) {
		// Set the repeat mode on the audio service and its playlist.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		// Update the UI with the repeat icon.
		updateRepeatIcon(repeatMode);
		// Set the mode as a preference.
		SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (userMessage != null && userMessage.length() > 0) {
			showToast(userMessage);
		}
	}

	/**
	 * Shows the pause button only when the caller says playback is on and the service holds this
	 * activity's list. Example: true while the service plays another list gives false, so the play
	 * button shows. Buttons are looked up lazily if not cached.
	 */
	private void updatePlayPauseButtons(boolean forceTrue) {
		// Determine if we are maybe playing the current playlist.
		boolean playing = forceTrue && isPlayingCurrentPlaylist();
		// Update the play button. If not playing, always show the button.
		// Otherwise show the pause button.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		// Do the same for the pause button.
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * We don't want to repeat crawling on the same source. We can re-crawl if the source
	 * is different than the bad one we ran into.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * False when the cache service is not bound or the uri is empty; otherwise checks the file at
	 * the path the cache service gives for that uri.
	 */
	private boolean cacheFileExists(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getItemFilePath(uri)).exists();
	}

	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/* ---------------------------------------------------------------------- */
	private void requestWriteSettingsPermission(int requestedType, int trackIndex) {
		this.pendingPermissionType = requestedType;
		this.pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							// This dialog is just to explain why we need permission, so if the user
							// says OK, send them to the settings screen to give us permission.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The settings screen is opened for this app's own package.
							intent.setData(Uri.parse("package:com.Velmerel.Velmerel"));
							startActivityForResult(intent, 50);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// If the user cancels the dialog, make sure we do nothing.
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service, moving the service's current track
	 * over when the lists match.
	 */
	private void syncPlaylists(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				// If the service still holds our old playlist instance, no index is moved. If it
				// holds a different list that is not the same as the new one, the method returns
				// and the service keeps its list.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Carry the service's current track over to the new list.
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is kept only when it still points at the service's
					// current item; otherwise the new list is searched by item and then by uri.
					// Example: index 3 no longer matches, the current item is found at 5 in the
					// new list, so 5 becomes current.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// A -1 or out-of-range index leaves the new list's current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the new list's rows show the service's state;
				// with no service playlist the list goes to the service without it.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Empty or null messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this,
						"",
						Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Works out the two tints and applies them to the control views. Play, pause, previous, next,
	 * title and both time labels take the primary color; the shuffle and repeat icons start with
	 * the inactive one until updateShuffleIcon or updateRepeatIcon runs.
	 */
	private void applyThemeColors(int primaryColor) {
		// If we have no color given, get the primary themed color.
		if (primaryColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this,
					R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryIconColor = ThemeUtils
						.getTextColor(ThemeUtils.getThemedContext(this,
								themeId));
			}
		}
		else {
			primaryIconColor = primaryColor;
		}
		// The inactive tint falls back to the primary color unless the toolbar theme can derive a
		// separate inactive shade from it.
		inactiveIconColor = primaryIconColor;
		int themeId = ThemeUtils.getAttrResourceId(this,
				R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveIconColor = ThemeUtils
					.getInactiveColor(ThemeUtils
							.getThemedContext(this,
									themeId),
									primaryIconColor);
		}
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(primaryIconColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(primaryIconColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryIconColor);
		}
		TextView currentTimeTitle = (TextView) findViewById(R.id.time_current);
		if (currentTimeTitle != null) {
			currentTimeTitle.setTextColor(primaryIconColor);
		}
		ImageView p = (ImageView) findViewById(R.id.prev);
		if (p != null) {
			p.setColorFilter(primaryIconColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView n = (ImageView) findViewById(R.id.next);
		if (n != null) {
			n.setColorFilter(primaryIconColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView s = (ImageView) findViewById(R.id.indicator_shuffle);
		if (s != null) {
			s.setColorFilter(inactiveIconColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView r = (ImageView) findViewById(R.id.indicator_repeat);
		if (r != null) {
			r.setColorFilter(inactiveIconColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView td = (TextView) findViewById(R.id.time_total);
		if (td != null) {
			td.setTextColor(primaryIconColor);
		}
	}

	/**
	 * Checks that external storage is mounted, that the track exists, that it is not a live
	 * stream, and for ringtones that the device has a phone. Then it starts SetRingtoneService
	 * with the item, the playlist's assets folder and the type. Each failed check shows a long
	 * toast naming the sound type where the message needs it.
	 */
	private void setAsRingtoneType(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem selectedTrack = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					selectedTrack = playlist.getItem(trackIndex);
				}
				if (selectedTrack != null) {
					// Cannot set live streams
					if (selectedTrack.stream.isLive()) {
						Toast.makeText(Audio243845.this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					// Cannot set ringtones on devices without a phone
					else if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(Audio243845.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					// Otherwise send the request to the service.
					else {
						// The outcome comes back as a RINGTONE_SET or ERROR broadcast caught by
						// SetRingtoneReceiver.
						Intent intent = new Intent(Audio243845.this, SetRingtoneService.class);
						// Send the AudioItem.
						intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_ITEM", selectedTrack);
						// Send the folder under assets.
						intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						// Send the ringtone type.
						intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(Audio243845.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio243845.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(Audio243845.this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/* ---------------------------------------------------------------------- */
	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * Plays a track from the specified index of the playlist.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem currentTrack = null;
		if (adapter != null) {
			currentTrack = (AudioItem) adapter.getItem(trackIndex);
		}
		if (currentTrack != null) {
			if (audioService != null) {
				// The service always gets our playlist first, so the index in the intent refers to
				// this list.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null,
						Audio243845.this,
						audioService.getClass());
				intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX",
						trackIndex);
				startService(intent);
				// Reset the title view so it is looked up again.
				titleView = null;
				// Binding with the play intent lets onServiceConnected run the usual
				// reconciliation once the service is up.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent,
							serviceConnection,
							Context.BIND_AUTO_CREATE);
				}
				else {
					updateProgressUi();
				}
			}
		}
	}

	/**
	 * Builds the event name for this activity type.
	 */
	private static String getAudioEventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their display names and throws
	 * IllegalArgumentException for any other value; setAsRingtoneType only passes those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/* ---------------------------------------------------------------------- */
	private void setTitleText(String titleText) {
		// statusText is updated even when the view is missing, so the bundle and the stop handling
		// see the latest title.
		statusText = titleText;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(titleText);
		}
	}

	/**
	 * Starts a fresh expansion of the list from the resource arrays. The empty skeleton set as the
	 * manager's current playlist carries the key, modes and class name. The manager saves the
	 * result and broadcasts PLAYLIST_EXPANDED, and the refresh progress stays on until that
	 * broadcast or an ERROR_EXPANDING error.
	 */
	private void expandPlaylist() {
		// Queue a request to the playlist manager service which expands the visible list.
		Intent intent = new Intent("com.Velmerel.Velmerel.Audio243845.PlaylistManager.action.EXPAND",
				null,
				this.getApplicationContext(),
				Audio243845_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio243845/playlist_723709_591227_243845";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.className = this.getClass().getName();
		// The skeleton must be in place before the EXPAND intent is sent, since the manager reads
		// the current playlist when it runs.
		Audio243845_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio243845_track_files);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio243845_track_titles);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio243845_track_descriptions);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio243845_track_types);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243845_playlist.json");
		// Tell the playlist manager to save the new list after expanding.
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Show the refresh progress.
		showRefreshButton();
	}

	/**
	 * Used to force update the adapter so it is sync'd with the new tracklist.
	 */
	void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio243845));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Try to scroll to the last saved index.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int pos = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(pos);
				}
			}
			if (startPlaybackOnResume && playlist != null && audioService != null) {
				boolean playingCurrentList = playlist.isSameAs(audioService.getPlaylist());
				// If the player is stopped or paused on a different list,
				// we should start playing the list.
				boolean startPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playingCurrentList);
				if (startPlay) {
					playTrack(0);
				}
				startPlaybackOnResume = false;
			}
		}
	}

	/**
	 * Reads the saved repeat mode, falling back to the playlist or the service.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs
					.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Reads the saved shuffle mode, falling back to the playlist or the service.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs
					.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/* ---------------------------------------------------------------------- */
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row whose position is no longer known, are ignored.
		if (position >= 0) {
			playTrack(position);
			getAudioEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					menu.setHeaderTitle(selectedItem.title);
					// Track info
					menu.add(6,
							position,
							0,
							R.string.audio_context_menu_track_info);
				}
				else {
					// Without an item the menu gets a generic header and no info entry, but the
					// sound and share entries are still added.
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry appears only on devices that report a phone; notification and
				// alarm sounds do not need one.
				if (ringtoneEnabled && hasPhone()) {
					menu.add(1,
							position,
							0,
							R.string.audio_context_menu_ringtone);
				}
				if (notificationSoundEnabled) {
					menu.add(2,
							position,
							0,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmSoundEnabled) {
					menu.add(3,
							position,
							0,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4,
							position,
							0,
							R.string.audio_context_menu_share);
				}
				// Cache entries are offered only for cacheable tracks that are not live streams.
				if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.stream.isLive()) {
					menu.add(12, position, 0, R.string.audio_context_menu_download);
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/* ---------------------------------------------------------------------- */

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio243845_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/* ---------------------------------------------------------------------- */

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/* ---------------------------------------------------------------------- */

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/* ---------------------------------------------------------------------- */

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return sParentChecker.isReachable(this, "material");
	}

	/* ---------------------------------------------------------------------- */

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//	activity override methods
	////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 50, from the write-settings screen, is handled; the base class still
		// sees every result afterwards.
		switch (requestCode) {
		// Returning from the write settings screen.
		case 50:
			// If writing is now allowed and an action is pending, the storage permission step
			// continues with the same type and track; if not, the pending action is dropped.
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					ensureStoragePermission(pendingPermissionType, pendingTrackIndex);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {

		if (view != null) {
			int widgetId = view.getId();
			// Send the play action to the service.
			if (widgetId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null,
							Audio243845.this,
							audioService.getClass());
					int pos = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", pos);
					intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAudioEventName();
					getActivityTitleForAnalytics();
				}
			}
			// Send the pause action to the service.
			else if (widgetId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null,
							Audio243845.this,
							audioService.getClass()));
				}
			}
			// Send the stop action to the service.
			else if (widgetId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null,
							Audio243845.this,
							audioService.getClass()));
				}
			}
			// Send the previous action to the service if this is the currently-playing playlist.
			else if (widgetId == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
							null,
							Audio243845.this,
							audioService.getClass()));
				}
				else {
					// If we have a playlist we can go backward here.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Audio243845.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			// Send the next action to the service if this is the currently-playing playlist.
			else if (widgetId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null,
							Audio243845.this,
							audioService.getClass()));
				}
				else {
					// If we have a playlist we can go forward here.
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Audio243845.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (widgetId == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two modes and announces the new state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (widgetId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a
				// toast for each step.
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
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Every group handled here returns true even when its checks failed; only unknown groups,
		// or an item id of -1, go to the base class.
		boolean handledLocally = true;
		AudioItem selectedItem = null;
		int position = menuItem.getItemId();
		if (position != -1) {
			switch (menuItem.getGroupId()) {
			// Set as ringtone
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(1, position);
					}
					else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			// Set as notification sound
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(2, position);
					}
					else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			// Set as alarm sound
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(3, position);
					}
					else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			// Share
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						// getItem is called without an index check; the shared text comes from
						// describeTrack.
						selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							String description = describeTrack(selectedItem);
							if (description.length() == 0) {
								description = getString(R.string.listening_to,
										ColorResolver.resolve(this,
												appId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT,
									description);
						}
						else {
							Toast.makeText(Audio243845.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(Audio243845.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						Audio243845.this.startActivity(shareIntent);
					}
				}
				break;
			// Track info
			case 6:
				if (playlist != null) {
					selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						selectedItem.stream.isLive();
						// Storing the item and then showing dialog 3 makes onPrepareDialog start
						// the lookup. The item is also saved across rotation so the lookup can
						// restart.
						pendingTrackItem = selectedItem;
						// Show a ProgressDialog while getting the data.
						Audio243845.this.showDialog(3);
					}
				}
				break;
			// Download and play
			case 11:
				// With the cache service bound the download is requested directly; otherwise a
				// DOWNLOAD intent with the uri and an autoplay flag starts the cache service.
				// Group 11 asks for autoplay, group 12 does not.
				if (playlist != null) {
					selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.stream.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.downloadItem(selectedItem.uri, false, true);
						}
						else {
							Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", true);
							Audio243845.this.startService(intent);
						}
						getAudioEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			// Download only
			case 12:
				if (playlist != null) {
					selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.stream.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.downloadItem(selectedItem.uri, false, false);
						}
						else {
							Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", false);
							Audio243845.this.startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; with it unbound nothing happens.
				if (playlist != null && audioCacheService != null) {
					selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			// Play the selected track
			case 14:
			case 15:
				playTrack(position);
				getAudioEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause the selected track
			case 16:
				// Pause and stop act only when the service holds this list and the chosen row is
				// its current track.
				if (audioService != null && playlist != null) {
					boolean current = isPlayingCurrentPlaylist()
							&& playlist.isCurrentIndex(position);
					if (current) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(),
								null,
								Audio243845.this,
								audioService.getClass()));
					}
				}
				break;
			// Stop the selected track
			case 17:
				if (audioService != null && playlist != null) {
					boolean current = isPlayingCurrentPlaylist()
							&& playlist.isCurrentIndex(position);
					if (current) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(),
								null,
								Audio243845.this,
								audioService.getClass()));
					}
				}
				break;
			// Reset the position of the selected track
			case 18:
				// The current track is rewound in the player and its cached size reset to 0; for
				// any other track only the cached size is reset, and only when the cache service
				// is bound. Rows are redrawn once a reset was sent.
				if (playlist != null && audioService != null) {
					boolean current = isPlayingCurrentPlaylist()
							&& playlist.isCurrentIndex(position);
					boolean resetRequestSent;
					if (current) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(position), 0);
						}
						resetRequestSent = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(position), 0);
						resetRequestSent = true;
					}
					else {
						resetRequestSent = false;
					}
					if (resetRequestSent) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Delete the cached file
			case 19:
				// Deletes the cached copy through the bound service, or with a DELETE intent when
				// it is not bound.
				if (playlist != null) {
					selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(selectedItem.uri);
						}
						else {
							Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", selectedItem.uri);
							Audio243845.this.startService(intent);
						}
					}
				}
				break;
			default:
				handledLocally = false;
				break;
			}
		}
		else {
			handledLocally = false;
		}
		return handledLocally || super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Set the default title.
		setToolbarTitle(R.string.Audio243845_activity_title);
		// Build out the controls from the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 keeps the ids from the music_controls layout, which the lookups
			// below and onToolbarSwatchReady rely on.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Assign listeners to the controls.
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
		// Get the app ID for the share message.
		if (appId == -1) {
			appId = ColorResolver.resolve(this);
		}
		boolean gettingAudioTrackInfo = false;
		// If we are not creating the activity anew, see if we have
		// saved state we need to apply to the new activity.
		if (icicle != null) {
			// Determine if we were in the process of displaying track info.
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			// Get the bad source we last crawled, so we don't recrawl unnecessarily.
			lastBadHtml = icicle.getString("LastBad7Html");
			// Get the track we were getting info for, if any.
			pendingTrackItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
			// Track info counts as under way when a lookup item was saved or the dialog itself was
			// showing.
			gettingAudioTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle
					.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle
					.getString("TrackInfoDescription");
			trackInfoScrollY = icicle
					.getInt("TrackInfoScrollY", 0);
			// Get the last status, containing the title.
			statusText = icicle.getString("StatusText");
			if (statusText != null) {
				// The title view is set from the saved status so the title survives rotation
				// before the service reports again.
				setTitleText(statusText);
			}
			// Handle whether we were in the middle of showing the loading animation.
			startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}
		startPlaybackOnResume = false;
		// If the playlist manager is not loading or expanding, load or build the list now.
		if (!Audio243845_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist
					.isExpandable(this,
							R.array.Audio243845_track_types,
							R.array.Audio243845_track_files);
			// An expandable list is loaded from the manager's saved file and the refresh action is
			// offered; onCreate passes 0 as the age limit while track info was showing or being
			// fetched, and 24 hours otherwise.
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !gettingAudioTrackInfo ? 86400000L
						: 0L);
			}
			else {
				// A fixed list is built right here from the four resource arrays and shown at
				// once, with no broadcast round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio243845/playlist_723709_591227_243845";
				builder = builder.withResources(this,
						R.array.Audio243845_track_files,
						R.array.Audio243845_track_titles,
						R.array.Audio243845_track_descriptions,
						R.array.Audio243845_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = this.getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		}
		// If we are loading or expanding, the broadcast will deliver the list.
		// However, if we were expanding, we need to show the refresh icon.
		else {
			// On a cold start the flags are not in a bundle, so they are worked out here from the
			// resources.
			if (icicle == null) {
				needRefreshAction = playlistExpandable = Playlist
						.isExpandable(this,
								R.array.Audio243845_track_types,
								R.array.Audio243845_track_files);
			}
			if (Audio243845_PlaylistManager.isExpanding(this)) {
				showRefreshButton();
			}
		}
		// Make sure the volume control affects the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null) {
			displayRotation = disp.getRotation();
		}
		// Apply the default theme color
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// The track info dialog. Its contents are populated
		// in the onPrepareDialog() method.
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.audio_context_menu_track_info)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog,
						int which) {
					// Both closing paths clear the flag, so a rotation after closing does not
					// bring the dialog back.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		// The progress dialog shown while getting track info.
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(
						DialogInterface dialog) {
					if (trackInfoTask != null) {
						// Try to cancel the task, but we don't care
						// whether that's successful.
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						// Remove the dialog so it does not get reused.
						Audio243845.this.removeDialog(3);
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// If we allow the share action in the menu...
		if (shareInMenu) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		// Otherwise, remove it from the menu.
		else {
			menu.removeItem(R.id.share);
		}
		// If we can show the refresh icon, get the menu item.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshButton();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/* ---------------------------------------------------------------------- */
	@Override
	protected void onDestroy() {
		// Any running lookup is cancelled and the service reference dropped, so a late result
		// finds no pending item.
		super.onDestroy();
		// Try to cancel the task, but we don't care
		// whether that's successful.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		// Share the currently playing track.
		if (itemId == R.id.share) {
			String description = "";
			if (audioService != null
					&& (audioService.hasTrack())) {
				String trackInfo = audioService.getNowPlayingText();
				if (trackInfo != null
						&& trackInfo.length() > 0
						&& !trackInfo.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to,
							trackInfo);
				}
				AudioItem currentTrack = audioService.getCurrentItem();
				if (currentTrack != null && currentTrack.isRemote()) {
					if (description.length() > 0) {
						description = description + " ";
					}
					description = description + currentTrack.uri;
				}
			}
			else if (playlist != null) {
				// Get the info for the current track.
				if (playlist.getCurrentIndex() != -1) {
					description = describeTrack(playlist.getCurrentItem());
				}
			}
			if (description.length() == 0) {
				description = getString(R.string.listening_to,
						ColorResolver.resolve(this, appId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(shareIntent);
			handled = true;
		}
		else if (itemId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null,
						Audio243845.this,
						audioService.getClass()));
			}
			handled = true;
		}
		else if (itemId == R.id.refresh) {
			// Save the current scroll position before doing anything else.
			savePlaylistPosition();
			expandPlaylist();
			getAudioEventName();
			getActivityTitleForAnalytics();
			handled = true;
		}
		else if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (itemId == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (itemId == R.id.repeat_mode_off) {
			// The repeat items are handled only when a playlist exists; without one they go to the
			// base class.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (itemId == R.id.goto_current_track) {
			Toast.makeText(Audio243845.this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position is saved on every pause, so refreshAdapter can return to it even
		// after the process is recreated.
		savePlaylistPosition();
		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTitleView != null) {
					// An empty title shows the track_has_no_title string instead of a blank line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						trackInfoTitleView.setText(trackInfoTitle);
					}
					else {
						trackInfoTitleView.setText(getString(R.string.track_has_no_title));
					}
				}
				// If we have artist information, we can update its views.
				View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView trackInfoArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (trackInfoArtistHeading != null) {
						trackInfoArtistHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoArtistLine != null) {
						trackInfoArtistLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoArtistText != null) {
						trackInfoArtistText.setText(trackInfoArtist);
						trackInfoArtistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackInfoArtistHeading != null) {
						trackInfoArtistHeading.setVisibility(View.GONE);
					}
					if (trackInfoArtistLine != null) {
						trackInfoArtistLine.setVisibility(View.GONE);
					}
					if (trackInfoArtistText != null) {
						trackInfoArtistText.setVisibility(View.GONE);
					}
				}
				// If we have album information, we can update its views.
				View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
				View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
				TextView trackInfoAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (trackInfoAlbumHeading != null) {
						trackInfoAlbumHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoAlbumLine != null) {
						trackInfoAlbumLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoAlbumText != null) {
						trackInfoAlbumText.setText(trackInfoAlbum);
						trackInfoAlbumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackInfoAlbumHeading != null) {
						trackInfoAlbumHeading.setVisibility(View.GONE);
					}
					if (trackInfoAlbumLine != null) {
						trackInfoAlbumLine.setVisibility(View.GONE);
					}
					if (trackInfoAlbumText != null) {
						trackInfoAlbumText.setVisibility(View.GONE);
					}
				}
				// If we have year information, we can update its views.
				View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
				View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
				TextView trackInfoYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (trackInfoYearHeading != null) {
						trackInfoYearHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoYearLine != null) {
						trackInfoYearLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoYearText != null) {
						trackInfoYearText.setText(trackInfoYear);
						trackInfoYearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackInfoYearHeading != null) {
						trackInfoYearHeading.setVisibility(View.GONE);
					}
					if (trackInfoYearLine != null) {
						trackInfoYearLine.setVisibility(View.GONE);
					}
					if (trackInfoYearText != null) {
						trackInfoYearText.setVisibility(View.GONE);
					}
				}
				// If we have shoutcast information, we can update its views.
				View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView trackInfoShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (trackInfoShoutcastHeading != null) {
						trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoShoutcastLine != null) {
						trackInfoShoutcastLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoShoutcastText != null) {
						trackInfoShoutcastText.setText(trackInfoShoutcast);
						trackInfoShoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackInfoShoutcastHeading != null) {
						trackInfoShoutcastHeading.setVisibility(View.GONE);
					}
					if (trackInfoShoutcastLine != null) {
						trackInfoShoutcastLine.setVisibility(View.GONE);
					}
					if (trackInfoShoutcastText != null) {
						trackInfoShoutcastText.setVisibility(View.GONE);
					}
				}
				// If we have description information, we can update its views.
				View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView trackInfoDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (trackInfoDescriptionHeading != null) {
						trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoDescriptionLine != null) {
						trackInfoDescriptionLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoDescriptionText != null) {
						trackInfoDescriptionText.setText(trackInfoDescription);
						trackInfoDescriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// Restore the scroll position.
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has been laid out;
							// scrolling before layout would have no effect.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (trackInfoDescriptionHeading != null) {
						trackInfoDescriptionHeading.setVisibility(View.GONE);
					}
					if (trackInfoDescriptionLine != null) {
						trackInfoDescriptionLine.setVisibility(View.GONE);
					}
					if (trackInfoDescriptionText != null) {
						trackInfoDescriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// The pending item may come from a context-menu choice or from the bundle after
			// rotation, so the lookup starts again after a restart.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				// Live streams are crawled for shoutcast data.
				if (trackItem.stream.isLive()) {
					// Don't crawl again a source that already failed.
					if (isNewHtml(trackItem.uri)) {
						this.pendingTrackItem = trackItem;
						// The listener receives the crawl result for this item; lastBadHtml is
						// what lets a failed address be skipped next time.
						MetadataFetchTask.LoadListener crawlListener = new Audio243845MetadataListener(this, trackItem);
						MetadataFetchTask urlTask = new MetadataFetchTask(crawlListener);
						this.trackInfoTask = urlTask;
						urlTask.execute(new String[] {trackItem.uri});
					}
					else {
						// An address that already failed shows the dialog at once with no stream
						// data and the item's own title and description.
						showTrackInfo(trackItem, ShoutcastInfo.empty());
					}
				}
				// Other tracks are read for their tags.
				else {
					this.pendingTrackItem = trackItem;
					TrackInfoListener assetListener = new Audio243845TrackInfoListener(this, trackItem);
					if (trackItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(assetListener);
						this.trackInfoTask = assetTask;
						try {
							String fileName = trackItem.uri;
							// Asset paths are prefixed with the playlist's folder when it is set.
							// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null
							// or empty folder opens "a.mp3".
							String prefix = playlist != null ? playlist.folder : null;
							String path = prefix != null && !"".equals(prefix) ? prefix + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						}
						catch (IOException e) {
							// If the asset cannot be opened the lookup is dropped and a fallback
							// runnable is posted for the same item.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio243845TrackInfoFallback(this, trackItem));
							}
						}
					}
					else {
						// Tracks that are neither live nor assets are read from their uri by a
						// file task.
						FileInfoTask fileTask = new FileInfoTask(assetListener);
						this.trackInfoTask = fileTask;
						fileTask.execute(new String[] {trackItem.uri});
					}
				}
			}
			else if (handler != null) {
				// No item is pending: the progress dialog is closed and the failure reported.
				handler.post(new Audio243845TrackInfoError(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu
				.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int itemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem subItem = subMenu.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the action type passed by ensureStoragePermission; a granted result
		// sets the sound for pendingTrackIndex, and a denied one does nothing.
		switch (requestCode) {
		// Ringtone
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		// Notification sound
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		// Alarm sound
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Pending values are cleared whatever the outcome, including request codes passed to the
		// base class.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable list the manager's status decides the reload: EXPANDED expands again
		// from resources, SAVED loads the saved file with a 24-hour age limit, and any other
		// status does nothing here.
		if (playlistExpandable) {
			AdManager.resume();
			// Expand or load the playlist, based on what the playlist manager
			// service says it has done.
			PlaylistStatus status = Audio243845_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/* ---------------------------------------------------------------------- */
	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/* ---------------------------------------------------------------------- */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is going through a configuration change.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/* ---------------------------------------------------------------------- */
	@Override
	public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		// The item is stored only when a lookup is under way; onCreate reads a missing entry as no
		// lookup.
		if (pendingTrackItem != null) {
			icicle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		// Bundle keys must match the ones read in onCreate, including "LastBad7Html".
		icicle.putString("LastBad7Html", lastBadHtml);
		icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// If we are showing the track info dialog, get the current value
		// of the scrollview so we can reapply it after rotation.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		icicle.putString("TrackInfoTitle", trackInfoTitle);
		icicle.putString("TrackInfoAlbum", trackInfoAlbum);
		icicle.putString("TrackInfoArtist", trackInfoArtist);
		icicle.putString("TrackInfoYear", trackInfoYear);
		icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		icicle.putString("TrackInfoDescription", trackInfoDescription);
		icicle.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		icicle.putBoolean("NeedRefreshAction", needRefreshAction);
		// Indicates the list must be saved/loaded/expanded.
		icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// Save the status.
		icicle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Get the player mode setting.
		playerMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.Velmerel.Velmerel.audio.action.START",
					null,
					Audio243845.this,
					AudioService.class);
			// PLAYER_TYPE 0 matches the value the play button sends.
			intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
			bindService(intent,
					serviceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent("com.Velmerel.Velmerel.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Set the audio service receiver.
		if (audioServiceReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter("com.Velmerel.Velmerel.broadcast.STATE_CHANGED");
			serviceFilter
					.addAction("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter
					.addAction("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.Velmerel.Velmerel.broadcast.ERROR");
			// The default category is added to match broadcasts sent with that category.
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				Audio243845.this.registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}
		// Set up the ringtone notification broadcast receiver.
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.Velmerel.Velmerel.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				Audio243845.this.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}
		// Set up the playlist manager receiver.
		if (playlistManagerReceiver == null) {
			IntentFilter listFilter = new IntentFilter("com.Velmerel.Velmerel.Audio243845.PlaylistManager.broadcast.PLAYLIST_LOADED");
			listFilter.addAction("com.Velmerel.Velmerel.Audio243845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			listFilter.addAction("com.Velmerel.Velmerel.Audio243845.PlaylistManager.broadcast.PLAYLIST_SAVED");
			listFilter.addAction("com.Velmerel.Velmerel.Audio243845.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			listFilter.addAction("com.Velmerel.Velmerel.Audio243845.PlaylistManager.broadcast.ERROR");
			listFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				Audio243845.this.registerReceiver(playlistManagerReceiver, listFilter);
			}
		}
		// Update the progress UI as needed.
		updateProgressUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved on stop unless the manager is already saving or expanding,
		// so an expansion in progress is not overwritten.
		if (playlistExpandable
				&& !Audio243845_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Stop sync task
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both bind flags are reset so the next onStart binds again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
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
		// The blink is stopped and the time label left visible, since the next start may not be
		// paused.
		if (blinkTask != null) {
			blinkTask.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
		titleView = null;
		seekBar = null;
		// Stops the refresh progress, and clears any deferred progress request.
		hideRefreshButton();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int bodyTextColor) {
		// A real swatch color, not -1, becomes the control bar background; the body text color is
		// always passed on as the icon tint, with -1 making applyThemeColors use the theme.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Supplies the audio_main layout, which holds the music_controls stub and the recycler
		// used in onCreate.
		setContentView(R.layout.audio_main);
	}

	/* ---------------------------------------------------------------------- */
	private void savePlaylistPosition() {
		// Remember the last-viewed position of the list as a preference.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/* ---------------------------------------------------------------------- */
	private boolean isPlayingCurrentPlaylist() {
		// True whenever the service holds a list that is the same as ours, whether it is playing,
		// paused or stopped.
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Determines whether we may write system settings (always true below API 23).
	 */
	private boolean canWriteSettings() {
		// Before API 23 there is no separate write-settings permission, so the answer is true.
		boolean goodState = true;
		if (Build.VERSION.SDK_INT >= 23) {
			goodState = Settings.System.canWrite(this);
		}
		return goodState;
	}

	/* ---------------------------------------------------------------------- */
	private boolean hasPhone() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager is taken as having a phone, so the ringtone option stays
		// available; only PHONE_TYPE_NONE counts as no phone.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/* ---------------------------------------------------------------------- */
	private void showRefreshButton() {
		// When the menu item exists its action view is expanded to show progress; otherwise the
		// request is kept in startProgressWhenReady for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/* ---------------------------------------------------------------------- */

	/**
	 * This stops the progress shown on the refresh action.
	 */
	void hideRefreshButton() {
		// The deferred flag is always cleared, so a progress request made before the menu existed
		// is also dropped.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	private void stopBlinking() {
		// Does nothing until the time label has been looked up, as restoring visibility needs the
		// view.
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		// Zeroes the seek bar and time label, looking the bar up if onStop cleared it.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Looks the seek bar up on every call. It is enabled only while the service holds our list;
	 * then it gets the track duration as its maximum and the current position, and progress
	 * polling starts when playing.
	 */
	private void updateProgressUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// If the title was blanked, initialize it with
					// the currently-playing track.
					if (titleView == null) {
						// A null titleView means the title was reset, as playTrack and onStop do,
						// so it is filled from the service.
						setTitleText(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					// A duration of -1 means unknown and shows 0:00.
					int length = audioService.getDuration();
					if (length != -1) {
						setTotalTimeText(TimeFormatter.format(length));
					}
					else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener is set on every call; only moves made by the user seek the
				// player, and only when it holds our list, while the label follows the thumb in
				// any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (fromUser && audioService != null) {
							// If the audio service is playing the current
							// playlist, move the player to the new position.
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// Update the play and pause buttons.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	// Saves the current playlist; the service broadcasts when it is done.
	private void savePlaylist() {
		Intent intent = new Intent("com.Velmerel.Velmerel.Audio243845.PlaylistManager.action.SAVE",
				null,
				this,
				Audio243845_PlaylistManager.class);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243845_playlist.json");
		// The manager reads the list from its static current playlist, so it is set before the
		// SAVE intent is sent; the PLAYLIST_SAVED reply is not acted on.
		Audio243845_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Registered only between onStart and onStop, so sound results that arrive while stopped are
	 * not received.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Neither result needs any handling here.
			if ("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.Velmerel.Velmerel.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/* ---------------------------------------------------------------------- */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Adopts a list the manager has loaded or expanded, re-applies the saved modes, reconciles
		 * it with the service, shows it and updates the icons. A failed load falls back to
		 * expanding.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Velmerel.Velmerel.Audio243845.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the new list to the service only if it has no other list playing.
				boolean newMetadata = true;
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					newMetadata = false;
				}
				// Preserve the current shuffle and repeat mode,
				// as the value is not saved with the list.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist savedPlaylist = Audio243845_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncPlaylists(playlist);
					refreshAdapter();
					// Map the repeat and shuffle mode to the UI.
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Save the list we just loaded.
					savePlaylist();
					if (newMetadata) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateProgressUi();
					// A player paused on this list shows the blinking time.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			// If no saved list could be loaded, expand it.
			else if ("com.Velmerel.Velmerel.Audio243845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.Velmerel.Velmerel.Audio243845.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean newMetadata = true;
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					newMetadata = false;
				}
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist savedPlaylist = Audio243845_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncPlaylists(playlist);
					refreshAdapter();
					// Map the repeat and shuffle mode to the UI.
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (newMetadata) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh progress ends whether or not a list came back.
				hideRefreshButton();
			}
			else if (!"com.Velmerel.Velmerel.Audio243845.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.Velmerel.Velmerel.Audio243845.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR broadcast reaches this branch. Its STATUS extra names a
				// PlaylistStatus, and only ERROR_EXPANDING stops the progress.
				String statusStr = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshButton();
						break;
					default:
						break;
					}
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
	 * Reacts to player broadcasts only while the service holds this activity's list, so a player
	 * busy with another list leaves these controls untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				// Update the current track state when requested.
				if ("com.Velmerel.Velmerel.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.Velmerel.Velmerel.extra.STATE");
					intent.getIntExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
					// A broadcast with a missing or unknown state name is ignored.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.of(state);
					if (playbackState == null) {
						return;
					}
					switch (playbackState) {
					// Preparing shows the new title and the pause button and starts the time at
					// 0:00; Stopped resets progress, shows play and blanks the title unless it
					// reads no_track; Playing refreshes progress and restarts polling; Paused
					// shows play and blinks the time.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						// Show the pause button.
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						// Show the play button.
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					case Playing:
						updateProgressUi();
						// Show the pause button.
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
					}
					// Every handled state change redraws the rows so their state markers follow
					// the player.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing position extra reads as 0.
						int position = intent.getIntExtra("com.Velmerel.Velmerel.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.Velmerel.Velmerel.extra.NOW_PLAYING_TEXT");
					// An empty text shows the no_track string. A non-empty text arriving while the
					// player is stopped blanks the title, unless it already reads no_track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					}
					else {
						if (audioService != null
								&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					setTitleText(text);
				}
				else if (!"com.Velmerel.Velmerel.broadcast.TRACK_CHANGED".equals(action)
						&& "com.Velmerel.Velmerel.broadcast.ERROR".equals(action)) {
					// Only the ERROR broadcast reaches this branch; its message replaces the title
					// when present.
					String message = intent.getStringExtra("com.Velmerel.Velmerel.extra.ERROR_MESSAGE");
					if (message != null) {
						setTitleText(message);
					}
				}
			}
		}
	}

	/**
	 * Runs off the UI thread to bring each playlist item's cache record in line with the files and
	 * the player. It returns true when any record changed, and onPostExecute then redraws the
	 * rows.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio243845 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean refresh;
			// Iterate through the playlist and sync the cached items.
			if (owner.playlist != null && owner.audioCacheService != null) {
				// Downloads queued earlier are started here only when network conditions allow
				// them.
				boolean autoDownload = NetworkState.isDownloadAllowed();
				// If we have an audio service, we may have a track to specially handle.
				if (owner.audioService != null) {
					boolean playingCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() stands in for the
					// current track, so no row is treated as current.
					AudioItem curTrack = playingCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = owner.playlist.size();
					refresh = false;
					// The loop checks isCancelled per item, so onStop's cancel ends the sync
					// early.
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem item = owner.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean currentTrack = item.isSameAs(curTrack);
							if (owner.audioCacheService.hasItem(uri)) {
								CacheItem cachedItem = owner.audioCacheService.getItem(uri);
								// Drop the downloaded flag if the file does not exist.
								if (cachedItem.available && !owner.cacheFileExists(uri)) {
									owner.audioCacheService.setItemAvailable(uri, false);
									refresh = true;
								}
								CacheItem.CacheState cs = cachedItem.state;
								if (autoDownload && cs == CacheItem.CacheState.QUEUED) {
									// Download only those that are not live streams.
									if (item.isCacheable() && !item.stream.isLive()) {
										owner.audioCacheService.downloadItem(item.uri, false, false);
									}
								}
								// If the cache state is playing or streaming, but we are not playing or
								// this is not the current track, mark it stopped.
								else if ((cs == CacheItem.CacheState.PLAYING
										|| cs == CacheItem.CacheState.STREAMING)
										&& (!playingCurrent || !currentTrack)) {
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									refresh = true;
								}
							}
							// Mirror the player state on the current track.
							if (playingCurrent && currentTrack) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										refresh = true;
									}
									else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										refresh = true;
									}
								}
								else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									refresh = true;
								}
							}
						}
					}
				}
				// Otherwise, only the downloaded flags are checked.
				else {
					// Without a player service, only the downloaded flags are checked against the
					// files.
					int trackCount = owner.playlist.size();
					refresh = false;
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem item = owner.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (owner.audioCacheService.hasItem(uri)
									&& owner.audioCacheService.getItem(uri).available
									&& !owner.cacheFileExists(uri)) {
								owner.audioCacheService.setItemAvailable(uri, false);
								refresh = true;
							}
						}
					}
				}
			}
			else {
				refresh = false;
			}
			return new Boolean(refresh);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean refresh = (Boolean) result;
			// Runs on the UI thread; a cancelled task or a missing list view skips the redraw.
			if (!isCancelled() && refresh && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
