/*
 * Hosts an audio playlist screen: it builds or loads a playlist, lists its tracks in a
 * RecyclerView and drives playback by binding to AudioService and sending it play, pause, stop,
 * previous and next intents. A second binding to AudioCacheService lets a background
 * CacheCheckTask reconcile each track's download and playback state with the files on disk. Three
 * broadcast receivers, registered in onStart and unregistered in onStop, feed service state,
 * playlist load and expand results, and ringtone results back into the screen. Shuffle and repeat
 * choices are stored in shared preferences and copied onto both the local playlist and the
 * service's playlist. Context-menu actions set ringtones through a write-settings then storage
 * permission chain, share tracks, manage downloads and show a track-info dialog whose data is
 * fetched asynchronously.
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
import android.widget.AdapterView;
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
 * Receives clicks from the transport buttons through onClick, and row taps and long-press menus
 * from PlaylistAdapter through onItemClick and onCreateContextMenu.
 */
public class Audio243391 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean sAllowTrackInfo = true;
	/**
	 * Static, so every instance of this screen shares the one checker that isParentReachable
	 * queries.
	 */
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
	private int displayRotation;
	int themeId;
	/**
	 * pendingRequestCode and pendingItemId carry a ringtone request across the asynchronous
	 * dialog, settings-screen and permission callbacks; -1 in either means nothing is pending, and
	 * each callback path resets both once it finishes or is declined.
	 */
	private int pendingRequestCode;
	private int pendingItemId;
	private int toolbarColor;
	private PlayerType playerType;
	private Toast toast;
	private int primaryColor;
	private int secondaryColor;
	private String statusText;
	/**
	 * serviceBound is set only by the connection callback; serviceBinding marks a bindService call
	 * whose callback has not arrived yet, so onStart does not bind twice in between.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private ServiceConnection playbackConnection;
	private ServiceConnection cacheConnection;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Alternates the visibility of the current-time text while playback is paused; it is started
	 * on Paused and stopped, with the text forced visible, on Preparing, Playing, Stopped and in
	 * onStop.
	 */
	private BlinkTimer blinkTask;
	/**
	 * These four flags gate both which context-menu entries are added and whether the matching
	 * action runs when chosen.
	 */
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareAllowed;
	private boolean shareMenuShown;
	private boolean blinkVisible;
	/**
	 * Held so onStop can cancel a running cache scan before the cache service is unbound.
	 */
	private CacheCheckTask cacheCheckTask;
	private final Handler handler = new Handler();
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched while progress dialog 3 is up; it is saved in the
	 * instance state, and a non-null value there makes onCreate treat a dialog as being restored.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with an item URI by isNewHtml; volatile because it may be read and written from
	 * different threads. It survives recreation under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * Polls the service once per second; see its assignment in the initializer.
	 */
	private Runnable progressRunnable;
	private boolean playlistExpandable;
	/**
	 * When true, the first point that has both a playlist and a bound service (onServiceConnected
	 * or refreshAdapter) starts track 0 and clears it.
	 */
	private boolean pendingRefresh;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh spinner is requested before the options menu exists; onCreateOptionsMenu
	 * shows the spinner once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept; it is true only for playlists that can be
	 * expanded.
	 */
	private boolean needRefreshAction;
	/**
	 * True while track-info dialog 2 is on screen; onPrepareDialog fills the dialog only when it
	 * is set, and both dialog buttons clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheServiceHandle cacheHelper;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	{
		themeId = -1;
		pendingRequestCode = -1;
		pendingItemId = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		primaryColor = 0xdfffffff;
		secondaryColor = 0xdfffffff;
		serviceBound = false;
		serviceBinding = false;
		ringtoneAllowed = true;
		notificationAllowed = true;
		alarmAllowed = true;
		shareAllowed = true;
		shareMenuShown = true;
		blinkVisible = false;
		displayRotation = -1;

		// Connection to the playback service, used both by onStart and by playTrackAt when they
		// bind.
		playbackConnection = new ServiceConnection() {

			@Override
			public final void onServiceConnected(final ComponentName name, final IBinder service) {
				// The binder hands out the service through a reference held in serviceReference,
				// read here once per connection.
				audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
				serviceBound = true;
				updateSeekBar();

				// A service that is already paused when the screen reconnects gets the blinking
				// time display back.
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTask != null) {
						blinkTask.start();
					}
				}

				if (playlist != null && audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();

					// A service with no playlist or an empty one gets this screen's playlist,
					// positioned at start index 0 and without autoplay, so binding alone never
					// starts sound.
					if (currentPlaylist == null || currentPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					} else {
						// Preserve current playing track if in playlist
						if (playlist.isSameAs(currentPlaylist)) {
							// Adopting the service's own instance makes the list show the
							// service's current track and state instead of a separate copy.
							playlist = currentPlaylist;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(currentPlaylist);
							}
						}
					}

					// Begin playback
					if (pendingRefresh) {
						// playTrackAt needs audioService, which only now exists, so a refresh
						// queued before binding is carried out here.
						playTrackAt(0);
						pendingRefresh = false;
					}
				}

				// The indicators are refreshed from stored preferences because the service may
				// hold different modes than the last drawn icons.
				updateShuffleIndicator(getPlaylistMode());
				updateRepeatIndicator(getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(final ComponentName name) {
				serviceBound = false;
			}
		};

		// Connection to the cache service: once connected it selects this screen's cache file and
		// then starts a CacheCheckTask, which needs both the selected cache and audioCacheService
		// set.
		cacheConnection = new ServiceConnection() {

			@Override
			public final void onServiceConnected(final ComponentName name, final IBinder service) {
				audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
				cacheBound = true;
				audioCacheService.selectCache("Audio243391_cache.dat");
				cacheCheckTask = new CacheCheckTask();
				cacheCheckTask.owner = Audio243391.this;
				cacheCheckTask.execute();
			}

			@Override
			public final void onServiceDisconnected(final ComponentName name) {
				cacheBound = false;
				cacheHelper = null;
			}
		};

		// Each tick applies the current blinkVisible value and then flips it, so consecutive ticks
		// alternately show and hide the elapsed-time text; the tick rate lives in BlinkTimer.
		blinkTask = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}

					blinkVisible = !blinkVisible;
				}
			}
		});

		// Refreshes the seek bar and elapsed time from the service, then reposts itself after 1000
		// ms only while the service reports playing, so the loop ends by itself on pause or stop.
		// A position of -1 is shown as "0:00".
		progressRunnable = new Runnable() {
			@Override
			public void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int seekPosition = audioService.getPosition();

						if (seekPosition != -1) {
							seekBar.setProgress(seekPosition);
							setCurrentTimeText(TimeFormatter.format(seekPosition));
						} else {
							seekBar.setProgress(seekPosition);
							setCurrentTimeText("0:00");
						}

						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressRunnable, 1000);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds the share text for an item. With a title, non-empty album, artist and year are
	 * appended in parentheses in that order, comma separated, and a remote item's URI follows
	 * after a space; for example title "Song", album "Live", year "1999", local gives "Song (Live,
	 * 1999)". With no title the URI alone is used with no metadata, and a null item gives an empty
	 * string. The result is formatted into R.string.listening_to.
	 */
	private String getNowPlayingText(final AudioItem item) {
		String nowPlayingText = "";

		if (item != null) {
			String title = item.title;

			if (title == null || title.length() <= 0) {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					title = item.uri;
				} else {
					title = "";
				}
			} else {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					title += " (";

					if (hasAlbum) {
						title += album;

						if (hasArtist) {
							title += ", " + artist;
						}

						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;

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
			}

			nowPlayingText = title;
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Second step of the ringtone chain. The pending fields are stored first so the later
	 * callbacks know what to set. If the permission is missing the request goes out, through a
	 * rationale dialog when Android asks for one, and the result arrives in
	 * onRequestPermissionsResult under the same code. If it is already granted, codes 1, 2 and 3
	 * set the ringtone, notification and alarm sound immediately and the pending fields are
	 * cleared.
	 */
	private void requestStoragePermission(int requestCode, final int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The dialog callback reads pendingRequestCode rather than
										// the parameter, because it runs later, after the method
										// has returned.
										ActivityCompat.requestPermissions(Audio243391.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingItemId = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemId = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file no older than max_age_ms;
	 * the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long max_age_ms) {
		Intent intent = new Intent("com.Velmerel.Velmerel.Audio243391.PlaylistManager.action.LOAD",
				null,
				this,
				Audio243391_PlaylistManager.class);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243391_playlist.json");
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_ms);
		startService(intent);
	}

	/**
	 * Fills the trackInfo fields read by onPrepareDialog. Stream metadata, when present and not
	 * the ShoutcastInfo.empty() instance, adds the current song below the item title after a blank
	 * line and a block of status, listener and bitrate lines. Artist, album and year are always
	 * cleared here, so those sections stay hidden in the dialog.
	 */
	private void applyTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			final String ln = System.getProperty("line.separator");

			if (shoutcastInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + ln + ln + shoutcastInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			trackInfoShoutcast = (shoutcastInfo.online != 0 ?
					getString(R.string.metadata_status_online) :
					getString(R.string.metadata_status_offline)) + ln +
					getString(R.string.metadata_current_listeners,
							shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + ln +
					getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + ln +
					getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + ln +
					getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called by the info listeners when a fetch ends. The task references are cleared at once,
	 * while the dialog work is posted to the handler created with the activity so it runs on the
	 * main thread.
	 */
	void showTrackInfo(final AudioItem item,
							   final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					// Allow re-creating the dialog to refresh it
					Audio243391.this.removeDialog(3);

					applyTrackInfo(item, shoutcastInfo);

					// A fresh result always opens scrolled to the top; a saved scroll position is
					// only reused across recreation.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio243391.this.showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE only tints the icon with the primary color; any other mode also resets the icon
	 * drawable and tints it with the dimmer secondary color.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIcon != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the screen's playlist, to the service's playlist and to the stored
	 * preference. When both point to the same object, the first shuffle already reorders it,
	 * hasSameOrder is then true and it is not shuffled a second time. The stored "PLAYLIST_MODE"
	 * value is what getPlaylistMode and the menus read later.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		Playlist targetPlaylist;

		targetPlaylist = playlist;

		if (targetPlaylist != null) {
			targetPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				targetPlaylist.shuffle();
			}
		}

		targetPlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (targetPlaylist != null) {
			targetPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !targetPlaylist.hasSameOrder(playlist) : true)) {
				targetPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so an immediate getPlaylistMode call already sees
				// the new value.
				editor.commit();
			}
		}

		// Menu-driven calls pass null and stay silent; button presses pass a message and show a
		// toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ALL_TRACKS and ONE_TRACK use the primary tint with different icons; OFF and any unknown mode
	 * use the plain repeat icon in the secondary tint.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIcon != null) {
			switch (repeatMode) {
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Like setShuffleMode but for repeat: the service, the local playlist, the indicator and the
	 * "REPEAT_MODE" preference are updated in that order, each step skipped when its target is
	 * missing.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons get okListener, which tells them apart by the button constant passed in; back
	 * or outside taps go to cancelListener.
	 */
	private void showPermissionDialog(final String message,
									  final DialogInterface.OnClickListener okListener,
									  final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Shows the pause button only when the service is playing and playing this screen's playlist;
	 * in every other case the play button is shown. Buttons are looked up lazily and cached.
	 */
	private void updateTransportButtons(final boolean isPlaying) {
		boolean show = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns false when the cache service is unbound or the URI is null or empty; otherwise it
	 * checks the file at the path the cache service assigns to that URI.
	 */
	private boolean isCacheFileExisting(final String uriString) {
		boolean exists = false;

		if (audioCacheService != null) {
			if (uriString != null) {
				if (uriString.length() > 0) {
					File file = new File(audioCacheService.getItemFilePath(uriString));
					exists = file.exists();
				}
			}
		}

		return exists;
	}

	/**
	 * Returns true for any non-null value different from lastBadHtml; null always gives false.
	 */
	private boolean isNewHtml(final String html) {
		boolean isNew = false;

		if (html != null) {
			if (!html.equals(lastBadHtml)) {
				isNew = true;
			}
		}

		return isNew;
	}

	/**
	 * First step of the ringtone chain on systems that gate system-settings writes: after OK the
	 * system's write-settings screen for this package opens with request code 50, and
	 * onActivityResult continues to the storage permission if access was granted.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + "com.Velmerel.Velmerel"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping the service's current track. If
	 * the service plays some other playlist that is neither the old nor the loaded one, it returns
	 * and leaves the service alone. Otherwise it takes the service playlist's current index if
	 * that entry is the service's current item, or looks the current item up in the loaded
	 * playlist by item and then by URI. For example, a service playing the item at index 3 whose
	 * entry moved to index 5 marks index 5 current in the loaded playlist.
	 */
	private void syncPlaylistPosition(final Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist bufferedPlaylist = audioService.getPlaylist();

			if (bufferedPlaylist != null) {
				Playlist.validate();

				if (!bufferedPlaylist.isEqualTo(playlist)) {
					// Leave the service alone if it plays neither this playlist nor the loaded one
					if (!bufferedPlaylist.isSameAs(loadedPlaylist)) {
						return;
					}

					// See if we can sync to specific track
					int loadedIndex = bufferedPlaylist.getCurrentIndex();

					if (loadedIndex != -1) {
						loadedIndex =
								AudioItem.areSame(bufferedPlaylist.getItem(loadedIndex), audioService.getCurrentItem()) ?
										loadedIndex : -1;
					}

					if (loadedIndex == -1) {
						AudioItem item = audioService.getCurrentItem();

						if (item != null) {
							loadedIndex = loadedPlaylist.indexOf(item);

							if (loadedIndex == -1) {
								loadedIndex = loadedPlaylist.indexOfUri(item.uri);
							}
						} else {
							loadedIndex = -1;
						}
					}

					if (loadedPlaylist.isValidIndex(loadedIndex)) {
						loadedPlaylist.setCurrentIndex(loadedIndex);
					}
				}

				// The loaded playlist takes over the service's playback state so the list shows
				// the right playing or paused status.
				loadedPlaylist.playerState = audioService.getPlaybackState();
			}

			// Reached also when the service has no playlist at all, so in that case the loaded one
			// is simply handed over.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast object is reused, so a new message replaces the previous one instead of queueing
	 * behind it. Null or empty text shows nothing.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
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
	 * -1 means "no explicit color": the primary color comes from the toolbar theme's text color if
	 * that theme attribute exists, otherwise the previous value stays. The secondary color is
	 * derived from the primary for inactive indicators, then transport icons and time texts get
	 * the primary and the shuffle and repeat indicators the secondary.
	 */
	private void applyColorTheme(int selectedColor) {
		if (selectedColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				primaryColor =
						ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			primaryColor = selectedColor;
		}

		secondaryColor = primaryColor;

		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		// -- TRANSPORT CONTROLS --

		ImageView icon;

		icon = (ImageView) findViewById(R.id.play);

		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.pause);

		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text;

		text = (TextView) findViewById(R.id.track_title);

		if (text != null) {
			text.setTextColor(primaryColor);
		}

		text = (TextView) findViewById(R.id.time_current);

		if (text != null) {
			text.setTextColor(primaryColor);
		}

		icon = (ImageView) findViewById(R.id.prev);

		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.next);

		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.indicator_shuffle);

		if (icon != null) {
			icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.indicator_repeat);

		if (icon != null) {
			icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView) findViewById(R.id.time_total);

		if (text != null) {
			text.setTextColor(primaryColor);
		}
	}

	/**
	 * Last step of the ringtone chain, run once permissions are in place. External storage must be
	 * mounted and the index valid; live streams are refused. Ringtones additionally need
	 * isNotGsmPhone to be true, while notification and alarm sounds skip that test. The work
	 * itself is done by SetRingtoneService from the item, the playlist folder and the ringtone
	 * type; failures show long toasts.
	 */
	private void setRingtoneFromItem(final int itemId, final int ringtoneType) {
		Boolean externalStorageReady =
				Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

		if (externalStorageReady) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;

				if (item != null) {
					if (item.stream.isLive()) {
						Toast.makeText(Audio243391.this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (isNotGsmPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(Audio243391.this, SetRingtoneService.class);
						intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(Audio243391.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio243391.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio243391.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio243391.this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Starts the track at a list position: the playlist's current index is moved first, then the
	 * item comes from the adapter. Nothing more happens unless both the item and the service
	 * exist; the service gets the playlist and a play intent carrying the index.
	 */
	private void playTrackAt(final int position) {
		AudioItem item = null;

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached view makes updateSeekBar fetch the new now-playing text, since
			// it only sets the title when this is null.
			trackTitleView = null;

			// startService already delivered the command, so binding here only connects the UI;
			// the connection callback then updates the seek bar.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Always yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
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

	/**
	 * statusText keeps the last shown title so it can be saved and restored, and so the Stopped
	 * handling can compare it with R.string.no_track.
	 */
	private void setTrackTitleText(final String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Rebuilds the playlist from the track resource arrays through the playlist manager service. A
	 * template with key, source and current modes is registered with the manager first, the
	 * service then fills it and saves it to the playlist file. The refresh spinner shown here is
	 * hidden by the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.Velmerel.Velmerel.Audio243391.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio243391_PlaylistManager.class);

		Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
		pb.key = "Audio243391/playlist_723709_591227_243391";
		pb.source = Playlist.PlaylistSource.AUTOMATIC;
		pb.shuffleMode = getPlaylistMode();
		pb.repeatMode = getRepeatMode();
		pb.className = this.getClass().getName();

		Audio243391_PlaylistManager.setCurrentPlaylist(pb.build());

		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243391_track_files);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243391_track_titles);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243391_track_descriptions);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243391_track_types);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243391_playlist.json");
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	/**
	 * Installs the playlist in the list: an adapter is created once and later only given the new
	 * playlist, then the scroll position stored by saveListPosition is restored.
	 */
	void refreshAdapter() {
		if (recyclerView != null) {
			// Create adapter & pass in data
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
						this, this, this, playlist, R.layout.audio_list_row_audio243391));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore list position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listPosition = prefs.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listPosition);
				}
			}

			if (pendingRefresh) {
				if (playlist != null && audioService != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

					// A queued refresh starts track 0 only if the service is stopped, or paused on
					// another playlist; a paused playback of this same playlist is left alone.
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrackAt(0);
					}

					// Cleared only when both playlist and service exist, so a refresh queued
					// before binding is carried out later in onServiceConnected.
					pendingRefresh = false;
				}
			}
		}
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF. Enum valueOf throws
	 * IllegalArgumentException if the stored name is not a RepeatMode constant. The playlist and
	 * service fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
	 * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * player state and current index, in this activity's private preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listPosition == RecyclerView.NO_POSITION) {
				listPosition = 0;
			}

			// Store list position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", listPosition);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service exists and its playlist is this screen's playlist; most playback
	 * UI updates depend on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before Android M there is no separate write-settings grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) : true;
	}

	/**
	 * True when no telephony service is available or the phone type is anything other than
	 * PHONE_TYPE_NONE.
	 */
	private boolean isNotGsmPhone() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view as a busy indicator; if the menu is not built yet it
	 * only records the wish for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Re-finds the seek bar on every call because onStop clears it. When the service plays this
	 * playlist and has a track, the bar's maximum becomes the track duration and the position and
	 * times are filled in, with -1 shown as "0:00"; otherwise the bar is disabled.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getPosition();

					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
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
						// Starts the once-per-second progress loop; the runnable reposts itself
						// while playback continues.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						// Only drags by the user seek; changes made by setProgress from code come
						// in with fromUser false and are ignored.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {
						// Nothing to do...
					}

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
						// Nothing to do...
					}
				});

				updateTransportButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist is handed to the manager as its current playlist before the SAVE intent, and
	 * the manager service writes it to the playlist file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.Velmerel.Velmerel.Audio243391.PlaylistManager.action.SAVE",
				null,
				this,
				Audio243391_PlaylistManager.class);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243391_playlist.json");
		Audio243391_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position >= 0) {
			playTrackAt(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry is added with the row position as its item id and the action as its group id;
	 * onContextItemSelected switches on the group and uses the id as the playlist index.
	 */
	@Override
	public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
		// This ensures that the index is within the bounds of the list
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				contextMenu.setHeaderTitle(item.title);

				contextMenu
						.add(6, position, 0,
								R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && isNotGsmPhone()) {
				contextMenu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				contextMenu
						.add(2, position, 0,
								R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				contextMenu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				contextMenu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}

			// Downloads apply to remote tracks that are not live streams.
			if (item != null && item.isCacheable() && !item.stream.isLive()) {
				contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
				contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio243391_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If access
	 * was granted and a request is still pending, the chain moves on to the storage permission;
	 * otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				// Settings results come through onActivityResult; files come through
				// onRequestPermissionsResult
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingItemId != -1) {
						requestStoragePermission(pendingRequestCode, pendingItemId);
					}
				} else {
					pendingRequestCode = -1;
					pendingItemId = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the transport and indicator buttons by view id.
	 */
	@Override
	public void onClick(final View v) {
		if (v != null) {
			int vid = v.getId();

			if (vid == R.id.play) {
				if (audioService != null) {
					// Play always hands the screen's playlist to the service first and resumes at
					// the playlist's current index, or index 0 with no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (vid == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (vid == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (vid == R.id.prev) {
				// When the service plays this playlist, previous and next are sent to the service;
				// otherwise only the local current index moves and the list is redrawn, without
				// starting playback.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (vid == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (vid == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two modes based on the stored preference.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (vid == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
				}
			}
		}
	}

	/**
	 * Handles the context-menu entries. The item id is the playlist position set in
	 * onCreateContextMenu and the group id selects the action; INVALID_POSITION and unknown groups
	 * go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean handled = false;

		final int itemId = menuItem.getItemId();

		if (itemId != AdapterView.INVALID_POSITION) {
			switch (menuItem.getGroupId()) {
				case 1:
						// Groups 1 to 3 start the ringtone chain: write-settings access first when
						// it is missing, then the storage permission, each keyed by the group
						// number as request code.
						if (ringtoneAllowed) {
							Boolean writeSettingsPermission = canWriteSettings();

							if (writeSettingsPermission) {
								requestStoragePermission(1, itemId);
							} else {
								requestWriteSettingsPermission(1, itemId);
							}
						}
					handled = true;
					break;
				case 2:
					if (notificationAllowed) {
						Boolean writeSettingsPermission = canWriteSettings();

						if (writeSettingsPermission) {
							requestStoragePermission(2, itemId);
						} else {
							requestWriteSettingsPermission(2, itemId);
						}
					}
					handled = true;
					break;
				case 3:
					if (alarmAllowed) {
						Boolean writeSettingsPermission = canWriteSettings();

						if (writeSettingsPermission) {
							requestStoragePermission(3, itemId);
						} else {
							requestWriteSettingsPermission(3, itemId);
						}
					}
					handled = true;
					break;
				case 4:
					if (shareAllowed) {
						Intent shareIntent = null;

						if (playlist != null) {
							AudioItem item = playlist.getItem(itemId);

							if (item != null) {
								String shareText = getNowPlayingText(item);

								// An empty share text falls back to listening_to filled with
								// ColorResolver.resolve's value for themeId.
								if (shareText.length() == 0) {
									shareText =
											getString(R.string.listening_to, ColorResolver.resolve(this, themeId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(Audio243391.this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio243391.this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					handled = true;
					break;
				case 6:
					// Track info
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);

						if (item != null) {
							item.stream.isLive();
							// Only records the item and shows progress dialog 3; the fetch itself
							// starts in onPrepareDialog, which runs as that dialog is shown.
							gettingTrackInfoItem = item;
							showDialog(3);
						}
					}
					handled = true;
					break;
				case 11:
					// Download and play
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);

						if (item != null && item.isCacheable() && !item.stream.isLive()) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent starts the service with the URI and the autoplay flag as
							// extras.
							if (audioCacheService != null) {
								audioCacheService.downloadItem(item.uri, false, true);
							} else {
								Intent i =
										new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
								i.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", item.uri);
								i.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", true);
								startService(i);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;
				case 12:
					// Download only
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);

						if (item != null && item.isCacheable() && !item.stream.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.downloadItem(item.uri, false, false);
							} else {
								Intent i =
										new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
								i.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", item.uri);
								i.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", false);
								startService(i);
							}
						}
					}
					handled = true;
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(itemId);

						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
					handled = true;
					break;
				case 14:
					playTrackAt(itemId);

					getEventName();
					getActivityTitleForAnalytics();

					handled = true;
					break;
				case 15:
					playTrackAt(itemId);

					getEventName();
					getActivityTitleForAnalytics();

					handled = true;
					break;
				case 16:
					// Pause and stop act only when the chosen row is the current item of the
					// playlist the service plays.
					if (audioService != null && playlist != null) {
						boolean targetPlaylist =
								playlist.isSameAs(audioService.getPlaylist()) &&
										playlist.isCurrentIndex(itemId);

						if (targetPlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean targetPlaylist =
								playlist.isSameAs(audioService.getPlaylist()) &&
										playlist.isCurrentIndex(itemId);

						if (targetPlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
				case 18:
					// Reset seeks to the start when the row is the playing item, and in any case
					// with a bound cache service sets the cached size of that URI to 0; the list
					// is redrawn only if one of these happened.
					if (audioService != null && playlist != null) {
						boolean reset = false;
						boolean targetPlaylist =
								playlist.isSameAs(audioService.getPlaylist()) &&
										playlist.isCurrentIndex(itemId);

						if (targetPlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getUri(itemId), 0);
							}

							reset = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(itemId), 0);

							reset = true;
						}

						if (reset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				case 19:
					// Delete calls the bound cache service directly, or starts it with a DELETE
					// intent carrying the URI when it is not bound.
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);

						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(item.uri);
							} else {
								Intent i = new Intent(
										"com.Velmerel.Velmerel.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								i.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", item.uri);
								startService(i);
							}
						}
					}
					handled = true;
					break;
				default:
					handled = super.onContextItemSelected(menuItem);
					break;
			}
		} else {
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	/**
	 * Builds the controls and list, restores saved dialog and status state, then decides where the
	 * playlist comes from. If the manager is already loading, the screen waits for its broadcast.
	 * An expandable playlist is loaded from its saved file; a fixed one is built straight from
	 * resource arrays and shown at once.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio243391_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id, so the controls remain reachable as
			// R.id.music_controls in onToolbarSwatchReady.
			viewStub.setInflatedId(ViewStub.NO_ID);
			View inflatedView = viewStub.inflate();

			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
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

		ImageButton button = null;

		button = (ImageButton) findViewById(R.id.prev);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);

		if (button != null) {
			button.setOnClickListener(this);
		}

		// Lookup the recyclerview in activity layout
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip re-measuring itself when only the row contents change.
		recyclerView.setHasFixedSize(true);

		// Set layout manager to position the items
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = ColorResolver.resolve(this);
		}

		// Restore state
		boolean restoredDialog = false;

		// Keys here must match the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem =
					(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (gettingTrackInfoItem != null) {
				restoredDialog = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingRefresh = false;

		// Check if playlist is already loading
		boolean playlistLoading = Audio243391_PlaylistManager.isLoading(this);

		if (!playlistLoading) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio243391_track_types,
					R.array.Audio243391_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist is accepted if it is at most 86400000 ms (24 hours) old; while
				// a track-info dialog is shown or being restored, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !restoredDialog ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
				pb.key = "Audio243391/playlist_723709_591227_243391";
				pb = pb.withResources(this,
						R.array.Audio243391_track_files,
						R.array.Audio243391_track_titles,
						R.array.Audio243391_track_descriptions,
						R.array.Audio243391_track_types);
				pb.source = Playlist.PlaylistSource.AUTOMATIC;
				pb.shuffleMode = getPlaylistMode();
				pb.repeatMode = getRepeatMode();
				pb.className = this.getClass().getName();

				playlist = pb.build();
				refreshAdapter();
			}
		} else {
			// Without saved state, determine whether the refresh action is needed
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio243391_track_types,
						R.array.Audio243391_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Show current loading status in the action bar if playlist expanding
			if (Audio243391_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyColorTheme(-1);
	}

	/**
	 * Dialog 2 is the track-info dialog and dialog 3 the indeterminate progress shown while info
	 * is fetched; other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;

		switch (id) {
			case 2:
				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog so the
				// next request builds a fresh one; with no task running, cancel leaves the state
				// as it is.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
		}

		return dialog;
	}

	/**
	 * The share item is pinned to the action bar or removed; the refresh item is kept only when
	 * needRefreshAction is set, and a spinner requested earlier is shown now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuShown) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any running info fetch and drops the service reference after the superclass
	 * teardown.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Handles option menu items; any item not marked handled is passed on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;

		int itemId = item.getItemId();

		switch (itemId) {
			case R.id.share:
				String shareText = "";

				// While the service has a track, the share text is its now-playing text unless
				// that equals R.string.no_track, plus the URI for remote items; otherwise it comes
				// from the playlist's current item.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();

					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}

						shareText += currentItem.uri;
					}
				} else {
					if (playlist != null &&
							playlist.getCurrentIndex() != -1) {
						shareText = getNowPlayingText(playlist.getCurrentItem());
					}
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ColorResolver.resolve(this, themeId));
				}

				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(i);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				// The shuffle items leave handled false, so the item is also passed to the
				// superclass.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is stored before expanding so refreshAdapter can restore it
				// when the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving here rather than in onStop keeps the position even when the activity is only
		// partly hidden.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, each section's heading, separator and text are shown only when its field is
	 * non-empty and hidden otherwise; a missing title shows R.string.track_has_no_title. For
	 * dialog 3 the fetch for gettingTrackInfoItem starts here.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = null;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View view = null;

				view = trackInfoView.findViewById(R.id.artist_heading);

				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView =
						(TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.album_heading);

				lineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.year_heading);

				lineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.shoutcast_heading);

				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView =
						(TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.description_heading);

				lineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView =
						(TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling before layout would have nothing to move.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			AudioItem item = gettingTrackInfoItem;

			if (item != null) {
				// Live streams fetch stream metadata when isNewHtml accepts the URI; otherwise the
				// dialog opens at once with empty metadata.
				if (item.stream.isLive()) {
					if (isNewHtml(item.uri)) {
						gettingTrackInfoItem = item;

						MetadataFetchTask.LoadListener listener = new Audio243391MetadataListener(this, item);

						MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
						trackInfoTask = metadataFetchTask;
						metadataFetchTask.execute(item.uri);
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					gettingTrackInfoItem = item;

					TrackInfoListener listener = new Audio243391TrackInfoListener(this, item);

					// Assets are opened by path inside the playlist folder. For example, folder
					// "sounds" and url "a.mp3" give "sounds/a.mp3"; a null or empty folder leaves
					// the url as it is. An IOException shows the item's own title and description.
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;

						try {
							String filePath = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								filePath = folder + "/" + filePath;
							}
							// The asset file descriptor is opened on the calling thread before the
							// task starts; openFd throws IOException for a missing path.
							assetInfoTask.execute(getAssets().openFd(filePath));
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							gettingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Audio243391TrackInfoFallback(this, item));
							}
						}
					} else {
						FileInfoTask fileInfoTask = new FileInfoTask(listener);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(item.uri);
					}
				}
			} else {
				// With no item to fetch, the progress dialog is removed and an error is shown.
				if (handler != null) {
					handler.post(new Audio243391TrackInfoError(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
	 * is shown; an unrecognised repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				int menuItemId = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem item = submenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int menuItemId;

				switch (repeatMode) {
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					default:
						menuItemId = R.id.repeat_mode_off;
						break;
				}

				MenuItem item = submenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1, 2 and 3 retry the ringtone, notification or alarm change when the first result is a
	 * grant. The pending fields are cleared after every result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
										   final int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission has been granted; try setting the ringtone again
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission has been granted; try setting the notification sound again
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission has been granted; try setting the alarm sound again
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable playlists, a manager status of EXPANDED triggers another expansion and
		// SAVED reloads the file with the 24-hour limit.
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus playlistStatus =
					Audio243391_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this stop is part of a configuration change; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the track-info dialog state, scroll offset and refresh flags under the keys onCreate
	 * reads back.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save state
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);

				if (scrollView != null) {
					// The scroll offset is read from the live view only while the dialog is open;
					// otherwise the last stored value is saved.
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the three receivers; each step is skipped if already done,
	 * and onStop undoes each one.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				Intent bindIntent =
						new Intent("com.Velmerel.Velmerel.audio.action.START",
								null, this, AudioService.class);
				// The playback service is bound with its START action and player type 0;
				// bindService does not start playback.
				bindIntent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
				bindService(bindIntent, playbackConnection, BIND_AUTO_CREATE);
			}
		}

		if (!cacheBound) {
			bindService(new Intent("com.Velmerel.Velmerel.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, BIND_AUTO_CREATE);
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

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Velmerel.Velmerel.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.Velmerel.Velmerel.Audio243391.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Velmerel.Velmerel.Audio243391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Velmerel.Velmerel.Audio243391.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Velmerel.Velmerel.Audio243391.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Velmerel.Velmerel.Audio243391.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the seek bar up to date immediately; if the binding is not ready yet,
		// onServiceConnected repeats it.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache scan,
	 * unbinds, unregisters the receivers and stops blinking. Cached view references are cleared so
	 * they are looked up again later.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save playlist
		if (playlistExpandable &&
				!Audio243391_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}

		if (serviceBound) {
			unbindService(playbackConnection);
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

		if (blinkTask != null) {
			blinkTask.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * -1 means no swatch; then only the color theme is refreshed, using the highlight color.
	 */
	@Override
	protected void onToolbarSwatchReady(final int primarySwatchColor,
										final int highlightSwatchColor) {
		if (primarySwatchColor != -1) {
			toolbarColor = primarySwatchColor;

			LinearLayout musicControls =
					(LinearLayout) findViewById(R.id.music_controls);

			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyColorTheme(highlightSwatchColor);
	}

	@Override
	protected void onUserLeaveHint() {
		return;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the ringtone service's success and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// Neither the success nor the error broadcast needs further handling here
			if (!"com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.Velmerel.Velmerel.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies results from the playlist manager service. LOADED and EXPANDED both install the new
	 * playlist with the stored modes, sync it with the service and redraw; LOADED also saves it
	 * and refreshes the seek bar. NOT_LOADED falls back to expanding from resources, and an
	 * ERROR_EXPANDING status hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.Velmerel.Velmerel.Audio243391.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only hand the playlist to the service if it has none or already plays this one
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				Playlist loadedPlaylist = null;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				loadedPlaylist = Audio243391_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistPosition(playlist);

					// Create adapter & pass in data
					refreshAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			} else if ("com.Velmerel.Velmerel.Audio243391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.Velmerel.Velmerel.Audio243391.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Only hand the playlist to the service if it has none or already plays this one
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				Playlist loadedPlaylist = null;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				loadedPlaylist = Audio243391_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistPosition(playlist);

					// Create adapter & pass in data
					refreshAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.Velmerel.Velmerel.Audio243391.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do...
			} else if ("com.Velmerel.Velmerel.Audio243391.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status =
						intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS");

				if (status != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException for a status string
					// that is not one of its constants.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Nothing to do...
		}
	}

	/**
	 * Mirrors playback service broadcasts in the UI; every broadcast is ignored unless the service
	 * is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {
				if ("com.Velmerel.Velmerel.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.Velmerel.Velmerel.extra.STATE");
					intent.getIntExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);

					// A broadcast with a missing or unknown state name is ignored.
					AudioService.PlaybackState newState = AudioService.PlaybackState.of(stateName);
					if (newState == null) {
						return;
					}
					switch (newState) {
						case Preparing:
							if (audioService != null) {
								String trackTitle = audioService.getNowPlayingText();

								setTrackTitleText(trackTitle);
							}

							updateTransportButtons(true);

							if (blinkTask != null) {
								if (currentTimeView != null) {
									blinkTask.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							break;
						case Playing:
							updateSeekBar();
							updateTransportButtons(true);

							if (blinkTask != null) {
								if (currentTimeView != null) {
									blinkTask.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						case Paused:
							updateTransportButtons(false);

							if (blinkTask != null) {
								blinkTask.start();
							}
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							updateTransportButtons(false);

							if (blinkTask != null) {
								if (currentTimeView != null) {
									blinkTask.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitleText("");
							}
							break;
					}

					// The list is redrawn after every state change so row icons follow the
					// playback state.
					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition =
								intent.getIntExtra("com.Velmerel.Velmerel.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String trackTitle =
							intent.getStringExtra("com.Velmerel.Velmerel.extra.NOW_PLAYING_TEXT");

					if (trackTitle == null || trackTitle.length() == 0) {
						trackTitle = getString(R.string.no_track);
					} else {
						// A new title arriving while the service is stopped is blanked, unless the
						// screen already shows no_track.
						if (audioService != null &&
								audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
								statusText != null && !statusText.equals(getString(R.string.no_track))) {
							trackTitle = "";
						}
					}

					setTrackTitleText(trackTitle);
				} else if ("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do...
				} else if ("com.Velmerel.Velmerel.broadcast.ERROR".equals(action)) {
					String status =
							intent.getStringExtra("com.Velmerel.Velmerel.extra.ERROR_MESSAGE");

					if (status != null) {
						setTrackTitleText(status);
					}
				}
			}
		}
	}

	/**
	 * Background scan that brings each playlist item's cache record in line with reality. Records
	 * whose file is gone are marked unavailable; when the service is bound, queued items are
	 * downloaded if the network allows it, stale PLAYING or STREAMING states are reset to STOPPED,
	 * and the service's current item gets PLAYING, STREAMING or PAUSED. It returns whether
	 * anything changed.
	 */
	final class CacheCheckTask extends AsyncTask<Object, Object, Object> {

		/**
		 * Set by the cache connection before execute; doInBackground reads the activity's fields
		 * through it from the worker thread.
		 */
		Audio243391 owner;

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean modified = false;

			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean allowDownloads = NetworkState.isDownloadAllowed();

				if (owner.audioService != null) {
					boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// With another playlist in the service, AudioItem.empty() stands in for the
					// current item, so no row matches it.
					AudioItem item = samePlaylist ? owner.audioService.getCurrentItem() :
							AudioItem.empty();

					int count = owner.playlist.size();

					for (int i = 0; i < count; i++) {
						// Checked on every item so cancel from onStop stops the loop between
						// items.
						if (isCancelled()) {
							break;
						}

						AudioItem playlistItem = owner.playlist.getItem(i);

						if (playlistItem != null) {
							String uriString = playlistItem.uri;

							final boolean currentItem = playlistItem.isSameAs(item);

							if (owner.audioCacheService.hasItem(uriString)) {
								// Keep status updated for all tracks
								CacheItem cacheItem = owner.audioCacheService.getItem(uriString);
								boolean exists = false;
								boolean dataAvailable = cacheItem.available;

								if (dataAvailable) {
									exists = owner.isCacheFileExisting(uriString);

									if (!exists) {
										owner.audioCacheService.setItemAvailable(uriString, false);
										modified = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;

								if (allowDownloads &&
										state == CacheItem.CacheState.QUEUED) {
									if (!playlistItem.isCacheable() ||
											playlistItem.stream.isLive()) {
									} else {
										owner.audioCacheService.downloadItem(playlistItem.uri,
												false, false);
									}
								} else {
									// A record left marked as playing or streaming that is no
									// longer the service's current item is reset to STOPPED.
									if ((state == CacheItem.CacheState.PLAYING ||
											state == CacheItem.CacheState.STREAMING) &&
											(!samePlaylist || !currentItem)) {
										owner.audioCacheService.setItemStatus(uriString,
												CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}

							if (samePlaylist && currentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemStatus(uriString,
												CacheItem.CacheState.STREAMING);
										modified = true;
									} else {
										owner.audioCacheService.setItemStatus(uriString,
												CacheItem.CacheState.PLAYING);
										modified = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setItemStatus(uriString,
											CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without a playback service only the file-existence check runs.
					int count = owner.playlist.size();

					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem playlistItem = owner.playlist.getItem(i);

						if (playlistItem != null) {
							String uriString = playlistItem.uri;

							if (owner.audioCacheService.hasItem(uriString)) {
								// Keep status updated for all tracks
								CacheItem cacheItem = owner.audioCacheService.getItem(uriString);
								boolean exists = false;
								boolean dataAvailable = cacheItem.available;

								if (dataAvailable) {
									exists = owner.isCacheFileExisting(uriString);

									if (!exists) {
										owner.audioCacheService.setItemAvailable(uriString, false);
										modified = true;
									}
								}
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService audioCacheService = owner.audioCacheService;
			}

			return new Boolean(modified);
		}

		@Override
		protected final void onCancelled() {
			return;
		}

		@Override
		protected final void onPostExecute(final Object result) {
			Boolean modified = (Boolean) result;

			// The list is redrawn only when the scan changed a record and was not cancelled.
			if (!isCancelled() && modified) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
