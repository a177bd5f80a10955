/*
 * Runs one audio playlist screen. It lists the tracks in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for download state, and reflects the service's broadcasts in
 * the play/pause buttons, the seek bar, the title and a blinking elapsed time. The playlist is
 * either built straight from resource arrays or, when it is expandable, loaded, expanded and saved
 * by Audio243833_PlaylistManager, which hands the result back through its static current playlist
 * and a broadcast. The fields playlist, audioService and cacheService are written by the service
 * connections and read by click handlers, receivers and a background cache task, so most paths
 * null-check them first. Setting a ringtone, notification or alarm sound goes through a
 * write-settings check, then a storage permission request, and finally SetRingtoneService.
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
 * Serves as the click listener for the transport buttons and as both the item and context-menu
 * listener for PlaylistAdapter rows, so list taps and long presses come back here with a row
 * position.
 */
public class Audio243833 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sFirstRun = true;
    /**
     * Shared by all instances; isParentReachable passes this activity and the string material to
     * it.
     */
    private static AndromoActivity.ParentChecker sParentHelper = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    /**
     * True when the resource arrays describe tracks that the playlist manager must expand. It
     * decides whether the screen loads and saves through the manager or builds the playlist
     * directly, and it is kept in the bundle as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * When set, the next refreshAdapter or service connection starts track 0 and clears the flag;
     * onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Remembers a refresh animation that was requested before the options menu existed;
     * onCreateOptionsMenu starts it once the refresh item is found, and the bundle keeps it as
     * StartProgressWhenActionReady.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * Sound request in progress: pendingType is 1, 2 or 3 for ringtone, notification or alarm, and
     * pendingItemId is the row. A value of -1 in both means no request. The pair carries the
     * choice across the write-settings screen and the permission dialogs.
     */
    private int pendingType = -1;
    private int pendingItemId = -1;

    /**
     * The list shown by this screen. onServiceConnected may replace it with the service's own
     * instance when isSameAs holds, so the rows and playback then share one object.
     */
    private Playlist playlist;
    private CacheServiceHandle cacheLoader;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;

    private PlayerType playMode = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Last text passed to setTrackTitle. It is saved in the bundle as StatusText so the title
     * survives recreation, and the receiver compares it with the no_track string.
     */
    private String statusText;
    private Toast toast = null;
    /**
     * Control tints. applyColorTheme replaces both, and secondaryColor marks the inactive shuffle
     * and repeat indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Rotation of the default display, read at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * serviceBound is true from onServiceConnected until unbinding. bindRequested keeps onStart
     * from binding a second time while an earlier bind is still waiting for its connection.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * Background pass started each time the cache service connects; onStop cancels it.
     */
    private CacheStatusTask statusTask;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The first four flags gate both adding a long-press entry and acting on it. shareMenuEnabled
     * decides whether the options-menu share item stays.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    // Toggled by the blink timer to flash the elapsed time while paused.
    private boolean timeHidden = false;
    /**
     * Created along with the activity on the main thread, so runnables posted through it
     * (track-info results, fallbacks and errors) run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedForConfig;

    /**
     * Keys that savePosition writes beside listIndex in the activity's own preferences.
     */
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * -1 means not yet resolved; onCreate fills it from ColorResolver.resolve.
     */
    int colorTheme = -1;

    /**
     * Registered in onStart and unregistered in onStop. A null field means not registered, which
     * keeps each receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * On connect the screen adopts or seeds the service playlist. If the service already holds a
     * non-empty playlist that isSameAs the local one, the screen switches to the service's
     * instance and gives it to the adapter. If the service has none or an empty one, it is handed
     * the local playlist. A different non-empty service playlist is left in place. In both handled
     * cases startIndex is set to 0 and autoplay to false.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Seek bar and buttons are synced first; a service that is already paused starts the
            // blinking time right away.
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh that waited for the service starts track 0 now that both the playlist
                // and the service exist.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            refreshControls();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last value, so null checks on it do
            // not notice the lost connection.
            serviceBound = false;
        }
    };

    /**
     * Selects this screen's cache file on the cache service, then starts a new CacheStatusTask to
     * reconcile the playlist's rows with the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("Audio243833_cache.dat");
            statusTask = new CacheStatusTask();
            statusTask.owner = Audio243833.this;
            statusTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible. It is started when playback
     * pauses and stopped, with the view forced visible, when playback prepares, plays or stops,
     * and when the screen stops.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks before the time view has been looked up do nothing.
            if (currentTimeView != null) {
                if (timeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeHidden = !timeHidden;
            }
        }
    });

    /**
     * Stores the first fully visible row so refreshAdapter can scroll back to it, plus the player
     * state name and current track index when a playlist exists. NO_POSITION, for example when the
     * list is empty or no row is fully visible, is stored as 0. commit writes synchronously, so
     * the values are stored before the call returns. Called from onPause and before a manual
     * refresh.
     */
    private void savePosition() {
        if (layoutManager == null) {
            return;
        }
        int i = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (i == RecyclerView.NO_POSITION) {
            i = 0;
        }
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", i);
                if (playlist != null) {
                    editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                    editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.Velmerel.Velmerel.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Handles the manager's replies. A loaded or expanded playlist is read from the manager's
     * static current playlist, given the preference shuffle and repeat modes, attached to the
     * service and shown. NOT_LOADED falls back to an expansion, and an ERROR whose status is
     * ERROR_EXPANDING only stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Velmerel.Velmerel.Audio243833.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist playlist;
                // isPlaying is true when the service has no playlist or holds one that isSameAs
                // the old local list. It can only become true when audioService is non-null, which
                // guards the audioService calls below.
                boolean isPlaying = false;
                if (audioService != null) {
                    playlist = audioService.getPlaylist();
                    if (playlist == null || playlist.isSameAs(Audio243833.this.playlist)) {
                        isPlaying = true;
                    }
                }
                // Modes are read from preferences before the swap, so the new playlist gets the
                // user's last shuffle and repeat choice instead of the modes it arrived with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                playlist = Audio243833_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio243833.this.playlist = playlist;
                    Audio243833.this.playlist.repeatMode = repeatMode;
                    Audio243833.this.playlist.shuffleMode = shuffleMode;
                    attachPlaylist(Audio243833.this.playlist);
                    refreshAdapter();
                    refreshControls();
                    // Only this branch writes the list back through savePlaylist; the expanded
                    // branch relies on the SAVE_AFTER_EXPANDING extra sent with the expansion
                    // request.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(Audio243833.this.playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // The blink resumes only when the service is paused on this playlist.
                    if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.Velmerel.Velmerel.Audio243833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt from the resource arrays
                // through an expansion request, which also starts the spinner.
                expandPlaylist();
            } else if ("com.Velmerel.Velmerel.Audio243833.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist playlist;
                boolean isPlaying = false;
                if (audioService != null) {
                    playlist = audioService.getPlaylist();
                    if (playlist == null || playlist.isSameAs(Audio243833.this.playlist)) {
                        isPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                playlist = Audio243833_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio243833.this.playlist = playlist;
                    Audio243833.this.playlist.repeatMode = repeatMode;
                    Audio243833.this.playlist.shuffleMode = shuffleMode;
                    attachPlaylist(Audio243833.this.playlist);
                    refreshAdapter();
                    refreshControls();
                    if (isPlaying) {
                        audioService.setPlaylist(Audio243833.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the spinner stops after any
                // expansion reply.
                stopRefreshAnimation();
            } else if ("com.Velmerel.Velmerel.Audio243833.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.Velmerel.Velmerel.Audio243833.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode =
                        intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf on a name that is not a PlaylistStatus constant throws
                    // IllegalArgumentException; only ERROR_EXPANDING changes anything here.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Track-info dialog state. onPrepareDialog reads these fields into the dialog, and
     * onSaveInstanceState and onCreate carry them through the bundle so an open dialog comes back
     * with the same content and scroll offset after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Item whose info is being fetched. onPrepareDialog for dialog 3 starts the fetch for it, and
     * it is cleared when results arrive, when the fetch is cancelled or when the asset cannot be
     * opened. The bundle keeps it as GettingTrackInfo.
     */
    AudioItem pendingItem;
    TrackInfoTask currentInfoTask;
    /**
     * A live item whose uri equals this value skips the metadata fetch and shows empty stream
     * info. It is restored from and saved under LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Sets up the controls and the list, restores bundle state, then obtains the playlist. Unless
     * the manager is already loading or expanding, an expandable playlist is requested from the
     * manager with a maximum age of 1000 × 60 × 60 × 24 = 86,400,000 ms (one day), or 0 when the
     * info dialog was showing or its fetch was under way. A non-expandable playlist is built
     * synchronously from the four resource arrays. If the manager is busy, the screen waits for
     * its broadcast.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        long cacheMaxAgeMillis;
        setToolbarTitle(R.string.Audio243833_activity_title);
        // With NO_ID the inflated root keeps the id from its own layout instead of taking one from
        // the stub; if nothing is inflated, the stub is hidden.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            View inflated = vs.inflate();
            if (inflated == null) {
                vs.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayControls swaps their visibility on
        // every state change.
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // setHasFixedSize tells RecyclerView that adapter changes do not change the RecyclerView's
        // own size, so it can skip relayout of the list view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (colorTheme == -1) {
            colorTheme = ColorResolver.resolve(this);
        }

        // Becomes true when the restored state shows the info dialog or an info fetch under way;
        // it forces a zero maximum age for the load below.
        boolean isGettingTrackInfo = false;
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");
            AudioItem noFlow = savedState.getParcelable("GettingTrackInfo");
            pendingItem = noFlow;
            boolean isGettingTrackInfo2 = showingTrackInfo;
            if (pendingItem != null) {
                isGettingTrackInfo2 = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");
            // A restored title is shown at once instead of waiting for a service broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
            isGettingTrackInfo = isGettingTrackInfo2;
        }

        // Cleared on every creation, so a restored screen does not start track 0 by itself.
        pendingRefresh = false;

        if (!Audio243833_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio243833_track_types,
                    R.array.Audio243833_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                cacheMaxAgeMillis = 1000 * 60 * 60 * 24L;
                if (showingTrackInfo || isGettingTrackInfo) {
                    cacheMaxAgeMillis = 0L;
                }
                startPlaylistLoad(cacheMaxAgeMillis);
            } else {
                // Key, source, modes and class name identify this playlist; expandPlaylist seeds
                // the manager with a builder that carries the same key.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio243833/playlist_723709_591227_243833";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio243833_track_files,
                        R.array.Audio243833_track_titles, R.array.Audio243833_track_descriptions,
                        R.array.Audio243833_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start while the manager works, expandability is recomputed; after
            // recreation the bundle value restored above is kept.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio243833_track_types,
                        R.array.Audio243833_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion restarts the spinner; a plain load runs without it.
            if (Audio243833_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, layout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 derives the control colours from the toolbar theme until onToolbarSwatchReady passes
        // one.
        applyColorTheme(-1);
    }

    /**
     * Binds the playback and cache services and registers the three receivers; onStop undoes all
     * of it, so the screen only follows the services while it is started.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.Velmerel.Velmerel.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache bind has no pending flag, so only a completed connection stops a repeated
            // bind.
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
            IntentFilter filter = new IntentFilter("com.Velmerel.Velmerel.Audio243833.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Velmerel.Velmerel.Audio243833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Velmerel.Velmerel.Audio243833.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Velmerel.Velmerel.Audio243833.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Velmerel.Velmerel.Audio243833.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // With no service yet this only disables the seek bar; the connection callback repeats the
        // update once bound.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so a later refreshAdapter can return to it.
        savePosition();
        retainedForConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Teardown mirrors onStart, in reverse roles: save, cancel the cache task, unbind both
     * services, unregister the receivers, then reset the view state.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written back unless the manager is already saving or expanding
        // it.
        if (playlistExpandable && (!Audio243833_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (statusTask != null) {
            statusTask.cancel(true);
            statusTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            // bindRequested is reset together with serviceBound so the next onStart binds again.
            bindRequested = false;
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
        // The blink is stopped and the time forced visible so it is not left hidden across a
        // restart.
        if (blinkTask != null) {
            blinkTask.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        // Dropping these cached views makes the next updateSeekBar look the seek bar up again and
        // reload the title from the service; progressUpdater also stops at its seekBar null check.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio243833_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A running info task is cancelled with interruption allowed, and the service reference is
     * dropped with the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * The share item is shown as an action icon when enabled and removed otherwise. The refresh
     * item is kept only when needRefreshAction is set; its reference is stored for
     * startRefreshAnimation, and a start requested before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Background reconciliation of the cache with the playlist. For each row that has a cache
     * entry it clears availability when the cached file is gone. With the playback service bound
     * it also downloads QUEUED, cacheable, non-live items when downloading is allowed, and marks
     * PLAYING or STREAMING entries STOPPED unless they are the current item of the playing
     * playlist. The current item of an active playlist then gets STREAMING, PLAYING or PAUSED from
     * the live service state. The Boolean result tells onPostExecute whether to redraw.
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the task reads the activity's fields through it.
         */
        Audio243833 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (owner.playlist != null && owner.cacheService != null) {
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    // When another playlist is playing, the rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    boolean isPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = isPlaying ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    // isCancelled is checked on every row, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                // An entry stays available only while its file still exists.
                                // Otherwise it is flagged unavailable.
                                if (cacheItem.available && !owner.isCacheFilePresent(url)) {
                                    owner.cacheService.setItemAvailable(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Example: with downloads allowed and state QUEUED, the else
                                // branch starts a download. With downloads disallowed, a QUEUED
                                // entry takes the first branch and, not being PLAYING or
                                // STREAMING, is left unchanged.
                                if (!autoDownload || state != CacheItem.CacheState.QUEUED) {
                                    if ((state == CacheItem.CacheState.PLAYING || state ==
                                            CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrent)) {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                } else if (item.isCacheable() && !item.stream.isLive()) {
                                    // The arguments false, false match the plain Download menu
                                    // action (group 12); group 11 passes true as the third
                                    // argument together with an AUTOPLAY extra.
                                    owner.cacheService.downloadItem(item.uri, false, false);
                                }
                            }
                            // The current row's state is written on every pass, which also counts
                            // as a change and redraws the list.
                            if (isPlaying && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only stale availability is corrected; play
                    // states stay as they are.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.available && !owner.isCacheFilePresent(url)) {
                                    owner.cacheService.setItemAvailable(url, false);
                                    changed = true;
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

        /**
         * Runs on the main thread. A cancelled task or an unchanged cache leaves the list alone;
         * otherwise the whole adapter is redrawn so rows show the new cache states.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            if (isCancelled()) {
                return;
            }
            if (changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Indicators are drawn from the preference-backed modes, not from the playlist fields.
     */
    private void refreshControls() {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        updateShuffleIcon(shuffleMode);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        updateRepeatIcon(repeatMode);
    }

    /**
     * If the device does not have telephony, suppress the
     * ringtone menu item.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Group ids encode the action and item ids carry the row position, which
        // onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share, and for cacheable non-live items 12 download, 13 cancel download and 19 delete. A
        // row whose item is null gets only the generic title and the sound and share entries; an
        // invalid position gets no menu.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled) {
            if (hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        if (item != null && item.isCacheable() && !item.stream.isLive()) {
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        // Play hands the local playlist to the service before the play intent, asking for the
        // playlist's current index (0 with no playlist).
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", (playlist == null) ? 0 : playlist.getCurrentIndex());
                intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }
        if (viewId == R.id.pause) {
            // Pause and stop are forwarded to the service as start intents; without a service they
            // do nothing.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service is playing this list it changes the track itself; otherwise only
            // the local selection moves and the list is redrawn, without starting playback.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
            // step.
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being removed,
     * are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id is the row position set in onCreateContextMenu and the group id chooses the
     * action. An id of -1, and any unknown group, go to the superclass. The sound groups 1 to 3
     * first need write-settings access and then storage access, carried by pendingType and
     * pendingItemId.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean handled = true;
        if (position == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                case 4: {
                    if (!shareEnabled) {
                        break;
                    }
                    Intent intent = null;
                    // Share text is built from the selected row; an empty result falls back to the
                    // listening_to string formatted with ColorResolver's value.
                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(position);
                        if (selection != null) {
                            String share = buildShareText(selection);
                            if (share.length() == 0) {
                                share = getString(R.string.listening_to, ColorResolver.resolve(this, colorTheme));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, share);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            selected.stream.isLive();
                            // pendingItem is what onPrepareDialog for dialog 3 fetches info for;
                            // showDialog(3) shows the progress dialog and starts that fetch.
                            pendingItem = selected;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Group 11 downloads with autoplay, through the bound cache service or, if it is
                // not bound, through a DOWNLOAD intent whose AUTOPLAY extra matches the third
                // downloadItem argument.
                case 11: {
                    if (playlist == null) {
                        break;
                    }
                    AudioItem selected = playlist.getItem(position);
                    if (selected == null || !selected.isCacheable() || selected.stream.isLive()) {
                        break;
                    }
                    if (cacheService != null) {
                        cacheService.downloadItem(selected.uri, false, true);
                    } else {
                        Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", selected.uri);
                        intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", true);
                        startService(intent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Group 12 is the plain download: the same two paths as group 11, with autoplay
                // false.
                case 12: {
                    if (playlist == null) {
                        break;
                    }
                    AudioItem selected = playlist.getItem(position);
                    if (selected == null || !selected.isCacheable() || selected.stream.isLive()) {
                        break;
                    }
                    if (cacheService != null) {
                        cacheService.downloadItem(selected.uri, false, false);
                    } else {
                        Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", selected.uri);
                        intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if (playlist == null || cacheService == null) {
                        break;
                    }
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                    break;
                }
                // Groups 14 and 15 both play the row, like a tap.
                case 14: {
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause (16) and stop (17) act only when the row is the current track of the
                    // playlist the service is playing; startIndex and autoplay are reset first.
                    if (audioService == null || playlist == null) {
                        break;
                    }
                    boolean isHit = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isHit) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    if (audioService == null || playlist == null) {
                        break;
                    }
                    boolean isHit = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isHit) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 18: {
                    if (audioService == null || playlist == null) {
                        break;
                    }
                    boolean isHit = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    // Rewind: for the playing row the service seeks to 0. In both cases the cached
                    // size is set to 0 when the cache service is bound, and the list redraws if
                    // anything changed.
                    boolean changed = false;
                    if (isHit) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist == null) {
                        break;
                    }
                    // Deletes the cached copy, directly through the bound cache service or through
                    // a DELETE intent when it is not bound.
                    AudioItem selection = playlist.getItem(position);
                    if (selection != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(selection.uri);
                        } else {
                            Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", selection.uri);
                            startService(intent);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        }
        return handled;
    }

    /**
     * True when the service holds a playlist that isSameAs this one. Transport actions, the seek
     * bar and the service broadcasts affect this screen only in that case.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.
                isSameAs(audioService.getPlaylist());
    }

    /**
     * Writes the keys that onCreate reads back: info dialog content, fetch item, refresh flags,
     * expandability and title.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        if (pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);

        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise the key is
        // left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Coming back from the background re-syncs an expandable playlist: EXPANDED triggers a new
     * expansion, and SAVED reloads the file with the same one-day limit (86,400,000 ms) as
     * onCreate.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio243833_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(1000 * 60 * 60 * 24L);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Answered by the shared sParentHelper for this activity.
        return sParentHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected void onUserLeaveHint() {
    }

    /**
     * An rgb of -1 means no swatch colour, so the controls bar background is left as is; the theme
     * colour still goes to applyColorTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int colorTheme) {
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(colorTheme);
    }

    /**
     * Applies the control colour; -1 derives it from the toolbar theme.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = color;
        }
        // secondaryColor starts equal to primaryColor and becomes the theme's inactive variant of
        // it when a toolbar theme attribute resolves. With no such theme both keep primaryColor,
        // and with color -1 primaryColor keeps its previous value.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }
        // Main controls and time labels take primaryColor; shuffle and repeat start at
        // secondaryColor, and updateShuffleIcon and updateRepeatIcon re-tint them by mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    private static String getEventName() {
        // Yields the string audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Used when playback stops: progress and the elapsed text return to zero, while the total time
     * label is left as it was.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The playlist reaches the manager through its static current playlist, which must be set
     * before the SAVE intent is sent. It is saved to the same Audio243833_playlist.json that LOAD
     * and EXPAND use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Velmerel.Velmerel.Audio243833.PlaylistManager.action.SAVE", null, this, Audio243833_PlaylistManager.class);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243833_playlist.json");
        Audio243833_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to LOAD the saved file, passing maxAgeMillis; PlaylistManagerReceiver
     * handles the LOADED and NOT_LOADED replies.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.Velmerel.Velmerel.Audio243833.PlaylistManager.action.LOAD", null, this, Audio243833_PlaylistManager.class);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243833_playlist.json");
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built from this screen's key, source, modes and class name
     * but no resources, then sends the four resource array ids so the manager can build the tracks
     * and save them afterwards. The spinner started here runs until a PLAYLIST_EXPANDED or
     * ERROR_EXPANDING reply stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Velmerel.Velmerel.Audio243833.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio243833_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio243833/playlist_723709_591227_243833";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio243833_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243833_track_files);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243833_track_titles);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243833_track_descriptions);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243833_track_types);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243833_playlist.json");
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created once and afterwards only gets the new playlist, so the RecyclerView
     * keeps its views. The listIndex stored by savePosition is then applied, defaulting to row 0.
     */
    void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio243833);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start the first track if the player is idle, or paused on another playlist.
        if (pendingRefresh) {
            if (playlist != null && audioService != null) {
                boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                    playTrackAt(0);
                }
                // pendingRefresh stays set until both the playlist and the service exist, so the
                // start waits for whichever comes later.
                pendingRefresh = false;
            }
        }
    }

    /**
     * Moves the playlist selection, then looks the row up through the adapter; a missing adapter
     * or a null item for that index ends here with only the selection changed. Otherwise the
     * service gets this playlist and a play intent with TRACK_INDEX, and titleView is cleared so
     * the next updateSeekBar loads the new now-playing text. If the service is not bound yet, the
     * same intent is used to bind it.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (currentItem == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Looks the seek bar up on every call because onStop drops the cached one. With no service or
     * another playlist playing, the bar is disabled and nothing else changes. Otherwise max
     * becomes the duration and progress the position, with -1 shown as 0 and 0:00, and while
     * playing progressUpdater is scheduled 1000 ms ahead. Example: duration 180000 and position
     * 45000 set max 180000 and progress 45000, both formatted by TimeFormatter for the labels.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlaylistActive()) {
            seekBar.setEnabled(false);
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            int duration = audioService.getDuration();
            seekBar.setMax(duration);
            if (titleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            if (duration != -1) {
                setTotalTime(TimeFormatter.format(duration));
            } else {
                setTotalTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }
        // Only user drags seek, and only while this playlist is active; the elapsed label follows
        // the thumb either way, so programmatic setProgress calls do not seek.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser || audioService == null) {
                    return;
                }
                if (isPlaylistActive()) {
                    audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Button state follows the service's current playing flag.
        updatePlayControls(audioService.isPlaying());
    }

    /**
     * Shows the pause button while this playlist is playing, the play button otherwise.
     */
    private void updatePlayControls(boolean playing) {
        // Example: playing true while the service plays a different playlist still shows the play
        // button.
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * The view is looked up on first use and then kept.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(
                    R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Polls the service once a second while it reports playing. When playback stops or pauses, or
     * seekBar or audioService is null, it stops rescheduling; updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Records the text in statusText before showing it, so the title survives recreation even if
     * the view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(
                    R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void startBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Does nothing until the time view has been looked up; otherwise it stops the ticks and leaves
     * the time visible whatever phase the blink was in.
     */
    private void stopBlink() {
        if (blinkTask == null || currentTimeView == null) {
            return;
        }
        blinkTask.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Expands the refresh item's action view to show progress. If onCreateOptionsMenu has not
     * found the item yet, the request is kept in startProgressPending instead.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Collapsing needs the menu item, but the pending flag is cleared either way so a later menu
     * creation does not start the spinner.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Telephony counts as present unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * manager is treated as present.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Below API 23 (M) writing system settings has no runtime grant, so only newer releases
     * consult Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                Settings.System.canWrite(this);
    }

    /**
     * Remembers the sound type and row, then asks through a dialog. OK opens the system
     * write-settings screen for this package with request code 50, handled in onActivityResult;
     * Cancel or dismissing clears the request.
     */
    private void requestWriteSettingsPermission(int type, int itemId) {
        this.pendingType = type;
        this.pendingItemId = itemId;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Velmerel.Velmerel"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * The grant is checked directly rather than through resultCode. A granted request continues
     * with the storage step for the remembered type and row, and a refused one is cleared.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemId != -1) {
                    requestStorageAndSet(pendingType, pendingItemId);
                }
            } else {
                pendingType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of the sound flow. Without WRITE_EXTERNAL_STORAGE it requests it, first
     * explaining in a dialog when a rationale should be shown. The request code is the sound type,
     * 1 to 3, which onRequestPermissionsResult maps back to a RingtoneManager type. With the
     * permission held it sets the sound at once and clears the request.
     */
    private void requestStorageAndSet(int type, int itemId) {
        pendingType = type;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio243833.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    }
                                    default: {
                                        pendingType = -1;
                                        pendingItemId = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Request codes 1, 2 and 3 are the sound types from requestStorageAndSet; an empty or denied
     * result does nothing. The pending request is cleared for every code, including those passed
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingType = -1;
        pendingItemId = -1;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * for the ringtone type a phone-capable device; each failed check shows a toast.
     * SetRingtoneService does the work and receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtone(int itemId, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selected = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
        if (selected != null) {
            if (selected.stream.isLive()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasTelephony()) {
                if (type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_ITEM", selected);
            intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return typeName;
    }

    /**
     * False without a bound cache service or with a null or empty url; otherwise true only if the
     * file path the cache service gives for the url exists.
     */
    private boolean isCacheFilePresent(String url) {
        if (cacheService == null || url == null || url.length() == 0) {
            return false;
        }
        String filePath = cacheService.getItemFilePath(url);
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * False for a null url; used to skip metadata fetches for the uri stored in lastBadHtml.
     */
    private boolean differsFromLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Builds title (artist, album, year) with only the present details in the parentheses and none
     * when all are missing, then appends the uri for remote items. Example: title Song, no artist,
     * album Live, year 1999 gives Song (Live, 1999); with no details it stays Song. Without a
     * title the uri alone is used, or an empty string. The result is wrapped in the listening_to
     * string, also for a null item.
     */
    private String buildShareText(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            boolean hasTitle = title != null && title.length() > 0;
            if (hasTitle) {
                int numDetails = 0;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                }
                if (hasArtist) {
                    title += artist;
                    numDetails++;
                    if (hasAlbum) {
                        title += ", " + album;
                        numDetails++;
                    }
                    if (hasYear) {
                        title += ", " + year;
                        numDetails++;
                    }
                } else if (hasAlbum) {
                    title += album;
                    numDetails++;
                    if (hasYear) {
                        title += ", " + year;
                        numDetails++;
                    }
                } else if (hasYear) {
                    title += year;
                    numDetails++;
                }
                if (numDetails > 0) {
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            } else {
                title = "";
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Fills the info fields for a live stream: artist, album and year are cleared, the description
     * comes from the item, and the title and stream section come from the metadata.
     */
    private void setStreamInfo(AudioItem item, ShoutcastInfo metadata) {
        // The != test compares references, so only the instance returned by ShoutcastInfo.empty()
        // counts as no metadata.
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            // Example: item title Radio and song title Tune give Radio, a blank line, then Tune;
            // an empty song title leaves only Radio. The stream section lists status, current and
            // unique listeners, peak, max and bitrate on separate lines.
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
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
     * Clears the task and pending item, then posts the dialog work to handler on the main thread:
     * it removes progress dialog 3, fills the fields, resets the scroll offset to the top and
     * shows info dialog 2.
     */
    void showStreamInfo(final AudioItem item, final ShoutcastInfo metadata) {
        currentInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setStreamInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Dialog 2 is the info box built around a new inflation of audio_track_info, kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState; OK or cancel clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * running info task. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int itemId) {
        Dialog dialog = null;
        switch (itemId) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only an in-flight task is cancelled and the dialog removed; with no
                        // task, cancelling just closes it.
                        if (currentInfoTask != null) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(itemId);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog. For 2 it copies the stored fields into the
     * view, hiding the heading, divider and text of any empty section, and shows
     * track_has_no_title for an empty title. For 3 it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll restore is posted so it runs after the new text is laid out;
                        // it only happens when a description exists.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
        } else if (id == 3) {
            // Live streams fetch stream metadata unless their uri matches lastBadHtml, in which
            // case empty info is shown right away. Assets are read through an AssetFileDescriptor,
            // and other items by uri. With no pending item an error runnable is posted.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.stream.isLive()) {
                    if (differsFromLastBadHtml(item.uri)) {
                        this.pendingItem = item;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio243833MetadataListener(this, item));
                        currentInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showStreamInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingItem = item;
                    Audio243833TrackInfoListener listener = new Audio243833TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        currentInfoTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder music and uri a.mp3 open music/a.mp3; a null or
                            // empty folder opens a.mp3.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentInfoTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio243833TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        FileInfoTask urlTask = new FileInfoTask(listener);
                        currentInfoTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio243833TrackInfoError(this));
            }

        }
    }

    /**
     * One click listener serves OK and Cancel, so callers tell them apart by which,
     * BUTTON_POSITIVE being OK.
     */
    private void showChoiceDialog(final String message, final DialogInterface.OnClickListener clickListener,
                                  final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Hands p to the service while keeping the service's current track. If the service's playlist
     * is neither isEqualTo the field playlist nor isSameAs p, the method returns and the service
     * keeps its list. Otherwise p takes the service's playback state and is installed with
     * startIndex 0. With no service playlist p is installed as is, and a null service or null p
     * does nothing.
     */
    private void attachPlaylist(Playlist p) {
        if (audioService != null && p != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.validate();
                if (!currentPlaylist.isEqualTo((Object) playlist)) {
                    if (!currentPlaylist.isSameAs(p)) {
                        return;
                    }
                    // The service playlist's current index is reused when it still points at the
                    // service's current item. Otherwise the item is searched in p, first with
                    // indexOf and then by uri, and -1 leaves p's index alone. Example: the
                    // service's list says index 4 but its current item sits at index 2 of p, so
                    // indexOf finds 2 and p.setCurrentIndex(2) runs.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    AudioItem currentItem = null;
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = p.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = p.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (p.isValidIndex(currentIndex)) {
                        p.setCurrentIndex(currentIndex);
                    }
                }
                // p records what is actually playing, which savePosition later stores as the
                // player state.
                p.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(p);
            audioService.startIndex = 0;
        }
    }

    /**
     * Checks the radio items from the preference-backed modes; OFF and any unlisted repeat mode
     * check the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem repeatMain = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (repeatMain != null) {
                    repeatMain.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMainId;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatMainId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMainId = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF:
                    default: {
                        repeatMainId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem repeatMain = subMenu.findItem(repeatMainId);
                if (repeatMain != null) {
                    repeatMain.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            // While the service has a track, the text is the now-playing text (unless empty or the
            // no_track string) plus the uri for remote items; otherwise the local current item
            // goes through buildShareText. An empty result falls back to listening_to with
            // ColorResolver's value.
            case R.id.share: {
                String shareBase = "";
                if (audioService != null && audioService.hasTrack()) {
                    AudioItem currentItem = null;
                    String currentTitle = audioService.getNowPlayingText();
                    boolean hasTitle = currentTitle != null && currentTitle.length() > 0 &&
                            (!currentTitle.equals(getString(R.string.no_track)));
                    if (hasTitle) {
                        shareBase = getString(R.string.listening_to, currentTitle);
                    }
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareBase.length() > 0) {
                            shareBase += " ";
                        }
                        shareBase += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareBase = buildShareText(playlist.getCurrentItem());
                }
                String shareText = shareBase;
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ColorResolver.resolve(this, colorTheme));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                processed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            }
            // Saves the scroll position first so refreshAdapter can restore it once the expanded
            // list arrives.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }
            // The shuffle items leave processed false, so the superclass also receives them.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Without a playlist the repeat items do nothing here and go to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            // Only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
        }
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the icon and stores it under
     * REPEAT_MODE, which getRepeatMode reads first. A null or empty toastText, as passed by the
     * options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences sharedPreferences = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Repeat-one gets its own icon. OFF and unknown modes take the inactive tint, while ONE_TRACK
     * and ALL_TRACKS end up tinted primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        switch (repeatMode) {
            case OFF: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Preferences come first: the stored name defaults to OFF, and valueOf turns it into the enum,
     * throwing for a name that is not a RepeatMode. The playlist, service and OFF fallbacks are
     * used only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            String repeatModeName = sharedPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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
     * Same lookup as getRepeatMode, with the shuffle mode stored under PLAYLIST_MODE and
     * SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            String shuffleModeName = sharedPreferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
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
     * SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL and others set the
     * shuffle icon with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }
        switch (shuffleMode) {
            case SEQUENTIAL: {
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE: {
                imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Switching to SHUFFLE shuffles the local playlist. The service's playlist is shuffled only
     * when its order differs from the local one, so a shared instance or an identical order is not
     * shuffled a second time. The mode is then drawn, stored under PLAYLIST_MODE and toasted if
     * text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!serviceList.hasSameOrder(playlist)) {
                        serviceList.shuffle();
                    }
                } else {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences sharedPreferences = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reuses one Toast instance, updating its text before each show; null or empty text shows
     * nothing.
     */
    private void showToast(String string) {
        if (string == null || string.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(string);
            toast.show();
        }
    }

    /**
     * Applies playback broadcasts only while the service is playing this screen's playlist.
     * STATE_CHANGED drives the buttons, blink and seek bar and then redraws the list;
     * POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its
     * message as the title. TRACK_CHANGED changes nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                RecyclerView.Adapter adapter;
                if ("com.Velmerel.Velmerel.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.Velmerel.Velmerel.extra.STATE");
                    intent.getIntExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
                    // A broadcast with a missing or unknown state name is ignored.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.of(state);
                    if (playbackState == null) {
                        return;
                    }
                    switch (playbackState) {
                        // Preparing already shows the pause button and resets progress before any
                        // position arrives.
                        case Preparing: {
                            if (audioService != null) {
                                String title = audioService.getNowPlayingText();
                                setTrackTitle(title);
                            }
                            updatePlayControls(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        case Stopped: {
                            // When stopped, the title is blanked unless it already shows the
                            // no_track text.
                            resetSeekBar();
                            updatePlayControls(false);
                            stopBlink();
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        }
                        case Playing: {
                            updateSeekBar();
                            updatePlayControls(true);
                            stopBlink();
                            break;
                        }
                        // Pausing shows the play button and starts the blinking time.
                        case Paused: {
                            updatePlayControls(false);
                            startBlink();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.Velmerel.Velmerel.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String timeText = TimeFormatter.format(position);
                        setCurrentTime(timeText);
                    }
                } else if ("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track string. A new text arriving while the
                    // service is stopped blanks the title unless the current title is null or
                    // no_track, in which case the new text is shown.
                    String title = intent.getStringExtra("com.Velmerel.Velmerel.extra.NOW_PLAYING_TEXT");
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                    setTrackTitle(title);
                } else if (!"com.Velmerel.Velmerel.broadcast.TRACK_CHANGED".equals(action)
                        && "com.Velmerel.Velmerel.broadcast.ERROR".equals(action)) {
                    // A null error message leaves the title unchanged.
                    String title = intent.getStringExtra("com.Velmerel.Velmerel.extra.ERROR_MESSAGE");
                    if (title != null) {
                        setTrackTitle(title);
                    }
                }
            }
        }
    }
}
