/*
 * Shows a playlist of audio tracks with play, pause, previous, next, shuffle and repeat controls,
 * and drives a bound AudioService by sending it start intents and following its broadcasts. The
 * playlist is either built at once from resource arrays or, when expandable, loaded, expanded and
 * saved by Audio243385_PlaylistManager. The manager's results come back through
 * PlaylistManagerReceiver and reach the service through syncServicePlaylist. onStart binds the
 * player and cache services and registers the receivers, and onStop undoes this, so code touching
 * service or cacheService must allow null. Binding the cache service starts CacheSyncTask, and the
 * context menu adds track info, downloads and setting a track as a system sound.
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
 * Acts as click listener for its own control buttons and as item and context menu listener for the
 * PlaylistAdapter that updateList creates, so taps on rows arrive in onItemClick and long presses
 * in onCreateContextMenu with the row position.
 */
public class Audio243385 extends AndromoActivity
	implements View.OnClickListener,
			   PlaylistAdapter.ItemClickListener,
			   PlaylistAdapter.ContextMenuListener {

	/**
	 * True if this is the first time this activity is run.
	 */
	private static boolean firstRun = true;

	/**
	 * Event name for analytics, "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * -1 marks a color not resolved yet; onCreate resolves it once per instance with
	 * ColorResolver, and both share paths pass it on when they have no now-playing text.
	 */
	int defaultColor = -1;

	/**
	 * Static, so one checker serves every instance; isParentReachable hands it this activity
	 * together with the name "material".
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
	@Override
	protected boolean isParentReachable() {
		return Audio243385.activityHelper.isReachable(this, "material");
	}

	@Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource rather than from code, so
        // changing them needs no code change here.
        return getResources().getStringArray(R.array.activity_000_classes);
	}
	/**
	 * Preferences file that holds the shuffle and repeat mode names, written by setShuffleMode and
	 * setRepeatMode and read back by getShuffleMode and getRepeatMode. The list scroll position is
	 * kept apart from it, in the activity's own getPreferences file.
	 */
	protected static final String PREFS_LOCAL = "com.Velmerel.Velmerel.AudioActivity";
	/**
	 * The stored value is an enum constant name, read back with valueOf, so only names produced by
	 * mode.name() may ever be written under these keys.
	 */
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/** The maximum age (in milliseconds) of the saved playlist */
	protected static final long MAX_PLAYLIST_AGE_MS = 24L * 60L * 60L * 1000L;

	/** The playlist used for human interface purposes */
	protected Playlist playlist;

	/** Identifier of the type of audio last selected so we know what to set with it */
	private int pendingType = -1;

	/** Index of the pending item */
	private int pendingIndex = -1;

	/** Handler for posting work to the UI thread. */
	private final Handler handler = new Handler();

	/** Blinker for when paused. */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Each tick flips the current-time view between visible and invisible, so the paused
		// position flashes. onStop and the Preparing, Playing and Stopped broadcasts stop the
		// blinker and force the view visible, so the time is never left hidden after playback
		// moves on.
		@Override
		public final void run() {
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
	 * Time view that is blinking when paused.
	 */
	private TextView currentTimeView;

	/**
	 * View for showing total time
	 */
	private TextView totalTimeView;

	/**
	 * Scrubber position during playback
	 */
	private SeekBar seekBar;

	/**
	 * What to display as the track title text
	 */
	private String statusText;

	/**
	 * Title TextView so we quickly set what it says without looking it up
	 */
	private TextView titleView;

	/**
	 * Play button so we can show/hide as appropriate
	 */
	private ImageButton playButton;

	/**
	 * Pause button so we can show/hide as appropriate
	 */
	private ImageButton pauseButton;

	/**
	 * Player type read from the podcast preferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Reference to the RecyclerView.
	 */
	protected RecyclerView recyclerView;

	/**
	 * Reference to the LinearLayoutManager.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * True while the activity is being retained across a configuration change.
	 */
	private boolean retaining;

	/**
	 * Reused Toast to show messages
	 */
	private Toast toast = null;

	/**
	 * The color to use to indicate an activated control
	 */
	private int activeColor = 0xdfffffff;

	/**
	 * The color to use to indicate an inactive control
	 */
	private int inactiveColor = 0xdfffffff;

	/**
	 * The toolbar swatch color, also used as the music controls background
	 */
	private int toolbarColor;

	/**
	 * The display rotation read at creation.
	 */
	private int rotation = -1;

	/**
	 * True if the playback service was bound. This binding is only to allow
	 * taking a peek at the service for the purposes of updating the UI.
	 */
	private boolean serviceBound = false;

	/**
	 * True if a bind request was made for the service, even if it has not
	 * been connected yet.
	 */
	private boolean bindRequested = false;

	/** Which context menu and share actions are offered. */
	private boolean showRingtone = true;
	private boolean showNotification = true;
	private boolean showAlarm = true;
	private boolean showShare = true;
	/**
	 * Decides in onCreateOptionsMenu whether the toolbar share item stays as an always-shown
	 * action or is removed from the menu; the other flags above gate both the context menu entries
	 * and the handling of their selections, so both places must agree.
	 */
	private boolean showShareAction = true;

	/**
	 * Runs when the bind completes. It caches the service, refreshes the seek bar and restarts the
	 * pause blinker, then reconciles playlists and finally recolors the shuffle and repeat icons.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// the binder only holds a weak reference to the service
			ServiceBinder localBinder =	(ServiceBinder)binder;
			service = (AudioService) localBinder.serviceReference.get();
			serviceBound = true;

			// Must come after service is assigned, because updateSeekBar checks isPlaylistActive
			// against the service.
			updateSeekBar();

			if (service.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// A service holding a non-empty playlist that isSameAs ours makes the activity adopt
			// the service's instance, so both share one object; a service with no or an empty
			// playlist receives ours. A different non-empty service playlist is left alone. In the
			// first two cases startIndex is reset to 0 and auto-play turned off so that binding
			// alone does not start playback.
			if (playlist != null && service != null) {
				Playlist servicePlaylist = service.getPlaylist();

				// If we have a playlist
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// and it is the same, keep the service playlist
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						service.startIndex = 0;
						service.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// force the active playlist in
					service.setPlaylist(playlist);
					service.startIndex = 0;
					service.setAutoPlay(false);
				}

				// needsRefresh defers an automatic playTrack(0) until a service exists; it is
				// cleared after use so a later rebind does not restart the first track.
				if (needsRefresh) {
					playTrack(0);
					needsRefresh = false;
				}
			}

			// The icons are refreshed here because getShuffleMode and getRepeatMode can fall back
			// to the service, which was not available before the bind.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the service field keeps its last reference until onDestroy
			// sets it to null.
			serviceBound = false;
		}
	};

	/**
	 * Cache service
	 */
	private AudioCacheService cacheService;

	/**
	 * Controlling handle
	 */
	private CacheServiceHandle cacheHandle;

	/**
	 * On connection the cache service is pointed at this activity's own cache file, then a fresh
	 * CacheSyncTask is started with a back reference to the activity. The task needs both playlist
	 * and cacheService, so it does nothing if the playlist has not arrived yet; onStop cancels it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder localBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService) localBinder.serviceReference.get();
			cacheBound = true;

			cacheService.selectCache("Audio243385_cache.dat");
			syncTask = new CacheSyncTask();
			syncTask.activity = Audio243385.this;
			syncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHandle = null;
		}
	};

	/**
	 * True if we have a bound cache service.
	 */
	private boolean cacheBound;

	// Blink the display when paused.
	private boolean blinkOn = false;
	/**
	 * Polls the service about once a second while it plays. Each run copies the position into the
	 * seek bar and the current-time text, and reposts itself only while isPlaying is true, so the
	 * loop ends by itself on pause or stop. A position of -1 is written to the bar as is while the
	 * text shows 0:00. updateSeekBar is what starts the loop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
	    	if (service != null) {
		    	if (seekBar != null) {
			        int pos = service.getPosition();
			        if (pos != -1) {
			            seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
			        } else {
			            seekBar.setProgress(pos);
						setCurrentTime("0:00");
			    	}
		    		if (service.isPlaying()) {
				        seekBar.postDelayed(progressUpdater, 1000L);
			        }
	    		}
        	}
        }
    };

	/**
	 * Track info dialog content view
	 */
	private View infoView;
	/**
	 * The track info dialog's contents live in fields rather than in the dialog, so
	 * onSaveInstanceState can store them and onCreate restore them before onPrepareDialog fills
	 * the view again; infoScrollY restores the description's scroll offset.
	 */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	// true while the track info dialog is showing
	boolean showingTrackInfo = false;

	/**
	 * The item being loaded in order to show track info
	 */
	AudioItem trackInfoItem;

	/** Task fetching track info for the dialog. */
	TrackInfoTask loadTask;
	/**
	 * URI whose metadata could not be used; isNewHtml compares against it so that a live stream
	 * with this URI opens the dialog without fetching again. volatile makes a write from another
	 * thread visible to the UI thread. It survives recreation under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	/** True if the cache service has a file for the given URI. */
	private boolean isCachedFile(String uri) {
		// Checks the file on disk, not only the cache entry. A null or empty uri, or no bound
		// cacheService, gives false without touching the filesystem. CacheSyncTask calls this from
		// its background thread.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getItemFilePath(uri)).exists();
	}

	/**
	 * Builds "title (album, artist, year)" from the non-empty parts, then appends the uri for
	 * remote items. For example title "Song", no album, artist "Band" and year "1999" give "Song
	 * (Band, 1999)", while with none of the three it is just "Song". A missing title falls back to
	 * the bare uri or to empty text. Everything goes through R.string.listening_to, so even a null
	 * item yields the formatted string with an empty argument.
	 */
	private String nowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				nowPlaying = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying += " (";
					if (hasAlbum) {
						nowPlaying += album;
						if (hasArtist) {
							nowPlaying += ", ";
							nowPlaying += artist;
						}
						if (hasYear) {
							nowPlaying += ", ";
							nowPlaying += year;
						}
					} else if (hasArtist) {
						nowPlaying += artist;
						if (hasYear) {
							nowPlaying += ", ";
							nowPlaying += year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				// Remote items get their uri added after a space so the shared text carries the
				// stream address as well as the title.
				if (item.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					nowPlaying = item.uri;
				} else {
					nowPlaying = "";
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * The request codes double as the pending type: requestStorageAndSet passes the type itself as
	 * the permission request code, so onRequestPermissionsResult knows which sound to set from
	 * requestCode alone. They use the same values 1 to 3 as CONTEXT_MENU_RING, NOTIFICATION and
	 * ALARM, which is why the context menu can pass its group straight through.
	 */
	private static final int PERMISSION_REQUEST_RING = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;
	/** Ask for storage permission if needed, then set the item as the given sound type */
	private void requestStorageAndSet(int type, int index) {
		// The pending pair is stored first because the permission answer arrives later, in
		// onRequestPermissionsResult or in the dialog listeners, which read or clear it.
		pendingType = type;
		pendingIndex = index;
		// With storage already granted the sound is set at once and the pending pair cleared.
		// Otherwise a rationale dialog or the system prompt is shown and setting waits for the
		// answer.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType is used as the request code, which equals the type
								// passed into this method.
								ActivityCompat.requestPermissions(Audio243385.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining, or any other button, drops the pending request so a
								// later result cannot act on a stale index.
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
				case PERMISSION_REQUEST_RING :
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION :
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM :
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				// An unknown type sets nothing but still clears the pending pair below.
				default :
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
	 * it may have. onCreate passes 0 when restoring a track info dialog or fetch and
	 * MAX_PLAYLIST_AGE_MS otherwise. The answer comes as a LOADED or NOT_LOADED broadcast, and
	 * NOT_LOADED leads on to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.Velmerel.Velmerel.Audio243385.PlaylistManager.action.LOAD", null, this, Audio243385_PlaylistManager.class);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243385_playlist.json");
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// May be called off the UI thread; the dialog work is posted to the handler
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// The fetch state is cleared at once, so cancelling the progress dialog after this point
		// finds no task to cancel; the dialog switch itself is posted so it runs on the UI thread.
		loadTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Discards the progress dialog (id 3) before opening the info dialog (id 2).
					// The check below compares with ShoutcastInfo.empty() by reference, so that
					// object counts as no metadata and only the title and description are shown.
					removeDialog(3);

					// show track info
					if (info != null && info != ShoutcastInfo.empty()) {
						String rn = System.getProperty("line.separator");
						String caption = info.getSongTitle();
						// When the stream reports a song title it is placed under the item title
						// after a blank line, for example "Radio", two line separators, then the
						// current song.
						if (caption.length() > 0) {
							infoTitle = item.title + rn + rn + info.getSongTitle();
						} else {
							infoTitle = item.title;
						}
						// An online value of 0 reads as offline, any other value as online; the
						// listener counts and bitrate follow on separate lines.
						infoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + rn +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + rn +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + rn +
							getString(R.string.metadata_max_listeners, info.maxListeners) + rn +
							getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						infoTitle = item.title;
						infoShoutcast = "";
					}

					// Artist, album and year are cleared on this path, so onPrepareDialog hides
					// their rows and shows only title, stream status and description.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;

					// New info starts scrolled to the top; only a dialog restored after recreation
					// keeps a saved offset.
					infoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE only recolors the button with activeColor and keeps its current drawable; SEQUENTIAL
	 * and any other mode reset the drawable and use inactiveColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (view != null) {
			switch (mode) {
				case SEQUENTIAL:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's, shuffling each when the
	 * mode is SHUFFLE. The service list is reshuffled only when we have no playlist or
	 * hasSameOrder reports a different order, which leaves it alone when it is the same object as
	 * ours. The mode name is then saved and optional feedback shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String feedback) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (service != null) {
			servicePlaylist = service.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ?
					!servicePlaylist.hasSameOrder(playlist) :
					true) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		// commit writes synchronously; getShuffleMode reads the name back with valueOf, so the
		// stored text must stay a constant name.
		SharedPreferences prefs = getSharedPreferences(PREFS_LOCAL, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		// Menu selections pass null and stay silent, while the toolbar toggle passes a message for
		// the toast.
		if (feedback != null && feedback.length() > 0) {
			showToast(feedback);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat
	 * drawable and differ only by their final color filter.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The mode is pushed to the service and to our playlist separately because they may be
	 * different objects, then the icon is updated, the name saved and optional feedback shown.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
		if (service != null) {
			service.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences(PREFS_LOCAL, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (feedback != null && feedback.length() > 0) {
			showToast(feedback);
		}
	}

	/**
	 * True when the track resources can be expanded by the playlist manager. It decides in
	 * onCreate, onRestart and onStop whether the list goes through load, expand and save, and it
	 * is kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreateOptionsMenu only when needRefreshAction is true; showRefreshAction and
	 * hideRefreshAction expand and collapse its action view.
	 */
	private MenuItem refreshItem;
	private boolean needsRefresh;
	/**
	 * Context menu group ids. onCreateContextMenu uses the group for the action and the item id
	 * for the track position, and onContextItemSelected reads both back, so each group value must
	 * stay unique.
	 */
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_RING = 1;
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL = 13;
	private static final int CONTEXT_MENU_SET_DOWNLOADED = 14;
	private static final int CONTEXT_MENU_SET_STREAMED = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REMOVE = 18;
	private static final int CONTEXT_MENU_DELETE = 19;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio243385_activity_title);
		// The music controls are inflated into their stub before any button lookup below, so this
		// must come first; a failed inflate hides the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root's own id in place instead of assigning it a new one.
			stub.setInflatedId(ViewStub.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton btn = (ImageButton)findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		// recyclerView is used without null checks in several places, so the audio_main layout
		// must provide R.id.recycler.
		recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Each new instance starts at -1, so the color is resolved once per instance.
		if (defaultColor == -1) {
			defaultColor = ColorResolver.resolve(this);
		}

		// Restore track info dialog state
		boolean fetchInProgress = false;
		// Restores the state saved in onSaveInstanceState; the keys must match those written
		// there, including LastBad7Html. A parcelled trackInfoItem means a fetch was cut off,
		// which makes the load below use a maximum age of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			fetchInProgress = (trackInfoItem != null);
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// needsRefresh starts false on every creation, so no track is auto-played unless something
		// sets it later.
		needsRefresh = false;
		// When the manager is neither loading nor expanding, an expandable list is requested from
		// the saved file and the refresh action is enabled, while a fixed list is built now from
		// the four resource arrays with the stored modes and shown at once.
		if (!Audio243385_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
													R.array.Audio243385_track_types,
													R.array.Audio243385_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				loadPlaylist(showingTrackInfo || fetchInProgress ? 0 : MAX_PLAYLIST_AGE_MS);
			}
			else {
				Playlist.PlaylistBuilder jb = new Playlist.PlaylistBuilder(this);
				// Same key as in expandPlaylist, so both builds identify the same playlist.
				jb.key = "Audio243385/playlist_723709_591227_243385";
				Playlist.PlaylistBuilder trackBuilder = jb.withResources(this,
							R.array.Audio243385_track_files,
							R.array.Audio243385_track_titles,
							R.array.Audio243385_track_descriptions,
							R.array.Audio243385_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.className = getClass().getName();
				playlist = trackBuilder.build();
				updateList();
			}
		} else {
			// A load or expand already running, for example across a rotation, is not restarted;
			// its broadcast will deliver the list. Only a fresh start recomputes whether the
			// refresh action is needed, otherwise the restored flag stands.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
														R.array.Audio243385_track_types,
														R.array.Audio243385_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows progress for an expand in flight; before the menu exists showRefreshAction
			// only records the wish in startProgressWhenReady.
			if (Audio243385_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// Starts with opaque white controls; onToolbarSwatchReady later reapplies colors from the
		// toolbar's text color.
		applyColors(0xffffffff);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code is the sound type, so only codes 1 to 3 are handled here, and the sound
		// is set from pendingIndex only when the first result is a grant. The pending pair is
		// cleared after every request code, including those passed to the base class.
		switch (requestCode) {
			case PERMISSION_REQUEST_RING :
			case PERMISSION_REQUEST_NOTIFICATION :
			case PERMISSION_REQUEST_ALARM :
				// An empty grantResults array, as when the request is interrupted, counts as a
				// denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					switch (requestCode) {
						case PERMISSION_REQUEST_RING :
							setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
							break;
						case PERMISSION_REQUEST_NOTIFICATION :
							setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
							break;
						case PERMISSION_REQUEST_ALARM :
							setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
							break;
						default :
							break;
					}
				}
				break;
			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/** True if the URI differs from the last one whose metadata page could not be used. */
	private boolean isNewHtml(String html) {
		// A null URI is never new, so a live item without a uri goes straight to showTrackInfo
		// with no metadata.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Builds the two managed dialogs. Id 2 holds the track info view, kept in infoView so
	 * onPrepareDialog and onSaveInstanceState can reach it, and id 3 is an indeterminate progress
	 * dialog shown while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		LayoutInflater inflater;
		switch (id) {
			case 2:	// Track info
				inflater = LayoutInflater.from(this);
				infoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
				builder.setView(infoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Closing with OK or by cancelling clears showingTrackInfo, so the dialog
						// is not reopened after recreation.
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling stops the running task and discards the dialog so the next
						// request builds a fresh one; with no task nothing further is done.
						if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
							trackInfoItem = null;
							removeDialog(3);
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
	 * Runs before each showing. For id 2 it copies the info fields into the view and hides the
	 * heading, divider and text of each empty section. For id 3 it starts the fetch, so showing
	 * the progress dialog is what triggers loading.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) { // Track info
			// only do this if showing track info is true
			if (showingTrackInfo && infoView != null) {
				TextView tv = infoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (infoTitle != null && infoTitle.length() > 0) {
						tv.setText(infoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}
				View v = infoView.findViewById(R.id.artist_heading);
				View v2 = infoView.findViewById(R.id.artist_line);
				tv = infoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(infoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				v = infoView.findViewById(R.id.album_heading);
				v2 = infoView.findViewById(R.id.album_line);
				tv = infoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(infoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				v = infoView.findViewById(R.id.year_heading);
				v2 = infoView.findViewById(R.id.year_line);
				tv = infoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(infoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				v = infoView.findViewById(R.id.shoutcast_heading);
				v2 = infoView.findViewById(R.id.shoutcast_line);
				tv = infoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(infoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				View vh = infoView.findViewById(R.id.description_heading);
				View line = infoView.findViewById(R.id.description_line);
				tv = infoView.findViewById(R.id.description_text);
				if (infoDescription != null &&
					infoDescription.length() > 0) {
					if (vh != null) {vh.setVisibility(View.VISIBLE);}
					if (line != null) {line.setVisibility(View.VISIBLE);}
					if (tv != null) {
						tv.setText(infoDescription);
						tv.setVisibility(View.VISIBLE);

						// Scroll after the description is showing
						final ScrollView scroll = infoView.findViewById(R.id.scrollview);
						// infoScrollY holds the offset read from the scroll view in
						// onSaveInstanceState, or 0 for fresh info.
						if (scroll != null) {
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				} else {
					if (vh != null) {vh.setVisibility(View.GONE);}
					if (line != null) {line.setVisibility(View.GONE);}
					if (tv != null) {tv.setVisibility(View.GONE);}
				}
			}
		} else if (id == 3) { // Get track info
			// schedule the fetch
			final AudioItem item = trackInfoItem;
			// Live streams fetch stream metadata by URI unless it is the last bad one; files read
			// their tags through an asset or a file info task, each reporting to a listener built
			// around this activity and the item. Without an item, for instance after its state was
			// lost, an error runnable is posted instead.
			if (item != null) {
				if (item.stream.isLive()) {
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio243385MetadataListener(this, item));
						loadTask = metadataTask;
						metadataTask.execute(item.uri);
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoListener fileListener = new Audio243385TrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(fileListener);
						loadTask = task;
						try {
							// Make asset path
							String path = item.uri;
							// Asset paths are relative to the playlist folder when it has one, so
							// folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}

							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							loadTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio243385TrackInfoFallback(this, item));
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(fileListener);
						loadTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Audio243385TrackInfoError(this));
				}
			}
		}
	}

	/**
	 * The refresh item is kept only when needRefreshAction is true; if an expand started before
	 * the menu existed, startProgressWhenReady is set and the progress is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		boolean tabs = false;

		if (showShareAction) {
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
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, tabs);
	}

	@Override
	protected void onDestroy() {
		// cancel(true) stops any running info task so it does not report into a destroyed
		// activity; service is dropped here, after onStop has already unbound it.
		super.onDestroy();

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		trackInfoItem = null;

		service = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// With a track in the service, shares its now-playing text unless it is the no_track
			// placeholder, plus the uri for remote items; otherwise builds the text from our
			// playlist's current item. Empty text falls back to a generic listening_to string.
			case R.id.share:
				{
					String nowPlaying = null;
					if (service != null && service.hasTrack()) {
						String title = service.getNowPlayingText();
						if (title != null &&
							title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
							nowPlaying = getString(R.string.listening_to, title);
						} else {
							nowPlaying = "";
						}
						AudioItem item2 = service.getCurrentItem();
						if (item2 != null && item2.isRemote()) {
							String uri = item2.uri;
							if (nowPlaying.length() > 0) {
								nowPlaying += " ";
							}
							nowPlaying += uri;
						}
					} else {
						if (playlist != null && playlist.getCurrentIndex() != -1) {
							AudioItem item2 = playlist.getCurrentItem();
							nowPlaying = nowPlayingText(item2);
						}
					}
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.listening_to, ColorResolver.resolve(this, defaultColor));
					}

					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					startActivity(sendIntent);
					handled = true;
				}
				break;
			// Commands travel as start intents that name the service's own action and class, so
			// the service receives them through startService rather than the binding.
			case R.id.stop:
				if (service != null) {
					Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			// Saves the scroll position, then asks the manager to expand the playlist again; the
			// EXPANDED broadcast replaces the list and hides the progress.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// These two entries leave handled false, so the selection also reaches the base class.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// Repeat entries act only when a playlist exists; without one the selection goes to
			// the base class.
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
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the submenu entries matching the stored modes each time the menu opens; any repeat
	 * mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		item = (MenuItem)menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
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
						break;
				}
				MenuItem menuItem = (MenuItem)subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Saves the scroll position and current track on every pause, so updateList can scroll back to
	 * it after recreation; retaining is reset because the retain callback comes before a
	 * configuration change, not a plain pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// save list state
		saveListState();

		retaining = false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by requestWriteSettingsAndSet. With
		// the permission now granted the flow moves on to the storage check, otherwise the pending
		// request is dropped; resultCode is not consulted because canWriteSettings asks the system
		// directly.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					requestStorageAndSet(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The item id is the track position and the group id the action, as set in
	 * onCreateContextMenu; an id of -1 or an unknown group goes to the base class. handled
	 * defaults to true, so listed groups report handled even when their guards skip the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int index = item.getItemId();
		if (index != -1) {
			int group = item.getGroupId();
			switch (group) {
				case CONTEXT_MENU_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.stream.isLive();
							// trackInfoItem must be set before showDialog(3), because
							// onPrepareDialog reads it to start the fetch.
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// Setting a sound needs write-settings access first on Android 6.0 and later, then
				// storage; each step records type and position so the flow can resume after the
				// user answers.
				case CONTEXT_MENU_RING:
					if (showRingtone) {
						if (canWriteSettings()) {
							requestStorageAndSet(PERMISSION_REQUEST_RING, index);
						} else {
							requestWriteSettingsAndSet(PERMISSION_REQUEST_RING, index);
						}
					}
					break;
				case CONTEXT_MENU_NOTIFICATION:
					if (showNotification) {
						if (canWriteSettings()) {
							requestStorageAndSet(PERMISSION_REQUEST_NOTIFICATION, index);
						} else {
							requestWriteSettingsAndSet(PERMISSION_REQUEST_NOTIFICATION, index);
						}
					}
					break;
				case CONTEXT_MENU_ALARM:
					if (showAlarm) {
						if (canWriteSettings()) {
							requestStorageAndSet(PERMISSION_REQUEST_ALARM, index);
						} else {
							requestWriteSettingsAndSet(PERMISSION_REQUEST_ALARM, index);
						}
					}
					break;
				// Shares text for the chosen row rather than for the playing track; a missing
				// playlist or item shows an error toast and shares nothing.
				case CONTEXT_MENU_SHARE:
					if (showShare) {
						Intent sendIntent = null;
						boolean hasAudio = true;
						String nowPlaying = null;
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(index);
							if (item2 != null) {
								nowPlaying = nowPlayingText(item2);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								hasAudio = false;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							hasAudio = false;
						}
						if (hasAudio) {
							if (nowPlaying == null || nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, ColorResolver.resolve(this, defaultColor));
							}

							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				// Both cache mode choices simply play the selected track.
				case CONTEXT_MENU_SET_DOWNLOADED:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case CONTEXT_MENU_SET_STREAMED:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Only cacheable, non-live items are downloaded. With the cache service bound it
				// is called directly; otherwise a DOWNLOAD intent starts the service with the uri
				// and an autoplay flag, true here and false for the plain download below.
				case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem audioItem = (AudioItem)playlist.getItem(index);
						if (audioItem != null) {
							if (audioItem.isCacheable() && !audioItem.stream.isLive()) {
								if (cacheService != null) {
									cacheService.downloadItem(audioItem.uri, false, true);
								} else {
									Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", true);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				case CONTEXT_MENU_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = (AudioItem)playlist.getItem(index);
						if (audioItem != null) {
							if (audioItem.isCacheable() && !audioItem.stream.isLive()) {
								if (cacheService != null) {
									cacheService.downloadItem(audioItem.uri, false, false);
								} else {
									Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it nothing happens.
				case CONTEXT_MENU_CANCEL:
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem audioItem = (AudioItem)playlist.getItem(index);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				// Pause and stop act only when the row is the current track of the service's
				// playlist and that playlist matches ours.
				case CONTEXT_MENU_PAUSE:
					if (service != null &&
						playlist != null &&
						playlist.isSameAs(service.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
						service.startIndex = 0;
						service.setAutoPlay(false);

						Intent pauseIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
						startService(pauseIntent);
					}
					break;
				case CONTEXT_MENU_STOP:
					if (service != null &&
						playlist != null &&
						playlist.isSameAs(service.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
						service.startIndex = 0;
						service.setAutoPlay(false);

						Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
						startService(stopIntent);
					}
					break;
				// For the service's current track playback is rewound to 0 and, with a bound cache
				// service, the item's cache size zeroed; for any other row the size is zeroed only
				// when the cache service is bound. The list is redrawn when either branch ran.
				case CONTEXT_MENU_REMOVE:
					if (service != null &&
						playlist != null) {
						boolean updated = false;
						if (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
							service.startIndex = 0;
							service.setAutoPlay(false);

							service.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemSize(playlist.getUri(index), 0);
							}
							updated = true;
						}
						else if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(index), 0);
							updated = true;
						}
						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached copy directly through the bound service, or through a DELETE
				// intent carrying the uri when it is not bound.
				case CONTEXT_MENU_DELETE:
					if (playlist != null) {
						AudioItem audioItem = (AudioItem)playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.uri);
							} else {
								Intent removeIntent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								removeIntent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", audioItem.uri);
								startService(removeIntent);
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

    /**
     * Adds entries only for a valid position, each carrying that position as its item id. Ringtone
     * is offered only on devices with a phone radio, and download, cancel and delete only for
     * cacheable, non-live items; a null item gets a generic header and no info entry.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (showRingtone && isPhoneDevice()) {
					menu.add(CONTEXT_MENU_RING, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (showNotification) {
					menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (showAlarm) {
					menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (showShare) {
					menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
				}
				if (audioItem != null && audioItem.isCacheable() && !audioItem.stream.isLive()) {
					menu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
					menu.add(CONTEXT_MENU_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
					menu.add(CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}
    }

	/**
	 * Before Android 6.0 the WRITE_SETTINGS permission is granted at install, so no runtime check
	 * is needed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Sends the user to the system write-settings screen for this package; the answer returns
	 * through onActivityResult with request code 50, where the stored pending pair resumes the
	 * flow.
	 */
	private void requestWriteSettingsAndSet(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.Velmerel.Velmerel"));
						startActivityForResult(intent, 50);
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
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	/** Shows a dialog explaining why a permission is requested. */
	private void showPermissionDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(title);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * A simple method to show a quick, light message such as “Repeat is on” to
	 * the user.
	 *
	 * @param message The message to show
	 */
	private void showToast(String message) {
		// The Toast is created once and reused, so a new message replaces the text of the same
		// toast instead of creating another one.
		if (message != null) {
			if (message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Sets the active and inactive control colors and applies them. The
	 * inactive color is derived from the toolbar_theme when one is set.
	 *
	 * @param color The active control color, or -1 to read it from the toolbar theme
	 */
	private void applyColors(int color) {
		// -1 takes the active color from the toolbar theme's text color and leaves it unchanged
		// when no theme is set. The inactive color starts equal to the active one and is derived
		// from it when a toolbar theme exists. Transport buttons and time and title texts get the
		// active color, shuffle and repeat the inactive one until their update methods recolor
		// them.
		if (color == -1) {
			int rid = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (rid != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, rid));
			}
		} else {
			activeColor = color;
		}

		// Start with inactive color by secondary and revise
		inactiveColor = activeColor;
		int rid = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (rid != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, rid), activeColor);
		}

		// And apply the colors
		ImageView view = findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		view = (ImageView)findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * -1 means no swatch: the controls background stays as it was, but the colors are still
	 * reapplied from textColor, which may itself be -1 to use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(textColor);
	}

	/**
	 * Play hands our playlist to the service and asks it to play our current index, or 0 without a
	 * playlist; pause and stop are forwarded. Previous and next go through the service when it
	 * plays our playlist, otherwise they only move our playlist's index and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (service != null) {
					service.setPlaylist(playlist);
					service.startIndex = 0;
					Intent playIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (service != null) {
					Intent pauseIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (service != null) {
					Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// isPlaylistActive implies a non-null service, so the service calls in this branch
				// have one.
				if (isPlaylistActive()) {
					/*
					 * The service is active on the playlist, step back in it.
					 */
					Intent prevIntent = new Intent(service.getPreviousAction(), null, this, service.getClass());
					startService(prevIntent);
				} else {
					/*
					 * The service is not playing the active playlist, just
					 * work locally on the playlist.
					 */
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
					/*
					 * The service is active on the playlist, advance in it.
					 */
					Intent nextIntent = new Intent(service.getNextAction(), null, this, service.getClass());
					startService(nextIntent);
				} else {
					/*
					 * The service is not playing the active playlist, just
					 * work locally on the playlist.
					 */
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
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE; the repeat button
				// cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each change with a toast.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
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

    @Override
    protected String getActivityTypeForAnalytics() {
		return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio243385_activity_title);
    }

    /**
     * This is not a detail activity.
     */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The playlist object goes into a static slot of the manager instead of the intent, and the
	 * manager reads it when the SAVE intent arrives; another setCurrentPlaylist before then
	 * replaces it.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.Velmerel.Velmerel.Audio243385.PlaylistManager.action.SAVE", null, this, Audio243385_PlaylistManager.class);
		saveIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243385_playlist.json");
		// The playlist is handed over statically rather than in the intent
		Audio243385_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Test for correspondence between our playlist and the service's playlist.
	 *
	 * @return true if our playlist is the same as the service's playlist.
	 */
	private boolean isPlaylistActive() {
		// Uses isSameAs, so a separate but matching playlist object also counts as active.
		return service != null && playlist != null && playlist.isSameAs(service.getPlaylist());
	}

	/**
	 * Looks the seek bar up again each time because onStop clears it. It is enabled only while the
	 * service plays our playlist; then max, position and total time come from the service, the
	 * title is set if not shown yet, the polling updater starts while playing and the buttons
	 * follow. Otherwise the bar is disabled and the buttons are left as they are.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (service != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (service.hasTrack()) {
					seekBar.setMax(service.getDuration());
					if (titleView == null) {
						setTrackTitle(service.getNowPlayingText());
					}
					int pos = service.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int dur = service.getDuration();
					// A duration of -1 shows 0:00 as the total time.
					if (dur != -1) {
						setTotalTime(TimeFormatter.format(dur));
					} else {
						setTotalTime("0:00");
					}
					if (service.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on every call. Only user drags seek, and only while
				// our playlist is active, but the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (service != null) {
								if (isPlaylistActive()) {
									service.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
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
				updatePlayPauseButtons(service.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Pause shows only while playing our own playlist and play shows in every other case, so
	 * playing=true with another playlist in the service still shows play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaylistActive = playing && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
        if (playButton != null) {
			if (isPlaylistActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
        if (pauseButton != null) {
			if (isPlaylistActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Moves our playlist to the index, looks up the row through the adapter and, when a service
	 * exists, makes our list the service's list and asks it to play that index. titleView is
	 * cleared so updateSeekBar sets the title anew.
	 */
	private void playTrack(int index) {
		// force our playlist to the new index
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem)adapter.getItem(index);
		}

		// A null adapter or a null item at that index means nothing is sent to the service.
		if (audioItem != null) {
			if (service != null) {
				service.setPlaylist(playlist);
				service.startIndex = 0;
				service.setAutoPlay(false);

				Intent clickIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
				clickIntent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", index);
				startService(clickIntent);

				titleView = null;

				// When not bound yet, the play intent is also used to bind, and onServiceConnected
				// updates the seek bar when the connection arrives.
				if (!serviceBound) {
	        		bindRequested = true;
					bindService(clickIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * statusText is saved across recreation and compared with the no_track placeholder by the
	 * Stopped and now-playing handling.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Broadcast actions from the audio service, the ringtone service and the playlist manager; the
	 * filters built in onStart must list these same strings.
	 */
	private static final String ACTION_TRACK_CHANGED = "com.Velmerel.Velmerel.broadcast.TRACK_CHANGED";
	private static final String ACTION_POSITION_CHANGED = "com.Velmerel.Velmerel.broadcast.POSITION_CHANGED";
	private static final String ACTION_STATE_CHANGED = "com.Velmerel.Velmerel.broadcast.STATE_CHANGED";
	private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String ACTION_ERROR = "com.Velmerel.Velmerel.broadcast.ERROR";
	private static final String ACTION_SET_RINGTONE = "com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_SET_RINGTONE_ERROR = "com.Velmerel.Velmerel.SetRingtoneService.ERROR";
	private static final String ACTION_PLAYLIST_LOADED = "com.Velmerel.Velmerel.Audio243385.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.Velmerel.Velmerel.Audio243385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.Velmerel.Velmerel.Audio243385.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.Velmerel.Velmerel.Audio243385.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_ERROR = "com.Velmerel.Velmerel.Audio243385.PlaylistManager.broadcast.ERROR";
	/** receiver for playlist loaded and not loaded messages from PlaylistManager */
	private PlaylistManagerReceiver playlistReceiver;

	private AudioServiceReceiver audioReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * After coming back from the background, an expandable playlist is refreshed by the manager's
	 * last status: EXPANDED starts a new expand and SAVED reloads the saved file, while other
	 * statuses leave it as it is. Ads resume only on this path.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio243385_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(MAX_PLAYLIST_AGE_MS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes the keys read back in onCreate. The scroll offset is saved only while the info dialog
	 * shows; otherwise the key is absent and onCreate uses 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (infoView != null) {
				View view = infoView.findViewById(R.id.scrollview);
				if (view != null) {
					infoScrollY = view.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", infoTitle);
		savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
		savedInstanceState.putString("TrackInfoArtist", infoArtist);
		savedInstanceState.putString("TrackInfoYear", infoYear);
		savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", infoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
     }

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is kept over a configuration change; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Asks the playlist manager to expand the playlist from the resources
	 * and shows the refresh progress.
	 */
	private void expandPlaylist() {
		// A builder with the same key and modes as onCreate's fixed list is handed to the manager
		// statically, and the intent carries the resource ids of the four arrays and asks the
		// manager to save after expanding. Progress shows until the EXPANDED or error broadcast
		// hides it.
		Intent intent = new Intent("com.Velmerel.Velmerel.Audio243385.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio243385_PlaylistManager.class);
		Playlist.PlaylistBuilder jb = new Playlist.PlaylistBuilder(this);
		jb.key = "Audio243385/playlist_723709_591227_243385";
		jb.source = Playlist.PlaylistSource.AUTOMATIC;
		jb.shuffleMode = getShuffleMode();
		jb.repeatMode = getRepeatMode();
		jb.className = getClass().getName();
		Audio243385_PlaylistManager.setCurrentPlaylist(jb.build());
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243385_track_files);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243385_track_titles);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243385_track_descriptions);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243385_track_types);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243385_playlist.json");
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is reread from the podcast preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested stops a second bind while the first is still pending; onStop resets it
		// only when the connection had completed.
		if (!serviceBound && !bindRequested) {
       		bindRequested = true;
			Intent intent = new Intent("com.Velmerel.Velmerel.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound without a pending flag, so only cacheBound guards against
		// binding it again.
		if (!cacheBound) {
			bindService(new Intent("com.Velmerel.Velmerel.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per start and set to null by onStop after
		// unregistering, so the null checks pair each register with one unregister.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
			filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(ACTION_POSITION_CHANGED);
			filter.addAction(ACTION_TRACK_CHANGED);
			filter.addAction(ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_SET_RINGTONE);
			filter.addAction(ACTION_SET_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
			filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
			filter.addAction(ACTION_PLAYLIST_SAVED);
			filter.addAction(ACTION_PLAYLIST_EXPANDED);
			filter.addAction(ACTION_PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Update the seekbar
		updateSeekBar();
	}

	/**
	 * Set when the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask syncTask;
	// On Stop, tear down connections to service.
	@Override
	protected void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding, then
		// cancels the sync task, unbinds both services and unregisters the receivers. It stops the
		// blinker with the time visible and drops the cached title and seek bar views so the next
		// onStart looks them up again.
		super.onStop();

		if (playlistExpandable && !Audio243385_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

	    // cancel the sync task
	    if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// drop the service
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (blinker != null) {
			blinker.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Refresh action state, restored from the saved instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a progress request made before refreshItem existed; onCreateOptionsMenu honours
	 * it, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Without a menu item yet, only the flag is set and the progress appears once the menu is
	 * built.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on devices without a
	 * phone radio, disables setting a ringtone.
	 */
	private boolean isPhoneDevice() {
		final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Binds the playlist to the list and restores the saved scroll position.
	 */
	void updateList() {
		// Creates the adapter on the first call and afterwards swaps the playlist into it, then
		// scrolls to the row saved by saveListState, or 0 when none was saved.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio243385));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// With needsRefresh, track 0 starts when the service is stopped, or when it is paused
			// on a different playlist; a paused matching list is left paused.
			if (needsRefresh && playlist != null && service != null) {
				boolean matches = playlist.isSameAs(service.getPlaylist());
				if (service.isStopped() ||
					(service.isPaused() && !matches)) {
					playTrack(0);
				}
				needsRefresh = false;
			}
		}
	}

	/**
	 * Preferences hold the mode, and OFF is the default when nothing is stored; valueOf throws for
	 * a stored name that matches no constant. The playlist, service and OFF fallbacks run only
	 * when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_LOCAL, Context.MODE_PRIVATE);
		if (prefs !=null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			// playlist is set first; update if necessary
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (service != null) {
				mode = service.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default for a missing entry.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_LOCAL, Context.MODE_PRIVATE);
		if (prefs !=null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			// playlist is set first; update if necessary
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (service != null) {
				mode = service.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row plus the playlist's player state and current index in the
	 * activity's private preferences, which updateList reads back.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1, returned when no row is fully visible, is stored as 0.
			if (firstVisiblePosition == View.NO_ID) {
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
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
	 * The view is looked up once and cached; a missing view makes the call do nothing.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Set the current time text
	 *
	 * @param time The formatted current time
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/** Hand the selected track to SetRingtoneService as the given sound type */
	private void setAsSound(int index, int type) {
		// Requires mounted external storage, a valid position and a non-live item, and ringtones
		// also need a phone radio. The item, the playlist folder and the RingtoneManager type go
		// to SetRingtoneService; each failure shows a toast, naming the sound type where it can.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					boolean streaming = audioItem.stream.isLive();
					if (!streaming) {
						if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted and any other value throws, so callers
	 * must pass one of them.
	 */
	private String getTypeName(int type) {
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
	 * Hands a freshly loaded playlist to the service, keeping the current
	 * track and the player state when the service plays the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service playlist, newPlaylist is simply installed. If the service's list equals
		// ours, only the playback state is copied. If it differs but isSameAs the new one, its
		// current index carries over while it still points at the service's current item,
		// otherwise the item is searched by identity, then by uri. A service playing index 4 keeps
		// 4, or gets 2 if the item is found there.
		if (service != null && newPlaylist != null) {
			Playlist activePlaylist = service.getPlaylist();
			if (activePlaylist != null) {
				Playlist.validate();
				if (!activePlaylist.isEqualTo(playlist)) {
					if (!activePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = activePlaylist.getCurrentIndex();
					if (index == -1 ||
						!AudioItem.areSame(activePlaylist.getItem(index), service.getCurrentItem())) {
						AudioItem item = service.getCurrentItem();
						if (item != null) {
							// Find the active index in the new playlist
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state, so a reload keeps paused
				// or playing as it was.
				newPlaylist.playerState = service.getPlaybackState();
			}
			service.setPlaylist(newPlaylist);
			service.startIndex = 0;
		}
	}

	/**
	 * The playback service
	 */
	private AudioService service = null;

	/**
	 * Receives service command broadcasts
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Handles playback broadcasts from the audio service: state changes update title, buttons,
		 * seek bar and blinker and then redraw the list; position broadcasts move the bar;
		 * now-playing text replaces the title; errors show their message as the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service plays our playlist, so playback started
			// from another list leaves these controls alone.
			if (!isPlaylistActive()) {
				return;
			}

			if (ACTION_STATE_CHANGED.equals(action)) {
				AudioService.PlaybackState state;
				String temp = intent.getStringExtra("com.Velmerel.Velmerel.extra.STATE");
				intent.getIntExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
				// A broadcast with a missing or unknown state name is ignored.
				state = AudioService.PlaybackState.of(temp);
				if (state == null) {
					return;
				}

				// Preparing resets the time to 0:00 and shows pause; Playing restarts polling
				// through updateSeekBar; Paused starts blinking; Stopped resets bar and time and
				// blanks a real title.
				switch (state) {
				case Preparing:
					if (service != null) {
						setTrackTitle(service.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
                	setCurrentTime("0:00");
					break;
				case Playing:
					// update time
					updateSeekBar();
					updatePlayPauseButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
                	setCurrentTime("0:00");
					updatePlayPauseButtons(false);

					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// A no_track placeholder is left in place; any other title is cleared.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (ACTION_POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.Velmerel.Velmerel.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
                	setCurrentTime(TimeFormatter.format(pos));
				}
			} else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String text = intent.getStringExtra("com.Velmerel.Velmerel.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// While stopped, incoming text is blanked unless the title is unset or shows
					// the placeholder; empty text becomes the no_track placeholder.
					if (service != null && service.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if (ACTION_TRACK_CHANGED.equals(action)) {
			} else if (ACTION_ERROR.equals(action)) {
				String errorMessage = (String)intent.getStringExtra("com.Velmerel.Velmerel.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_SET_RINGTONE.equals(action)) {
			}
			else if (ACTION_SET_RINGTONE_ERROR.equals(action)) {
			}
		}
	}

	/**
	 * Receives playlist manager messages
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * LOADED and EXPANDED both take the manager's static current playlist, apply the stored
		 * modes, sync it into the service and rebind the adapter and icons. LOADED also saves the
		 * list back and restarts the pause blinker, NOT_LOADED falls back to expanding, and an
		 * ERROR whose status is ERROR_EXPANDING hides the progress.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (ACTION_PLAYLIST_LOADED.equals(action)) {
				// Computed against the old playlist before it is replaced. A service with no
				// playlist counts as a match and so receives the new list, and with no service it
				// is false, which keeps the later setPlaylist from running on null.
				boolean matchesService;

				if (service == null) {
					matchesService = false;
				} else {
					if (service.getPlaylist() != null) {
						matchesService = service.getPlaylist().isSameAs(playlist);
					} else {
						matchesService = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// A null playlist from the manager leaves the current list untouched.
				Playlist onDisk = Audio243385_PlaylistManager.getCurrentPlaylist();
				if (onDisk != null) {
					playlist = onDisk;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded list is written back through the manager right away.
					savePlaylist();

					if (matchesService) {
						service.setPlaylist(playlist);
						service.startIndex = 0;
					}
					// Update the seekbar
					updateSeekBar();
					if (service != null) {
						if (isPlaylistActive()) {
							if (service.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
				expandPlaylist();
			} else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
				boolean matchesService;

				if (service == null) {
					matchesService = false;
				} else {
					if (service.getPlaylist() != null) {
						matchesService = service.getPlaylist().isSameAs(playlist);
					} else {
						matchesService = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist onDisk = Audio243385_PlaylistManager.getCurrentPlaylist();
				if (onDisk != null) {
					playlist = onDisk;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (matchesService) {
						service.setPlaylist(playlist);
						service.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if (ACTION_PLAYLIST_SAVED.equals(action)) {
			} else if (ACTION_PLAYLIST_ERROR.equals(action)) {
				String temp = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS");
				if (temp != null) {
					// valueOf throws if the STATUS extra names no PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(temp);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Brings the cache entries of the playlist in line with the player and
	 * network state, off the UI thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by cacheConnection before execute; the background work reads the activity's fields
		 * through it.
		 */
		Audio243385 activity;
		/**
		 * Runs off the UI thread. With a service it walks every track: an available entry whose
		 * file is gone is marked unavailable, queued entries resume when the network allows,
		 * PLAYING or STREAMING entries that are not the service's current track become STOPPED,
		 * and the current track's entry takes STREAMING, PLAYING or PAUSED from the player.
		 * Without a service only the file check runs. The result says whether the list needs
		 * redrawing.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean invalidate = false;
			if (activity.playlist != null &&
				activity.cacheService != null) {
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				boolean isSame;
				AudioItem currentAudioItem;
				if (activity.service != null) {
					isSame = activity.playlist.isSameAs(activity.service.getPlaylist());
					if (isSame) {
						currentAudioItem = activity.service.getCurrentItem();
					} else {
						currentAudioItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					// isCancelled is checked on every step, so the cancel in onStop ends the loop
					// between tracks.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem audioItem = (AudioItem)activity.playlist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentAudioItem);
							if (activity.cacheService.hasItem(fromUri)) {
								CacheItem item = activity.cacheService.getItem(fromUri);
								if (item.available) {
									// An available entry stays available only if its cached file
									// exists.
									boolean keep = activity.isCachedFile(fromUri);
									if (!keep) {
										activity.cacheService.setItemAvailable(fromUri, false);
										invalidate = true;
									}
								}
								CacheItem.CacheState status = item.state;
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									// Resume queued downloads when downloading is allowed
									if (audioItem.isCacheable() && !audioItem.stream.isLive()) {
										activity.cacheService.downloadItem(audioItem.uri, false, false);
									}
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									if (!isSame || !isCurrent) {
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
										invalidate = true;
									}
								}
							}

							// Sync current music player status to the cache. Limit this to same playlist and current item
							if (isSame && isCurrent) {
								if (activity.service.isPlaying()) {
									if (activity.service.isStreaming()) {
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
										invalidate = true;
									} else {
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
										invalidate = true;
									}
								} else if (activity.service.isPaused()) {
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
									invalidate = true;
								}
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem audioItem = (AudioItem)activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem item = activity.cacheService.getItem(uri);
								if (item.available) {
									boolean keep = activity.isCachedFile(uri);
									if (!keep) {
										activity.cacheService.setItemAvailable(uri, false);
										invalidate = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(invalidate);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean invalidate = (Boolean)result;
			// onPostExecute runs on the UI thread, and the list is redrawn only when some cache
			// entry changed.
			if (!isCancelled() && invalidate) {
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
}
