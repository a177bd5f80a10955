/*
 * Runs a screen that lists a playlist of audio tracks and controls a bound AudioService by sending
 * it intents for play, pause, stop, previous and next. The playlist is either built from resource
 * arrays or loaded and expanded by a playlist manager service that reports back through
 * broadcasts. The playlist and audioService fields are shared by the service connection, the
 * receivers and the UI code, and they are compared with isSameAs before the controls react. A
 * bound AudioCacheService triggers CacheSyncTask, which brings each item's cache state in line
 * with the files on disk and with the player. Setting a ringtone, notification or alarm sound goes
 * through write-settings and storage permission checks, and pendingRequestType and pendingItemId
 * carry the request across those asynchronous callbacks. Shuffle and repeat modes are stored in
 * shared preferences and read again each time they are needed.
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
import android.content.res.AssetManager;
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
 * Implements the click and context-menu listener interfaces so that the playlist adapter can call
 * back into this activity with a row position. The player buttons send their clicks to onClick.
 */
public class Audio243397 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean sAllowPlayback = true;
	/**
	 * Shared by all instances of the activity. Only isParentReachable queries it, passing the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker sPlatformHelper = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Stays -1 until onCreate reads the rotation of the default display.
	 */
	private int displayRotation = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh progress should show but the refresh menu item does not exist yet.
	 * onCreateOptionsMenu consumes it once the item is found. It is also saved in the instance
	 * state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it to true when
	 * the playlist comes from an expandable source.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog (id 2) is up. It is saved across recreation, and onCreate
	 * uses it to pass a max age of zero when it reloads the playlist.
	 */
	boolean showingTrackInfo;
	private String statusText;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheServiceHandle cacheServiceHolder;
	private boolean cacheServiceBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Holds the item whose info is being fetched, so a non-null value means a fetch is pending.
	 * onSaveInstanceState saves it as a parcelable, and onCreate treats its presence like an open
	 * info dialog.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoLoader;
	/**
	 * Compared against an item's uri by hasNewErrorHtml. When the two are equal, the live-stream
	 * metadata fetch is skipped and empty info is shown at once.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When true, the next adapter refresh or service connection starts playback at track 0 and
	 * then clears the flag. onCreate resets it to false.
	 */
	private boolean refreshPending;
	private boolean configRetained;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Stays -1 until onCreate fills it from ColorResolver.resolve. Both share paths pass it back
	 * to ColorResolver to build fallback text.
	 */
	int defaultTitleIndex = -1;
	/**
	 * -1 means no request is pending. The values 1, 2 and 3 select ringtone, notification and
	 * alarm, and they double as permission request codes, so onRequestPermissionsResult can map
	 * the result back.
	 */
	private int pendingRequestType = -1;
	private int pendingItemId = -1;
	private Playlist playlist;
	/**
	 * Refreshed in onStart from PodcastPreferences.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Created once and reused, so a new message replaces the text of the visible toast instead of
	 * queuing a second toast.
	 */
	private Toast toast = null;
	/**
	 * Overwritten by applyThemeColors with either the supplied swatch or the toolbar theme's text
	 * color. inactiveColor is then derived from it.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private boolean serviceBound = false;
	/**
	 * Prevents onStart and playTrackAt from starting a second bind while one is in flight. onStop
	 * clears it only if the bind had completed.
	 */
	private boolean bindPending = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean blinkOn = false;
	/**
	 * Created while the activity object is built, so it posts to the main looper. The runnables
	 * posted from onTrackInfoReady and onPrepareDialog therefore touch dialogs on the UI thread.
	 */
	private final Handler handler = new Handler();

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to the app's ServiceBinder, and the service instance is taken
			// from its serviceReference.
			Audio243397.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Audio243397.this.serviceBound = true;
			Audio243397.this.refreshPlayerControls();
			if (Audio243397.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				Audio243397.this.startBlinking();
			}

			// Reconciles the two playlists. If the service already holds a non-empty playlist that
			// isSameAs ours, the activity adopts the service's instance so both share one index
			// and one state. If the service holds nothing or an empty list, ours is handed over
			// with startIndex 0 and autoplay off.
			if (Audio243397.this.playlist != null && Audio243397.this.audioService != null) {
				Playlist servicePlaylist = Audio243397.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// A non-empty service playlist that is not the same as ours is left in place,
					// so the service keeps playing its own list.
					if (Audio243397.this.playlist.isSameAs(servicePlaylist)) {
						Audio243397.this.playlist = servicePlaylist;
						Audio243397.this.audioService.startIndex = 0;
						Audio243397.this.audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Audio243397.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio243397.this.audioService.setPlaylist(Audio243397.this.playlist);
					Audio243397.this.audioService.startIndex = 0;
					Audio243397.this.audioService.setAutoPlay(false);
				}

				if (Audio243397.this.refreshPending) {
					Audio243397.this.playTrackAt(0);
					Audio243397.this.refreshPending = false;
				}
			}

			// Runs last so that the indicators show the stored modes after any playlist swap
			// above.
			Audio243397.this.updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio243397.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Selects the named cache before starting the sync task, because the task reads item
			// state from that cache.
			Audio243397.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Audio243397.this.cacheServiceBound = true;
			Audio243397.this.cacheService.selectCache("Audio243397_cache.dat");
			Audio243397.this.cacheSyncTask = new CacheSyncTask();
			// The task reads everything through its activity field, so the field must be set
			// before execute.
			Audio243397.this.cacheSyncTask.activity = Audio243397.this;
			Audio243397.this.cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio243397.this.cacheServiceBound = false;
			Audio243397.this.cacheServiceHolder = null;
		}
	};

	// Toggles the visibility of the current time while playback is paused.
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips blinkOn. Visibility 0 is View.VISIBLE and 4 is View.INVISIBLE, which
			// keeps the label's space so the controls do not shift while it blinks.
			if (Audio243397.this.currentTimeView != null) {
				if (Audio243397.this.blinkOn) {
					Audio243397.this.currentTimeView.setVisibility(0);
				} else {
					Audio243397.this.currentTimeView.setVisibility(4);
				}

				Audio243397.this.blinkOn = !Audio243397.this.blinkOn;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio243397.this.audioService != null) {
				if (Audio243397.this.seekBar != null) {
					int position = Audio243397.this.audioService.getPosition();
					// -1 means the service has no position. The bar then gets -1, which
					// ProgressBar clamps to its minimum, and the label reads 0:00.
					if (position != -1) {
						Audio243397.this.seekBar.setProgress(position);
						Audio243397.this.setCurrentTime(TimeFormatter.format(position));
					} else {
						Audio243397.this.seekBar.setProgress(position);
						Audio243397.this.setCurrentTime("0:00");
					}

					// Reposts itself only while playing, so the loop ends on pause or stop.
					// refreshPlayerControls starts it again when playback resumes.
					if (Audio243397.this.audioService.isPlaying()) {
						Audio243397.this.seekBar.postDelayed(Audio243397.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private static String buildEventName() {
		// Lower-cases the literal, so the result is "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for one item. For example, title "Song" with artist "A", no album and
	 * year "1999" gives "Song (A, 1999)". A remote item also gets " " and its uri appended. An
	 * item without a title falls back to its uri alone, or to an empty string. The text is then
	 * passed to the listening_to string resource.
	 */
	private String describeItem(AudioItem item) {
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parentheses are added only when at least one of artist, album or year is
				// non-empty, and the parts that are present are joined with ", ".
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}

						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}

					text = details + ")";
				}

				if (item.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}

					text = text + item.uri;
				}
			} else {
				// An untitled item uses its uri as the whole text, so a remote uri is not appended
				// a second time.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}

		return this.getString(R.string.listening_to, text);
	}

	private void setRingtoneWithPermission(final int ringtoneType, final int position) {
		// Stored first because the rationale dialog and onRequestPermissionsResult read these
		// fields later, after this method has returned.
		this.pendingRequestType = ringtoneType;
		this.pendingItemId = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, the explanation dialog runs before the
			// request. OK triggers the request, while Cancel or dismissing the dialog clears the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio243397.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingItemId = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemId = -1;
					}
				});
			} else {
				// The ringtone type is the request code, so the grant callback can tell which
				// sound type to set.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
		} else {
			// Maps 1, 2 and 3 to the matching RingtoneManager type. Any other value sets nothing
			// but still clears the pending fields.
			switch (ringtoneType) {
				case 1:
					this.setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
			}

			this.pendingRequestType = -1;
			this.pendingItemId = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, subject to the given
	 * maximum age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * NOT_LOADED makes the receiver expand the playlist from resources.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
		Intent intent = new Intent("com.Velmerel.Velmerel.Audio243397.PlaylistManager.action.LOAD", null, this,
				Audio243397_PlaylistManager.class);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243397_playlist.json");
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	private void fillShoutcastInfo(AudioItem item, ShoutcastInfo info) {
		// A null info and the ShoutcastInfo.empty() instance, compared by identity, both fall
		// through to the plain-title branch.
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				// A non-empty stream song title is placed below the item title, separated by a
				// blank line.
				this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			} else {
				this.trackInfoTitle = item.title;
			}

			// Builds a five-line block of online status, current and unique listeners, peak, max
			// and bitrate, joined with the platform line separator.
			this.trackInfoShoutcast = new StringBuilder()
					.append(info.online != 0 ? this.getString(R.string.metadata_status_online)
							: this.getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(this.getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}

		// These are cleared so that onPrepareDialog hides the artist, album and year rows for this
		// kind of result.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	void onTrackInfoReady(final AudioItem item, final ShoutcastInfo info) {
		// Cleared before posting, so a later onSaveInstanceState does not record a finished fetch
		// as pending and the spinner's cancel listener finds nothing to cancel.
		this.trackInfoLoader = null;
		this.trackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					// Removes the spinner dialog (id 3), fills the fields, resets the scroll to
					// the top and shows the info dialog (id 2). onPrepareDialog copies the fields
					// into its views.
					Audio243397.this.removeDialog(3);
					Audio243397.this.fillShoutcastInfo(item, info);
					Audio243397.this.trackInfoScrollY = 0;
					Audio243397.this.showingTrackInfo = true;
					Audio243397.this.showDialog(2);
					Audio243397.this.hasNewErrorHtml(item.uri);
				}
			});
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			// SHUFFLE keeps the current drawable and tints it with the accent color. SEQUENTIAL
			// and any other mode reset the icon and use the inactive tint.
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, stores it under
	 * PLAYLIST_MODE and shows the message if one is given. The menu paths pass null, so they
	 * change the mode without a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service playlist is reshuffled only when its order differs from ours. When the
			// service shares our instance, the shuffle above already changed both, so it is not
			// shuffled twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		this.updateShuffleIndicator(mode);
		// Uses the same preferences file that getShuffleMode and getRepeatMode read. commit writes
		// synchronously, so the next read sees the new value.
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (view != null) {
			// OFF ends with the inactive tint. ONE_TRACK switches to the repeat-one icon and
			// ALL_TRACKS to the plain repeat icon, and both end tinted with the accent color.
			switch (mode) {
				case OFF:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service and the local playlist, then stores it under REPEAT_MODE and
	 * shows the message if it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		this.updateRepeatIndicator(mode);
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, so every listener passed in has to switch on the
		// button id it receives.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only when playback is running and the service's playlist is this screen's
		// list. In every other case the play button is shown. Visibility 8 is View.GONE.
		boolean showPause = playing && this.isPlayingCurrentPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(8);
			} else {
				this.playButton.setVisibility(0);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(0);
			} else {
				this.pauseButton.setVisibility(8);
			}
		}
	}

	private boolean isCachedFileAvailable(String uri) {
		// Returns false when the cache service is unbound or the uri is null or empty. Otherwise
		// it checks whether the cache's file for the uri exists on disk.
		return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getItemFilePath(uri)).exists();
	}

	private boolean hasNewErrorHtml(String uri) {
		// True when the uri differs from lastBadHtml. A null uri gives false.
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	private void requestWriteSettingsThenSet(final int ringtoneType, final int position) {
		this.pendingRequestType = ringtoneType;
		this.pendingItemId = position;
		// On OK, opens the system write-settings screen for this package with request code 50.
		// onActivityResult then resumes the request with the stored pending values, and Cancel or
		// dismissal clears them.
		showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.Velmerel.Velmerel"));
						Audio243397.this.startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingItemId = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingItemId = -1;
			}
		});
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the track that is currently
	 * playing. If the service holds a different list that is not the same as the new one, the
	 * method returns and leaves the service alone.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service's own index is reused when its item matches the current item.
					// Otherwise the current item is searched for in the new list, first as an
					// object and then by uri. For example, if the service is at index 3 but its
					// current item now sits at 5 in the new list, 5 is used.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index of -1 or an out-of-range index leaves the new list's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Copies the service's playback state so that the list shows the playing or paused
				// state correctly.
				newPlaylist.playerState = this.audioService.getPlaybackState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	private void showToast(String message) {
		// A null or empty message is ignored.
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private void applyThemeColors(int color) {
		// -1 means that no swatch was supplied, so the accent color is taken from the toolbar
		// theme's text color. If that theme attribute is missing, the earlier accent value stays.
		if (color == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			this.accentColor = color;
		}

		// The inactive tint starts as the accent color and is softened only when a toolbar theme
		// is found.
		this.inactiveColor = this.accentColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), this.accentColor);
		}

		ImageView playView = (ImageView) this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.accentColor);
		}

		TextView currentTime = (TextView) this.findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.accentColor);
		}

		ImageView prevView = (ImageView) this.findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) this.findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Both indicators are reset to the inactive tint here. updateShuffleIndicator and
		// updateRepeatIndicator apply the tint for the active mode.
		ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) this.findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.accentColor);
		}
	}

	private void setRingtoneForItem(int position, int ringtoneType) {
		// Checks in order that external storage is mounted, that a playlist exists and that the
		// position is valid. Each failed check shows its own long toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item;
				if (this.playlist.isValidIndex(position)) {
					item = this.playlist.getItem(position);
				} else {
					item = null;
				}

				if (item != null) {
					// Live streams are refused. A ringtone is also refused on a device without
					// telephony, while notification and alarm sounds are still allowed there.
					if (item.stream.isLive()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The service gets the item, the playlist's folder and the sound type. Its
						// result returns as a RINGTONE_SET or ERROR broadcast to
						// SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the playlist cursor even when nothing can play. Playback starts only when the adapter
	 * has an item at that position and the service exists.
	 */
	private void playTrackAt(int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", position);
			this.startService(intent);
			// Clearing the cached title view makes refreshPlayerControls look it up again and
			// reload the title from the service.
			this.titleView = null;
			// When the service is not yet bound, binding with the same intent lets
			// onServiceConnected refresh the controls once the connection is made.
			if (!this.serviceBound) {
				this.bindPending = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.refreshPlayerControls();
			}
		}
	}

	private void setCurrentTime(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		// Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
		// other value. The callers pass only those three constants.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = this.getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = this.getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return name;
	}

	private void setTrackTitle(String text) {
		// Kept in statusText so that the title survives recreation through the instance state, and
		// so that the receiver can compare it with the no_track string.
		this.statusText = text;
		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.titleView != null) {
			this.titleView.setText(text);
		}
	}

	private void expandPlaylist() {
		// Expands the playlist from the resource arrays through the manager service, with this
		// activity's key, the current modes and SAVE_AFTER_EXPANDING set.
		Intent intent = new Intent("com.Velmerel.Velmerel.Audio243397.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio243397_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio243397/playlist_723709_591227_243397";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.className = this.getClass().getName();
		// The template playlist is passed through the manager's static holder, so it must be set
		// before startService.
		Audio243397_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243397_track_files);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243397_track_titles);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243397_track_descriptions);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243397_track_types);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243397_playlist.json");
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		// The spinner stays up until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING broadcast
		// hides it.
		this.showRefreshProgress();
	}

	void refreshPlaylistAdapter() {
		if (this.recyclerView != null) {
			// The adapter is created on the first call. Later calls swap in the current playlist
			// on the existing adapter.
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio243397));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null) {
				// Scrolls back to the first fully visible row that savePlaybackPosition stored, or
				// to row 0 if nothing was stored.
				int listIndex = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}

			if (this.refreshPending && this.playlist != null && this.audioService != null) {
				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				// Reads as isStopped() or (isPaused() and not samePlaylist). A service paused on
				// this same list is therefore left paused, while a stopped service, or one paused
				// on another list, starts this list at track 0.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrackAt(0);
				}

				this.refreshPending = false;
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", 0);
		if (sharedPreferences != null) {
			// The stored name falls back to OFF when the key is absent. valueOf throws if the
			// stored text names no constant. The chain below is used only when the preferences
			// object is null.
			mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", 0);
		if (sharedPreferences != null) {
			// The stored name falls back to SEQUENTIAL when the key is absent. The playlist and
			// service fallbacks below run only if the preferences object is null.
			mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void savePlaybackPosition() {
		if (this.layoutManager != null) {
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means that no row is completely visible, so row 0 is stored instead.
			if (firstVisible == -1) {
				firstVisible = 0;
			}

			// getPreferences is private to this activity, unlike the shared file that holds the
			// shuffle and repeat modes. refreshPlaylistAdapter reads listIndex back from it.
			SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// Gates the seek bar, the pause button, the prev and next forwarding and every
		// AudioServiceReceiver update, so a service busy with another list does not drive this
		// screen.
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// From API 23 on, changing system sounds needs the write-settings grant. On older versions
		// the check passes.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private void stopBlinking() {
		// Forces the label visible so that stopping in the middle of a blink cannot leave it
		// hidden.
		if (this.blinkController != null && this.currentTimeView != null) {
			this.blinkController.stop();
			this.currentTimeView.setVisibility(0);
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present. PHONE_TYPE_NONE marks a device
		// with no phone radio, which hides the ringtone menu entry.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showRefreshProgress() {
		// If the menu does not exist yet, the request is deferred through startProgressWhenReady
		// and applied in onCreateOptionsMenu.
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	void hideRefreshProgress() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.startProgressWhenReady = false;
	}

	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}

		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setCurrentTime("0:00");
	}

	private void refreshPlayerControls() {
		// Looked up again on each call because onStop drops the cached reference.
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			// The seek bar works only while the service is playing this list. Its maximum is the
			// track duration, in the same units as getPosition and seekTo.
			if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					// The maximum is set before the progress, so the progress is not clamped to
					// the old track's length.
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is read from the service only when the view reference was cleared,
					// as playTrackAt and onStop do, so an error text already on screen is not
					// overwritten on every refresh.
					if (this.titleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTime(TimeFormatter.format(position));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}

					int duration = this.audioService.getDuration();
					if (duration != -1) {
						this.setTotalTime(TimeFormatter.format(duration));
					} else {
						this.setTotalTime("0:00");
					}

					// Starts the once-a-second progress loop. progressUpdater keeps reposting
					// itself only while the service plays.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only drags by the user are handled. The time label follows the thumb
						// even when the service is playing another list, but the seek goes to the
						// service only for this list.
						if (fromUser && Audio243397.this.audioService != null) {
							if (Audio243397.this.isPlayingCurrentPlaylist()) {
								Audio243397.this.audioService.seekTo(progress);
							}

							Audio243397.this.setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Puts the current playlist into the manager's static holder, then asks the service to save it
	 * to the JSON file.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.Velmerel.Velmerel.Audio243397.PlaylistManager.action.SAVE", null, this,
				Audio243397_PlaylistManager.class);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243397_playlist.json");
		Audio243397_PlaylistManager.setPlaylist(this.playlist);
		this.startService(intent);
	}

	private void startBlinking() {
		if (this.blinkController != null) {
			this.blinkController.start();
		}
	}

	private void updateModeIndicators() {
		// Reads both modes from preferences rather than from the playlist, so the icons show the
		// stored choice.
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	@Override
	public void onItemClick(final int position) {
		// RecyclerView reports -1 (NO_POSITION) for a row without a position, so negative
		// positions are ignored.
		if (position >= 0) {
			this.playTrackAt(position);
			buildEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem selectedItem = this.playlist.getItem(position);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneMenuEnabled && this.hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

			// Downloads apply to remote tracks that are not live streams.
			if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.stream.isLive()) {
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, position, 0, R.string.audio_context_menu_delete);
			}
		}

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio243397_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Only shared helper call in this class.
		return sPlatformHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// 50 is the request code used when the write-settings screen is opened. If the grant was
		// given and a request is pending, the ringtone flow resumes from the storage check.
		// Otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestType != -1 && this.pendingItemId != -1) {
					this.setRingtoneWithPermission(this.pendingRequestType, this.pendingItemId);
				}
			} else {
				this.pendingRequestType = -1;
				this.pendingItemId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the whole list to the service and starts at the list's current index, or
			// at 0 when there is no list. PLAYER_TYPE is 0 here, as in the onStart bind.
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;

					Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					serviceIntent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);

					serviceIntent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
					this.startService(serviceIntent);

					buildEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is playing this list, the service moves to the previous track.
				// Otherwise only the local cursor moves and the list is redrawn, so the highlight
				// shifts without starting playback.
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter captchaText = this.recyclerView.getAdapter();
					if (captchaText != null) {
						captchaText.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					// Same split as previous: the local cursor advances with MANUAL as the reason,
					// and nothing plays.
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter captchaText1 = this.recyclerView.getAdapter();
					if (captchaText1 != null) {
						captchaText1.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL switches
				// to SEQUENTIAL.
				Playlist.ShuffleMode captchaText2 = this.getShuffleMode();
				if (captchaText2 == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode captchaText3 = this.getRepeatMode();
				// Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
				// at each step.
				switch (captchaText3) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}

		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean result = false;
		// The item id carries the row position set in onCreateContextMenu. -1 means the item did
		// not come from that menu, so super handles it.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				// Each sound type needs the write-settings grant first. Without the grant, the
				// confirm dialog opens the settings screen and onActivityResult resumes the
				// request.
				case 1:
					if (this.ringtoneMenuEnabled) {
						if (this.canWriteSettings()) {
							this.setRingtoneWithPermission(1, position);
						} else {
							this.requestWriteSettingsThenSet(1, position);
						}
					}
					break;
				case 2:
					if (this.notificationMenuEnabled) {
						if (this.canWriteSettings()) {
							this.setRingtoneWithPermission(2, position);
						} else {
							this.requestWriteSettingsThenSet(2, position);
						}
					}
					break;
				case 3:
					if (this.alarmMenuEnabled) {
						if (this.canWriteSettings()) {
							this.setRingtoneWithPermission(3, position);
						} else {
							this.requestWriteSettingsThenSet(3, position);
						}
					}
					break;
				case 4:
					if (this.shareMenuEnabled) {
						Intent sendIntent = null;
						String uriString;
						if (this.playlist != null) {
							AudioItem captchaText = this.playlist.getItem(position);
							if (captchaText != null) {
								uriString = this.describeItem(captchaText);
								// describeItem wraps its text in the listening_to resource. The
								// fallback built from defaultTitleIndex is used only when that
								// text comes back empty.
								String shareMsg = uriString.length() == 0 ? this.getString(R.string.listening_to, ColorResolver.resolve(this, this.defaultTitleIndex)) : uriString;
								sendIntent = new Intent("android.intent.action.SEND");
								sendIntent.setType("text/plain");
								sendIntent.putExtra("android.intent.extra.TEXT", shareMsg);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null) {
							this.startActivity(sendIntent);
						}
					}
					break;
				case 6:
					if (this.playlist != null) {
						AudioItem captchaText1 = this.playlist.getItem(position);
						if (captchaText1 != null) {
							captchaText1.stream.isLive();
							// Storing the item before showDialog(3) is required, because
							// onPrepareDialog for the spinner reads trackInfoItem to start the
							// fetch.
							this.trackInfoItem = captchaText1;
							this.showDialog(3);
						}
					}
					break;
				case 11:
					if (this.playlist != null) {
						AudioItem item1 = this.playlist.getItem(position);
						// Downloads only cacheable items that are not live. The bound cache
						// service is called directly, and otherwise an intent starts it. Group 11
						// passes true as the autoplay flag and group 12 passes false.
						if (item1 != null && item1.isCacheable() && !item1.stream.isLive()) {
							if (this.cacheService != null) {
								this.cacheService.downloadItem(item1.uri, false, true);
							} else {
								Intent eventName = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
										AudioCacheService.class);
								eventName.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", item1.uri);
								eventName.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", true);
								this.startService(eventName);
							}

							buildEventName();
							this.getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (this.playlist != null) {
						AudioItem captchaText4 = this.playlist.getItem(position);
						if (captchaText4 != null && captchaText4.isCacheable() && !captchaText4.stream.isLive()) {
							if (this.cacheService != null) {
								this.cacheService.downloadItem(captchaText4.uri, false, false);
							} else {
								Intent eventName2 = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
										AudioCacheService.class);
								eventName2.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", captchaText4.uri);
								eventName2.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", false);
								this.startService(eventName2);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service. With no binding, the selection
					// does nothing.
					if (this.playlist != null && this.cacheService != null) {
						AudioItem captchaText5 = this.playlist.getItem(position);
						if (captchaText5 != null) {
							this.cacheService.cancelDownload(captchaText5.uri);
						}
					}
					break;
				case 14:
					this.playTrackAt(position);
					buildEventName();
					this.getActivityTitleForAnalytics();
					break;
				case 15:
					this.playTrackAt(position);
					buildEventName();
					this.getActivityTitleForAnalytics();
					break;
				case 16:
					if (this.audioService != null && this.playlist != null) {
						boolean captchaAnswer3;
						// Pause applies only when this row is the current track of the list the
						// service is playing.
						if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
							captchaAnswer3 = true;
						} else {
							captchaAnswer3 = false;
						}

						if (captchaAnswer3) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
						}
					}
					break;
				case 17:
					if (this.audioService != null && this.playlist != null) {
						boolean captchaAnswer4;
						if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
							captchaAnswer4 = true;
						} else {
							captchaAnswer4 = false;
						}

						if (captchaAnswer4) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
						}
					}
					break;
				case 18:
					if (this.audioService != null && this.playlist != null) {
						boolean captchaAnswer = false;
						// For the current track of the playing list, playback seeks back to 0 and
						// the cached size is reset. For any other row, only the cached size is
						// reset, and only when the cache service is bound. The list is redrawn
						// when either branch ran.
						if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
							captchaAnswer = true;
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							if (this.cacheService != null) {
								this.cacheService.setItemSize(this.playlist.getUri(position), 0);
							}
						} else if (this.cacheService != null) {
							captchaAnswer = true;
							this.cacheService.setItemSize(this.playlist.getUri(position), 0);
						}

						if (captchaAnswer) {
							RecyclerView.Adapter answer3 = this.recyclerView.getAdapter();
							if (answer3 != null) {
								answer3.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (this.playlist != null) {
						AudioItem captchaAnswer2 = this.playlist.getItem(position);
						if (captchaAnswer2 != null) {
							if (this.cacheService != null) {
								// Deletes through the bound service when it exists. Otherwise a
								// DELETE intent starts the cache service with the item's uri.
								this.cacheService.deleteItem(captchaAnswer2.uri);
							} else {
								Intent answerText = new Intent("com.Velmerel.Velmerel.AudioCache.action.DELETE", null, this.getApplicationContext(),
										AudioCacheService.class);
								answerText.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", captchaAnswer2.uri);
								this.startService(answerText);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}

			// Every handled group reports true, even when its preconditions failed and nothing was
			// done.
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Audio243397_activity_title);

		ViewStub titleText = (ViewStub) this.findViewById(R.id.music_controls);
		if (titleText != null) {
			titleText.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id declared inside the inflated layout, which onToolbarSwatchReady
			// finds as R.id.music_controls.
			titleText.setInflatedId(-1);
			View inflated = titleText.inflate();
			if (inflated == null) {
				titleText.setVisibility(8);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// Resolved only once, because the field starts at -1.
		if (this.defaultTitleIndex == -1) {
			this.defaultTitleIndex = ColorResolver.resolve(this);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			// The chained assignment restores showingTrackInfo and seeds the local flag. A saved
			// pending item also sets the flag, so the reload below uses a max age of 0.
			gettingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null) {
				gettingTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		this.refreshPending = false;
		// When the manager is idle, an expandable source is loaded from the saved JSON, and a
		// plain source is built directly from the four resource arrays.
		if (!Audio243397_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio243397_track_types, R.array.Audio243397_track_files);
			if (this.playlistExpandable) {
				long currentListView = 0L;
				this.needRefreshAction = true;
				if (!this.showingTrackInfo && !gettingTrackInfo) {
					// 86400000 ms is 24 hours. While track info is showing or being fetched, 0 is
					// passed instead.
					currentListView = 86400000L;
				}

				this.loadPlaylistWithMaxAge(currentListView);
			} else {
				Playlist.PlaylistBuilder listIndex = new Playlist.PlaylistBuilder(this);
				listIndex.key = "Audio243397/playlist_723709_591227_243397";
				listIndex = listIndex.withResources(this, R.array.Audio243397_track_files, R.array.Audio243397_track_titles, R.array.Audio243397_track_descriptions, R.array.Audio243397_track_types);
				listIndex.source = Playlist.PlaylistSource.AUTOMATIC;
				listIndex.shuffleMode = this.getShuffleMode();
				listIndex.repeatMode = this.getRepeatMode();
				listIndex.className = this.getClass().getName();
				this.playlist = listIndex.build();
				this.refreshPlaylistAdapter();
			}
		} else {
			// A load is already running, for example after recreation. The expandable flag is
			// recomputed only on a fresh start, because otherwise it came from the saved state.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio243397_track_types, R.array.Audio243397_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Audio243397_PlaylistManager.isExpanding(this)) {
				this.showRefreshProgress();
			}
		}

		// Makes the volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		WindowManager window1 = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		Display currentListView1 = window1.getDefaultDisplay();
		if (currentListView1 != null) {
			this.displayRotation = currentListView1.getRotation();
		}

		// -1 makes the colors come from the toolbar theme until onToolbarSwatchReady supplies a
		// swatch.
		this.applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// The inflated view is kept in a field so that onPrepareDialog and
				// onSaveInstanceState can reach its rows and its scroll view.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Audio243397.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio243397.this.showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				// Indeterminate spinner shown while info is fetched. Cancelling it stops the
				// loader and removes the dialog, so the next showDialog(3) builds a fresh one and
				// runs onPrepareDialog again.
				ProgressDialog captchaDialog = new ProgressDialog(this);
				captchaDialog.setMessage(this.getString(R.string.getting_track_info));
				captchaDialog.setIndeterminate(true);
				captchaDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (Audio243397.this.trackInfoLoader != null) {
							Audio243397.this.trackInfoLoader.cancel(true);
							Audio243397.this.trackInfoLoader = null;
							Audio243397.this.trackInfoItem = null;
							Audio243397.this.removeDialog(3);
						}

					}
				});
				dialog = captchaDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem refreshItem;
		if (this.shareActionEnabled) {
			refreshItem = menu.findItem(R.id.share);
			if (refreshItem != null) {
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar.
				refreshItem.setShowAsAction(2);
				if (refreshItem != null) {
					refreshItem.setShowAsAction(2);
					refreshItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. A deferred progress request is
		// applied as soon as the item exists.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.showRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any running info fetch so that its listener does not later post dialogs to a
		// destroyed activity.
		if (this.trackInfoLoader != null) {
			this.trackInfoLoader.cancel(true);
			this.trackInfoLoader = null;
		}

		this.trackInfoItem = null;
		this.audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.share:
				String contentProvider = "";
				AudioItem captchaText3;
				// Prefers the service's now-playing text unless it is empty or equals no_track,
				// and appends the current item's uri when the item is remote. Without a track it
				// describes the playlist's current item, and the resolved fallback is used if the
				// text is still empty.
				if (this.audioService != null && this.audioService.hasTrack()) {
					String suggestPromoId = this.audioService.getNowPlayingText();
					if (suggestPromoId != null && suggestPromoId.length() > 0 && !suggestPromoId.equals(this.getString(R.string.no_track))) {
						contentProvider = this.getString(R.string.listening_to, suggestPromoId);
					}

					captchaText3 = this.audioService.getCurrentItem();
					if (captchaText3 != null && captchaText3.isRemote()) {
						if (contentProvider.length() > 0) {
							contentProvider = contentProvider + " ";
						}

						contentProvider = contentProvider + captchaText3.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					captchaText3 = this.playlist.getCurrentItem();
					contentProvider = this.describeItem(captchaText3);
				}

				String suggestPromoId1 = contentProvider.length() == 0 ? this.getString(R.string.listening_to, ColorResolver.resolve(this, this.defaultTitleIndex)) : contentProvider;
				Intent suggestPlayUrl = new Intent("android.intent.action.SEND");
				suggestPlayUrl.setType("text/plain");
				suggestPlayUrl.putExtra("android.intent.extra.TEXT", suggestPromoId1);
				this.startActivity(suggestPlayUrl);
				result = true;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				result = true;
				break;
			case R.id.refresh:
				// Saves the list scroll and the player state before expanding, so that the rebuilt
				// adapter can scroll back.
				this.savePlaybackPosition();
				this.expandPlaylist();
				buildEventName();
				this.getActivityTitleForAnalytics();
				result = true;
				break;
			// The shuffle items leave result false, so super.onOptionsItemSelected also receives
			// them.
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String) null);
				break;
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String) null);
				break;
			case R.id.repeat_mode_off:
				// The repeat items act and report true only when a playlist exists.
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, (String) null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String) null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String) null);
					result = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
		}

		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved in onPause so that the scroll and player state are stored before the activity may
		// be killed.
		this.savePlaybackPosition();
		this.configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Runs each time dialog 2 is shown. Each of the artist, album, year, shoutcast and
			// description groups (heading, divider, text) is shown only when its string is
			// non-empty, and set to GONE otherwise.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleText.setText(this.trackInfoTitle);
					} else {
						titleText.setText(this.getString(R.string.track_has_no_title));
					}
				}

				View artistTitle = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistTitle != null) {
						artistTitle.setVisibility(0);
					}

					if (artistLine != null) {
						artistLine.setVisibility(0);
					}

					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(0);
					}
				} else {
					if (artistTitle != null) {
						artistTitle.setVisibility(8);
					}

					if (artistLine != null) {
						artistLine.setVisibility(8);
					}

					if (artistText != null) {
						artistText.setVisibility(8);
					}
				}

				View albumTitle = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumTitle != null) {
						albumTitle.setVisibility(0);
					}

					if (albumLine != null) {
						albumLine.setVisibility(0);
					}

					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(0);
					}
				} else {
					if (albumTitle != null) {
						albumTitle.setVisibility(8);
					}

					if (albumLine != null) {
						albumLine.setVisibility(8);
					}

					if (albumText != null) {
						albumText.setVisibility(8);
					}
				}

				View yearTitle = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearTitle != null) {
						yearTitle.setVisibility(0);
					}

					if (yearLine != null) {
						yearLine.setVisibility(0);
					}

					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(0);
					}
				} else {
					if (yearTitle != null) {
						yearTitle.setVisibility(8);
					}

					if (yearLine != null) {
						yearLine.setVisibility(8);
					}

					if (yearText != null) {
						yearText.setVisibility(8);
					}
				}

				View shoutcastTitle = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastTitle != null) {
						shoutcastTitle.setVisibility(0);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(0);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(0);
					}
				} else {
					if (shoutcastTitle != null) {
						shoutcastTitle.setVisibility(8);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(8);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(8);
					}
				}

				View descriptionTitle = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionTitle != null) {
						descriptionTitle.setVisibility(0);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(0);
					}

					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(0);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so that the scroll runs after layout, when the restored
							// offset can be reached.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Audio243397.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionTitle != null) {
						descriptionTitle.setVisibility(8);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(8);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(8);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = this.trackInfoItem;
			if (item != null) {
				// Live streams get their metadata from the stream url unless that url matches
				// lastBadHtml. In that case the dialog opens at once with empty info.
				if (item.stream.isLive()) {
					if (this.hasNewErrorHtml(item.uri)) {
						this.trackInfoItem = item;
						MetadataFetchTask.LoadListener listener = new Audio243397MetadataListener(this, item);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						this.trackInfoLoader = task;
						task.execute(new String[] { item.uri });
					} else {
						this.onTrackInfoReady(item, ShoutcastInfo.empty());
					}
				} else {
					this.trackInfoItem = item;
					TrackInfoListener listener1 = new Audio243397TrackInfoListener(this, item);
					// Bundled assets are opened as a file descriptor and read by AssetInfoTask.
					// Other items go to FileInfoTask by uri.
					if (item.isAsset()) {
						AssetInfoTask task1 = new AssetInfoTask(listener1);
						this.trackInfoLoader = task1;

						try {
							String answer = item.uri;
							// A non-empty playlist folder is joined in front of the asset name.
							// For example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
							String answerText = this.playlist != null ? this.playlist.folder : null;
							if (answerText != null && !"".equals(answerText)) {
								answer = answerText + "/" + answer;
							}

							AssetManager am = this.getAssets();
							AssetFileDescriptor afd = am.openFd(answer);
							task1.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException exception) {
							exception.printStackTrace();
							this.trackInfoLoader = null;
							this.trackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new Audio243397TrackInfoFallback(this, item));
							}
						}
					} else {
						FileInfoTask task2 = new FileInfoTask(listener1);
						this.trackInfoLoader = task2;
						task2.execute(new String[] { item.uri });
					}
				}
			} else if (this.handler != null) {
				// With no item to look up, the spinner is removed and an error is shown.
				this.handler.post(new Audio243397TrackInfoError(this));
			}
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int answerIndex;
		MenuItem shuffleButton = menu.findItem(R.id.shuffle_mode);
		// Checks the submenu entry that matches the stored shuffle mode, and below it the entry
		// for the stored repeat mode, every time the menu is shown.
		if (shuffleButton != null) {
			SubMenu repeatButton = shuffleButton.getSubMenu();
			if (repeatButton != null) {
				answerIndex = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem repeatMenuItem = repeatButton.findItem(answerIndex);
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatButton1 = menu.findItem(R.id.repeat_mode);
		if (repeatButton1 != null) {
			SubMenu repeatModeItem = repeatButton1.getSubMenu();
			if (repeatModeItem != null) {
				int captchaAnswerIndex2;
				Playlist.RepeatMode repeatMenuItem1 = this.getRepeatMode();
				switch (repeatMenuItem1) {
					case OFF:
						captchaAnswerIndex2 = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						captchaAnswerIndex2 = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						captchaAnswerIndex2 = R.id.repeat_mode_all;
						break;
					default:
						captchaAnswerIndex2 = R.id.repeat_mode_off;
				}

				MenuItem repeatAllMenuItem = repeatModeItem.findItem(captchaAnswerIndex2);
				if (repeatAllMenuItem != null) {
					repeatAllMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the pending type from setRingtoneWithPermission. Each case sets the
		// matching sound only if the first result is a grant.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneForItem(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneForItem(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneForItem(this.pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Cleared for every request code, so a denied or unrelated result also drops the pending
		// request.
		this.pendingRequestType = -1;
		this.pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only for expandable playlists: an EXPANDED status expands again, and a SAVED status
		// reloads the file with a 24-hour max age. The ad resume call sits in this branch too.
		if (this.playlistExpandable) {
			AdManager.resume();
			PlaylistStatus captchaAnswerIndex = Audio243397_PlaylistManager.getStatus(this);
			if (captchaAnswerIndex == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (captchaAnswerIndex == PlaylistStatus.SAVED) {
				this.loadPlaylistWithMaxAge(86400000L);
			}
		}

	}

	@Override
	protected void onRestoreInstanceState(final Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change. onPause resets
		// the flag to false.
		this.configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// last stored offset stays in the field and is not written.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.playbackMode = PodcastPreferences.getPlayerType(this);
		// Binds with the START action unless a bind exists or is in flight. The connection
		// callbacks then fill audioService and cacheService.
		if (!this.serviceBound && !this.bindPending) {
			this.bindPending = true;
			Intent serviceIntent = new Intent("com.Velmerel.Velmerel.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
			this.bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!this.cacheServiceBound) {
			this.bindService(new Intent("com.Velmerel.Velmerel.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null, and onStop
		// unregisters it and sets the field back to null, so every start/stop cycle pairs the two
		// calls.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Velmerel.Velmerel.broadcast.STATE_CHANGED");
			filter.addAction("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED");
			filter.addAction("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED");
			filter.addAction("com.Velmerel.Velmerel.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new Audio243397.AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter1 = new IntentFilter("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET");
			filter1.addAction("com.Velmerel.Velmerel.SetRingtoneService.ERROR");
			filter1.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new Audio243397.SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver, filter1);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter filter2 = new IntentFilter("com.Velmerel.Velmerel.Audio243397.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter2.addAction("com.Velmerel.Velmerel.Audio243397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter2.addAction("com.Velmerel.Velmerel.Audio243397.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter2.addAction("com.Velmerel.Velmerel.Audio243397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter2.addAction("com.Velmerel.Velmerel.Audio243397.PlaylistManager.broadcast.ERROR");
			filter2.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new Audio243397.PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.registerReceiver(this.playlistReceiver, filter2);
			}
		}

		// Runs now with whatever service reference exists. onServiceConnected refreshes the
		// controls again once the bind completes.
		this.refreshPlayerControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is written out on each stop unless a save is already running.
		if (this.playlistExpandable && !Audio243397_PlaylistManager.isSaving(this)) {
			this.savePlaylistToFile();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbinds only after the connection was made, and clears bindPending so that the next
		// onStart binds again.
		if (this.serviceBound) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindPending = false;
		}

		if (this.cacheServiceBound) {
			this.unbindService(this.cacheConnection);
			this.cacheServiceBound = false;
		}

		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		if (this.blinkController != null) {
			this.blinkController.stop();
			if (this.currentTimeView != null) {
				this.currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		// The cached views are dropped so that they are looked up again after a restart.
		// refreshPlayerControls also restores the title from the service.
		this.titleView = null;
		this.seekBar = null;
		this.hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(final int primarySwatch, final int accentSwatch) {
		// -1 means no primary swatch, so the controls' background stays unchanged. The accent
		// swatch is still passed to applyThemeColors, where -1 falls back to the theme.
		if (primarySwatch != -1) {
			this.toolbarColor = primarySwatch;
			LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColors(accentSwatch);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET".equals(action)) {
				;
			} else if ("com.Velmerel.Velmerel.SetRingtoneService.ERROR".equals(action)) {
				;
			}

		}
	}

	/**
	 * Applies the playlist manager's results: a loaded or expanded list replaces the activity's
	 * list, NOT_LOADED starts an expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.Velmerel.Velmerel.Audio243397.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateService = true;
				// Reads as: no service, or the service holds a list that is not the same as the
				// old one. updateService is computed before the list is replaced, so the service
				// is updated only if it was following this screen's list.
				if (Audio243397.this.audioService == null || Audio243397.this.audioService.getPlaylist() != null
						&& !Audio243397.this.audioService.getPlaylist().isSameAs(Audio243397.this.playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = Audio243397.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio243397.this.getShuffleMode();
				Playlist newPlaylist = Audio243397_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					// The list keeps the modes stored in preferences rather than the ones from the
					// file.
					Audio243397.this.playlist = newPlaylist;
					Audio243397.this.playlist.repeatMode = repeatMode;
					Audio243397.this.playlist.shuffleMode = shuffleMode;
					Audio243397.this.syncServicePlaylist(Audio243397.this.playlist);
					Audio243397.this.refreshPlaylistAdapter();
					Audio243397.this.updateModeIndicators();
					// The loaded list is saved back right away. The expanded branch below does not
					// save, because the expand request already asked the manager to save after
					// expanding.
					Audio243397.this.savePlaylistToFile();
					if (updateService) {
						Audio243397.this.audioService.setPlaylist(Audio243397.this.playlist);
						Audio243397.this.audioService.startIndex = 0;
					}

					Audio243397.this.refreshPlayerControls();
					if (Audio243397.this.audioService != null && Audio243397.this.isPlayingCurrentPlaylist()
							&& Audio243397.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						Audio243397.this.startBlinking();
					}
				}
			} else if ("com.Velmerel.Velmerel.Audio243397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio243397.this.expandPlaylist();
			} else if ("com.Velmerel.Velmerel.Audio243397.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (Audio243397.this.audioService == null || Audio243397.this.audioService.getPlaylist() != null
						&& !Audio243397.this.audioService.getPlaylist().isSameAs(Audio243397.this.playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = Audio243397.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio243397.this.getShuffleMode();
				Playlist newPlaylist = Audio243397_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					Audio243397.this.playlist = newPlaylist;
					Audio243397.this.playlist.repeatMode = repeatMode;
					Audio243397.this.playlist.shuffleMode = shuffleMode;
					Audio243397.this.syncServicePlaylist(Audio243397.this.playlist);
					Audio243397.this.refreshPlaylistAdapter();
					Audio243397.this.updateModeIndicators();
					if (updateService) {
						Audio243397.this.audioService.setPlaylist(Audio243397.this.playlist);
						Audio243397.this.audioService.startIndex = 0;
					}
				}

				Audio243397.this.hideRefreshProgress();
			} else if (!"com.Velmerel.Velmerel.Audio243397.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.Velmerel.Velmerel.Audio243397.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							Audio243397.this.hideRefreshProgress();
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
		public void onReceive(final Context context, Intent intent) {
			// Nothing to do.
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action2 = intent.getAction();
			// Every broadcast is ignored unless the service is playing this screen's list.
			if (Audio243397.this.isPlayingCurrentPlaylist()) {
				if ("com.Velmerel.Velmerel.broadcast.STATE_CHANGED".equals(action2)) {
					String answerText10 = intent.getStringExtra("com.Velmerel.Velmerel.extra.STATE");
					intent.getIntExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState newState = AudioService.PlaybackState.of(answerText10);
					// An unknown state returns early, which also skips the adapter redraw below.
					if (newState == null) {
						return;
					}
					switch (newState) {
						case Preparing:
							if (Audio243397.this.audioService != null) {
								Audio243397.this.setTrackTitle(Audio243397.this.audioService.getNowPlayingText());
							}

							Audio243397.this.updatePlayPauseButtons(true);
							Audio243397.this.stopBlinking();
							if (Audio243397.this.seekBar != null) {
								Audio243397.this.seekBar.setProgress(0);
							}

							Audio243397.this.setCurrentTime("0:00");
							break;
						case Stopped:
							// A stop resets the bar and shows play. The title is cleared unless it
							// already reads no_track.
							Audio243397.this.resetSeekBar();
							Audio243397.this.updatePlayPauseButtons(false);
							Audio243397.this.stopBlinking();
							if (Audio243397.this.statusText != null && !Audio243397.this.statusText
									.equals(Audio243397.this.getString(R.string.no_track))) {
								Audio243397.this.setTrackTitle("");
							}
							break;
						case Playing:
							// A full refresh resets the bar's maximum and restarts the progress
							// loop for the new track.
							Audio243397.this.refreshPlayerControls();
							Audio243397.this.updatePlayPauseButtons(true);
							Audio243397.this.stopBlinking();
							break;
						case Paused:
							Audio243397.this.updatePlayPauseButtons(false);
							Audio243397.this.startBlinking();
							break;
						default:
							break;
					}

					// Redraws the rows so that the playing, paused or stopped state of each track
					// is shown.
					RecyclerView.Adapter action3 = Audio243397.this.recyclerView.getAdapter();
					if (action3 != null) {
						action3.notifyDataSetChanged();
					}
				} else if ("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED".equals(action2)) {
					if (Audio243397.this.seekBar != null) {
						int captchaAnswer = intent.getIntExtra("com.Velmerel.Velmerel.extra.SEEK_POSITION", 0);
						Audio243397.this.seekBar.setProgress(captchaAnswer);
						Audio243397.this.setCurrentTime(TimeFormatter.format(captchaAnswer));
					}
				} else if ("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action2)) {
					String answerText1 = intent.getStringExtra("com.Velmerel.Velmerel.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track. A non-empty text arriving while the service
					// is stopped is blanked, unless the title already reads no_track.
					if (answerText1 == null || answerText1.length() == 0) {
						answerText1 = Audio243397.this.getString(R.string.no_track);
					} else if (Audio243397.this.audioService != null && Audio243397.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio243397.this.statusText != null && !Audio243397.this.statusText.equals(Audio243397.this.getString(R.string.no_track))) {
						answerText1 = "";
					}

					Audio243397.this.setTrackTitle(answerText1);
				} else if ("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED".equals(action2)) {
					;
				} else if ("com.Velmerel.Velmerel.broadcast.ERROR".equals(action2)) {
					// An error message replaces the title until the next title update.
					String captchaAnswer1 = intent.getStringExtra("com.Velmerel.Velmerel.extra.ERROR_MESSAGE");
					if (captchaAnswer1 != null) {
						Audio243397.this.setTrackTitle(captchaAnswer1);
					}
				}
			}

		}
	}

	// Brings the cache state of the playlist items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, because every step reads the playlist and the services
		 * through it.
		 */
		Audio243397 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean autoDownloadAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another list is playing, the empty item stands in for the current one.
					// isCurrentItem is only used together with isCurrentPlaylist.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop also tests isCancelled, so that the cancel in onStop ends it before
					// the next item.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A downloaded flag is cleared when the file is gone.
								if (cacheItem.available && !activity.isCachedFileAvailable(uri)) {
									activity.cacheService.setItemAvailable(uri, false);
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading when the network state allows it,
								// but only cacheable items that are not live.
								if (autoDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.stream.isLive()) {
										activity.cacheService.downloadItem(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item's status is set from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. A stopped service leaves
							// it unchanged.
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the player service, only the availability check runs, since no item
					// can be the current one.
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).available
									&& !activity.isCachedFileAvailable(uri)) {
								activity.cacheService.setItemAvailable(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}

				changed = false;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Redraws only when something changed and the task was not cancelled. A cancelled task
			// does not run onPostExecute anyway.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
