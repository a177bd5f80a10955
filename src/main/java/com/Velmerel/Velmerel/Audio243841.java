/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, seek, shuffle and repeat
 * controls, and drives playback through a bound AudioService while AudioCacheService keeps records
 * of offline copies. The playlist is either built from resource arrays in onCreate or requested
 * from the Audio243841_PlaylistManager service, whose broadcasts PlaylistManagerReceiver turns
 * into the current playlist and hands to the audio service. onStart binds both services and
 * registers three receivers, and onStop undoes all of it, so the service fields are only
 * dependable between those two calls. Shuffle and repeat modes are kept in shared preferences and
 * re-read whenever needed.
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
 * The activity is its own click listener for the media controls and is passed three times to
 * PlaylistAdapter in refreshList, as the adapter's context, its row-click listener and its
 * context-menu listener.
 */
public class Audio243841 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 means the accent color has not been resolved yet; onCreate resolves it once through
     * ColorResolver, and the share fallbacks pass it to ColorResolver again.
     */
    int accentColor = -1;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    
    private int toolbarColor;
    /**
     * Ringtone type of a permission request in progress: 1 ringtone, 2 notification sound, 3 alarm
     * sound; -1 means nothing is pending. It travels through the write-settings screen and the
     * storage permission dialog and is cleared on every refusal, cancel or completion.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index of the track waiting for a permission result; set and cleared together with
     * pendingPermissionType, so both are -1 or both hold a request.
     */
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart by the player type stored in PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the text of the
     * previous one instead of queueing behind it.
     */
    private Toast toast = null;
    
    /** Text shown in the track title view */
    private String statusText;
    
    /**
     * Tint for controls in their active state; the starting value only lasts until
     * applyToolbarColors runs at the end of onCreate and again when a toolbar swatch arrives.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyToolbarColors
     * derives it from activeColor.
     */
    private int inactiveColor = 0xDFFFFFFF;
    
    /**
     * Views below are looked up lazily; titleView and seekBar are set back to null in onStop and
     * playTrackAt, so the next access finds them again in the current layout.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still point at a service
     * after onStop has unbound; callers check it for null rather than serviceBound.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onStop or onServiceDisconnected.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so a second onStart before the connection arrives does
     * not bind twice; onStop resets it together with serviceBound.
     */
    private boolean bindRequested = false;
    
    /**
     * Each receiver field is non-null exactly while that receiver is registered, from onStart
     * until onStop, which lets both methods test the field instead of tracking registration
     * separately.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    
    private static boolean sFirstLaunch = true;
    
    /** Starts the refresh spinner once the refresh menu item is available */
    private boolean startProgressWhenReady;
    /**
     * When true the options menu keeps the refresh action; it is set only for playlists that the
     * playlist manager expands, and is saved across recreation.
     */
    private boolean needRefreshAction;
    
    /** The current playlist */
    private Playlist playlist;
    
    /** True if the playlist is loaded and expanded by the playlist manager */
    private boolean playlistExpandable;
    
    /** When set, the first track is started once the service or the list is ready */
    private boolean resumePending;
    
    /** True while we are being destroyed because of an orientation change */
    private boolean retainingConfig;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action found in onCreateOptionsMenu, or null before the menu exists or when the
     * action was removed; showRefreshSpinner falls back to startProgressWhenReady while it is
     * null.
     */
    private MenuItem refreshMenuItem;
    /**
     * The flags below decide which context menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them; shareMenuVisible controls the toolbar share action
     * instead.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    
    /** The cache service, if it is being used */
    private AudioCacheService cacheService;
    
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheServiceHandle expandTask;
    
    /** Async task for checking the status of the cache and fixing its records if needed */
    private CacheStatusTask cacheTask;
    
    // Media controls indicators
    private boolean blinkVisible = false;
    /**
     * Tick callback for the paused-state flash: each run flips currentTimeView between visible and
     * invisible. Paused broadcasts start the timer; Preparing, Stopped, Playing and onStop stop it
     * and force the view visible, so the time never stays hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Toggle for the next tick; the view's state set above always lags this flag by
                // one step.
                blinkVisible = blinkVisible == false ? true : false;
            }
        }
    });
    
    // Variables used to store the metadata for the track info overlay
    boolean showingTrackInfo;   // true when the track info dialog is visible
    /**
     * Track info strings shown by dialog 2; filled by fillTrackInfo, saved in onSaveInstanceState
     * and restored in onCreate, so the dialog can be rebuilt after rotation without fetching
     * again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description area, captured only while dialog 2 is showing and
     * reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Background task reading metadata for dialog 3; cancelled when that dialog is cancelled or
     * the activity is destroyed, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being read; set before showDialog(3) and saved as a parcelable, so a
     * fetch interrupted by recreation is started again and onCreate skips the one-day cache age
     * limit.
     */
    AudioItem pendingTrackItem;
    /**
     * A URL equal to this value is treated by isNewHtml as not worth fetching metadata for;
     * volatile so a write from another thread is visible to the main thread at once.
     */
    volatile String lastBadHtml;
    
    /**
     * Created during construction on the main thread, so its posts run on the UI thread;
     * onTrackInfoReady and the fallback paths use it to touch dialogs safely.
     */
    private final Handler handler = new Handler();
    
    /**
     * Screen rotation captured in onCreate from the default display; stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;
    
    // Broadcast Receiver that will receive status messages sent by the audio service
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Reacts to status broadcasts from the audio service and keeps the title, time, seek bar
         * and buttons in step with playback.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are dropped unless the service is playing this activity's playlist, so
            // playback of another list never drives these controls; this also covers the time
            // before the service is bound.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.Velmerel.Velmerel.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.Velmerel.Velmerel.extra.STATE");
                intent.getIntExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
                // A broadcast with a missing or unknown state name is ignored.
                AudioService.PlaybackState state = AudioService.PlaybackState.of(stateName);
                if (state == null) {
                    return;
                }
                switch (state) {
                // Preparing a new track: show its title, swap to the pause button and reset the
                // seek bar and time, because the previous track's position no longer applies.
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
                    setCurrentTime("0:00");
                    break;
                // seekBar is null after onStop, and a Stopped broadcast can arrive before
                // updateSeekBar has run again, so the view is looked up here first.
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
                    // The title is cleared when playback stops, except when it already reads the
                    // no-track text, which is kept as the visible message.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    // updateSeekBar re-reads duration and position and starts the one-second
                    // progress polling, which is what moves the bar during playback.
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    // While paused the current time flashes through the blinker until another
                    // state stops it.
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                default:
                    break;
                }
                // Rows are redrawn after every state change so the adapter can show the new state
                // on the current track; recyclerView is set in onCreate and assumed non-null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same unit as the seek bar maximum, which
                    // updateSeekBar sets from getDuration, so it can be applied to the bar
                    // directly.
                    int position = intent.getIntExtra("com.Velmerel.Velmerel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.Velmerel.Velmerel.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track message; a real text is blanked
                // while the service is stopped unless the title already shows that message, which
                // matches the Stopped branch above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.Velmerel.Velmerel.broadcast.ERROR".equals(action)) {
                // The service's error text replaces the title; a broadcast without a message
                // changes nothing.
                String description = intent.getStringExtra("com.Velmerel.Velmerel.extra.ERROR_MESSAGE");
                if (description != null) {
                    setTrackTitle(description);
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
     * Registered in onStart for the ringtone service's result and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Velmerel.Velmerel.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Receives the results of requestPlaylistLoad and expandPlaylist; the finished playlist
         * itself is read from the manager's static current playlist, not from the intent.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.Velmerel.Velmerel.Audio243841.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // resumePlayback is true only when a service is bound and it has no playlist or
                // one that matches the current list, for example a service still playing this list
                // before the reload; with no service it stays false.
                boolean resumePlayback = false;
                if (audioService != null) {
                    boolean mismatch = audioService.getPlaylist() != null &&
                            !audioService.getPlaylist().isSameAs(playlist);
                    resumePlayback = !mismatch;
                }
                // Repeat and shuffle are taken from preferences and written over the loaded
                // playlist's values, so a saved file cannot override the user's last choice.
                Playlist.RepeatMode loadRepeat = loadRepeatMode();
                Playlist.ShuffleMode loadShuffle = loadShuffleMode();
                Playlist loadedPlaylist = Audio243841_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadRepeat;
                    playlist.shuffleMode = loadShuffle;
                    // The order matters: the service gets the new list first so its current track
                    // is carried over, then the list is shown, then it is saved so the manager's
                    // file matches what is displayed.
                    attachPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();
                    // resumePlayback implies audioService was non-null when computed, so it can be
                    // used without another check.
                    if (resumePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A reload while paused restarts the time flash, since refreshing the list
                    // does not send a Paused broadcast.
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.Velmerel.Velmerel.Audio243841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays; the manager
                // answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.Velmerel.Velmerel.Audio243841.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except that nothing is saved here, because
                // expandPlaylist asks the manager to save after expanding.
                boolean resumePlayback = false;
                if (audioService != null) {
                    boolean mismatch = audioService.getPlaylist() != null &&
                            !audioService.getPlaylist().isSameAs(playlist);
                    resumePlayback = !mismatch;
                }
                Playlist.RepeatMode existingRepeat = loadRepeatMode();
                Playlist.ShuffleMode existingShuffle = loadShuffleMode();
                
                Playlist expandedPlaylist = Audio243841_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = existingRepeat;
                    playlist.shuffleMode = existingShuffle;
                    attachPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (resumePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner started by expandPlaylist is hidden whether or not a playlist came
                // back.
                hideRefreshSpinner();
            } else if ("com.Velmerel.Velmerel.Audio243841.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra holds the name of a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other text. Only ERROR_EXPANDING needs action,
                // ending the spinner.
                String status = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        hideRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the disk and with the audio service on a
     * background thread; doInBackground returns true when any record changed, and onPostExecute
     * then redraws the list. The activity field must be set before execute, as cacheConnection
     * does.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio243841 activity;
        
        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean didUpdateList = false;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Queued downloads are only started when NetworkState allows downloading.
                boolean allowDownloads = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays a different list, currentItem is AudioItem.empty(),
                    // so no row of this list is matched as the active one below.
                    boolean inPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = inPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        // Checked on every track so that cancel(true) from onStop ends the scan
                        // early.
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean itemActive = item.isSameAs(currentItem);
                            boolean cacheChanged = false;
                            if (activity.cacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                                // An item stays marked available only while its file exists on
                                // disk.
                                if (cacheItem.available) {
                                    boolean hasOffline = activity.hasCachedFile(itemUrl);
                                    if (!hasOffline) {
                                        activity.cacheService.setItemAvailable(itemUrl, false);
                                        cacheChanged = true;
                                    }
                                }
                                CacheItem.CacheState itemStatus = cacheItem.state;
                                // A queued item is downloaded again only for cacheable tracks that
                                // are not live streams, because a live stream has no fixed file to
                                // store.
                                if (allowDownloads && itemStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.stream.isLive()) {
                                        activity.cacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if ((itemStatus == CacheItem.CacheState.PLAYING ||
                                            itemStatus == CacheItem.CacheState.STREAMING) &&
                                        !(inPlaylist && itemActive)) {
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The active track's record is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; any other state writes
                            // nothing.
                            if (inPlaylist && itemActive) {
                                CacheItem.CacheState stateToSave = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        stateToSave = CacheItem.CacheState.STREAMING;
                                    } else {
                                        stateToSave = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    stateToSave = CacheItem.CacheState.PAUSED;
                                }
                                if (stateToSave != null) {
                                    activity.cacheService.setItemStatus(itemUrl, stateToSave);
                                    cacheChanged = true;
                                }
                            }
                            if (cacheChanged) {
                                didUpdateList = true;
                            }
                        }
                    }
                } else {
                    // No audio service is bound, so only the file availability check is made.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            boolean cacheChanged = false;
                            String itemUrl = item.uri;
                            if (activity.cacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                                if (cacheItem.available) {
                                    boolean hasOffline = activity.hasCachedFile(itemUrl);
                                    if (!hasOffline) {
                                        activity.cacheService.setItemAvailable(itemUrl, false);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            if (cacheChanged) {
                                didUpdateList = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed to match the AsyncTask result type.
            return new Boolean(didUpdateList);
        }
        
        @Override
        protected void onCancelled()
        {
        }
        
        @Override
        protected void onPostExecute(Boolean result)
        {
            // A cancelled task never touches the views; the list is redrawn only when a record
            // changed.
            if (!isCancelled() && result.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Polls the service once a second while it is playing; it reschedules itself only when
     * isPlaying is true, so pausing or stopping ends the loop on its next run.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 marks an unknown position; the time text then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is a ServiceBinder whose serviceReference yields the AudioService
            // instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // Joining a session that is already paused starts the time flash at once, since no
            // Paused broadcast will come.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this list without starting
                // playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A play request made before the service was bound starts the first track now.
                if (resumePending) {
                    playTrackAt(0);
                    resumePending = false;
                }
            }
            // Indicators are refreshed from preferences after every connection.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference and callers still check
            // it for null.
            serviceBound = false;
        }
    };
    
    private boolean cacheBound;
    
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Every connection selects this activity's cache record file and starts a fresh
            // reconciliation.
            cacheService.selectCache("Audio243841_cache.dat");
            cacheTask = new CacheStatusTask();
            cacheTask.activity = Audio243841.this;
            cacheTask.execute();
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // expandTask is dropped together with the connection.
            expandTask = null;
        }
    };
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio243841_activity_title);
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
        // Reachability of the parent screen is decided by the shared checker under the "material"
        // key.
        return sParentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used by requestWriteSettingsThen. The screen returns no answer,
        // so the permission is checked again; on success the request continues to the storage
        // permission step, otherwise the pending request is dropped.
        if (requestCode == 50) {
            // Returned from ACTION_MANAGE_WRITE_SETTINGS
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingPermissionType != -1
                    && pendingTrackIndex != -1) {
                    ensureStoragePermissionThenSet(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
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
        // Buttons act only through the audio service; with no bound service, play, pause and stop
        // do nothing.
        if (view == null) return;
        switch (view.getId()) {
        case R.id.play:
            if (audioService != null) {
                // Play always hands the current playlist to the service first, and starts at the
                // playlist's current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.pause:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.prev:
            // With this list playing, next and previous go through the service; otherwise only the
            // playlist's own cursor moves and the rows are redrawn, so the selection changes
            // without starting playback.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else  if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.next:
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
            break;
        case R.id.indicator_shuffle:
            // The toggle reads the saved mode rather than the playlist's field, so it follows the
            // preference written by setPlaylistMode.
            Playlist.ShuffleMode mode = loadShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;
        case R.id.indicator_repeat:
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step in a
            // toast.
            Playlist.RepeatMode repeatMode = loadRepeatMode();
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
            break;
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemIndex)
    {
        // The menu group id names the action and the item id carries the track index, which
        // onContextItemSelected reads back with getItemId; an invalid index produces an empty
        // menu.
        if (playlist == null || !playlist.isValidIndex(itemIndex)) return;
        AudioItem item = playlist.getItem(itemIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs a device with phone service, which setTrackAs checks again
        // before acting.
        boolean hasTelephony = hasTelephony();
        if (ringtoneMenuEnabled && hasTelephony) {
            menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
        // Download, cancel and delete entries appear only for cacheable tracks that are not live
        // streams.
        if (item != null && item.isCacheable() && !item.stream.isLive()) {
            menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
            menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the track index set in onCreateContextMenu; -1 is left to the superclass.
        int trackIndex = menuItem.getItemId();
        boolean handled = false;
        if (trackIndex != -1) {
            handled = true;
            boolean canWriteSettings;
            switch (menuItem.getGroupId()) {
            // Groups 1 to 3 set the track as ringtone, notification or alarm sound. The
            // write-settings permission comes first, then storage; the group number is passed on
            // as the pending type.
            case 1:
                if (ringtoneMenuEnabled) {
                    canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        ensureStoragePermissionThenSet(1, trackIndex);
                    } else {
                        requestWriteSettingsThen(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        ensureStoragePermissionThenSet(2, trackIndex);
                    } else {
                        requestWriteSettingsThen(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        ensureStoragePermissionThenSet(3, trackIndex);
                    } else {
                        requestWriteSettingsThen(3, trackIndex);
                    }
                }
                break;
            case 4:
                Intent intent = null;
                String title = null;
                // Example: a track "Song" by "A" gives the describeTrack text; if that text came
                // back empty, a generic listening message is shared instead.
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            title = describeTrack(item);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, ColorResolver.resolve(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            case 11:
                // Downloads through the bound cache service, or, when it is not bound, by starting
                // it with a DOWNLOAD intent carrying the URL; this group requests autoplay, group
                // 12 does not.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isCacheable() && !item.stream.isLive()) {
                        if (cacheService != null) {
                            String url = item.uri;
                            cacheService.downloadItem(url, false, true);
                        } else {
                            String url = item.uri;
                            Intent intent2 = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                AudioCacheService.class);
                            intent2.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", url);
                            intent2.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", true);
                            startService(intent2);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isCacheable() && !item.stream.isLive()) {
                        if (cacheService != null) {
                            String url = item.uri;
                            cacheService.downloadItem(url, false, false);
                        } else {
                            String url = item.uri;
                            Intent intent2 = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                AudioCacheService.class);
                            intent2.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", url);
                            intent2.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", false);
                            startService(intent2);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String url = item.uri;
                        cacheService.cancelDownload(url);
                    }
                }
                break;
            case 14:
            {
                playTrackAt(trackIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 15:
            {
                playTrackAt(trackIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16:
                // Pause and stop act only when the chosen track is the current track of the list
                // the service is playing.
                if (audioService != null && playlist != null) {
                    boolean selectedActive = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    if (selectedActive) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent2);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean selectedActive = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    if (selectedActive) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent2);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    // For the playing track the service seeks to the start and the cache record
                    // size is set to 0; for any other track only the size is reset. The rows are
                    // redrawn only if something changed.
                    boolean selectedActive = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    boolean selectedChanged = false;
                    if (selectedActive) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        }
                        selectedChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        selectedChanged = true;
                    }
                    if (selectedChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy through the bound service or by starting it with a
                // DELETE intent.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (cacheService != null) {
                            String url = item.uri;
                            cacheService.deleteItem(url);
                        } else {
                            String url = item.uri;
                            Intent intent2 = new Intent("com.Velmerel.Velmerel.AudioCache.action.DELETE", null, getApplicationContext(),
                                AudioCacheService.class);
                            intent2.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", url);
                            startService(intent2);
                        }
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        item.stream.isLive();
                        // The track is stored before showDialog(3) because onPrepareDialog reads
                        // pendingTrackItem to start the fetch.
                        pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;
            default:
                handled = false;
                break;
            }
        }
        if (!handled) {
            // Any choice this method does not handle goes to the superclass.
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio243841_activity_title);
        
        // Inflate the media controls view stub
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        // The controls are inflated into the stub; NO_ID lets the inflated root keep the id from
        // its own layout, which onToolbarSwatchReady looks up.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            View controls = viewStub.inflate();
            if (controls == null) {
                // Inflation failed
                viewStub.setVisibility(View.GONE);
            }
        }
        
        // Each control is wired only if the inflated layout contains it.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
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
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the receivers, onClick and playTrackAt use
        // recyclerView without null checks.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorResolver.resolve(this);
        }
        boolean needTrackInfo = false;

        // Restore fields after an instance change, such as an orientation change
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needTrackInfo = true;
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
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Nothing asks for the first track to start automatically on creation.
        resumePending = false;
        
        // A new load or build starts only when the playlist manager is not already loading;
        // otherwise its broadcast will deliver the result.
        if (!Audio243841_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio243841_track_types, R.array.Audio243841_track_files);
            if (playlistExpandable) {
                // Load the saved playlist
                needRefreshAction = true;
                long maxAge;
                // Example: with track info pending or showing the age limit is 0, otherwise
                // 86,400,000 ms, which is 24 hours; the limit goes to the manager with the load
                // request.
                if (showingTrackInfo || needTrackInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = 86400000L;
                }
                requestPlaylistLoad(maxAge);
            } else {
                // Create playlist from resources
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // Lists that need no expansion are built here from the four resource arrays and
                // shown at once, with modes from preferences.
                playlistBuilder.key = "Audio243841/playlist_723709_591227_243841";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this, R.array.Audio243841_track_files, R.array.Audio243841_track_titles,
                        R.array.Audio243841_track_descriptions, R.array.Audio243841_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flag and refresh action
            // are recomputed; after recreation they come from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio243841_track_types, R.array.Audio243841_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If a playlist is being expanded start the progress spinner
            if (Audio243841_PlaylistManager.isExpanding(this)) {
                // The spinner stays up for an expansion already in progress.
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this activity is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        // -1 means no swatch text color is known yet, so theme colors are used.
        applyToolbarColors(-1);
    }
    
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // -1 means no swatch color; the controls background keeps its color, but the tints are
        // still reapplied.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }
    
    /** Called to create dialogs.
     *  
     *  @param dialogId ID of the dialog being accessed. */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        // Dialog 2 shows track info and dialog 3 is the progress dialog shown while it is read.
        // Both are created once and reused until removeDialog, so onPrepareDialog fills them every
        // time they are shown.
        Dialog dialog = null;
        LayoutInflater inflater;
        switch (dialogId) {
        case 2:
            inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int id) {
                    // Clearing the flag on OK or cancel keeps the dialog from reopening after the
                    // next recreation.
                    showingTrackInfo = false;
                }})
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }})
            .create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling stops the fetch and removes the dialog so it is created again
                    // next time; with no task running the dialog just closes.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(dialogId);
            break;
        }
        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // The share action is pinned to the toolbar with its icon, or removed when hidden.
        if (shareMenuVisible) {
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
        // The refresh action stays only for expandable playlists; a spinner asked for before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass receives the inflater and the menu to finish its own items.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A running fetch is cancelled so it cannot call back into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // This entry only reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        case R.id.refresh:
        {
            // The scroll position is saved before rebuilding so refreshList can restore it.
            savePosition();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        // The shuffle entries leave handled false, so the item also reaches the superclass.
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            // Repeat entries are taken only while a playlist exists.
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
        case R.id.share:
        {
            String msg = "";
            // The message prefers the service's now-playing text, adding the URL for remote
            // tracks. Example: title "Song" on a remote item gives the listening text for "Song",
            // a space and the URL.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, title);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item2.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                msg = describeTrack(playlist.getCurrentItem());
            }
            if (msg.length() == 0) {
                msg = getString(R.string.listening_to, ColorResolver.resolve(this, accentColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(intent);
            handled = true;
            break;
        }
        }
        if (handled == false) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        
        // Scroll position, player state and current track are saved each time the activity leaves
        // the foreground.
        savePosition();
        retainingConfig = false;
    }
    
    /** This method is called when a prepared dialog is displayed.
     *  
     *  @param id Identifies the dialog being displayed.
     *  @param dialog The dialog being shown. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // The dialogs are reused, so their content is refreshed here on every display.
        super.onPrepareDialog(id, dialog);
        
        if (id == 2) {
            // Each section's heading, divider and text are shown together for a non-empty value
            // and hidden together otherwise, so no empty heading remains.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        String unknownTitle = getString(R.string.track_has_no_title);
                        titleText.setText(unknownTitle);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's views are laid
                            // out, when scrollTo can take effect.
                            scrollView.post(new Runnable() {
                                @Override public final void run() {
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
            // Start reading the track info on a background thread; the listener shows the result
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams get station metadata unless their URL is the one recorded in
                // lastBadHtml; then the dialog opens with the item's own fields only.
                if (item.stream.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataFetchTask.LoadListener listener = new Audio243841MetadataListener(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        onTrackInfoReady(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoListener listener = new Audio243841TrackInfoListener(this, item);
                    // Bundled assets are opened from the playlist folder when one is set, for
                    // example folder "a" and asset "b.mp3" open "a/b.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(listener);
                        trackInfoTask = infoTask;
                        try {
                            String assetPath = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetPath : assetPath;
                            infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task is dropped and a fallback is
                            // posted to the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio243841TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        // Remote or file
                        FileInfoTask infoTask = new FileInfoTask(listener);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending track, an error runnable is posted instead of starting a fetch.
                if (handler != null) {
                    handler.post(new Audio243841TrackInfoError(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The shuffle submenu checks the entry matching the saved mode.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu sub = shuffleMenuItem.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int stringId = R.id.shuffle_mode_off;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    stringId = R.id.shuffle_mode_off;
                } else {
                    stringId = R.id.shuffle_mode_on;
                }
                MenuItem item = sub.findItem(stringId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // The repeat submenu checks the entry matching the saved mode, defaulting to the off
        // entry.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu sub = repeatMenuItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int stringId = R.id.repeat_mode_off;
                if (repeatMode == Playlist.RepeatMode.OFF) {
                    stringId = R.id.repeat_mode_off;
                } else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                    stringId = R.id.repeat_mode_single;
                } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                    stringId = R.id.repeat_mode_all;
                }
                MenuItem item = sub.findItem(stringId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the ringtone type used in ensureStoragePermissionThenSet; the track
        // is set only if the permission was granted.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared for every outcome, granted or not.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an expanded list is expanded again
        // and a saved one is reloaded with a one-day age limit.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio243841_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final int ONE_DAY = 86400000;
                requestPlaylistLoad(ONE_DAY);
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
        // Marks a configuration change in progress; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The keys here must match those read in onCreate.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is only captured while the track info dialog is open.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroller != null) {
                trackInfoScrollY = trackInfoScroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    @Override
    protected void onStart()
    {
        super.onStart();
        
        streamType = PodcastPreferences.getPlayerType(this);
        
        // The audio service is bound once per start; bindRequested covers the gap before
        // onServiceConnected.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action and player type 0 go with the bind intent.
            Intent intent = new Intent("com.Velmerel.Velmerel.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.Velmerel.Velmerel.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if not already registered; onStop unregisters it.
        if (audioReceiver == null) {
            IntentFilter bfilter = new IntentFilter("com.Velmerel.Velmerel.broadcast.STATE_CHANGED");
            bfilter.addAction("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            bfilter.addAction("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED");
            bfilter.addAction("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED");
            bfilter.addAction("com.Velmerel.Velmerel.broadcast.ERROR");
            bfilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, bfilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter bfilter = new IntentFilter("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET");
            bfilter.addAction("com.Velmerel.Velmerel.SetRingtoneService.ERROR");
            bfilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, bfilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter bfilter = new IntentFilter("com.Velmerel.Velmerel.Audio243841.PlaylistManager.broadcast.PLAYLIST_LOADED");
            bfilter.addAction("com.Velmerel.Velmerel.Audio243841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            bfilter.addAction("com.Velmerel.Velmerel.Audio243841.PlaylistManager.broadcast.PLAYLIST_SAVED");
            bfilter.addAction("com.Velmerel.Velmerel.Audio243841.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            bfilter.addAction("com.Velmerel.Velmerel.Audio243841.PlaylistManager.broadcast.ERROR");
            bfilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, bfilter);
            }
        }
        // The seek bar is refreshed at once, and again when the service connects.
        updateSeekBar();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        
        // Expandable playlists are saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio243841_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        
        // The reconciliation task is cancelled before unbinding so it stops touching the cache
        // service.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both flags so onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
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
        // Views are released so the next lookups find them again; the spinner is hidden because
        // the menu may be rebuilt.
        titleView = null;
        
        seekBar = null;
        hideRefreshSpinner();
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    // Returns a description of the specified track.
    private String describeTrack(AudioItem item)
    {
        // Example: title "Song", artist "A", album empty, year "1999" gives "Song (A, 1999)",
        // followed by a space and the URL for remote tracks. A track with no title is described by
        // its URL alone; the result is wrapped in the listening_to string.
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean useArtist = artist != null && artist.length() > 0;
                boolean useAlbum = album != null && album.length() > 0;
                boolean useYear = year != null && year.length() > 0;
                message = title;
                if (useArtist || useAlbum || useYear) {
                    message += " (";
                    if (useArtist) {
                        message += artist;
                        if (useAlbum) {
                            message += ", " + album;
                        }
                        if (useYear) {
                            message += ", " + year;
                        }
                    } else if (useAlbum) {
                        message += album;
                        if (useYear) {
                            message += ", " + year;
                        }
                    } else if (useYear) {
                        message += year;
                    }
                    message += ")";
                }
                if (item.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    message = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }
    
    /** Sets the track as ringtone (1), notification sound (2) or alarm sound (3), asking for the storage permission
     *  first if it is missing. */
    private void ensureStoragePermissionThenSet(int type, int index)
    {
        // The type doubles as the permission request code, which onRequestPermissionsResult maps
        // back to a ringtone type.
        pendingPermissionType = type;
        pendingTrackIndex = index;
        boolean needRequest = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED;
        if (needRequest) {
            // If the user refused before, a confirmation explains the request first; any answer
            // other than OK clears the pending request.
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (shouldShow) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Responds to Yes button press
                            ActivityCompat.requestPermissions(Audio243841.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                            break;
                        default:
                            // Responds to No button press or to the navigation back button
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio243841.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Permission is already available
            switch (type) {
            case 1:
                setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAs(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Opens the system screen for granting this package the write-settings permission; the answer
     * comes back to onActivityResult with request code 50.
     */
    private void requestWriteSettingsThen(int type, int index)
    {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Responds to Yes button press
                    Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    grantIntent.setData(Uri.parse("package:" + "com.Velmerel.Velmerel"));
                    startActivityForResult(grantIntent, 50);
                    break;
                default:
                    // Responds to No button press or to the navigation back button
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Asks the playlist manager to load the saved JSON file with the given age limit in
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.Velmerel.Velmerel.Audio243841.PlaylistManager.action.LOAD", null, this, Audio243841_PlaylistManager.class);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243841_playlist.json");
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying this list's key and modes, then sends the
     * resource array ids so it can fill that playlist; it saves afterwards and answers with
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.Velmerel.Velmerel.Audio243841.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio243841_PlaylistManager.class);
        
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio243841/playlist_723709_591227_243841";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();
        Audio243841_PlaylistManager.setCurrentPlaylist(builder.build());
        
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243841_track_files);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243841_track_titles);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243841_track_descriptions);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243841_track_types);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243841_playlist.json");
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Returns "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps a RingtoneManager type to its user-facing name; any other value throws
     * IllegalArgumentException.
     */
    private String typeName(int type)
    {
        String typeName;
        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }
    
    /**
     * True only while the service plays a list matching this activity's playlist; false with no
     * service or no playlist.
     */
    private boolean isPlaylistActive()
    {
        if (audioService == null) {
            return false;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        return (playlist != null && playlist.isSameAs(servicePlaylist));
    }
    
    // True if the cached copy of the track exists on disk
    private boolean hasCachedFile(String url)
    {
        // False for a null or empty URL and when no cache service is bound.
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getItemFilePath(url)).exists();
    }
    
    // Hands the playlist to the audio service, keeping the service's current track if it plays from the same list
    private void attachPlaylistToService(Playlist newPlaylist)
    {
        // Traces: with no service playlist the new list is installed as is. If the service list
        // matches the old one exactly, the index search is skipped. If it is a different list, the
        // method returns without attaching. Otherwise the playing track's index is found in the
        // new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service index is used only if it points at the item actually playing.
                    // Example: service index 3 but that track now sits at 5 in the reloaded list;
                    // indexOf or indexOfUri gives 5 and the new list is set to 5.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state before being handed over.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    
    // Fills the track info fields from the item and the stream metadata
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        // With metadata the title becomes the track title, a blank line and the current song, and
        // the station lines report status, listeners, peak, maximum and bitrate, joined by the
        // platform line separator.
        if (info != null && info != ShoutcastInfo.empty()) {
            String s = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + s + s + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + s +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + s +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + s +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + s +
                    getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared so values from an earlier track never show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    
    // Called when the track info has been read; shows the track info dialog
    void onTrackInfoReady(final AudioItem item, final ShoutcastInfo info)
    {
        // The dialog work is posted to the handler so it runs on the UI thread, closing the
        // progress dialog before the info dialog opens at the top.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    
    private void setTrackAs(int index, int type)
    {
        // Setting a track needs mounted external storage, a valid non-live item and, for
        // ringtones, phone service; each failure shows a toast naming the sound type.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.stream.isLive()) {
                    String msg = getString(R.string.unable_to_set_live_stream, typeName(type));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                } else {
                    boolean hasTelephony = hasTelephony();
                    if (hasTelephony || type != RingtoneManager.TYPE_RINGTONE) {
                        // The actual work is done by SetRingtoneService, which gets the item, the
                        // playlist folder and the type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    
    private void setTrackTitle(String value)
    {
        // The text is kept in statusText so it survives recreation and the Stopped checks can
        // compare it.
        statusText = value;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(value);
        }
    }

    private void setCurrentTime(String value)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTime(String value)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    private void playTrackAt(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // The title view is reset so the next title update finds it again.
                titleView = null;
                // If the service is not bound yet, it is bound with the same play intent;
                // otherwise the seek bar is refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }
    
    @Override
    public void onItemClick(int index)
    {
        // Negative indexes are ignored.
        if (index >= 0) {
            playTrackAt(index);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistActive()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the duration, so positions from the service and the user map
                    // directly; a missing position shows 0 and a missing duration 0:00.
                    seekBar.setMax(audioService.getDuration());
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
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Progress polling starts only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while this list is the one playing;
                        // programmatic updates just move the bar.
                        if (!fromUser) {
                            return;
                        }
                        if (audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Shuffle keeps its icon and takes the active tint; sequential resets the icon and takes the
     * inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
            case SHUFFLE:
                shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; OFF and ALL_TRACKS use the plain icon, told apart by
     * their tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Shuffle the service playlist unless it is the same as this one
            boolean shuffle = true;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    shuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service, playlist, indicator and preference all receive the new mode; the toast is
        // skipped for an empty or null message.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons, telling them apart by the which argument; dismissing
        // the dialog calls the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    
    private void updatePlayPauseButtons(boolean playing)
    {
        // Playing counts only when this list is active; exactly one of play and pause is visible.
        playing = playing && isPlaylistActive();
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
    
    private boolean isNewHtml(String url)
    {
        // False for a null URL or the one stored in lastBadHtml.
        return url != null && !url.equals(lastBadHtml);
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        // The saved name defaults to SEQUENTIAL; a stored name that matches no constant makes
        // valueOf throw. The fallback chain runs only if preferences are unavailable.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String defaultName = Playlist.ShuffleMode.SEQUENTIAL.name();
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", defaultName));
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

    private Playlist.RepeatMode loadRepeatMode()
    {
        // Same lookup for repeat, defaulting to OFF.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String defaultName = Playlist.RepeatMode.OFF.name();
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", defaultName));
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

    /** Shows the specified message in a Toast. */
    private void showToast(String msg)
    {
        // Empty or null messages show nothing.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int swatchTextColor)
    {
        // -1 means no swatch, so the active color comes from the toolbar theme's text color; the
        // inactive color is derived from it by ThemeUtils.
        if (swatchTextColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(Audio243841.this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Audio243841.this, toolbarThemeId));
            }
        } else {
            activeColor = swatchTextColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(Audio243841.this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(Audio243841.this, toolbarThemeId), activeColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator tint them by mode later.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }
    
    private boolean canWriteSettings()
    {
        boolean canWriteSettings;
        // Before API level 23 write-settings access needs no runtime grant, so it counts as
        // granted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }
    
    private boolean hasTelephony()
    {
        // 0 is TelephonyManager.PHONE_TYPE_NONE; with no manager returned, phone service is
        // assumed.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != 0;
    }

    private void showRefreshSpinner() {
        // Before the menu exists the request is stored and started by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    void hideRefreshSpinner() {
        // The pending spinner request is cleared too.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void savePosition()
    {
        // The first fully visible row is saved, or 0 when none is fully visible, together with
        // player state and current track; these go to the activity's own preferences, separate
        // from the mode preferences.
        int index = -1;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
        }
        if (index != -1) {
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    void refreshList()
    {
        // The adapter is created once and updated afterwards; the saved scroll position is then
        // restored.
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio243841);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
                if (adapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // A pending resume starts the first track if the service is stopped, or paused on
            // another list.
            if (resumePending && playlist != null && audioService != null) {
                boolean servicePlaylistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !servicePlaylistMatches) {
                    playTrackAt(0);
                }
                resumePending = false;
            }
        }
    }

    private void savePlaylist()
    {
        // The playlist is published to the manager's static holder before the SAVE request, since
        // the intent carries only the file name.
        Intent saveIntent = new Intent("com.Velmerel.Velmerel.Audio243841.PlaylistManager.action.SAVE", null, this, Audio243841_PlaylistManager.class);
        saveIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243841_playlist.json");
        Audio243841_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
}
