/*
 * Screen that lists a playlist of audio tracks and drives playback through a bound AudioService,
 * using start-service intents for play, pause, stop and skip. The playlist is built from resource
 * arrays, or, when it is expandable, loaded, expanded and saved as a JSON file by
 * Audio243306_PlaylistManager, which hands the result back through a static current playlist and
 * broadcasts caught by PlaylistManagerReceiver. onStart binds the audio and cache services and
 * registers three receivers, and onStop releases them all. The service connection callbacks
 * reconcile the playlist with the service and start a CacheStatusTask that reconciles cache
 * entries. A long press on a row opens the actions: set a ringtone (behind the write-settings and
 * storage permission steps), share, track info dialogs and downloads. The shuffle and repeat
 * choices are kept in shared preferences.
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
import android.graphics.Color;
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
 * This instance is the click listener for every control button and also the adapter's item-click
 * and context-menu listener; setupRecyclerAdapter passes it to PlaylistAdapter in those roles.
 */
public class Audio243306 extends AndromoActivity
                         implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean isFirstStart = true;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only in onToolbarSwatchReady and only when the swatch colour is not Color.WHITE; it is
     * then painted as the background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * Last text handed to setTrackTitle, even when no title view exists yet. It is saved under
     * "StatusText", reapplied in onCreate, and compared with the no_track string when playback
     * stops.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still be
     * non-null after onStop has unbound; code that needs the live connection checks serviceBound
     * or isPlayingCurrentPlaylist too.
     */
    private AudioService audioService = null;
    private AudioServiceReceiver audioServiceReceiver = null;

    /**
     * True between the cache connection's onServiceConnected and either onServiceDisconnected or
     * the unbind in onStop; onStart binds again only when this is false.
     */
    private boolean cacheServiceBound = false;
    private AudioCacheService audioCacheService = null;

    private SetRingtoneReceiver setRingtoneReceiver = null;

    private PlaylistManagerReceiver playlistManagerReceiver = null;

    /**
     * Background reconcile of cache entries against the playlist. It is started on each
     * cache-service connection and cancelled and dropped in onStop, so it stops touching the
     * services after they are unbound.
     */
    private CacheStatusTask cacheCheckTask = null;

    /**
     * Content view of the track-info dialog, inflated each time onCreateDialog builds that dialog;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView = null;
    /**
     * Ids for the managed dialogs used with showDialog and removeDialog; onCreateDialog and
     * onPrepareDialog switch on them.
     */
    private static final int TRACK_INFO_DIALOG      = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * The track-info values below are what onPrepareDialog shows. They are saved and restored
     * through the instance state so the dialog can be rebuilt with the same text and scroll
     * position after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It is parcelled under "GettingTrackInfo"; a non-null
     * value after restore marks a fetch in progress, which makes onCreate load the playlist file
     * with a max age of 0.
     */
    AudioItem pendingTrackItem;

    /**
     * Running metadata, asset or file info task, kept so it can be cancelled from the progress
     * dialog's cancel listener or from onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * A stream uri equal to this value is treated as already known to fail, so isNewHtml returns
     * false and the info dialog opens with empty stream status instead of starting a fetch.
     * volatile makes a write from any thread visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist goes through Audio243306_PlaylistManager (load, expand, save) rather
     * than being built straight from the resource arrays; it also decides whether the toolbar has
     * a refresh action.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are available;
     * onCreate resets it to false and the two places that act on it clear it after use.
     */
    private boolean pendingPlaylistSync;
    /**
     * Set when the activity hands over its retained state for a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh toolbar item, held only while the menu includes it; null means the spinner cannot be
     * shown yet.
     */
    private MenuItem refreshMenuItem = null;
    /**
     * Records that a refresh spinner was requested before the menu existed, so onCreateOptionsMenu
     * can start it later; it is saved as "StartProgressWhenActionReady" to survive recreation.
     */
    private boolean progressPending;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is true for expandable playlists and
     * is saved and restored with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog should be visible. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog only fills the view while it is true.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheServiceHandle cacheLoader = null;

    /**
     * Views found lazily with findViewById. Setting one back to null forces a fresh lookup; for
     * trackTitleView it also makes the next updateSeekBar rewrite the title from the service.
     */
    private SeekBar seekBar = null;
    private TextView currentTimeView = null;
    private TextView totalTimeView = null;
    private TextView trackTitleView = null;

    private ImageButton playButton = null;
    private ImageButton pauseButton = null;

    /**
     * Color.WHITE works as a marker for "not resolved yet": onCreate replaces it with
     * ColorResolver.resolve(this) only while it still holds that value.
     */
    int defaultColor = Color.WHITE;

    /**
     * Ringtone choice carried across the permission dialog, the system settings screen and the
     * permission callback; -1 in either field means nothing is pending. The type is 1 for
     * ringtone, 2 for notification and 3 for alarm, the same numbers as the context-menu group
     * ids.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast statusToast = null;
    /**
     * Starting tints, replaced by applyThemeColors before any control is drawn.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * ringtone choice when this code returns.
     */
    private static final int RequestWriteSettings = 50;

    /**
     * serviceBound and bindInProgress together stop onStart from binding twice. bindInProgress is
     * reset only in onStop and only when the service had connected.
     */
    private boolean serviceBound = false;
    private boolean bindInProgress = false;

    /**
     * Feature switches for the context menu and share action. onCreateContextMenu,
     * onContextItemSelected and onCreateOptionsMenu each check them before offering or running an
     * action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility to apply on the next blink tick; it is flipped after each tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Started while playback is paused and stopped on preparing, playing, stopped or onStop. Each
     * tick shows or hides the current-time text, so the elapsed time flashes while paused. onStop
     * makes it visible again after stopping the timer.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                // Alternating here means, for example, VISIBLE on one tick and INVISIBLE on the
                // next.
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Created when the activity object is constructed, so runnables posted to it run on that
     * thread; showTrackInfo relies on this to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate; -1 until a display is available.
     */
    private int lastRotation = -1;

    /**
     * Connection to AudioService. On connect it syncs the seek bar, blinker, playlist ownership
     * and mode icons; on disconnect it only clears the bound flag.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // AudioService instance.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A service that is already paused when we connect starts the time blinker, matching
            // what the Paused broadcast would do.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null)
                    titleBlinker.start();
            }

            if (playlist != null && audioService != null) {
                // If the service has no playlist, then hand it ours
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service gets our playlist from index 0 with auto-play off, so binding alone
                // never starts playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // recyclerView is set in onCreate before any bind starts, so it is not null
                    // here.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // If we have a pending sync then play the first item in our playlist
                if (pendingPlaylistSync) {
                    playTrackAt(0);
                    pendingPlaylistSync = false;
                }
            }

            // Update user interface
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The audioService field keeps its old reference; callers that need a live service
            // also check serviceBound or the playlist match.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Same ServiceBinder unwrapping as the audio connection, here for the cache service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;

            // The cache file is selected before the status task starts, because the task's hasItem
            // and getItem calls read the selected cache.
            audioCacheService.selectCache("Audio243306_cache.dat");
            // The task reads the activity's playlist and services through this back-reference, so
            // it must be set before execute.
            cacheCheckTask = new CacheStatusTask();
            cacheCheckTask.activity = Audio243306.this;
            cacheCheckTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropping cacheLoader here keeps no handle to a cache service that is gone.
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /* **********************************************************************************************
     ** Activity Event Handlers
     *********************************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores saved UI state, then picks one of three ways to
        // obtain the playlist before binding happens in onStart.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio243306_activity_title);

        // Create music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub may be missing from the layout, so inflating is skipped then; if inflation
        // yields nothing the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of the stub's
            // id.
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons are looked up only once and may be absent from the inflated controls; every
        // later use null-checks them.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The list's layout manager is also used by savePlaylistScrollState and
        // setupRecyclerAdapter to save and restore the first visible row.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == Color.WHITE)
            defaultColor = ColorResolver.resolve(this);

        // Restore the saved state if needed
        boolean gettingTrackInfo = false;
        // Restores the track-info dialog fields and toolbar state written by onSaveInstanceState;
        // the key strings must match that method exactly.
        if (savedInstanceState != null) {
            // Restore track info dialog
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" is shared with onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pending item means a track-info fetch was running, which decides the max
            // age passed to loadPlaylistFile below.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the dialog was not showing at save time, since the scroll offset
            // is only stored in that case.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore activity information
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistSync = false;
        // When the manager is still loading or expanding, nothing is started here; the result
        // arrives later through PlaylistManagerReceiver.
        if (Audio243306_PlaylistManager.isLoadingOrExpanding(this)) {
            // Without a saved instance state, work out whether the playlist is expandable
            if (savedInstanceState == null)
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio243306_track_types, R.array.Audio243306_track_files);

            // Initially we always need a refresh action in the toolbar
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable;
            }

            // If an expand is running, the spinner request is recorded now and shown once the
            // refresh item exists.
            if (Audio243306_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        else {
            // Without a running manager job, expandable playlists are loaded from the saved JSON
            // file and others are built straight from the resource arrays.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio243306_track_types, R.array.Audio243306_track_files);
            if (playlistIsExpandable) {
                // Initially we always need a refresh action in the toolbar
                needRefreshAction = true;

                // Normally the saved file is accepted if it is at most 86400000 ms (24 hours) old;
                // when a track-info dialog was showing or being fetched, 0 is passed instead.
                loadPlaylistFile((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
            }
            else {
                // The key identifies this playlist; expandPlaylist builds one with the same key,
                // so the playlists can be compared with isSameAs.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio243306/playlist_723709_591227_243306";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio243306_track_files,
                                                        R.array.Audio243306_track_titles,
                                                        R.array.Audio243306_track_descriptions,
                                                        R.array.Audio243306_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.className = this.getClass().getName();
                // Built with the saved shuffle and repeat modes, so the list and the later service
                // handover start from the user's choices.
                playlist = resourceBuilder.build();
                setupRecyclerAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display can be null, in which case lastRotation stays -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Passing Color.WHITE makes applyThemeColors take the foreground colour from the toolbar
        // theme.
        applyThemeColors(Color.WHITE);
    }

    @Override
    protected void onStart() {
        // Binds both services and registers the three receivers. Each step is guarded so a second
        // onStart without an onStop does not bind or register twice.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and a player type extra; BIND_AUTO_CREATE
        // creates the service if needed.
        if (!serviceBound && !bindInProgress) {
            bindInProgress = true;

            // Bind to the audio service
            Intent intent = new Intent("com.Velmerel.Velmerel.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection's onServiceConnected selects the cache file and starts
        // CacheStatusTask.
        if (!cacheServiceBound)
            bindService(new Intent("com.Velmerel.Velmerel.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Install the audio broadcast receiver
        if (audioServiceReceiver == null) {
            // Only broadcasts carrying one of these actions and CATEGORY_DEFAULT reach
            // AudioServiceReceiver; onStop unregisters it and sets the field to null so the next
            // onStart registers again.
            IntentFilter filter = new IntentFilter("com.Velmerel.Velmerel.broadcast.STATE_CHANGED");
            filter.addAction("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED");
            filter.addAction("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED");
            filter.addAction("com.Velmerel.Velmerel.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        // Result broadcasts from SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Velmerel.Velmerel.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        // Status broadcasts from the playlist manager for load, not-loaded, save, expand and
        // error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Velmerel.Velmerel.Audio243306.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Velmerel.Velmerel.Audio243306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Velmerel.Velmerel.Audio243306.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Velmerel.Velmerel.Audio243306.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Velmerel.Velmerel.Audio243306.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // The service may not be connected yet; updateSeekBar then leaves the bar disabled until
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from the background, an expandable playlist is refreshed from the manager's
        // last status: EXPANDED expands again, and SAVED reloads the file with the 24-hour
        // (86400000 ms) max age.
        if (playlistIsExpandable) {
            AdManager.resume();

            PlaylistStatus playlistStatus = Audio243306_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylistFile(86400000L);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a retained instance is being handed over because of a configuration change.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int dominantColor, int foregroundColor) {
        // A Color.WHITE swatch means no usable toolbar colour, so the controls background is left
        // unchanged.
        if (dominantColor != Color.WHITE) {
            toolbarColor = dominantColor;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null)
                controlLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(foregroundColor);
    }

    private void applyThemeColors(int foregroundColor) {
        // With Color.WHITE the active colour comes from the toolbar theme's text colour, and is
        // left unchanged if the theme attribute is missing. The inactive colour is then derived
        // from it with ThemeUtils.getInactiveColor, or equals it if there is no theme.
        if (foregroundColor == Color.WHITE) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
        }
        else
            activeColor = foregroundColor;

        inactiveColor = activeColor;

        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);

        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView;

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to the active tint when a mode is on.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared static checker with the "material"
        // argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio243306_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position is saved on every pause, so setupRecyclerAdapter can restore it when
        // the list is rebuilt.
        savePlaylistScrollState();

        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding, so this
        // save does not overlap a job the manager is running.
        if (playlistIsExpandable && !Audio243306_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToFile();

        // The cache task is cancelled before the services are unbound, because it reads them
        // through the activity.
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Resetting bindInProgress with serviceBound lets the next onStart bind again.
        if (serviceBound == true) {
            unbindService(audioConnection);
            serviceBound = false;
            bindInProgress = false;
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

        // The blinker may have left the time text hidden, so it is made visible again after
        // stopping.
        if (titleBlinker != null) {
            titleBlinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Nulling trackTitleView makes the next updateSeekBar rewrite the title from the service.
        // Nulling seekBar makes progressUpdater stop rescheduling itself.
        trackTitleView = null;

        seekBar = null;
        stopRefreshAnimation();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The running info task is cancelled on destroy so its result does not arrive for a dead
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the keys onCreate reads back. The scroll offset of the info dialog is stored only
        // while it is showing.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view at save time; otherwise the restored
        // value falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Saved as "StartProgressWhenActionReady" so a spinner requested before the menu existed
        // is still shown after recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending ringtone type (1, 2 or 3) chosen in
        // onContextItemSelected, mapped here to the matching RingtoneManager type. A denied or
        // empty result does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending choice is cleared after every result, including codes handled by the base
        // class.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // Back from the system write-settings screen: if writing is now allowed, the stored
            // choice moves on to the storage-permission step; otherwise it is dropped.
            case RequestWriteSettings:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1)
                        startRingtoneSetWithPermission(pendingRingtoneType, pendingItemIndex);
                }
                else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }

                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /* **********************************************************************************************
     ** Menu Creation
     *********************************************************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is always shown in the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. If a spinner was requested before
        // the menu existed, it is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each menu display, so the checked radio items always reflect the saved
        // preferences rather than the last selection.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu submenu = shuffleMode.getSubMenu();
            if (submenu != null) {
                // SEQUENTIAL checks the off item; any other shuffle mode checks the on item.
                int menuItemId = (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(menuItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu submenu = repeatMode.getSubMenu();
            if (submenu != null) {
                int menuItemId;

                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case OFF :        menuItemId = R.id.repeat_mode_off;       break;
                    case ONE_TRACK:   menuItemId = R.id.repeat_mode_single;    break;
                    case ALL_TRACKS:  menuItemId = R.id.repeat_mode_all;       break;
                    default:          menuItemId = R.id.repeat_mode_off;       break;
                }

                MenuItem item = submenu.findItem(menuItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.share:
                String metadata = "";

                // Get the text we'll share
                if (audioService != null && audioService.hasTrack()) {
                    // When the service has a track, the shared text is the listening_to string
                    // around the now-playing text, skipped if it is empty or the no_track text.
                    // For a remote current item a space and its uri follow.
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null
                            && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {

                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                        metadata = nowPlaying;
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (metadata.length() > 0)
                            metadata = metadata + ' ';
                        metadata += item1.uri;
                    }
                }
                else if (playlist != null) {
                    // Without a service track, the playlist's current item is described with
                    // buildNowPlayingText, which already wraps it in listening_to.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        metadata = buildNowPlayingText(item1);
                    }
                }

                // If there's no metadata then create a placeholder string
                if (metadata.length() == 0)
                    metadata = getString(R.string.listening_to, ColorResolver.resolve(this, defaultColor));

                // The text goes out as a plain-text ACTION_SEND intent.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, metadata);
                startActivity(sendIntent);

                processed = true;
                break;

            case R.id.stop:
                // Stop goes through the service's stop action as a start-service intent, not a
                // direct call on the bound instance.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                processed = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so the rebuilt list can return to
                // the same row.
                savePlaylistScrollState();
                expandPlaylist();

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();

                processed = true;
                break;

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                // Set shuffle mode
                final Playlist.ShuffleMode shuffleMode = (item.getItemId() == R.id.shuffle_mode_on) ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;

                // The menu path passes no message, so no toast appears.
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                // Set repeat mode
                Playlist.RepeatMode repeatMode;
                switch (item.getItemId()) {
                    case R.id.repeat_mode_off :       repeatMode = Playlist.RepeatMode.OFF;           break;
                    case R.id.repeat_mode_single:     repeatMode = Playlist.RepeatMode.ONE_TRACK;     break;
                    case R.id.repeat_mode_all:        repeatMode = Playlist.RepeatMode.ALL_TRACKS;    break;
                    default:                          repeatMode = Playlist.RepeatMode.OFF;           break;
                }

                // The repeat choice is applied only when a playlist exists; otherwise the item is
                // passed on to the base class.
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;

            case R.id.goto_current_track:
                // Jumping to the current track is not supported here; the item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateContextMenu puts the track index in the item id and the action in the group id.
        // An item id of -1 means no track and goes to the base class.
        int index = item.getItemId();
        boolean processed;

        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1, 2 and 3 are ringtone, notification sound and alarm. Each goes
                    // straight to the storage-permission step if settings can be written;
                    // otherwise it first asks for write-settings permission, and onActivityResult
                    // resumes the flow.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings())
                            startRingtoneSetWithPermission(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            startRingtoneSetWithPermission(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            startRingtoneSetWithPermission(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                    }
                    break;

                case 4:
                    // Shares the chosen track's description, or a toast explains why there is no
                    // playlist or item.
                    if (shareMenuEnabled) {
                        Intent sendIntent;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                String metadata = buildNowPlayingText(trackItem);
                                if (metadata.length() == 0)
                                    metadata = getString(R.string.listening_to, ColorResolver.resolve(this, defaultColor));

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, metadata);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                sendIntent = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }

                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    break;

                case 6:
                    // Opens the progress dialog for the chosen track; onPrepareDialog for
                    // GETTING_TRACK_INFO_DIALOG reads pendingTrackItem and starts the fetch.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            trackItem.stream.isLive();
                            pendingTrackItem = trackItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        // Download with auto-play. The bound service is called directly when
                        // available; otherwise a DOWNLOAD intent starts the cache service with the
                        // uri and an AUTOPLAY extra.
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.stream.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(trackItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            // Analytics
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.stream.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(trackItem.uri, false, false);
                                // With the bound service the download is requested directly and
                                // the break skips the intent fallback below.
                                break;
                            }

                            Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                case 13:
                    // Cancelling a download needs the bound cache service; without it the action
                    // does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                            audioCacheService.cancelDownload(trackItem.uri);
                    }
                    break;

                case 14:
                    // Groups 14 and 15 both play the chosen index.
                    playTrackAt(index);

                    // Analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(index);

                    // Analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause (16) and stop (17) act only when the chosen row is the current track
                    // of the playlist the service is playing.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // For the current track of the playing playlist, group 18 seeks to 0 and
                        // zeroes the cached item size. For any other track it only zeroes the
                        // size, and needs the cache service. The list is redrawn only if something
                        // changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setItemSize(playlist.getUri(index), 0);
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // Delete from the cache follows the same pattern as download: call the
                            // bound service directly, or fall back to a DELETE intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(trackItem.uri);
                                break;
                            }

                            Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                    break;

                default:
                    // Unknown groups are handed to the base class and returned directly.
                    return super.onContextItemSelected(item);
            }

            processed = true;
        }
        else {
            // A -1 item id carries no track index, so it is left entirely to the base class.
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Builds the managed dialogs. The content is filled later in onPrepareDialog, which runs
        // on every showDialog, including when the activity is recreated.
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // A fresh view is inflated each time the dialog is created, and trackInfoView is
                // replaced so onPrepareDialog and onSaveInstanceState use the current one.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);

                // Both OK and cancel clear showingTrackInfo, so a closed dialog is not shown again
                // after recreation.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });


                AlertDialog dlg = builder.create();
                dialog = dlg;
                break;

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog stops the fetch and clears the pending item.
                // removeDialog makes the next showDialog build a new dialog, so onPrepareDialog
                // starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackItem = null;

                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each section (artist, album, year, stream status, description) shows its
                // heading, rule and value only when the text is non-empty; otherwise all three are
                // GONE. An empty title shows the track_has_no_title text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView;
                    TextView descView;

                    // Title heading and value
                    titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleView.setText(trackInfoTitle);
                        else
                            titleView.setText(getString(R.string.track_has_no_title));
                    }

                    // Artist heading, rule and value
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View ruleView = trackInfoView.findViewById(R.id.artist_line);
                    descView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (ruleView != null)
                            ruleView.setVisibility(View.VISIBLE);
                        if (descView != null) {
                            descView.setText(trackInfoArtist);
                            descView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (ruleView != null)
                            ruleView.setVisibility(View.GONE);
                        if (descView != null)
                            descView.setVisibility(View.GONE);
                    }

                    // Album heading, rule and value
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    ruleView = trackInfoView.findViewById(R.id.album_line);
                    descView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (ruleView != null)
                            ruleView.setVisibility(View.VISIBLE);
                        if (descView != null) {
                            descView.setText(trackInfoAlbum);
                            descView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (ruleView != null)
                            ruleView.setVisibility(View.GONE);
                        if (descView != null)
                            descView.setVisibility(View.GONE);
                    }

                    // Year heading, rule and value
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    ruleView = trackInfoView.findViewById(R.id.year_line);
                    descView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (ruleView != null)
                            ruleView.setVisibility(View.VISIBLE);
                        if (descView != null) {
                            descView.setText(trackInfoYear);
                            descView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (ruleView != null)
                            ruleView.setVisibility(View.GONE);
                        if (descView != null)
                            descView.setVisibility(View.GONE);
                    }

                    // Shoutcast heading, rule and value
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    ruleView = trackInfoView.findViewById(R.id.shoutcast_line);
                    descView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (ruleView != null)
                            ruleView.setVisibility(View.VISIBLE);
                        if (descView != null) {
                            descView.setText(trackInfoShoutcast);
                            descView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (ruleView != null)
                            ruleView.setVisibility(View.GONE);
                        if (descView != null)
                            descView.setVisibility(View.GONE);
                    }

                    // Description heading, rule and value
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    ruleView = trackInfoView.findViewById(R.id.description_line);
                    descView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (ruleView != null)
                            ruleView.setVisibility(View.VISIBLE);
                        if (descView != null) {
                            descView.setText(trackInfoDescription);
                            descView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView1 = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView1 != null) {
                                // The scroll is posted so it runs after the dialog is laid out;
                                // trackInfoScrollY is 0 for a new dialog and the saved offset
                                // after recreation.
                                scrollView1.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView1.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (ruleView != null)
                            ruleView.setVisibility(View.GONE);
                        if (descView != null)
                            descView.setVisibility(View.GONE);
                    }
                }
                break;

            case GETTING_TRACK_INFO_DIALOG:
                // Starts the info fetch for the pending item and sends the result to the matching
                // listener, which calls back into this activity.
                AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.stream.isLive()) {
                        // Live streams whose uri is not the last failed one get a metadata fetch.
                        // A null uri or the failed uri shows the dialog at once with empty stream
                        // info.
                        if (isNewHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;

                            MetadataFetchTask.LoadListener showTrackInfoLoader = new Audio243306MetadataListener(this, trackItem);

                            MetadataFetchTask infoTask = new MetadataFetchTask(showTrackInfoLoader);
                            trackInfoTask = infoTask;
                            infoTask.execute(trackItem.uri);
                        }
                        else {
                            showTrackInfo(trackItem, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingTrackItem = trackItem;

                        TrackInfoListener fileInfoLoader = new Audio243306TrackInfoListener(this, trackItem);

                        // Assets are opened through the asset manager under the playlist folder.
                        // For example, folder "music" and uri "a.mp3" open "music/a.mp3"; an empty
                        // or null folder uses the uri alone.
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(fileInfoLoader);
                            trackInfoTask = task;

                            try {
                                String filePath = trackItem.uri;

                                String folder = playlist != null ? playlist.folder : null;

                                if (folder != null && !"".equals(folder))
                                    filePath = folder + '/' + filePath;

                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                task.execute(afd);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the task is dropped and the
                                // fallback runnable is posted, so the dialogs are handled after
                                // this callback returns.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null)
                                    handler.post(new Audio243306TrackInfoFallback(this, trackItem));
                            }
                        } else {
                            // Other non-live tracks are read with FileInfoTask from their uri.
                            FileInfoTask task = new FileInfoTask(fileInfoLoader);
                            trackInfoTask = task;

                            task.execute(trackItem.uri);
                        }
                    }
                }
                else {
                    // With no pending item there is nothing to fetch, so the error runnable is
                    // posted.
                    if (handler != null)
                        handler.post(new Audio243306TrackInfoError(this));
                }
                break;
        }
    }


    /* **********************************************************************************************
     ** UI Event Handlers
     *********************************************************************************************/
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands our playlist to the service and plays its current index, or index
                    // 0 when there is no playlist. Auto-play is not changed on this path.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        int index = (playlist != null) ? playlist.getCurrentIndex() : 0;

                        intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", index);
                        intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        // Analytics
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    // When the service plays our playlist, previous and next are sent to it.
                    // Otherwise only the local selection moves and the list is redrawn, with no
                    // audio starting.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
                    else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE and confirms it with a toast.
                case R.id.indicator_shuffle:
                {
                    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

                case R.id.indicator_repeat:
                {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

                        default:
                            break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes from the adapter are ignored.
        if (index >= 0) {
            playTrackAt(index);

            // Analytics
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    private boolean isNewHtml(String url) {
        // True only for a non-null uri that differs from lastBadHtml.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int index) {
        // Each entry uses the action as group id and the track index as item id, which is how
        // onContextItemSelected decodes them. An invalid index or a missing playlist gives an
        // empty menu.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry needs telephony as well as the feature switch.
            if (ringtoneMenuEnabled && hasTelephony())
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);

            // Downloads apply to remote tracks that are not live streams.
            if (item != null && item.isCacheable() && !item.stream.isLive()) {
                contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
                contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                contextMenu.add(19, index, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    /* **********************************************************************************************
     ** Utility Functions
     *********************************************************************************************/
    private static String getEventName() {
        // Lower-cases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings;
        // Before API 23 (M) writing system settings needs no runtime grant, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        else
            canWriteSettings = true;

        return canWriteSettings;
    }

    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Only a telephony manager that reports PHONE_TYPE_NONE counts as no telephony; a null
        // manager counts as present.
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            hasTelephony = true;

        return hasTelephony;
    }

    private boolean cachedFileExists(String uri) {
        // Needs the bound cache service and a non-empty uri, then checks the cache's file path on
        // disk.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getItemFilePath(uri)).exists();
    }

    private void expandPlaylist() {
        // Seeds the manager with an empty playlist carrying our key, saved modes and class name
        // through its static current playlist, then asks it to expand from the resource arrays.
        // The result comes back as a PLAYLIST_EXPANDED broadcast.
        Intent intent = new Intent("com.Velmerel.Velmerel.Audio243306.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio243306_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio243306/playlist_723709_591227_243306";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.className = this.getClass().getName();

        Audio243306_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243306_track_files);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243306_track_titles);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243306_track_descriptions);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243306_track_types);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243306_playlist.json");
        // Asks the manager to save the JSON file after expanding, so the expanded handler here
        // does not save again.
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    private void playTrackAt(int index) {
        // The playlist index is set first, but playback needs the adapter's item at that index and
        // a service reference; without either, only the selection changes.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = (AudioItem)adapter.getItem(index);
        }

        // The service gets our playlist with auto-play off and plays the track given by the
        // TRACK_INDEX extra.
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", index);
            startService(intent);

            // Clears the cached title view so the next updateSeekBar refreshes the title from the
            // service.
            trackTitleView = null;

            // If the service has disconnected, the same play intent is used to bind again;
            // otherwise the seek bar is refreshed right away.
            if (!serviceBound) {
                bindInProgress = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void updatePlayPauseVisibility(boolean playing) {
        // Pause is shown only while the service plays our own playlist; in every other case play
        // is shown.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on each call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is enabled only when the service plays our playlist. If it has no track, the
            // progress is reset to 0.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed from the service only when the cached title view has
                    // been cleared.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    // A position or duration of -1 shows "0:00"; other values are formatted by
                    // TimeFormatter.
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

                    // While playing, progressUpdater is scheduled one second later and keeps
                    // rescheduling itself.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every call. Only user drags seek, and only while
                // our playlist is the one playing; the time text follows the drag either way.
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
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else {
                // A disabled bar keeps whatever progress it last had.
                seekBar.setEnabled(false);
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            // OFF and unknown modes use the plain repeat icon with the inactive tint. ONE_TRACK
            // uses the repeat-one icon and ALL_TRACKS the plain icon, both with the active tint.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE keeps the current drawable and only switches to the active tint.
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the title view is missing, so it can be saved and
        // restored.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    private String buildNowPlayingText(AudioItem trackItem) {
        // Builds the listening_to text for a track. With a title, non-empty artist, album and year
        // follow in parentheses, separated by commas, and remote tracks then add a space and their
        // uri. For example title "Song", artist "A", year "1999" gives "Song (A, 1999)".
        String nowPlaying = "";

        if (trackItem != null) {
            // Start with the title
            if (trackItem.title != null && trackItem.title.length() > 0) {
                nowPlaying = trackItem.title;

                boolean hasArtist = (trackItem.artist != null && trackItem.artist.length() > 0);
                boolean hasAlbum = (trackItem.album != null && trackItem.album.length() > 0);
                boolean hasYear = (trackItem.year != null && trackItem.year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += trackItem.artist;

                        if (hasAlbum) {
                            nowPlaying += ", ";
                            nowPlaying += trackItem.album;
                        }

                        if (hasYear) {
                            nowPlaying += ", ";
                            nowPlaying += trackItem.year;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlaying += trackItem.album;

                        if (hasYear) {
                            nowPlaying += ", ";
                            nowPlaying += trackItem.year;
                        }
                    }
                    else if (hasYear) {
                        nowPlaying += trackItem.year;
                    }

                    nowPlaying += ')';
                }

                if (trackItem.isRemote()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += ' ';
                    nowPlaying += trackItem.uri;
                }
            }
            else {
                // With no title the uri alone is used, with no details and no second uri; a null
                // item gives an empty string inside listening_to.
                if (trackItem.uri != null && trackItem.uri.length() > 0)
                    nowPlaying = trackItem.uri;
                else
                    nowPlaying = "";
            }
        }

        // The result is always wrapped in listening_to, so it is never empty even for a null item.
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    private String getRingtoneTypeName(int type) {
        String name;

        // Accepts only the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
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
                throw new IllegalArgumentException("Invalid type: "+type);
        }

        return name;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        // The same listener handles OK and Cancel and tells them apart by the button constant; the
        // cancel listener covers back-press and outside taps.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    private void setAsRingtoneOrSound(int index, int type) {
        String storageState = Environment.getExternalStorageState();

        // Checked in order: external storage mounted, playlist present, index valid, track not a
        // live stream, and telephony for the ringtone type only. Each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(index)) {
                    trackItem = playlist.getItem(index);
                }

                if (trackItem != null) {
                    if (trackItem.stream.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService gets the item, the playlist folder and the
                            // RingtoneManager type; it reports back through the broadcasts
                            // SetRingtoneReceiver listens for.
                            Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
                            setRingtoneService.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_ITEM", trackItem);
                            setRingtoneService.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneService.putExtra("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(setRingtoneService);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo metadata) {
        // The task and pending item are cleared at once, before the posted work runs, so a late
        // cancel of the progress dialog finds no task.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // Dialog work is posted to the handler so it runs on the thread that created the
            // activity, whatever thread calls this method.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String title = trackItem.title;

                    String eol = System.getProperty("line.separator");
                    // With stream metadata other than the empty instance, a non-empty song title
                    // is appended after two line separators; for example "Radio" and "Tune" give
                    // "Radio", a blank line, then "Tune".
                    if (metadata != null && metadata != ShoutcastInfo.empty()) {
                        String extra = metadata.getSongTitle();
                        if (extra.length() > 0)
                            trackInfoTitle = title + eol + eol + extra;
                        else
                            trackInfoTitle = title;

                        // The stream status text has five lines joined by the line separator:
                        // online or offline, current and unique listeners, peak listeners, max
                        // listeners and bitrate.
                        String status = "";
                        status += (metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        status += eol;
                        status += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        status += eol;
                        status += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        status += eol;
                        status += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        status += eol;
                        status += getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = status;
                    }
                    else {
                        trackInfoTitle = title;
                        trackInfoShoutcast = "";
                    }

                    // This path clears artist, album and year, so those sections are hidden in
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = trackItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    // Moves the service onto the loaded playlist, keeping the current track where possible
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing unless both the service and the loaded playlist exist. A service without a
        // playlist simply receives the loaded one.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service's playlist differs from ours but matches the loaded one, the
                // loaded playlist takes over its current track. When it matches neither, the
                // method returns and the service keeps its own playlist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist))
                        return;

                    // Advance the new playlist to the same place as the old one
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is kept if its item there is the one being
                    // played. Otherwise the playing item is searched in the loaded playlist, first
                    // by item and then by uri. For example, a current index of -1 with the playing
                    // track at position 5 in the loaded list selects 5.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }

                    // Invalid results, including -1, leave the loaded playlist's current index as
                    // it was.
                    if (loadedPlaylist.isValidIndex(currentIndex))
                        loadedPlaylist.setCurrentIndex(currentIndex);
                }

                // The loaded playlist copies the service's playback state before it is handed
                // over, so the list rows show the right state.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /* **********************************************************************************************
     ** Helper Classes
     *********************************************************************************************/
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The results of the ringtone service need no handling here
            if ("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.Velmerel.Velmerel.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.Velmerel.Velmerel.Audio243306.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old playlist. A service with no playlist counts as matching.
                boolean serviceHasSamePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Force the repeat and shuffle modes to the app preference
                Playlist.RepeatMode repeat = getSavedRepeatMode();
                Playlist.ShuffleMode shuffle = getSavedShuffleMode();

                // Get the loaded playlist
                Playlist loadedPlaylist = Audio243306_PlaylistManager.getCurrentPlaylist();
                // The loaded playlist becomes ours with the saved modes forced onto it, is synced
                // to the service, shown in the list and saved back to file. A null loaded playlist
                // leaves everything unchanged.
                if (loadedPlaylist != null) {
                    // Use the loaded playlist and hand it to the audio service
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    savePlaylistToFile();

                    // If the service was on the old playlist or had none, it is given the new one
                    // even when syncServicePlaylist returned early.
                    if (serviceHasSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null)
                                titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.Velmerel.Velmerel.Audio243306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt by expanding the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.Velmerel.Velmerel.Audio243306.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasSamePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Force the repeat and shuffle modes to the app preference
                Playlist.RepeatMode repeat = getSavedRepeatMode();
                Playlist.ShuffleMode shuffle = getSavedShuffleMode();

                // Get the loaded playlist
                Playlist loadedPlaylist = Audio243306_PlaylistManager.getCurrentPlaylist();
                // Same handover as the loaded case, without saving, because the expand request
                // already asked the manager to save. The spinner stops even when no playlist came
                // back.
                if (loadedPlaylist != null) {
                    // Use the expanded playlist and hand it to the audio service
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (serviceHasSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if (!"com.Velmerel.Velmerel.Audio243306.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Velmerel.Velmerel.Audio243306.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch. The status extra must name a
                // PlaylistStatus constant because valueOf throws for anything else; only
                // ERROR_EXPANDING changes the UI, by stopping the spinner.
                String playlistStatusString = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS");

                if (playlistStatusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
                    switch (playlistStatus) {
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing our own playlist, so
            // another screen's playback does not change these controls.
            if (isPlayingCurrentPlaylist()) {
                if ("com.Velmerel.Velmerel.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.Velmerel.Velmerel.extra.STATE");
                    intent.getIntExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);

                    // A broadcast with a missing or unknown state name is ignored.
                    AudioService.PlaybackState state = AudioService.PlaybackState.of(stateString);
                    // A missing or unknown state name maps to null and the broadcast is dropped
                    // before the list is redrawn.
                    if (state == null) {
                        return;
                    }
                    switch (state) {
                        // Preparing shows pause, stops the blinker, resets the bar to 0 and takes
                        // the title from the service. Stopped does the same reset with play shown
                        // and clears any title other than the no_track text.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseVisibility(true);

                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");

                            updatePlayPauseVisibility(false);

                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clear any status text other than the "no track" message
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;

                        // Playing goes through updateSeekBar, which restarts the one-second
                        // progress updates. Paused shows play and starts the blinker.
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseVisibility(true);

                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;

                        case Paused:
                            updatePlayPauseVisibility(false);

                            if (titleBlinker != null)
                                titleBlinker.start();
                            break;

                        default:
                            break;
                    }

                    // After every handled state change the list is redrawn so row indicators
                    // follow the playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are applied only while the seek bar is known; onStop nulls
                    // it.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.Velmerel.Velmerel.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String playlingText = intent.getStringExtra("com.Velmerel.Velmerel.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text becomes the no_track text. While stopped, any
                    // other text is blanked unless the current title is already the no_track text.
                    if (playlingText == null || playlingText.length() == 0) {
                        playlingText = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        // If we are stopped and have a status message, then clear it
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            playlingText = "";
                    }

                    setTrackTitle(playlingText);
                }
                else if (!"com.Velmerel.Velmerel.broadcast.TRACK_CHANGED".equals(action)
                        && "com.Velmerel.Velmerel.broadcast.ERROR".equals(action)) {
                    // An error message replaces the track title; TRACK_CHANGED broadcasts change
                    // nothing here.
                    String errorMessage = intent.getStringExtra("com.Velmerel.Velmerel.extra.ERROR_MESSAGE");

                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    final class CacheStatusTask extends AsyncTask {
        /**
         * Set by the cache connection before execute. doInBackground reads the activity's playlist
         * and services through it on a background thread.
         */
        Audio243306 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            // Set whenever a cache entry is changed, so onPostExecute redraws the list only when
            // needed.
            boolean anyChanges = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // When NetworkState.isDownloadAllowed() returns true, entries still QUEUED are
                // passed to downloadItem again, for cacheable non-live tracks only.
                boolean cancelTransfers = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is used, so no track
                    // here counts as the selected one.
                    AudioItem selectedItem = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    // The loop checks isCancelled on each item, so a cancel from onStop ends it
                    // between items.
                    for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++) {
                        AudioItem trackItem = activity.playlist.getItem(itemIndex);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean sameTrack = trackItem.isSameAs(selectedItem);

                            // Cached entries whose file is gone are marked unavailable. PLAYING or
                            // STREAMING entries that are no longer the service's current track are
                            // set to STOPPED.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);

                                // Mark cached items unavailable unless their file still exists
                                if (ci.available && !activity.cachedFileExists(uri)) {
                                    activity.audioCacheService.setItemAvailable(uri, false);
                                    anyChanges = true;
                                }

                                CacheItem.CacheState status = ci.state;
                                if (cancelTransfers && status == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.stream.isLive())
                                        activity.audioCacheService.downloadItem(trackItem.uri, false, false);
                                }
                                // Tracks no longer being played are marked as stopped
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !sameTrack) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        anyChanges = true;
                                    }
                                }
                            }

                            // Update playing information
                            if (samePlaylist && sameTrack) {
                                // The current track of the playing playlist is marked STREAMING or
                                // PLAYING while playing, and PAUSED while paused; other states
                                // leave it alone.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        anyChanges = true;
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        anyChanges = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service reference only the file-existence check runs.
                    int itemCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++) {
                        AudioItem trackItem = activity.playlist.getItem(itemIndex);
                        if (trackItem != null) {
                            String uri = trackItem.uri;

                            // Mark cached items unavailable unless their file still exists
                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).available
                                    && !activity.cachedFileExists(uri)) {
                                activity.audioCacheService.setItemAvailable(uri, false);
                                anyChanges = true;
                            }
                        }
                    }
                }
            }

            // The result is boxed as a Boolean for the raw AsyncTask and unboxed in onPostExecute.
            return new Boolean(anyChanges);
        }

        @Override
        protected void onCancelled() {}

        @Override
        protected void onPostExecute(Object o) {
            Boolean changedCacheStatus = (Boolean)o;
            // A cancelled task skips the redraw even if it finished changing entries.
            if (!isCancelled() && changedCacheStatus) {
                RecyclerView recyclerView = activity.recyclerView;
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /* **********************************************************************************************
     ** Animation
     *********************************************************************************************/
    private void startRefreshAnimation() {
        // Without a refresh item the request is only recorded; onCreateOptionsMenu starts the
        // spinner once the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    void stopRefreshAnimation() {
        // Clears the pending flag too, so a later menu build does not start a spinner that has
        // already been stopped.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /* **********************************************************************************************
     ** Preferences
     *********************************************************************************************/
    private Playlist.ShuffleMode getSavedShuffleMode() {
        // Reads PLAYLIST_MODE from the shared preference file, defaulting to SEQUENTIAL. The
        // stored text must be a ShuffleMode constant name for valueOf to accept it.
        Playlist.ShuffleMode playlistMode = null;

        // Check if we have a saved preference
        SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", Context.MODE_PRIVATE);
        // The fallback below uses the playlist's mode, then the service's, then SEQUENTIAL.
        if (prefs != null)
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        // Return mode of the current playlist (if it exists)
        if (playlistMode == null) {
            if (playlist != null)
                playlistMode = playlist.shuffleMode;
            else if (audioService != null)
                playlistMode = audioService.getShuffleMode();
            else
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Update the current playlist
        if (playlist != null) {
            // Our playlist is reshuffled each time SHUFFLE is chosen.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Update the service playlist (if available)
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        // The service's playlist is reshuffled only when hasSameOrder reports a different order
        // from ours, so a playlist that already matches ours, such as the shared instance adopted
        // on connect, is not shuffled a second time.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean mustShuffle = true;

                // If the playlists are sorted the same, then don't re-shuffle
                if (playlist != null && servicePlaylist.hasSameOrder(playlist))
                    mustShuffle = false;

                if (mustShuffle)
                    servicePlaylist.shuffle();
            }
        }

        // Update user interface
        updateShuffleIcon(shuffleMode);

        // Save shuffle mode in preference
        SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getSavedShuffleMode sees the new value
                // immediately, for example in onPrepareOptionsMenu.
                editor.commit();
            }
        }

        // Show status message
        if (message != null && message.length() > 0)
            showStatusToast(message);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        // Reads REPEAT_MODE with OFF as the default; the same fallback chain as for shuffle
        // follows for a null value.
        Playlist.RepeatMode repeatMode = null;

        // Check if we have a saved preference
        SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        // Return mode of the current playlist (if it exists)
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Applies the mode to the service through its own setter and to our playlist, updates the
     * icon, stores the name under REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Update the service playlist (if available)
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // Update the current playlist
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Update user interface
        updateRepeatIcon(repeatMode);

        // Save repeat in preference
        SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show status message
        if (message != null && message.length() > 0)
            showStatusToast(message);
    }

    private void savePlaylistScrollState() {
        // Save last scroll position
        if (layoutManager != null) {
            // The first completely visible row is saved, or 0 when no row is completely visible.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
                firstVisiblePosition = 0;

            // Save current position in the list so it can be restored
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            // These preferences belong to this activity, unlike the shared file used for the
            // shuffle and repeat modes.
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // Scroll position
                    editor.putInt("listIndex", firstVisiblePosition);

                    // Playlist status
                    if (playlist != null) {
                        // The player state name and current index are stored with the scroll
                        // position whenever a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is passed through the manager's static current playlist, which must be set
     * before the SAVE intent starts the manager.
     */
    private void savePlaylistToFile() {
        // Save the playlist
        Intent savePlaylistIntent = new Intent("com.Velmerel.Velmerel.Audio243306.PlaylistManager.action.SAVE",
                null, this, Audio243306_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243306_playlist.json");

        Audio243306_PlaylistManager.setCurrentPlaylist(playlist);

        startService(savePlaylistIntent);
    }

    private void loadPlaylistFile(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, after which
        // expandPlaylist runs.
        Intent intent = new Intent("com.Velmerel.Velmerel.Audio243306.PlaylistManager.action.LOAD",
                null, this, Audio243306_PlaylistManager.class);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243306_playlist.json");
        // maxAge is in milliseconds; callers pass 86400000 (24 hours) or 0.
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    void setupRecyclerAdapter() {
        if (recyclerView != null) {
            // The adapter is created once with this activity as its listeners; later calls only
            // swap in the new playlist, so the same adapter instance is kept.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio243306));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Restore the saved scroll position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls back to the row saved by savePlaylistScrollState, or to the top if none
                // was saved.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            // If we have a sync pending, then start playing when the service is stopped or paused elsewhere
            if (pendingPlaylistSync && playlist != null && audioService != null) {
                // With a sync pending, the first track starts only when the service is stopped, or
                // paused on a different playlist; the flag is cleared either way.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }

                pendingPlaylistSync = false;
            }
        }
    }

    private void showStatusToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick repeated toggles replace its text instead of queuing
            // several toasts.
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private void startRingtoneSetWithPermission(int type, int index) {
        // The choice is stored first because the permission paths finish in
        // onRequestPermissionsResult, where only these fields remain.
        pendingRingtoneType = type;
        pendingItemIndex = index;

        // Make sure we have permission to write external files
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If we should explain to the user
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user that we need permission
                String message = getString(R.string.file_save_permission_request);
                // When Android wants a rationale, it is shown first; OK then requests the
                // permission, and Cancel, other buttons or dismissal clear the pending choice.
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type (1, 2 or 3) doubles as the request code that
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio243306.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // Request permission without explaining to the user
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Permission is already granted, so the type maps to its RingtoneManager constant at
            // once and the pending choice is cleared.
            switch (type) {
                case 1:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int type, int index) {
        // Stored so onActivityResult can continue with the same type and track after the settings
        // screen returns.
        pendingRingtoneType = type;
        pendingItemIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system screen for granting write-settings permission to
                        // this app's package and waits for its result under RequestWriteSettings.
                        // Cancel or dismissal drops the pending choice.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Velmerel.Velmerel"));

                        startActivityForResult(intent, RequestWriteSettings);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /* **********************************************************************************************
     ** Runnables
     *********************************************************************************************/
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs one second after updateSeekBar or after its own previous run, and reschedules
            // itself only while the service is playing and the seek bar is still set.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        // A position of -1 is passed to the bar unchanged and the time text shows
                        // "0:00".
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

}
