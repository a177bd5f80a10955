/*
 * Runs a playlist screen: a RecyclerView of tracks, transport buttons, a seek bar and shuffle and
 * repeat indicators that drive a bound AudioService and AudioCacheService. Both services are bound
 * in onStart and unbound in onStop, and the three broadcast receivers are registered and
 * unregistered in the same pair. The playlist is either built straight from resource arrays or
 * loaded and expanded by the Audio243837_PlaylistManager service. That service returns its result
 * by broadcast and through its static cached playlist. Most UI updates first check
 * isOwnPlaylistPlaying, which compares this activity's playlist with the service's. Shuffle and
 * repeat modes persist in shared preferences, and ringtone actions pass through write-settings and
 * storage permission steps before SetRingtoneService is started.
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
 * Serves as the click listener for the transport buttons and as the row-click and context-menu
 * listener for PlaylistAdapter; refreshList passes this object for all three adapter roles.
 */
public class Audio243837 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Menu group ids for the row context menu; each added item uses the row position as its item
	 * id, and onContextItemSelected reads both back. The ringtone, notification and alarm values
	 * double as permission request codes.
	 */
	private static final int CONTEXT_MENU_ACTION_RINGTONE = 1;
	private static final int CONTEXT_MENU_ACTION_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ACTION_ALARM = 3;
	private static final int CONTEXT_MENU_ACTION_SHARE = 4;
	private static final int CONTEXT_MENU_ACTION_SHOW_INFO = 6;
	private static final int CONTEXT_MENU_PLAY_FROM_START = 14;
	private static final int CONTEXT_MENU_ACTION_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_ACTION_DOWNLOAD_NOT_AUTOPLAY = 12;
	private static final int CONTEXT_MENU_ACTION_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_ACTION_PAUSE = 16;
	private static final int CONTEXT_MENU_ACTION_STOP = 17;
	private static final int CONTEXT_MENU_ACTION_STOP_AND_START_OVER = 18;
	private static final int CONTEXT_MENU_ACTION_DELETE_FROM_CACHE = 19;
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; they are a separate id space
	 * from the menu group ids even where the numbers coincide.
	 */
	private static final int DIALOG_TRACK_INFO_VIEW = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean logEnabled = true;
	private static ParentChecker sharedHelper = new ParentChecker();

	/**
	 * Stays -1 until onCreate resolves it; the share actions pass it to ColorResolver.resolve to
	 * build fallback share text.
	 */
	int themeId = -1;
	private int toolbarColor;
	/**
	 * Mirrors the last text written by setTrackTitleText; it is saved in instance state and
	 * compared against the no_track string to decide whether to blank the title.
	 */
	private String statusText;

	private AudioService audioService = null;
    private AudioCacheService audioCacheService = null;

    private boolean cacheBound = false;

    private CacheServiceHandle cacheEntry;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Started whenever the cache service connects and cancelled in onStop, so at most one status
     * pass is referenced at a time.
     */
    private CacheStatusTask cacheStatusTask;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

	/**
	 * Holds the context-menu action and row while a permission prompt or the settings screen is
	 * open; -1 in either field means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestItem = -1;

	private PlayerType playerMode = PlayerType.STREAM;
	private Toast statusToast = null;

	private int primaryColor = -536870913;
	private int accentColor = -536870913;

    /**
     * serviceBound flips on connection, while bindRequested flips as soon as bindService is
     * called, so onStart does not bind again before the connection arrives; onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

	/**
	 * Gates the context menu entries and the share toolbar action; the handlers in
	 * onContextItemSelected check the same flags.
	 */
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareButton = true;
	/**
	 * Flipped on every tick of titleBlinker to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;

	/**
	 * Created when the activity object is constructed, so it posts to the main looper; background
	 * track-info listeners use it to reach the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * The running metadata fetch for the track info dialog; the progress dialog's cancel listener
	 * and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	private boolean retainingConfig;
	/**
	 * True when the playlist must be loaded or expanded by the playlist manager rather than built
	 * from resource arrays; it drives loading in onCreate, reloading in onRestart and saving in
	 * onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh animation was requested before the menu item existed, so
	 * onCreateOptionsMenu can start it later; it is kept across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * The track info dialog's text is held in these fields and saved in instance state, so
	 * onPrepareDialog can rebuild the dialog after the activity is recreated.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int scrollY;
	/**
	 * The item whose info is being fetched; it is non-null between choosing "track info" and
	 * showTrackInfo, and is saved so the fetch can restart after recreation.
	 */
	AudioItem pendingTrack;
    /**
     * When true, the first track is started as soon as both the list and the service are ready,
     * either in onServiceConnected or in refreshList.
     */
    private boolean pendingRefresh;
    /**
     * A URL that hasNewHtml treats as not worth fetching again; it is volatile because background
     * fetch code may read or write it.
     */
    volatile String lastBadHtml;

    private int lastRotation = -1;
    /**
     * This screen's own playlist; it is compared with the service's playlist through isSameAs to
     * decide whether playback state belongs to this screen.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio243837_activity_title);

		// With the inflated id set to NO_ID, the inflated controls keep the id from their own
		// layout instead of taking one from the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only if not already cached, and each is null-checked because the
		// inflated layout may not contain every control.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells the RecyclerView that adapter changes do not alter its own size, which avoids
		// relayout of the parent on each notify.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1)
		{
			themeId = ColorResolver.resolve(this);
		}

		// Becomes true when the track info dialog was open or a fetch was pending; the playlist
		// load then asks for a fresh copy instead of a cached one.
		boolean tracking = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			tracking = showingTrackInfo;
			// The key strings here must match those written in onSaveInstanceState exactly, or the
			// value is silently restored as null.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
			{
				tracking = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// Pushes the restored status text back onto the title view, since the view is new
				// after recreation.
				setTrackTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingRefresh = false;
		// When the manager is already loading or expanding, a result broadcast is on its way and
		// no new request is sent; otherwise the playlist is either loaded from its saved file or
		// built statically.
		if (!Audio243837_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio243837_track_types, R.array.Audio243837_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Reload at once while track info is being shown, otherwise accept a copy up to a day old
				final long maxAge = tracking ? 0L : 86400000L;
				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same key string is used in expandPlaylist, so both ways of creating the
				// playlist carry the same key.
				builder.key = "Audio243837/playlist_723709_591227_243837";
				builder = builder.withResources(this,
						R.array.Audio243837_track_files,
						R.array.Audio243837_track_titles,
						R.array.Audio243837_track_descriptions, R.array.Audio243837_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();

				playlist = builder.build();
				// The static branch has the playlist at once, so the adapter is created here; the
				// load branch creates it when PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
				refreshList();
			}
		}
		else
		{
			// Only a fresh start recomputes these flags; after recreation the restored values are
			// kept so the refresh action matches the job still running.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio243837_track_types, R.array.Audio243837_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio243837_PlaylistManager.isExpanding(this))
			{
				// Keeps the refresh spinner running across recreation while an expansion is still
				// in progress.
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.load(this, contentAdLayout);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// Passing -1 makes applyThemeColors read its primary color from the toolbar theme.
		applyThemeColors(-1);
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries the service through its serviceReference field, which both
			// connections unwrap the same way.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updateSeekBar();
			// Restarts the time blink if the service was already paused when the connection
			// arrived.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (titleBlinker != null)
				{
					titleBlinker.start();
				}
			}

			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist templist = audioService.getPlaylist();
					// A service with no playlist or an empty one takes this screen's playlist from
					// index 0 without autoplay. If the service already holds a playlist that
					// isSameAs ours, its instance is adopted so the adapter shows the service's
					// live index and state. Any other playlist in the service is left playing
					// untouched.
					if (templist == null || templist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					else
					{
						if (playlist.isSameAs(templist))
						{
							playlist = templist;

							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (listAdapter != null)
							{
								listAdapter.setPlaylist(templist);
							}
						}
					}

					// A start deferred because the service was not yet connected happens here, and
					// the flag is cleared so it runs once.
					if (pendingRefresh)
					{
						playTrackAt(0);
						pendingRefresh = false;
					}
				}
			}

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // The cache file is selected before the status task runs, because the task queries
            // cache entries by URL.
            audioCacheService.selectCache("Audio243837_cache.dat");
            cacheStatusTask = new CacheStatusTask();
            // The task reads the activity's playlist and service fields through this reference, so
            // the reference is set before execute.
            cacheStatusTask.activity = Audio243837.this;
            cacheStatusTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheEntry = null;
        }
    };

    /**
     * Each tick toggles the current-time view, which makes the time blink while paused; every
     * place that stops the blinker also forces the view back to VISIBLE.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = (!blinkOn);
			}
		}
	});

	/**
	 * Reschedules itself every 1000 ms while the service reports playing and stops rescheduling
	 * once it does not. A position of -1 shows "0:00", and ProgressBar clamps the negative
	 * progress to 0.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// Continue updating position
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds "listening to" text from title, album, artist and year. For example, title "Song",
	 * album "A", no artist and year "1999" gives "Song (A, 1999)", and a remote item then gets a
	 * space and its URI. With no title the URI alone is used and nothing more is appended. A null
	 * item yields the format applied to an empty string.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			text = item.title;
			if (text != null && text.length() > 0)
			{
				boolean hasAlbum = true;
				boolean hasArtist = true;
				boolean hasYear = true;

				String album = item.album;
				if (album == null || album.length() == 0)
				{
					hasAlbum = false;
				}
				String artist = item.artist;
				if (artist == null || artist.length() == 0)
				{
					hasArtist = false;
				}
				String year = item.year;
				if (year == null || year.length() == 0)
				{
					hasYear = false;
				}
				if (hasAlbum || hasArtist || hasYear)
				{
					text += " (";
					if (hasAlbum)
					{
						text += album;
						if (hasArtist)
						{
							text += ", " + artist;
						}
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasArtist)
					{
						text += artist;
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasYear)
					{
						text += year;
					}

					text += ")";
				}

				if (item.isRemote())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					text = item.uri;
				}
				else
				{
					text = "";
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * If storage permission is already held, the ringtone action runs at once and the pending
	 * fields are cleared. Otherwise the action constant becomes the permission request code, so
	 * onRequestPermissionsResult can tell which sound type to set, with a rationale dialog shown
	 * first when the system asks for one.
	 */
	private void requestSetAsPermission(int requestCode, int item)
	{
		// Remember the pending request and the list item it applies to
		pendingRequestType = requestCode;
		pendingRequestItem = item;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain why we need this permission.
				String message = getString(R.string.file_save_permission_request);
				showChoiceDialog(message,
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// Both dialog buttons share this listener, so any choice other
								// than OK, and a dismissal through the cancel listener, drops the
								// pending request.
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// Request the permission.
										ActivityCompat.requestPermissions(Audio243837.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;
									default:
										pendingRequestType = -1;
										pendingRequestItem = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingRequestType = -1;
								pendingRequestItem = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case CONTEXT_MENU_ACTION_RINGTONE:
					startSetRingtone(item, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_ACTION_NOTIFICATION:
					startSetRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_ACTION_ALARM:
					startSetRingtone(item, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestType = -1;
			pendingRequestItem = -1;
		}
	}

	/**
	 * Asks the manager service to load the saved JSON playlist if it is younger than maxAge
	 * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)
	{
        Intent intent = new Intent("com.Velmerel.Velmerel.Audio243837.PlaylistManager.action.LOAD", null, this,
				Audio243837_PlaylistManager.class);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243837_playlist.json");
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// Called from background fetch listeners; the task and pending track are cleared at once,
		// and the dialog work is posted to the main thread.
		trackInfoTask = null;
		pendingTrack = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					// ShoutcastInfo.empty() is compared by identity, so only a result carrying
					// real station data builds the five-line status, listeners, peak, max and
					// bitrate block.
					if (info != null && info != ShoutcastInfo.empty())
					{
						String newline = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + newline + newline + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						String status;
						if (info.online != 0)
						{
							status = getString(R.string.metadata_status_online);
						}
						else
						{
							status = getString(R.string.metadata_status_offline);
						}
						String current = getString(R.string.metadata_current_listeners, info.currentListeners,
								info.uniqueListeners);
						String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
						String max = getString(R.string.metadata_max_listeners, info.maxListeners);
						String kbps = getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = status + newline + current + newline + peak + newline + max + newline + kbps;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked so onPrepareDialog hides those sections;
					// only title, station data and description are shown for this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					scrollY = 0;
					showingTrackInfo = true;

					// showDialog reuses the dialog built by onCreateDialog, and onPrepareDialog
					// fills its views from the fields set above.
					Audio243837.this.showDialog(DIALOG_TRACK_INFO_VIEW);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	private void showChoiceDialog(String text, final DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons; callers tell them apart by the which argument.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Shows exactly one of play or pause: pause only when the caller says playback is active and
	 * the service holds this screen's playlist, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean active)
	{
		boolean playing = false;
		if (active && isOwnPlaylistPlaying())
		{
			playing = true;
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Receives player broadcasts while the activity is started and ignores all of them unless the
	 * service's playlist isSameAs this screen's, so another screen's playback never changes these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isOwnPlaylistPlaying())
			{
				return;
			}
			if ("com.Velmerel.Velmerel.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.Velmerel.Velmerel.extra.STATE");
				intent.getIntExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
				// A broadcast with a missing or unknown state name is ignored.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.of(state);
				if (playbackState == null)
				{
					return;
				}
				switch (playbackState)
				{
					case Preparing:
						// A new track is being prepared, so the title is taken from the service
						// and the position display is reset to zero.
						if (audioService != null)
						{
							String newTitle = audioService.getNowPlayingText();
							setTrackTitleText(newTitle);
						}

						updatePlayPauseButtons(true);

						if (titleBlinker != null && currentTimeView != null)
						{
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						// updateSeekBar sets the new duration and starts the once-a-second
						// progress loop.
						updateSeekBar();
						updatePlayPauseButtons(true);

						if (titleBlinker != null && currentTimeView != null)
						{
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						if (titleBlinker != null && currentTimeView != null)
						{
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitleText("");
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);

						if (titleBlinker != null)
						{
							titleBlinker.start();
						}
						break;
					default:
						break;
				}

                // Redraws every row after any state change so per-row play indicators follow the
                // service.
                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.Velmerel.Velmerel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.Velmerel.Velmerel.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text that arrives while
                // stopped is replaced by an empty title, matching what the Stopped branch shows.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitleText(nowPlayingText);
            }
            else if ("com.Velmerel.Velmerel.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.Velmerel.Velmerel.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitleText(message);
                }
            }
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Runs off the main thread and reconciles cache entries with the playlist and player. It marks
	 * entries whose files vanished as unavailable, starts queued downloads when the network
	 * allows, clears stale playing or streaming marks and writes the current item's live status.
	 * It returns whether any entry changed.
	 */
	final class CacheStatusTask extends AsyncTask
	{
		Audio243837 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean cacheStatusChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				final boolean prefetchEnabled = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					boolean ownPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item stands in as current
					// so no row matches it in the isSameAs checks below.
					AudioItem currentItem = ownPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int length = activity.playlist.size();
					for (int index = 0; index < length; index += 1)
					{
						// Checked on every item so cancellation from onStop ends the pass early.
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String url = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A pinned entry is marked unavailable unless its file still
								// exists on disk.
								if (cacheItem.available && !activity.isCachedFileAvailable(url))
								{
									activity.audioCacheService.setItemAvailable(url, false);
									cacheStatusChanged = true;
								}

								CacheItem.CacheState cacheStatus = cacheItem.state;
								// Queued entries are downloaded only when prefetch is allowed, and
								// live streams are excluded because they have no fixed file.
								if (prefetchEnabled && cacheStatus == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.stream.isLive())
									{
										activity.audioCacheService.downloadItem(item.uri, false, false);
									}
								}
								else if (cacheStatus == CacheItem.CacheState.PLAYING
										|| cacheStatus == CacheItem.CacheState.STREAMING)
								{
									// An entry still marked playing or streaming is reset to
									// STOPPED unless it is the current item of this screen's
									// playlist.
									if (!ownPlaylist || !isCurrent)
									{
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										cacheStatusChanged = true;
									}
								}
							}

							if (ownPlaylist && isCurrent)
							{
								// The current item's status follows the player: STREAMING or
								// PLAYING while playing, PAUSED while paused, and unchanged
								// otherwise.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
										cacheStatusChanged = true;
									}
									else
									{
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
										cacheStatusChanged = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									cacheStatusChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a connected player only file availability is checked; playback marks
					// are left alone.
					int length = activity.playlist.size();
					for (int index = 0; index < length; index += 1)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.available && !activity.isCachedFileAvailable(url))
								{
									activity.audioCacheService.setItemAvailable(url, false);
									cacheStatusChanged = true;
								}
							}
						}
					}
				}
			}
			// The raw AsyncTask passes its result as an Object, so the flag is boxed here and
			// unboxed in onPostExecute.
			return new Boolean(cacheStatusChanged);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// A cancelled pass or one that changed nothing leaves the list as it is; otherwise
			// every row is redrawn.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				android.support.v7.widget.RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.Velmerel.Velmerel.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.Velmerel.Velmerel.Audio243837.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean updateService = true;
                // Decided before the playlist is replaced: the service is updated if it exists and
                // either has no playlist or holds one that isSameAs ours. For example, a service
                // with no playlist gives true, and one playing another screen's list gives false.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }

                // The stored modes are read first and override whatever modes the loaded playlist
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist is taken from the manager's static cache, not from the
                // broadcast intent.
                Playlist newPlaylist = Audio243837_PlaylistManager.getCachedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The field already points at the new list here, so syncServicePlaylist moves
                    // the service's current index and state onto it before the adapter redraws.
                    syncServicePlaylist(playlist);

                    // Update our list view
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save as our own playlist copy
                    savePlaylist();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

                    updateSeekBar();

                    // Restarts the time blink when the reloaded playlist is the one paused in the
                    // service.
                    if (audioService != null && isOwnPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.Velmerel.Velmerel.Audio243837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the local file list and cache playlist
                expandPlaylist();
            }
            else if ("com.Velmerel.Velmerel.Audio243837.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio243837_PlaylistManager.getCachedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update our list view
                    refreshList();

                    // And update the indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
                }

                // The spinner stops even when the manager returned no playlist, so a failed
                // expansion does not leave it running.
                stopRefreshAnimation();
            }
            else if ("com.Velmerel.Velmerel.Audio243837.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status name goes through the enum's valueOf, which throws
                    // IllegalArgumentException for a name PlaylistStatus does not define.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

	/**
	 * Hands a freshly loaded playlist to the service while keeping the playing position. Both
	 * callers assign the playlist field before calling, so the field and newPlaylist are the same
	 * object here.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validate();
				if (!servicePlaylist.isEqualTo((Object) playlist))
				{
					// A service playing an unrelated playlist is not touched, and the method
					// returns before setPlaylist.
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The old index is trusted only if it still points at the item the service is
					// playing. Otherwise the item is searched for in the new list, first by
					// identity and then by URI. For example, if the old index 3 no longer matches
					// but the playing item sits at 5 in the new list, index 5 is used.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
							audioService.getCurrentItem()))
					{
						// Locate the playing item in the new list when the old index no longer matches it
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// An index of -1 from a failed search is not valid, so the new playlist keeps
					// its own current index.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes over the service's playback state so the adapter shows the
				// track as playing or paused.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// A service without a playlist receives the new one directly at start index 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private boolean isCachedFileAvailable(String url)
	{
		// False unless the cache service is bound and the URL is non-empty; otherwise the cache's
		// file path for the URL is checked on disk.
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getItemFilePath(url)).exists();
	}

	private boolean hasNewHtml(String url)
	{
		// True for a non-null URL that differs from lastBadHtml; onPrepareDialog uses it to decide
		// whether to fetch live stream metadata.
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * On API 23 and later, changing system sounds needs the user to allow write-settings on a
	 * system screen. The pending action and row are stored so onActivityResult can continue with
	 * the storage-permission step.
	 */
	private void requestWriteSettingsPermission(int requestCode, int item)
	{
		// Remember the pending request and the list item it applies to
		pendingRequestType = requestCode;
		pendingRequestItem = item;

		// Explain why we need this permission.
		String message = getString(R.string.write_settings_permission_request);
		showChoiceDialog(message,
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the system screen directly at this
								// application's entry.
								intent.setData(Uri.parse("package:com.Velmerel.Velmerel"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							default:
								pendingRequestType = -1;
								pendingRequestItem = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingRequestItem = -1;
					}
				}
		);
	}

	/**
	 * One Toast is created and reused, so a new message replaces the visible text instead of
	 * queuing another toast; null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (statusToast == null)
			{
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null)
			{
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * The view is looked up lazily and the call is skipped silently if the layout has no
	 * total-time view.
	 */
	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void applyThemeColors(int color)
	{
		// -1 means derive the primary color from the toolbar theme's text color. If the theme
		// attribute is missing, the previous primary color is kept.
		if (color == -1)
		{
			int primaryColorRef = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (primaryColorRef != 0)
			{
				this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, primaryColorRef));
			}
		}
		else
		{
			this.primaryColor = color;
		}

		// The accent starts equal to the primary and is then replaced by the theme's inactive
		// variant of it. Shuffle and repeat use the accent when off and the primary when on.
		accentColor = this.primaryColor;
		int accentColorRef = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (accentColorRef != 0)
		{
			this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, accentColorRef), this.primaryColor);
		}

		ImageView imageButton = (ImageView) findViewById(R.id.play);
		if (imageButton != null)
		{
			imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageButton = (ImageView) findViewById(R.id.pause);
		if (imageButton != null)
		{
			imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		imageButton = (ImageView) findViewById(R.id.prev);
		if (imageButton != null)
		{
			imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageButton = (ImageView) findViewById(R.id.next);
		if (imageButton != null)
		{
			imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid row, live stream
	 * excluded, and for ringtones a telephony-capable device. Each failure shows its own toast; on
	 * success SetRingtoneService receives the item, playlist folder and sound type.
	 */
	private void startSetRingtone(int position, int type)
	{
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					boolean haveRingtone = true;
					if (type == RingtoneManager.TYPE_RINGTONE)
					{
						// Only the ringtone type depends on the phone check; notification and
						// alarm sounds are allowed on any device.
						haveRingtone = hasCellularService();
					}
					if (!item.stream.isLive())
					{
						if (haveRingtone)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						String toastText = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
						Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String toastText = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Moves this screen's playlist to the row, hands the playlist to the service and sends a play
	 * intent with the track index. Nothing is sent if the adapter has no item at that position or
	 * the service is not connected.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (listAdapter != null)
		{
			item = (AudioItem) listAdapter.getItem(position);
		}
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", position);

			startService(intent);

			// Dropping the cached title view makes updateSeekBar fetch the now-playing text again,
			// since it only sets the title while the view is null.
			trackTitleView = null;
			// When not yet bound, the same play intent is used to bind, and onServiceConnected
			// then updates the seek bar.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private static String getEventName()
	{
		String name = "Audio";
		// Returns "audio_event".
		return name.toLowerCase() + "_event";
	}

	private String getTypeLabel(int type)
	{
		String label = null;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				// Callers pass only the three RingtoneManager types, so any other value is a
				// programming error and throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	private void setTrackTitleText(String text)
	{
		// statusText is updated even when the view is missing, so saved state still matches what
		// should be shown.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Seeds the manager's static cache with an empty playlist carrying the key and current modes,
	 * then asks the manager to fill it from the resource arrays and save the result. Completion
	 * arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		// The intent uses the application context, so it does not tie the request to this activity
		// instance.
		Intent intent = new Intent("com.Velmerel.Velmerel.Audio243837.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio243837_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio243837/playlist_723709_591227_243837";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();

		Audio243837_PlaylistManager.setCachedPlaylist(builder.build());
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio243837_track_files);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio243837_track_titles);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio243837_track_descriptions);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio243837_track_types);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243837_playlist.json");
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	void refreshList()
	{
		if (recyclerView != null)
		{
			android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
			// The adapter is created once, with this activity in all three listener roles; later
			// calls only swap in the current playlist.
			if (adapter == null)
			{
				adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio243837);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (listAdapter != null)
				{
					listAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				// Restores the scroll position that saveListState stored under "listIndex",
				// defaulting to the first row.
				int listPosition = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listPosition);
				}
			}

			if (pendingRefresh && playlist != null && audioService != null)
			{
				// Start first item for user
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// The deferred first track starts only when the service is stopped, or paused on
				// another screen's playlist, so playback of this playlist is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// The stored name defaults to OFF, and the enum's valueOf throws
			// IllegalArgumentException for a stored name RepeatMode does not define.
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// The stored name defaults to SEQUENTIAL, and a name ShuffleMode does not define
			// throws in valueOf.
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void saveListState()
	{
		if (layoutManager != null)
		{
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible or
			// the list is empty, which is stored as 0.
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPosition == -1)
			{
				listPosition = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listPosition);
					if (playlist != null)
					{
						// The player state and current index are saved beside the scroll position,
						// and commit writes them synchronously before the activity pauses.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isOwnPlaylistPlaying()
	{
		// True whenever the service holds a playlist that isSameAs this one, in any playback
		// state, not only while playing.
		return (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Below API 23 there is no runtime write-settings grant, so the check passes.
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	private boolean hasCellularService()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Treats a missing TelephonyManager as capable; only a device that reports PHONE_TYPE_NONE
		// is refused ringtone setting.
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshAnimation()
	{
		// Before onCreateOptionsMenu has run there is no menu item, so the request is remembered
		// and replayed there.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void updateSeekBar()
	{
		// The seek bar is looked up on every call because onStop drops the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The bar is enabled only while the service holds this screen's playlist; otherwise it
			// is disabled and left as it is.
			if (audioService != null && isOwnPlaylistPlaying())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					// The duration becomes the bar's maximum, so progress values are positions in
					// the same units the service reports.
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
					{
						String title = audioService.getNowPlayingText();
						setTrackTitleText(title);
					}

					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int trackDuration = audioService.getDuration();
					if (trackDuration != -1)
					{
						setTotalTimeText(TimeFormatter.format(trackDuration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// Starts the once-a-second progress loop only while playing; progressUpdater
					// stops itself when playback stops.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while this screen's playlist is in the
						// service; the time label follows the drag either way.
						if (fromUser && audioService != null)
						{
							if (isOwnPlaylistPlaying())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private void savePlaylist()
	{
		// The manager reads the playlist from its static cache, so it is stored there before the
		// save intent is sent.
		Intent intent = new Intent("com.Velmerel.Velmerel.Audio243837.PlaylistManager.action.SAVE", null, this,
				Audio243837_PlaylistManager.class);
		intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243837_playlist.json");

		Audio243837_PlaylistManager.setCachedPlaylist(playlist);

		startService(intent);
	}

	/* OnItemClick() adapter callback from onBindViewHolder */
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions from the adapter are ignored.
		if (position >= 0)
		{
			playTrackAt(position);
			String name = getEventName();

			String label = getActivityTitleForAnalytics();
		}
	}

	/* Context menu adapter callback from onBindViewHolder */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Builds the row's menu with the action as group id and the row position as item id.
		// Download, cancel and delete entries appear only for cacheable items that are not live
		// streams.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_ACTION_SHOW_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Offer the ringtone item only on devices with telephony
			if (showRingtoneItem && hasCellularService())
			{
				menu.add(CONTEXT_MENU_ACTION_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationItem)
			{
				menu.add(CONTEXT_MENU_ACTION_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmItem)
			{
				menu.add(CONTEXT_MENU_ACTION_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareItem)
			{
				menu.add(CONTEXT_MENU_ACTION_SHARE, position, 0, R.string.audio_context_menu_share);
			}
			if (item != null && item.isCacheable() && !item.stream.isLive())
			{
				menu.add(CONTEXT_MENU_ACTION_DOWNLOAD_NOT_AUTOPLAY, position, 0, R.string.audio_context_menu_download);
				menu.add(CONTEXT_MENU_ACTION_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(CONTEXT_MENU_ACTION_DELETE_FROM_CACHE, position, 0, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio243837_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
	    return false;
    }

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity()
	{
	    return false;
    }

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared ParentChecker with the "material" argument.
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On return from the write-settings screen the grant is checked again; if it was given,
		// the stored action continues into the storage-permission step, and if not the pending
		// request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Proceed - permission granted
				if (pendingRequestType != -1 && pendingRequestItem != -1)
				{
					requestSetAsPermission(pendingRequestType, pendingRequestItem);
				}
			}
			else
			{
				// Permission denied
				pendingRequestType = -1;
				pendingRequestItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			// Play hands the playlist to the service and starts at the playlist's current index,
			// or at 0 when there is no playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
					startService(intent);

					String name = getEventName();
					String label = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist, previous and next go to the service.
				// Otherwise only this playlist's cursor moves and the rows are redrawn to show the
				// new selection.
				if (isOwnPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isOwnPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new
				// state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (repeatMode)
				{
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
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean contextHandled;
		// The item id is the row position set in onCreateContextMenu; -1 means the item came from
		// another menu and goes to the superclass.
		int position = item.getItemId();

		if (position != -1)
		{
			switch (item.getGroupId())
			{
				case CONTEXT_MENU_PLAY_FROM_START:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case CONTEXT_MENU_ACTION_PAUSE:
					// Pause and stop act only on the row currently playing in this screen's
					// playlist; other rows do nothing.
					if (audioService != null && playlist != null && isOwnPlaylistPlaying()
							&& playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					break;
				case CONTEXT_MENU_ACTION_STOP:
					if (audioService != null && playlist != null && isOwnPlaylistPlaying()
							&& playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					break;
				case CONTEXT_MENU_ACTION_STOP_AND_START_OVER:
					if (audioService != null && playlist != null)
					{
						boolean startAtBeginning = false;
						// For the playing row the service seeks to 0 and the cache entry's size is
						// reset to 0. Another row only has its size reset, and only when the cache
						// service is bound. The rows are redrawn in either case.
						if (isOwnPlaylistPlaying() && playlist.isCurrentIndex(position))
						{
							startAtBeginning = true;

							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setItemSize(playlist.getUri(position), 0);
							}
						}
						else
						{
							if (audioCacheService != null)
							{
								startAtBeginning = true;
								audioCacheService.setItemSize(playlist.getUri(position), 0);
							}
						}
						if (startAtBeginning)
						{
							android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case CONTEXT_MENU_ACTION_DELETE_FROM_CACHE:
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null)
						{
							// A bound cache service deletes directly; otherwise the deletion is
							// sent as an intent, which starts the cache service if needed.
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(item1.uri);
							}
							else
							{
								Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DELETE"
										, null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", item1.uri);
								startService(intent);
							}
						}
					}
					break;
				case CONTEXT_MENU_ACTION_RINGTONE:
					if (showRingtoneItem)
					{
						// Ringtone-type actions first need write-settings access and then storage
						// permission; requestSetAsPermission performs the change once both are
						// held.
						if (canWriteSettings())
						{
							requestSetAsPermission(CONTEXT_MENU_ACTION_RINGTONE, position);
						}
						else
						{
							requestWriteSettingsPermission(CONTEXT_MENU_ACTION_RINGTONE, position);
						}
					}
					break;
				case CONTEXT_MENU_ACTION_NOTIFICATION:
					if (showNotificationItem)
					{
						if (canWriteSettings())
						{
							requestSetAsPermission(CONTEXT_MENU_ACTION_NOTIFICATION, position);
						}
						else
						{
							requestWriteSettingsPermission(CONTEXT_MENU_ACTION_NOTIFICATION, position);
						}
					}
					break;
				case CONTEXT_MENU_ACTION_ALARM:
					if (showAlarmItem)
					{
						if (canWriteSettings())
						{
							requestSetAsPermission(CONTEXT_MENU_ACTION_ALARM, position);
						}
						else
						{
							requestWriteSettingsPermission(CONTEXT_MENU_ACTION_ALARM, position);
						}
					}
					break;
				case CONTEXT_MENU_ACTION_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						// Both download actions repeat the cacheable and non-live check the menu
						// applied. They differ only in the autoplay flag passed to the cache
						// service, directly or through the intent.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.stream.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadItem(audioItem.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", true);

								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case CONTEXT_MENU_ACTION_DOWNLOAD_NOT_AUTOPLAY:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.stream.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadItem(audioItem.uri, false, false);
							}
							else
							{
								Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", false);

								startService(intent);
							}
						}
					}
					break;
				case CONTEXT_MENU_ACTION_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case CONTEXT_MENU_ACTION_SHARE:
					if (showShareItem)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem item1 = playlist.getItem(position);
							if (item1 != null)
							{
								String listening = null;
								listening = buildTrackLabel(item1);
								if (listening.length() == 0)
								{
									listening = getString(R.string.listening_to, ColorResolver.resolve(this, themeId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listening);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				case CONTEXT_MENU_ACTION_SHOW_INFO:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioItem.stream.isLive();
							// Only the pending track is stored here; showing the progress dialog
							// triggers onPrepareDialog, which starts the matching fetch.
							pendingTrack = audioItem;
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			contextHandled = true;
		}
		else
		{
			contextHandled = super.onContextItemSelected(item);
		}

		return contextHandled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving the list position here means refreshList can restore it when the screen returns.
		saveListState();

		retainingConfig = false;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO_VIEW:
				// The info view is inflated once and kept, so onPrepareDialog can fill it each
				// time the dialog is shown. Closing it clears showingTrackInfo, so it is not
				// restored after recreation.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialogInterface, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so the next request builds a fresh one.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareButton)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when the playlist can be expanded; an animation requested
		// before the menu existed is started now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// A running fetch is cancelled so its listener does not post to a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.share:
			{
				String text = "";
				// Share text prefers the service's now-playing title plus the URI of a remote
				// item. It then falls back to the playlist's current item, and finally to the
				// generic text built from themeId.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildTrackLabel(playlist.getCurrentItem());
				}
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, ColorResolver.resolve(this, themeId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				// Refresh saves the scroll position first, so the rebuilt list reopens at the same
				// place.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// The shuffle options report unhandled, so the superclass also sees the selection
				// after the mode is set.
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat options are applied only when a playlist exists; without one the
				// selection passes to the superclass.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO_VIEW)
		{
			// Fills the title, then shows or hides the artist, album, year, station and
			// description sections as a unit of heading, divider and text, depending on whether
			// each field is empty.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (trackInfoTitle == null || trackInfoTitle.length() == 0)
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
					else
					{
						textView.setText(trackInfoTitle);
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The saved scroll offset is applied in a posted runnable, because the
						// scroll view cannot scroll until the new text has been laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, scrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_TRACK_INFO_PROGRESS)
		{
			if (pendingTrack != null)
			{
				// Live streams fetch station metadata unless the URL matches lastBadHtml, in which
				// case the dialog opens at once with no station data.
				if (pendingTrack.stream.isLive())
				{
					if (hasNewHtml(pendingTrack.uri))
					{
						pendingTrack = pendingTrack;
						final AudioItem item = pendingTrack;

						MetadataFetchTask metadataTask =
								new MetadataFetchTask(new Audio243837LoadListener(this, item));
						trackInfoTask = metadataTask;
						metadataTask.execute(pendingTrack.uri);
					}
					else
					{
						showTrackInfo(pendingTrack, ShoutcastInfo.empty());
					}
				}
				else
				{
					pendingTrack = pendingTrack;
					final AudioItem item = pendingTrack;

					Audio243837TrackInfoListener metadataListener = new Audio243837TrackInfoListener(this, item);

					if (pendingTrack.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
						trackInfoTask = assetTask;
						try
						{
							String path = pendingTrack.uri;
							// Asset paths are resolved under the playlist folder when it is set,
							// for example folder "music" and URI "a.mp3" open "music/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
							{
								path = folder + "/" + path;
							}
							assetTask.execute(getAssets().openFd(path));
						}
						catch (IOException ex)
						{
							// If the asset cannot be opened, the fetch state is cleared and a
							// fallback runnable is posted to show what the item itself holds.
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null)
							{
								final AudioItem assetItem = item;
								handler.post(new Audio243837FallbackTrackInfo(this, assetItem));
							}
						}
					}
					else
					{
						// Items that are neither live nor assets are read as files through their
						// URI.
						FileInfoTask infoTask = new FileInfoTask(metadataListener);
						trackInfoTask = infoTask;
						infoTask.execute(pendingTrack.uri);
					}
				}
			}
			else
			{
				// With no pending track, the progress dialog is closed and a toast is shown.
				if (handler != null)
				{
					// A progress dialog restored without a pending track has nothing to fetch, so
					// an error runnable closes it.
					handler.post(new Audio243837TrackInfoError(this));
				}

			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				// Checks the shuffle submenu entry matching the stored mode so the radio group
				// reflects the preferences.
				int action = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = subMenu.findItem(action);
				if (shuffleItem != null)
				{
					shuffleItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				// Unknown repeat modes fall back to checking the "off" entry.
				int action = R.id.repeat_mode_off;
				switch (mode)
				{
					case OFF:
						action = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						action = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						action = R.id.repeat_mode_all;
						break;
					default:
						action = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatItem = subMenu.findItem(action);
				if (repeatItem != null)
				{
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// The request code is the action constant chosen in requestSetAsPermission, and the
			// row comes from the stored pending item.
			case CONTEXT_MENU_ACTION_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case CONTEXT_MENU_ACTION_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case CONTEXT_MENU_ACTION_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared after every result, granted or not and for any request
		// code.
		pendingRequestType = -1;
		pendingRequestItem = -1;
	}

	@Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist is refreshed on restart: an already expanded one is expanded
        // again, and a saved one is reloaded if under a day old.
        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Audio243837_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrack != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is open; otherwise the last
		// stored value is written.
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				scrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is re-read on every start, since preferences may have changed while
		// stopped.
		playerMode = PodcastPreferences.getPlayerType(this);
		// The bind intent names the START action and player type 0; bindRequested prevents a
		// second bind while the first connection is pending.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent intent = new Intent("com.Velmerel.Velmerel.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			bindService(new Intent("com.Velmerel.Velmerel.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created and registered once per start; onStop unregisters them and sets
		// them to null, so the next start registers fresh ones.
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.Velmerel.Velmerel.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.Velmerel.Velmerel.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.Velmerel.Velmerel.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.Velmerel.Velmerel.Audio243837.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.Velmerel.Velmerel.Audio243837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.Velmerel.Velmerel.Audio243837.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.Velmerel.Velmerel.Audio243837.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.Velmerel.Velmerel.Audio243837.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Runs before the service has connected on a first start, which leaves the bar disabled
		// until onServiceConnected calls it again.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is written back only if the manager is not already saving or
		// expanding, which avoids overlapping writes.
		if (playlistExpandable && !Audio243837_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Unbinding resets both binding flags so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Stopping the blinker could leave the time invisible, so it is forced visible.
		if (titleBlinker != null)
		{
			titleBlinker.stop();
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		// Cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

    @Override
    protected void onToolbarSwatchReady(int color, int actionBarColor)
    {
        // -1 means no toolbar swatch color; then only the theme colors are reapplied, with
        // actionBarColor passed on to applyThemeColors.
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(actionBarColor);
    }

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		// This screen's list takes the mode and is reshuffled when shuffling is switched on.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is reshuffled only when its order differs from this list's,
				// so a list already in the same order is not shuffled a second time.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The mode is stored by enum name, which getShuffleMode reads back with valueOf.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			// Shuffle on is drawn in the primary color and off in the accent color; unknown modes
			// are drawn as off.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and this playlist, redraws the indicator and stores the
	 * mode's name under "REPEAT_MODE" for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
		{
			// ONE_TRACK shows the repeat-one icon; ALL_TRACKS shares the plain repeat icon with
			// OFF and is told apart by the primary color instead of the accent.
			switch (repeatMode)
			{
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatImage.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
}
