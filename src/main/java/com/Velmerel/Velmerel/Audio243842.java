/*
 * Shows one playlist of audio tracks in a RecyclerView above play, pause, seek, shuffle and repeat
 * controls. Playback is driven by intents sent to AudioService, and the activity also binds to
 * that service to read position, state and its playlist. A second bound service,
 * AudioCacheService, tracks downloaded copies of tracks, and CacheUpdateTask reconciles its
 * entries with the files on disk and with what is playing. The playlist is either built at once
 * from resource arrays or, when those arrays make it expandable, loaded, expanded and saved
 * through Audio243842_PlaylistManager, whose results come back as broadcasts to
 * PlaylistManagerReceiver and are passed to the service by syncServicePlaylist. onStart binds both
 * services and registers the three receivers, and onStop saves, cancels the cache task, unbinds
 * and unregisters, so the receivers only hear broadcasts between those two calls.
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
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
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

public class Audio243842 extends AndromoActivity implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids for the managed dialogs that showDialog, onCreateDialog and onPrepareDialog share. They
     * live in a separate id space from the context-menu groups, so DIALOG_SHOW_TRACK_INFO and
     * SET_NOTIFICATION_SOUND can both be 2 without clashing.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups; the first three double as permission request codes.
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 3;
    /**
     * Each context-menu item uses one of these values as its group id and the track's playlist
     * index as its item id. onContextItemSelected switches on the group to pick the action.
     */
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_MANAGE = 6;
    /**
     * The download groups ask AudioCacheService for a copy of the track. AUTOSTART and
     * NO_AUTOSTART differ only in the autoplay flag sent with the request.
     */
    private static final int DOWNLOAD_AUTOSTART = 11;
    private static final int DOWNLOAD_NO_AUTOSTART = 12;
    private static final int DOWNLOAD_CANCEL = 13;
    private static final int PLAY_FILE = 14;
    private static final int PLAY_STREAM = 15;
    private static final int PAUSE_TRACK = 16;
    private static final int STOP_TRACK = 17;
    private static final int RESET_TRACK = 18;
    private static final int DELETE_CACHED = 19;

    // Ringtone types passed to SetRingtoneService.
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    /**
     * The ringtone types are 1, 2 and 4, while the matching menu groups are 1, 2 and 3.
     * checkStoragePermission and onRequestPermissionsResult therefore translate each group with a
     * switch instead of passing it on; for example SET_ALARM_SOUND (3) becomes
     * RINGTONE_TYPE_ALARM_SOUND (4).
     */
    private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

    /**
     * Request code for startActivityForResult to the system write-settings screen. It lies outside
     * 1 to 3, so onActivityResult can tell it apart from the runtime-permission request codes.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms. It is sent to the playlist manager as the
     * maximum age on a fresh onCreate and on onRestart; onCreate sends 0 instead while it is
     * restoring a track-info dialog.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Starting value of iconColor and tintColor. applyToolbarColor replaces it; iconColor keeps it
     * only when that method gets -1 and the theme has no toolbar_theme attribute.
     */
    private static final int COLOR_UNSET = -536870913;

    /**
     * Name of the cache that cacheConnection selects in AudioCacheService once bound.
     * PLAYLIST_FILE names the file the playlist manager loads, expands into and saves, and
     * PLAYLIST_KEY is set on every playlist this class builds.
     */
    public static final String FILENAME = "Audio243842_cache.dat";
    public static final String PLAYLIST_FILE = "Audio243842_playlist.json";
    public static final String PLAYLIST_KEY = "Audio243842/playlist_723709_591227_243842";

    /**
     * Shared-preferences file that holds the shuffle and repeat modes under PLAYLIST_MODE and
     * REPEAT_MODE. The list scroll position and player state go to getPreferences instead, which
     * is the activity's own file.
     */
    private static final String PREFS_AUDIO_ACTIVITY = "com.Velmerel.Velmerel.AudioActivity";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the status line,
     * the track-info dialog content and the refresh-action flags survive recreation.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATUS_TEXT = "StatusText";

    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Shared by all instances; isParentReachable is its only caller here.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    private static boolean firstLaunch = true;

    /**
     * Set true when the framework asks for a non-configuration instance, and reset in onPause.
     */
    private boolean retainingInstance;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Records that refresh progress should show once the options menu exists. showRefreshAction
     * sets it while refreshMenuItem is still null, and onCreateOptionsMenu calls showRefreshAction
     * again when it finds the flag set.
     */
    private boolean progressWhenReady;
    /**
     * Last text written to the title line by setTrackTitle. It is saved across recreation and
     * compared with the no_track string to decide whether a stop clears the line.
     */
    private String statusText;
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh item. It is true only when the playlist is
     * expandable; otherwise onCreateOptionsMenu removes the item.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private Toast toast = null;
    private AudioService audioService;
    /**
     * serviceBound is set by playerConnection once connected. serviceStarting is set just before
     * each bindService, so onStart does not bind again while a connection is still pending. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton, pauseButton;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * iconColor marks active controls and the on states of shuffle and repeat. tintColor is
     * derived from it in applyToolbarColor and marks their off states.
     */
    private int iconColor = COLOR_UNSET;
    private int tintColor = COLOR_UNSET;
    boolean showingTrackInfo;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheServiceHandle cacheSession;
    /**
     * Stays -1 until onCreate resolves it. onContextItemSelected and onOptionsItemSelected pass it
     * to ColorResolver when no share text could be built.
     */
    int defaultColor = -1;
    /**
     * Each flag gates one context-menu entry or the share item of the options menu; all start true
     * here.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareItem = true;
    /**
     * Flipped on every blinker tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Flashes the current-time view while playback is paused. It starts on Paused; on the other
     * states and in onStop it is stopped and the view is forced back to visible.
     */
    private BlinkTimer blinker;
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Reposts itself every 1000 ms while the service is playing, keeping the seek bar and time
     * label current; it is built in onCreate.
     */
    private Runnable progressUpdater;

    private Playlist playlist;
    private boolean refreshOnResume;
    private SeekBar seekBar;
    /**
     * Created on the main thread during construction, so runnables posted to it from the
     * track-info listeners run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Started by cacheConnection and cancelled in onStop, so the background pass stops working on
     * the cache once the activity stops.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Carry the chosen action and track index across the permission dialogs, the runtime
     * permission request and the write-settings screen. A value of -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private int toolbarColor;

    /**
     * The inflated track-info layout, kept so onPrepareDialog can fill its views and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The track-info strings and scroll offset make up the dialog's content. They are kept in
     * fields and in the saved bundle, so a recreated dialog shows the same text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched while the progress dialog shows. onPrepareDialog reads
     * it and showTrackInfo clears it.
     */
    AudioItem pendingTrackItem;
    /**
     * The fetch started by onPrepareDialog; the progress dialog's cancel listener and onDestroy
     * both cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile, so a write on one thread is seen by reads on another. hasNewHtml compares stream
     * URIs with it, and it is saved to and restored from the bundle.
     */
    volatile String lastBadHtml;

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the controls, but only while the service is playing
     * this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Without this check, playback of another playlist would move this screen's seek bar
            // and buttons.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.Velmerel.Velmerel.broadcast.STATE_CHANGED".equals(action)) {
                String stateCode = intent.getStringExtra("com.Velmerel.Velmerel.extra.STATE");
                intent.getIntExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
                // A broadcast with a missing or unknown state name is ignored.
                AudioService.PlaybackState state = AudioService.PlaybackState.of(stateCode);
                if (state == null) {
                    return;
                }
                // Preparing and Stopped reset the seek bar and time to 0:00. Playing refreshes
                // everything through updateSeekBar, and Paused starts the time flashing. Every
                // state except Paused ends any flashing with the view visible, because the blinker
                // may have stopped on an invisible tick.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            // The title is taken from the service as soon as preparation starts,
                            // before any position is known.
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
                    case Playing:
                        // updateSeekBar sets the max from the duration and schedules
                        // progressUpdater while playing.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Play replaces pause and the time flashes until another state arrives.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so a broadcast that arrives after a restart looks
                        // it up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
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
                        // Keeps the no_track placeholder but blanks any real title. For example,
                        // statusText "Song A" becomes "", while a statusText equal to the no_track
                        // string stays on screen.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Tell adapter to update its selected item indicator to match playlist's.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra uses the same units as the seek bar's max, which
                // updateSeekBar sets from getDuration. A missing extra reads as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.Velmerel.Velmerel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.Velmerel.Velmerel.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows the no_track placeholder. Real text is blanked when
                // the service is stopped and the line already shows something other than the
                // placeholder, so a stopped player does not keep an old title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                         statusText != null &&
                         !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.Velmerel.Velmerel.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title as it is.
                String errorMessage = intent.getStringExtra("com.Velmerel.Velmerel.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.Velmerel.Velmerel.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies results from Audio243842_PlaylistManager. A loaded or expanded playlist replaces the
     * one on screen, a failed load starts an expansion, and an expansion error ends the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Velmerel.Velmerel.Audio243842.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. The service is moved to the new
                // list only if it has no playlist or is playing the one this activity is about to
                // replace.
                boolean needRestart = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The saved modes are read first and written onto the incoming playlist, so the
                // user's last shuffle and repeat choice wins over whatever the loaded file held.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                // The manager hands the playlist over through a static field. A null there means
                // no playlist, and the broadcast changes nothing on screen.
                Playlist playlistManagerPlaylist = Audio243842_PlaylistManager.getCurrentPlaylist();
                if (playlistManagerPlaylist != null) {
                    playlist = playlistManagerPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // The service gets the new list first; then the adapter is pointed at it, and
                    // the loaded list is written back through savePlaylist.
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // Gives the new list to the service again and restarts it from index 0 when
                    // the service had no list or was on the old one.
                    if (needRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // setupAdapter redraws the list, so the paused flashing is restarted here when
                    // the service is paused on this playlist.
                    if (audioService != null && isPlaylistActive() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.Velmerel.Velmerel.Audio243842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from the resource arrays;
                // the EXPANDED broadcast then delivers it.
                startPlaylistExpand();
            }
            else if ("com.Velmerel.Velmerel.Audio243842.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED but without a save, because startPlaylistExpand
                // already asked the manager to save after expanding.
                boolean needRestart = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist playlistManagerPlaylist = Audio243842_PlaylistManager.getCurrentPlaylist();
                if (playlistManagerPlaylist != null) {
                    playlist = playlistManagerPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a playlist arrived, so the refresh progress ends whenever
                // expansion finishes.
                hideRefreshAction();
            }
            else if ("com.Velmerel.Velmerel.Audio243842.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.Velmerel.Velmerel.Audio243842.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is the name of a PlaylistStatus constant. Only ERROR_EXPANDING
                // has an effect: it ends the refresh progress that startPlaylistExpand began.
                String statusName = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    /**
     * Background pass over the playlist. It marks cached copies unavailable when their file is
     * gone, starts queued downloads when allowed, and sets each entry's playing, streaming, paused
     * or stopped state from AudioService. owner must be set before execute, as cacheConnection
     * does. The Boolean result tells onPostExecute whether anything changed.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio243842 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // Queued entries are downloaded in this pass only when
                // NetworkState.isDownloadAllowed returns true.
                boolean shouldPrefetch = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    // When the service is playing another playlist, currentItem is
                    // AudioItem.empty(), a non-null placeholder, so the isSameAs test below always
                    // has something to compare with.
                    boolean playlistActive = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = playlistActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int n = owner.playlist.size();
                    for (int i = 0; i < n; ++i) {
                        // Checked for each item, so the cancel(true) call in onStop ends the loop
                        // promptly.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.available) {
                                    boolean found = false;
                                    // An available item stays available only while its file
                                    // still exists.
                                    if (owner.cacheService != null &&
                                        uri != null &&
                                        uri.length() > 0) {
                                        String filePath = owner.cacheService.getItemFilePath(uri);
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            found = true;
                                        }
                                    }
                                    if (!found) {
                                        owner.cacheService.setItemAvailable(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued entry is downloaded without autoplay, and only for a
                                // cacheable track that is not a live stream.
                                if (shouldPrefetch && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.stream.isLive()) {
                                        owner.cacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playlistActive || !isCurrentItem) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's state follows the service. Playing and streaming
                            // gives STREAMING, playing but not streaming gives PLAYING, and paused
                            // gives PAUSED; any other state leaves the entry as it is.
                            if (playlistActive) {
                                if (isCurrentItem) {
                                    if (owner.audioService.isPlaying()) {
                                        if (owner.audioService.isStreaming()) {
                                            owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        }
                                        else {
                                            owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (owner.audioService.isPaused()) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Do what we can without AudioService.
                    int n = owner.playlist.size();
                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.available) {
                                    boolean found = false;
                                    if (owner.cacheService != null &&
                                        uri != null &&
                                        uri.length() > 0) {
                                        String filePath = owner.cacheService.getItemFilePath(uri);
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            found = true;
                                        }
                                    }
                                    if (!found) {
                                        owner.cacheService.setItemAvailable(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (owner.playlist != null) {
                    AudioCacheService svc = owner.cacheService;
                }
            }
            // changed is true when at least one setItemAvailable or setItemStatus call was made.
            // It is boxed for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object object) {
            boolean changed = (Boolean)object;
            // Refresh the list when cache states changed.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns "audio_event": "Audio".toLowerCase() gives "audio", and "_event" is appended.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A negative index is ignored; any other index plays that track through playTrack.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one track. Each item's group id is the action and its item id
     * is the track index, which onContextItemSelected reads back. Track info needs a non-null
     * item, the ringtone entry also needs a phone radio, and the download, cancel and delete
     * entries appear only for cacheable tracks that are not live streams. Nothing is added for an
     * invalid index.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_MANAGE, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            boolean canSetRingtone = showRingtoneAction && hasCellularService();
            if (canSetRingtone) {
                menu.add(SET_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationAction) {
                menu.add(SET_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmAction) {
                menu.add(SET_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareAction) {
                int titleResId = R.string.audio_context_menu_share;
                menu.add(CONTEXT_MENU_SHARE, index, Menu.NONE, titleResId);
            }
            if (audioItem != null && audioItem.isCacheable() && !audioItem.stream.isLive()) {
                menu.add(DOWNLOAD_NO_AUTOSTART, index, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(DOWNLOAD_CANCEL, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                menu.add(DELETE_CACHED, index, Menu.NONE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * A single Toast is created lazily and reused, so successive calls update the same toast with
     * new text. Null or empty text shows nothing.
     */
    private void showToast(String text) {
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
     * Runs checks in order: external storage is mounted, a playlist exists, the index is valid and
     * has an item, the item is not a live stream, and for a ringtone the device has a phone radio.
     * Each failure shows a long toast. Only when all checks pass does SetRingtoneService receive
     * the item, the playlist folder and the type.
     */
    private void startSetRingtone(int audioItemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(audioItemIndex)) {
                    item = playlist.getItem(audioItemIndex);
                }
                if (item != null) {
                    if (item.stream.isLive()) {
                        // getRingtoneTypeName throws for any type other than the three constants,
                        // which are the only values its callers here pass.
                        String command = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, command);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Only the ringtone type needs a phone radio; notification and alarm
                        // sounds can be set on devices without one.
                        if (!hasCellularService() &&
                            ringtoneType == RINGTONE_TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            String folder = playlist.folder;
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_FOLDER", folder);
                            intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio243842_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * True only when html is non-null and differs from lastBadHtml. For example, with lastBadHtml
     * null any non-null URI gives true, and a null argument gives false.
     */
    private boolean hasNewHtml(String html) {
        boolean hasNew = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                hasNew = true;
            }
        }
        return hasNew;
    }

    /**
     * Fills the track-info fields and shows the dialog, always on the UI thread through handler,
     * whichever thread calls it. The task and pending item are cleared first, so the progress
     * dialog's cancel listener, which acts only on a non-null task, cannot cancel a fetch that has
     * already finished.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // The progress dialog is removed rather than dismissed, so the next
                        // showDialog(DIALOG_GETTING_TRACK_INFO) creates a new one.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                            String lineSeparator = System.getProperty("line.separator");
                            if (shoutcastInfo.getSongTitle().length() > 0) {
                                // The stream's current song is appended after a blank line. For
                                // example, title "Radio" and song "Tune" give "Radio", two line
                                // separators, then "Tune".
                                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                            } else {
                                trackInfoTitle = audioItem.title;
                            }
                            // Five lines: online or offline status, current and unique listeners,
                            // peak listeners, maximum listeners, then bitrate.
                            trackInfoShoutcast =
                                    new StringBuilder()
                                        .append(shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                        .append(lineSeparator)
                                        .append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners))
                                        .append(lineSeparator)
                                        .append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners))
                                        .append(lineSeparator)
                                        .append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners))
                                        .append(lineSeparator)
                                        .append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate))
                                        .toString();
                        } else {
                            trackInfoTitle = audioItem.title;
                            trackInfoShoutcast = "";
                        }
                        // Artist, album and year are blanked so onPrepareDialog hides their
                        // sections. The scroll offset is reset so a new dialog opens at the top.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_SHOW_TRACK_INFO);
                        hasNewHtml(audioItem.uri);
                    }
                }
            );
        }
    }

    /**
     * SHUFFLE keeps the button's current drawable and colors it iconColor. Every other mode sets
     * the plain shuffle drawable in the dimmer tintColor. Nothing happens when the button is
     * absent from the layout.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default: {
                    Drawable sequentialDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(sequentialDrawable);
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, saves it and may
     * show a toast. The service list is shuffled only when its order differs from the activity's
     * freshly shuffled list; when both fields hold the same object, this stops it being shuffled
     * twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // With no activity playlist there is nothing to compare with, so the service list
                // is always shuffled.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO_ACTIVITY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by constant name, which getShuffleMode reads back with valueOf; commit
                // writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in tintColor. ALL_TRACKS shows the same
     * icon in iconColor, and ONE_TRACK shows the repeat-one icon in iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service receives the mode first, then the activity's playlist, the indicator and the
     * preference. A null or empty toastText shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO_ACTIVITY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Records the action and track as pending. If WRITE_EXTERNAL_STORAGE is already granted, the
     * action runs at once; otherwise the permission is requested, first through a rationale dialog
     * when the system says one should be shown. A granted request continues in
     * onRequestPermissionsResult, which uses the request code to choose the ringtone type.
     */
    private void checkStoragePermission(int requestCode, int audioItemindex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = audioItemindex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String rationale = getString(R.string.file_save_permission_request);
                showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The listener runs after the dialog closes, so it reads the
                                // request code from pendingRequestCode. The code is one of 1 to 3
                                // and comes back in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio243842.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or cancelling the dialog clears the pending pair, so
                                // nothing stays pending.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                                       new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                       requestCode);
            }
        }
        else {
            // Permission already granted: the group code is mapped to its ringtone type and the
            // action runs now. Any other code does nothing, and the pending pair is cleared either
            // way.
            switch (requestCode) {
                case SET_RINGTONE:
                    startSetRingtone(audioItemindex, RINGTONE_TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND:
                    startSetRingtone(audioItemindex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                    break;
                case SET_ALARM_SOUND:
                    startSetRingtone(audioItemindex, RINGTONE_TYPE_ALARM_SOUND);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Always shows the rationale first. OK opens the system screen that grants WRITE_SETTINGS to
     * this package, and the flow resumes in onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS_PERMISSION.
     */
    private void checkWriteSettingsPermission(int requestCode, int audioItemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = audioItemIndex;
        String rationale = getString(R.string.write_settings_permission_request);
        showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Velmerel.Velmerel"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same click listener handles both buttons and tells them apart by the which argument. The
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String rationale,
                                      DialogInterface.OnClickListener onAction,
                                      DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, onAction)
                .setNegativeButton(android.R.string.cancel, onAction)
                .setOnCancelListener(onCancel).create()
                .show();
    }

    /**
     * Codes 1 to 3 are the context-menu groups passed to requestPermissions. A grant runs the
     * matching ringtone type on the saved track, a denial does nothing, and other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                }
                break;
            case SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM_SOUND);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, whichever branch ran.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the write-settings screen, the outcome is decided by calling canWriteSettings
     * again rather than by resultCode. If writing is allowed, the saved action continues to the
     * storage-permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below API 23 there is no per-app write-settings grant to check, so the result is true. From
     * API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * True when the device reports a phone type other than PHONE_TYPE_NONE, and also when no
     * TelephonyManager is returned.
     */
    private boolean hasCellularService() {
        boolean result = true;
        TelephonyManager telecomManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telecomManager != null) {
            result = telecomManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * statusText is updated even when the view is missing, so the saved state still holds the
     * latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The view is looked up once and cached. onStop nulls trackTitleView and seekBar but not this
     * field.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * When both buttons exist, exactly one is visible: pause when playing this activity's
     * playlist, play otherwise. Passing true while another playlist is active still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlaylistActive();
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
     * Expands the refresh item's action view when the menu exists. Before onCreateOptionsMenu has
     * run, it only sets progressWhenReady, so the menu applies the request when it is built.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears progressWhenReady even when there is no menu item, so a deferred request is cancelled
     * too.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Maps a ringtone type to its localized name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = null;
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RINGTONE_TYPE_NOTIFICATION_SOUND:
                name = getString(R.string.notification_sound);
                break;
            case RINGTONE_TYPE_ALARM_SOUND:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Moves the activity playlist to fileIndex. If the adapter has an item there and the service
     * is bound, the service receives this playlist and a play intent with TRACK_INDEX; without a
     * bound service only the index changes. If the service is not yet bound, the same intent is
     * also used to bind, so the seek bar can follow.
     */
    private void playTrack(int fileIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(fileIndex);
        }
        // recyclerView is set in onCreate, so it is non-null here; the adapter may still be null
        // before the playlist first arrives.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem =  adapter != null ? (AudioItem)adapter.getItem(fileIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());
            intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", fileIndex);
            startService(intent);
            // updateSeekBar takes the title from the service only when trackTitleView is null, so
            // nulling it here makes the new track's title appear.
            trackTitleView = null;
            if (!serviceBound) {
                // Bind so the seek bar can follow playback once the service is up.
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Handles the control bar. Play, pause and stop go to the service as intents. Next and
     * previous go to the service when it is playing this playlist and otherwise only move the
     * selection on screen. The shuffle and repeat indicators step through their modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Plays the activity playlist's current index, or 0 when there is no playlist. This
            // playlist is given to the service first, so play acts on the list on screen.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Each tap moves one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
                // ALL_TRACKS back to OFF, with a toast naming the new mode.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index and the group id is the action, as set in
     * onCreateContextMenu. Every group handled here counts as processed even when its flag or a
     * null playlist stops the action, so only unknown groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = false;
        int audioItemIndex = item.getItemId();
        if (audioItemIndex != -1) {
            int ID = item.getGroupId();
            switch (ID) {
                // The write-settings grant is checked before storage. Without it the user is sent
                // to the settings screen, and onActivityResult later resumes with
                // checkStoragePermission.
                case SET_RINGTONE:
                    if (showRingtoneAction) {
                        if (canWriteSettings()) {
                            checkStoragePermission(SET_RINGTONE, audioItemIndex);
                        }
                        else {
                            checkWriteSettingsPermission(SET_RINGTONE, audioItemIndex);
                        }
                    }
                    processed = true;
                    break;
                case SET_NOTIFICATION_SOUND:
                    if (showNotificationAction) {
                        if (canWriteSettings()) {
                            checkStoragePermission(SET_NOTIFICATION_SOUND, audioItemIndex);
                        }
                        else {
                            checkWriteSettingsPermission(SET_NOTIFICATION_SOUND, audioItemIndex);
                        }
                    }
                    processed = true;
                    break;
                case SET_ALARM_SOUND:
                    if (showAlarmAction) {
                        if (canWriteSettings()) {
                            checkStoragePermission(SET_ALARM_SOUND, audioItemIndex);
                        }
                        else {
                            checkWriteSettingsPermission(SET_ALARM_SOUND, audioItemIndex);
                        }
                    }
                    processed = true;
                    break;
                case CONTEXT_MENU_SHARE:
                    if (showShareAction) {
                        String message = null;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(audioItemIndex);
                            if (audioItem != null) {
                                // For example, a track titled "Song" by artist "A" gives the
                                // listening_to text built around "Song (A)".
                                String status = buildNowPlayingText(audioItem);
                                if (status.length() == 0) {
                                    status = getString(R.string.listening_to,
                                                       ColorResolver.resolve(this, defaultColor));
                                }
                                message = status;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                // playlist is not null but has no selected item.
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            // No playlist.
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    processed = true;
                    break;
                case CONTEXT_MENU_MANAGE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(audioItemIndex);
                        if (audioItem != null) {
                            audioItem.stream.isLive();
                            // onPrepareDialog, which showDialog triggers, reads the pending item
                            // and starts the fetch for it.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    processed = true;
                    break;
                // With the cache service bound, the download is requested directly. Otherwise a
                // DOWNLOAD intent starts AudioCacheService with the URI and the autoplay flag.
                // Only cacheable tracks that are not live streams are downloaded.
                case DOWNLOAD_AUTOSTART:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(audioItemIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.stream.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    processed = true;
                    break;
                case DOWNLOAD_NO_AUTOSTART:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(audioItemIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.stream.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    processed = true;
                    break;
                case DOWNLOAD_CANCEL:
                    // Cancelling goes through the bound cache service; without it the item is
                    // consumed with no effect.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(audioItemIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    processed = true;
                    break;
                case PLAY_FILE:
                    playTrack(audioItemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    processed = true;
                    break;
                case PLAY_STREAM:
                    playTrack(audioItemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    processed = true;
                    break;
                case PAUSE_TRACK:
                    // Pause and stop act only on the current track of the playlist the service is
                    // playing; for any other track the item is consumed with no effect.
                    if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(audioItemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                    processed = true;
                    break;
                case STOP_TRACK:
                    if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(audioItemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                    processed = true;
                    break;
                // For the current track of the active playlist, the service seeks to 0 and the
                // cached size is set to 0. For any other track only the cached size is reset,
                // which needs the cache service. The list is redrawn when either happened.
                case RESET_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(audioItemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(audioItemIndex), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(audioItemIndex), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    processed = true;
                    break;
                // Removes the cached copy, either directly through the bound service or with a
                // DELETE intent when it is not bound.
                case DELETE_CACHED:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(audioItemIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    processed = true;
                    break;
                default:
                    break;
            }
        }

        if (!processed) {
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    /**
     * Sets up the screen in order: the control bar is inflated before its buttons are looked up;
     * the listeners, the blink and progress runnables and the list follow; saved state is then
     * restored. Only after that is the playlist loaded or built, because that step reads the
     * restored flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean trackInfoPending = false;
        setToolbarTitle(R.string.Audio243842_activity_title);

        // setInflatedId(View.NO_ID) lets the inflated control bar keep the id from its own layout.
        // The stub is hidden only if inflation returns null.
        ViewStub playpauseViewStub = (ViewStub)findViewById(R.id.music_controls);
        if (playpauseViewStub != null) {
            playpauseViewStub.setLayoutResource(R.layout.music_controls);
            playpauseViewStub.setInflatedId(View.NO_ID);
            View playpauseView = playpauseViewStub.inflate();
            if (playpauseView == null ) {
                playpauseViewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio243842.this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio243842.this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(Audio243842.this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(Audio243842.this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(Audio243842.this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(Audio243842.this);
        }

        // Each tick applies the current blinkVisible and then flips it. With blinkVisible false,
        // the first tick hides the time and the next shows it.
        blinker = new BlinkTimer(new Runnable() {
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

        // A position of -1 means none is known: the bar gets -1, which ProgressBar clamps to its
        // minimum, and the label shows 0:00. The runnable reposts itself 1000 ms later only while
        // playing, so pausing ends the updates.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };

        // The layout must contain R.id.recycler, since later code uses recyclerView without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = ColorResolver.resolve(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            String badHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            lastBadHtml = badHtml;
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // Track info is pending when a fetch was in progress or the dialog was showing when
            // the state was saved.
            trackInfoPending = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Cleared on each creation; setupAdapter and playerConnection start track 0 only while it
        // is true.
        refreshOnResume = false;

        // If the manager is idle, an expandable playlist is requested from it, with a one-day age
        // limit, or 0 while track info is being restored; the answer arrives as a broadcast.
        // Otherwise the playlist is built here from the four resource arrays and shown at once.
        if (!Audio243842_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio243842_track_types, R.array.Audio243842_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean loadFreshPlaylist = !showingTrackInfo && !trackInfoPending;
                long maxAgeMillisecs = loadFreshPlaylist ? PLAYLIST_MAX_AGE_MILLISECS : 0;
                loadPlaylist(maxAgeMillisecs);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = PLAYLIST_KEY;
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this,
                                   R.array.Audio243842_track_files,
                                   R.array.Audio243842_track_titles,
                                   R.array.Audio243842_track_descriptions,
                                   R.array.Audio243842_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                setupAdapter();
            }
        }
        else {
            // The manager is already busy. On a fresh start the expandable and refresh flags are
            // computed here, because no saved state supplies them, and an expansion in progress
            // shows the refresh progress.
            if (savedInstanceState == null) {
                // We aren't loading so we need to look for the local playlist.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio243842_track_types, R.array.Audio243842_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio243842_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Allow media volume keys to go into audio manager.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.load(this, contentLayout);

        // Rotation of the WindowManager default display, read once; skipped when the display is
        // null.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a foreground color.
        applyToolbarColor(-1);
    }

    /**
     * The managed-dialog system calls this once per id and runs onPrepareDialog before each
     * showing. OK and cancel on the info dialog both clear showingTrackInfo, so the dialog is not
     * restored after recreation. Cancelling the progress dialog cancels the running fetch and
     * removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case DIALOG_SHOW_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
                dialog = builder
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running fetch is cancelled; cancel(true) may interrupt its
                        // thread, and the removed dialog is rebuilt the next time it is requested.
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
        }
        return dialog;
    }

    /**
     * The share item is either forced onto the toolbar with the share icon or removed. The refresh
     * item is kept only when the playlist is expandable, and any deferred progress request is
     * applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareItem) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * After the superclass finishes, cancels any running info fetch and drops the pending item and
     * the service reference.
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
        int itemID = item.getItemId();
        boolean processed = false;
        switch (itemID) {
            // Prefers the service's now-playing text, adding the item's URI after a space when the
            // item is remote. Otherwise the activity playlist's current item is used through
            // buildNowPlayingText, and if that is empty ColorResolver supplies the fallback text.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = buildNowPlayingText(audioItem);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ColorResolver.resolve(this, defaultColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                processed = true;
                break;
            }

            // The scroll position is saved before expansion, because the redrawn list restores it
            // from that preference.
            case R.id.refresh:
                saveListPosition();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            default:
                break;
        }
        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    /**
     * Saves the first fully visible row and the player state whenever the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs before each showing. For track info, each section (artist, album,
     * year, stream and description) is shown only when its text is non-empty. For the progress
     * dialog, it starts the fetch that fits the pending item, or posts a fallback or error
     * runnable when it cannot.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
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
                }
                else {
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
                }
                else {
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
                }
                else {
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
                }
                else {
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
                            // Posted so the scroll runs after layout; scrolling a ScrollView that
                            // has not been laid out has no effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            if (pendingTrackItem != null) {
                final AudioItem audioItem = pendingTrackItem;
                // For live streams, metadata is fetched from the stream URI when hasNewHtml allows
                // it; otherwise the dialog opens at once with empty stream info.
                if (audioItem.stream.isLive()) {
                    if (hasNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        MetadataFetchTask.LoadListener infoHandler = new Audio243842MetadataListener(this, audioItem);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(infoHandler);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{ audioItem.uri });
                    }
                    else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingTrackItem = audioItem;
                    TrackInfoListener infoHandler = new Audio243842TrackInfoListener(this, audioItem);
                    // Bundled assets are read through a file descriptor; other tracks are passed
                    // by URI to FileInfoTask.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoHandler);
                        trackInfoTask = assetTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder: folder "audio" and
                            // uri "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(uri) });
                        }
                        catch (IOException e) {
                            // An asset that cannot be opened clears the task and the pending item,
                            // then posts Audio243842TrackInfoFallback for the item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio243842TrackInfoFallback(this, audioItem));
                            }
                        }
                    }
                    else {
                        FileInfoTask fileTask = new FileInfoTask(infoHandler);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{ audioItem.uri });
                    }
                }
            }
            else {
                // With no pending item there is nothing to fetch, so an error runnable is posted
                // instead.
                if (handler != null) {
                    handler.post(new Audio243842TrackInfoError(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes; an unknown repeat
     * mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On return from the background, an expandable playlist is refreshed through the manager. A
     * status of EXPANDED starts a new expansion, SAVED loads the saved file with a one-day age
     * limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio243842_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = PLAYLIST_MAX_AGE_MILLISECS;
                loadPlaylist(maxAgeMillisecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read from its live view, so the restored dialog reopens at the
     * same place. The pending item is written only when non-null, and onCreate treats its absence
     * as no fetch in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }

        savedInstanceState.putString(LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = (View)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds AudioService and AudioCacheService and registers the three receivers. Each step has a
     * guard, so a repeated onStart does not bind or register twice. The connection callbacks then
     * fill in audioService and cacheService.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.Velmerel.Velmerel.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.Velmerel.Velmerel.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Velmerel.Velmerel.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Velmerel.Velmerel.broadcast.ERROR");
            // CATEGORY_DEFAULT is added because a broadcast matches a filter only if the filter
            // contains every category the intent carries.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Velmerel.Velmerel.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Velmerel.Velmerel.Audio243842.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Velmerel.Velmerel.Audio243842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Velmerel.Velmerel.Audio243842.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Velmerel.Velmerel.Audio243842.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Velmerel.Velmerel.Audio243842.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Sets up the seek bar as far as the service is known so far; it is refreshed again when
        // playerConnection connects.
        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels the cache pass, unbinds both services, unregisters the receivers, ends any flashing
     * with the time visible and ends the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio243842_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        // Nulled so the next updateSeekBar looks them up again and takes the title from the
        // service.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Returns the listening_to text built around the title, any metadata in parentheses and, for
     * remote items, the URI. For example, title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)". An empty title falls back to the URI or "", and a null item gives "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingTitle = "";
        if (item != null) {
            nowPlayingTitle = item.title;
            if (nowPlayingTitle != null && nowPlayingTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // If the item has metadata, add it.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingTitle += " (";
                    if (hasArtist) {
                        nowPlayingTitle += artist;
                        if (hasAlbum) {
                            nowPlayingTitle += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingTitle += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlayingTitle += album;
                        if (hasYear) {
                            nowPlayingTitle += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingTitle += year;
                    }
                    nowPlayingTitle += ")";
                }
                if (item.isRemote()) {
                    if (nowPlayingTitle.length() > 0) {
                        nowPlayingTitle += " ";
                    }
                    nowPlayingTitle += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingTitle = item.uri;
                }
                else {
                    nowPlayingTitle = "";
                }
            }
        }
        String message = getString(R.string.listening_to, nowPlayingTitle);
        return message;
    }

    /**
     * The binder is a ServiceBinder whose serviceReference yields the AudioService. A service with
     * no tracks is given this playlist. A service already playing the same list has its playlist
     * adopted by both the activity and the adapter. When refreshOnResume is set, track 0 then
     * starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // A service already paused when the connection is made starts the time flashing here.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has no tracks yet; hand it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // Sharing the service's object means index and order changes made by the
                    // service show in this list without copying.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (refreshOnResume) {
                    playTrack(0);
                    refreshOnResume = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Selects this activity's cache first, so the reconciliation task started next reads the right
     * entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.selectCache(FILENAME);
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.owner = Audio243842.this;
            cacheUpdateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    /**
     * True only when the service is bound and is playing a list that isSameAs this activity's
     * playlist.
     */
    private boolean isPlaylistActive() {
        boolean active = audioService != null && playlist != null &&
            (playlist.isSameAs(audioService.getPlaylist()));
        return active;
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current position.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // At both call sites the playlist field already holds newPlaylist. If the service's list
        // differs from it and is not the same playlist as the new one, the method returns and the
        // service keeps its own list. Otherwise the new list's current index is matched to the
        // service's current item when the lists differ, and the new list takes the service's
        // playback state before it is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own current index is kept when its item matches the service's
                    // current item. Otherwise the item is looked up in the new list with indexOf
                    // and then by URI, so a track that reappears with the same URI is still found.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // Make sure playlist's current index matches the service's current item.
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem audioServiceCurrentItem = audioService.getCurrentItem();
                        if (audioServiceCurrentItem != null) {
                            newIndex = newPlaylist.indexOf(audioServiceCurrentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(audioServiceCurrentItem.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the list leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The saved preference decides, defaulting to SEQUENTIAL when absent. The playlist, service
     * and SEQUENTIAL fallbacks below apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO_ACTIVITY, MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Same rule as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO_ACTIVITY, MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                }
                else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * A backColor of -1 means no background color, so the control bar keeps its background. The
     * foreground still goes to applyToolbarColor, where -1 selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backColor, int foreColor) {
        if (backColor != -1) {
            toolbarColor = backColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(foreColor);
    }

    /**
     * Play, pause, previous, next and the time labels get iconColor. Shuffle and repeat start in
     * tintColor, the inactive shade derived from iconColor, until their update methods switch an
     * on state to iconColor.
     */
    private void applyToolbarColor(int foregroundColor) {
        if (foregroundColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            iconColor = foregroundColor;
        }

        tintColor = iconColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), iconColor);
        }

        // Also set color on repeat and shuffle.

        ImageView playIndicator = (ImageView)findViewById(R.id.play);
        if (playIndicator != null) {
            playIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIndicator = (ImageView)findViewById(R.id.pause);
        if (pauseIndicator != null) {
            pauseIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(iconColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(iconColor);
        }

        ImageView prevIndicator = (ImageView)findViewById(R.id.prev);
        if (prevIndicator != null) {
            prevIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIndicator = (ImageView)findViewById(R.id.next);
        if (nextIndicator != null) {
            nextIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(iconColor);
        }
    }

    /**
     * Looks up the seek bar again on each call, because onStop nulls it. The bar is enabled only
     * for the active playlist. Its max is the duration, an unknown position (-1) shows 0, an
     * unknown duration shows 0:00, and progressUpdater is scheduled while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int position;
                    int duration;
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only after trackTitleView was nulled by
                    // playTrack or onStop, so an error text set by a broadcast is not overwritten
                    // on every refresh.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String currentTimeText = TimeFormatter.format(position);
                        setCurrentTime(currentTimeText);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        String totalTimeText = TimeFormatter.format(duration);
                        setTotalTime(totalTimeText);
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by progressUpdater or by broadcasts
                        // arrives with fromUser false. The label also moves while another playlist
                        // is active, but then no seek happens.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which playlistReceiver
     * handles; maxAgeMillisecs is sent with the request unchanged.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.Velmerel.Velmerel.Audio243842.PlaylistManager.action.LOAD",
                                   null,
                                   Audio243842.this,
                                   Audio243842_PlaylistManager.class);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state and current index. setupAdapter reads listIndex back.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * The playlist is given to the manager through its static field before the service starts, so
     * the save writes this instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Velmerel.Velmerel.Audio243842.PlaylistManager.action.SAVE",
                                   null,
                                   Audio243842.this,
                                   Audio243842_PlaylistManager.class);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio243842_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
     * row. When refreshOnResume is set and the service is bound, track 0 plays if the service is
     * stopped, or paused on another playlist, and the flag is then cleared.
     */
    void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                                                              this,
                                                              this,
                                                              playlist,
                                                              R.layout.audio_list_row_audio243842);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            int scrollIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                scrollIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollIndex);
                }
            }
            if (refreshOnResume && playlist != null && audioService != null) {
                boolean isSameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    ((audioService.isPaused() && !isSameAsService))) {
                    int startIndex = 0;
                    playTrack(startIndex);
                }
                refreshOnResume = false;
            }
        }
    }

    /**
     * Seeds the manager with a playlist that carries only the key, source, modes and class name.
     * It then sends the four resource-array ids and asks for a save after expanding. The result
     * comes back as PLAYLIST_EXPANDED or ERROR, and refresh progress shows in the meantime.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.Velmerel.Velmerel.Audio243842.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio243842_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = PLAYLIST_KEY;
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();
        Audio243842_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243842_track_files);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243842_track_titles);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243842_track_descriptions);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243842_track_types);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }
}
