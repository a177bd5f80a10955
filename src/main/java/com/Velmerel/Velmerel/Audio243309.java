/*
 * Shows one fixed playlist of audio tracks and drives playback through a bound AudioService, while
 * a bound AudioCacheService tracks downloaded copies of remote tracks. Depending on its resource
 * arrays, the playlist is either built directly or loaded, expanded and saved by
 * Audio243309_PlaylistManager. The manager hands the result back through its static
 * current-playlist slot and a broadcast. onStart binds both services and registers three broadcast
 * receivers, and onStop undoes all of it, so service state reaches the screen only between those
 * calls. Row long-presses open a context menu for ringtone, share, info, download and cache
 * actions, and track info appears in managed dialogs filled by background fetch tasks.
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
 * The activity is its own click listener for the player buttons and is also passed to
 * PlaylistAdapter as item-click and context-menu listener in refreshPlaylistView, so row taps
 * arrive at onItemClick and long presses at onCreateContextMenu with the row position.
 */
public class Audio243309 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Context menu groups
    private static final int MENU_SET_RINGTONE = 1;
    /**
     * Each context menu entry carries its action in the group ID and the playlist position in the
     * item ID. The three setting actions (ringtone, notification, alarm) also serve as runtime
     * permission request codes, so onRequestPermissionsResult can map a grant back to the action
     * that asked for it.
     */
    private static final int MENU_SET_NOTIFICATION = 2;
    private static final int MENU_SET_ALARM = 3;
    private static final int MENU_SHARE_TRACK = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD_ONLY = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_RESUME = 14;
    private static final int MENU_START_FROM_BEGINNING = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET_CACHED = 18;
    private static final int MENU_DELETE_CACHED = 19;

    // Dialog IDs
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Managed dialog IDs passed to showDialog and removeDialog and switched on in onCreateDialog
     * and onPrepareDialog; they are a separate numbering from the menu groups above, so a shared
     * value does not collide.
     */
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Registered in onStart for the two SetRingtoneService result actions; both branches are
     * empty, so a ringtone result currently leaves this screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing right now
            } else if ("com.Velmerel.Velmerel.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing right now
            }
        }
    }

    /**
     * Created and registered in onStart only while null, then unregistered and reset to null in
     * onStop, so each start registers exactly one instance.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Every broadcast is ignored unless isPlayingThisPlaylist holds, that is unless the service
     * holds this activity's playlist; playback started from a different list therefore cannot move
     * this seek bar or overwrite this title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean currentPlaylist = isPlayingThisPlaylist();

            if (currentPlaylist) {
                final String stateString;
                final int seekPosition;

                if ("com.Velmerel.Velmerel.broadcast.STATE_CHANGED".equals(action)) {
                    stateString = intent.getStringExtra("com.Velmerel.Velmerel.extra.STATE");
                    intent.getIntExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
                    // A broadcast with a missing or unknown state name is ignored.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.of(stateString);
                    if (playbackState == null) {
                        return;
                    }
                    RecyclerView.Adapter adapter;

                    // Stopped resets the position display and shows play; Playing refreshes the
                    // seek bar and shows pause; Paused shows play and starts the blink timer so
                    // the frozen time flashes; Preparing shows the service's now-playing text and
                    // zeroes the position before the new track reports one.
                    switch (playbackState) {
                        case Stopped:
                            // onStop drops the seekBar reference, so a broadcast after a restart
                            // has to look the view up again before it can be reset.
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayPauseVisibility(false);
                            // Stopping the blink timer can leave the time label in its invisible
                            // phase, so it is made visible explicitly whenever blinking ends.
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // statusText holds whatever setTrackTitle last showed; on stop a real
                            // track title is cleared while the "no track" message is left in
                            // place.
                            if ((statusText != null) &&
                                    (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseVisibility(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseVisibility(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        default:
                            break;
                    }

                    // Every recognised state change ends with a full list redraw so the row
                    // indicators follow the new state; recyclerView is set in onCreate, so it is
                    // not null-checked here.
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position is in the same units as the bar's maximum, which
                    // updateSeekBar takes from the service's duration; a missing extra counts as
                    // 0, which shows as the start of the track.
                    if (seekBar != null) {
                        seekPosition = intent.getIntExtra(
                                "com.Velmerel.Velmerel.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.Velmerel.Velmerel.extra.NOW_PLAYING_TEXT");

                    // A missing or empty text means nothing is loaded, so the "no track" string is
                    // shown instead of a blank title.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        setTrackTitle(getString(R.string.no_track));
                    } else {
                        // While stopped, a shown title other than "no track" is cleared
                        boolean validStatus = true;

                        if (audioService != null) {
                            if (audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Stopped) {
                                if ((statusText != null) &&
                                        (!statusText.equals(getString(R.string.no_track)))) {
                                    validStatus = false;
                                }
                            }
                        }

                        if (validStatus) {
                            setTrackTitle(nowPlayingText);
                        } else {
                            setTrackTitle("");
                        }
                    }
                } else if (!"com.Velmerel.Velmerel.broadcast.TRACK_CHANGED".equals(action)
                        && "com.Velmerel.Velmerel.broadcast.ERROR".equals(action)) {
                    // Only ERROR broadcasts reach this branch; a TRACK_CHANGED broadcast passes
                    // the filter but matches none of the branches, so it changes nothing. A
                    // missing error message leaves the current title in place.
                    String errorMessage = intent.getStringExtra(
                            "com.Velmerel.Velmerel.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Its onReceive ignores every broadcast it is given.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the outcome of the LOAD, EXPAND and SAVE requests sent to
     * Audio243309_PlaylistManager. The playlist itself does not travel in the intent; it is read
     * from the manager's static getCurrentPlaylist, which expandPlaylist and savePlaylist also
     * write.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Velmerel.Velmerel.Audio243309.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds this activity's current one, so that after the swap the
                // service can be moved to the restored instance. Reading it after the assignment
                // would compare against the new object instead.
                boolean managerIsServiceSource = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist)));
                // The modes come from preferences, so the user's last choice overrides whatever
                // modes were stored with the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist restoredPlaylist = Audio243309_PlaylistManager.getCurrentPlaylist();

                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copies the service's current track position into the restored playlist
                    // before the list view is rebuilt, so the highlighted row matches what is
                    // playing.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saving right after a load writes the playlist back with the modes just
                    // applied from preferences.
                    savePlaylist();

                    if (managerIsServiceSource) {
                        audioService.setPlaylist(playlist);
                        // Every place in this class that hands a playlist to the service also
                        // resets startIndex to 0 right after.
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    if (audioService != null) {
                        // A reload while paused would otherwise leave the time label steady, so
                        // blinking is restarted when the service is paused on this list.
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.Velmerel.Velmerel.Audio243309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When the manager reports that no playlist could be loaded, it is rebuilt from
                // the resource arrays instead; the answer arrives later as PLAYLIST_EXPANDED or
                // ERROR.
                expandPlaylist();
            } else if ("com.Velmerel.Velmerel.Audio243309.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as PLAYLIST_LOADED except that no save is requested here, since
                // expandPlaylist already asks the manager to save after expanding.
                boolean managerIsServiceSource = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist restoredPlaylist = Audio243309_PlaylistManager.getCurrentPlaylist();

                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (managerIsServiceSource) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when no playlist was restored, so the refresh spinner started in
                // expandPlaylist always stops once an expand result arrives.
                hideRefreshProgress();
            } else if (!"com.Velmerel.Velmerel.Audio243309.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.Velmerel.Velmerel.Audio243309.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // PLAYLIST_SAVED broadcasts fall outside this branch and change nothing; only
                // ERROR broadcasts read the status extra.
                String statusString = intent.getStringExtra(
                        "com.Velmerel.Velmerel.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // Enum valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant, so the extra must hold an exact constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            // An expansion failure stops the spinner; every other error status
                            // leaves the screen as it is.
                            hideRefreshProgress();
                            break;

                        default:
                            // Do nothing, for now
                            break;
                    }
                }
            }
        }
    }

    // Carries the service's current track over to a freshly loaded copy of the playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. Unless the early return below
        // fires, the service ends up holding newPlaylist with startIndex 0, and newPlaylist takes
        // the service's playback state.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service still holds this activity's old playlist, the index search is
                // skipped and only the player state is carried over. When it holds a list that is
                // neither the old one nor the same list as newPlaylist, the method returns without
                // touching the service, so playback of that other list is left alone.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Example: the service is at index 3 and its item 3 is the item it plays, so 3
                    // is kept. If the index were -1 or pointed at a different item, the playing
                    // item is looked up in newPlaylist first by item and then by URI; if it now
                    // sits at 5, index becomes 5. With no current item, or no match, index stays
                    // -1.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // isValidIndex filters out -1 and positions beyond newPlaylist's size, in
                    // which case newPlaylist keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still point at the
     * service after onStop has unbound it; serviceBound tells whether the connection is live.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop unbinds; together with serviceBound it keeps
     * onStart and playTrackAt from issuing a second bind while one is pending.
     */
    private boolean serviceBindRequested = false;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;

            // The binder carries a reference to the service instance; the cast assumes this
            // connection is only bound to AudioService.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A service that was already paused before this activity connected sends no new state
            // broadcast, so blinking is started here.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service is given this playlist without auto-play. If the service
                // already holds the same playlist, the activity adopts the service's instance, so
                // the adapter and the service share one object and changes the service makes to
                // the index show up in the list directly.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            ((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
                        }
                    }
                }

                // needsRefresh makes the first track start once the service is available; clearing
                // it afterwards keeps that from happening on later reconnects.
                if (needsRefresh) {
                    playTrackAt(0);
                    needsRefresh = false;
                }
            }

            // Indicators are redrawn from the stored preferences once the service is known, since
            // getShuffleMode and getRepeatMode consult the service only as a last fallback.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Reset to null on disconnect; it is not assigned anywhere else in this class.
     */
    private CacheServiceHandle cacheHandle;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;

            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            // The cache file has to be selected before the refresh task queries hasItem and
            // getItem, so the task is created only after selection.
            cacheService.selectCache("Audio243309_cache.dat");
            // Each connection starts one reconciliation pass; onStop cancels a pass still running
            // and drops the reference.
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = Audio243309.this;
            cacheRefreshTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Mirrors the text last passed to setTrackTitle; it is saved across recreation and compared
     * with the "no track" string to decide whether a title may be cleared.
     */
    private String statusText;
    /**
     * Inflated in onCreateDialog for the track info dialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description area, saved across recreation and applied again in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the info dialog's contents; they are filled by
     * AssetMetadataListener or showTrackInfo before the dialog is shown, and saved and restored so
     * a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; non-null while the progress dialog is working.
     * onPrepareDialog reads it to decide what to fetch, and it is saved as a Parcelable across
     * recreation.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info fetch, cancelled when the progress dialog is cancelled and in onDestroy;
     * the listeners reset it to null when they finish.
     */
    TrackInfoTask infoTask;
    /**
     * Set by TrackMetadataListener.onError to a stream URL whose fetch failed with code -1 or -3;
     * isNewStatusText compares against it. volatile, so a value written on one thread is seen by
     * reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that must go through the manager service;
     * in that case onRestart reloads it and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Set to false in onCreate; onServiceConnected and refreshPlaylistView start track 0 when it
     * is true and then clear it.
     */
    private boolean needsRefresh;
    private boolean retainingInstance;
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means no pending request. While a permission dialog or the system write-settings screen
     * is open, pendingRequestCode holds the menu group of the chosen action and
     * pendingRingtoneType holds the playlist position it applies to.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * The refresh item's action view doubles as the progress spinner; it is null until the options
     * menu exists or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it once the refresh item is found.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    private Audio243309.CacheRefreshTask cacheRefreshTask;

    /**
     * -1 means not yet resolved; onCreate resolves it once through ColorResolver.
     */
    int themeResId = -1;
    /**
     * True from the moment the info dialog is filled until its OK button or cancel clears it;
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;

    private static boolean firstLaunch = true;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so quick repeated toggles replace the message shown instead of
     * queuing several.
     */
    private Toast toast = null;

    /**
     * Initial tints, replaced by applyThemeColors from onCreate before the indicators are drawn.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The phase the next blink tick switches to.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    // Toggles the current time view on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time label between visible and invisible; because a tick can end
            // in either phase, every caller that stops the timer also sets the label visible.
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

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio243309_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds "audio_event" from the activity type; the callers in this class discard the returned
     * string.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Posted when an info fetch fails: it closes the progress dialog and shows the info dialog
     * with only the item's own fields, by passing empty stream metadata to showTrackInfo.
     */
    private static class TrackInfoErrorRunnable implements Runnable {
        Audio243309 activity;
        private AudioItem item;

        public TrackInfoErrorRunnable(Audio243309 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public final void run() {
            if (activity == null) {
                return;
            }

            activity.removeDialog(Audio243309.TRACK_INFO_PROGRESS_DIALOG);
            activity.showTrackInfo(item, ShoutcastInfo.empty());
        }
    }

    /**
     * Posted by onPrepareDialog when the progress dialog is shown with no pending track; it closes
     * the dialog and explains with a long toast.
     */
    private static class NoTrackRunnable implements Runnable {
        Audio243309 activity;

        public NoTrackRunnable(Audio243309 activity) {
            this.activity = activity;
        }

        public final void run() {
            if (activity == null) {
                return;
            }
            activity.removeDialog(Audio243309.TRACK_INFO_PROGRESS_DIALOG);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives results from MetadataFetchTask for live streams. The first and the second result
     * both reopen the info dialog with the newest metadata, so a later, fuller answer replaces an
     * earlier one.
     */
    private static class TrackMetadataListener implements MetadataFetchTask.LoadListener {
        Audio243309 activity;
        private AudioItem item;

        public TrackMetadataListener(Audio243309 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public final void onLoaded(ShoutcastInfo info) {
            if (activity == null) {
                return;
            }
            activity.showTrackInfo(item, info);
        }

        public final void onSecondResult(ShoutcastInfo info) {
            if (activity == null) {
                return;
            }
            activity.showTrackInfo(item, info);
        }

        public final void onError(String url, int code) {
            if (activity == null) {
                return;
            }
            // onLoaded follows with empty info and shows the dialog. Only codes -1 and -3 keep
            // the url in lastBadHtml, so that stream is not asked again.
            if ((code == -1) || (code == -3)) {
                activity.lastBadHtml = url;
            }
        }

        /**
         * Playlist-file detection needs no action here.
         */
        public final void isM3UOrPLS() {
        }
    }

    /**
     * Receives tag results from AssetInfoTask or FileInfoTask for non-live tracks. Unlike
     * showTrackInfo, it closes the progress dialog and shows the info dialog directly instead of
     * posting to the handler.
     */
    private static class AssetMetadataListener implements TrackInfoListener {
        Audio243309 activity;
        private AudioItem item;

        public AssetMetadataListener(Audio243309 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public final void onTrackInfo(TrackInfo info) {
            String album;
            String artist;
            String description;
            String title;
            String year;

            if (activity == null) {
                return;
            }

            // A null result means no tags.
            if (info == null) {
                info = new TrackInfo();
            }
            activity.infoTask = null;
            activity.pendingInfoItem = null;
            activity.removeDialog(Audio243309.TRACK_INFO_PROGRESS_DIALOG);
            title = info.title;
            album = info.album;
            artist = info.artist;
            year = info.year;
            // The description always comes from the playlist item, and the title falls back to it
            // too: a tag title of "" with item title "Intro" gives "Intro" in the dialog.
            description = item.description;

            if ((title != null) && (title.length() > 0)) {
                activity.trackInfoTitle = title;
            } else {
                activity.trackInfoTitle = item.title;
            }

            activity.trackInfoAlbum = album;
            activity.trackInfoArtist = artist;
            activity.trackInfoYear = year;
            // Files carry no stream status, so the stream section is emptied and onPrepareDialog
            // hides it.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(TRACK_INFO_DIALOG);
        }

        /**
         * Clears the pending state first, then posts TrackInfoErrorRunnable, which shows the
         * dialog with the item's own title and description.
         */
        public final void onError(String message) {
            if (activity == null) {
                return;
            }
            activity.infoTask = null;
            activity.pendingInfoItem = null;
            if (activity.handler != null) {
                activity.handler.post(new TrackInfoErrorRunnable(activity, item));
            }
        }
    }

    /**
     * Returns true only for a non-null value that differs from lastBadHtml. For a live stream
     * whose URI equals the last failed URL it returns false, and onPrepareDialog then shows the
     * item's data without fetching again; null always returns false.
     */
    private boolean isNewStatusText(String content) {
        boolean newContent = false;

        if (content != null) {
            if (!content.equals(lastBadHtml)) {
                newContent = true;
            }
        }

        return newContent;
    }

    /**
     * True only with a bound cache service, a non-empty URI, and an existing file at the path the
     * cache service gives for it. It touches the disk, and CacheRefreshTask calls it from its
     * background thread.
     */
    private boolean isCachedFile(String uri) {
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getItemFilePath(uri)).exists();
    }

    /**
     * Safe to call from any thread because all dialog work is posted to the main-thread handler;
     * the pending state is cleared right away so a second result does not find a stale item.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(Audio243309.TRACK_INFO_PROGRESS_DIALOG);

                    // null or empty() means there is no stream metadata, so only the item title is
                    // shown.
                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: item title "Morning Show" and song title "Song A" give "Morning
                        // Show", a blank line, then "Song A"; with an empty song title only
                        // "Morning Show" is shown.
                        String sep = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // One line each for online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, joined with
                        // the platform line separator.
                        trackInfoShoutcast =
                                ((info.online != 0) ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + sep +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners) +
                                        sep + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + sep +
                                        getString(R.string.metadata_max_listeners,
                                                info.maxListeners) + sep +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Stream metadata carries no artist, album or year, so those fields are
                    // emptied and onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);
                    isNewStatusText(item.uri);
                }
            });
        }
    }

    /**
     * Builds the share text. Example: title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)"; a remote item then gets a space and its URI appended. An item without a title
     * falls back to its URI, and a null item gives "". The result is always wrapped in the
     * listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        String trackInfo = "";

        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist = (((artist != null) && (artist.length() > 0)) ? true : false);
            boolean haveAlbum = (((album != null) && (album.length() > 0)) ? true : false);
            boolean haveYear = (((year != null) && (year.length() > 0)) ? true : false);

            trackInfo = item.title;
            if (haveArtist || haveAlbum || haveYear) {
                trackInfo += " (";
                if (haveArtist) {
                    trackInfo += artist;
                    if (haveAlbum) {
                        trackInfo += ", " + album;
                    }
                    if (haveYear) {
                        trackInfo += ", " + year;
                    }
                } else if (haveAlbum) {
                    trackInfo += album;
                    if (haveYear) {
                        trackInfo += ", " + year;
                    }
                } else if (haveYear) {
                    trackInfo += year;
                }
                trackInfo += ")";
            }
            if (item.isRemote()) {
                if (trackInfo.length() > 0) {
                    trackInfo += " ";
                }
                trackInfo += item.uri;
            }
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            trackInfo = item.uri;
        }

        trackInfo = getString(R.string.listening_to, trackInfo);

        return trackInfo;
    }

    /**
     * Publishes an empty playlist shell with the fixed key and the stored modes through the
     * manager's static slot, then asks the manager to fill it from the four resource arrays and
     * save it to the JSON file. The outcome comes back to PlaylistManagerReceiver as
     * PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Velmerel.Velmerel.Audio243309.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio243309_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        // The same key is used when onCreate builds the playlist straight from resources.
        builder.key = "Audio243309/playlist_723709_591227_243309";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Playlist newPlaylist = builder.build();

        // The shell is placed in the manager's slot before the service is started with the expand
        // request.
        Audio243309_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio243309_track_files);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio243309_track_titles);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio243309_track_descriptions);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio243309_track_types);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME",
                "Audio243309_playlist.json");
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Before Android M there is no runtime write-settings permission, so the check passes; from M
     * on it asks the system.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the row saved by savePlaybackPosition, defaulting to the top.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio243309);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;

                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

            if (settings != null) {
                int savedIndex = settings.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedIndex);
                }
            }

            // The first track is started only if the service is stopped, or paused on a different
            // list. Example: paused on another playlist gives samePlaylist false, so track 0
            // starts; paused on this playlist leaves playback alone. The flag is cleared either
            // way.
            if (needsRefresh && (playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }

                needsRefresh = false;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The shared preferences file, also written by setRepeatMode, is the main source, defaulting
     * to OFF. Enum valueOf throws on a name that is not a constant rather than returning null, so
     * the fallbacks to the playlist, the service and OFF apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings =
                getSharedPreferences("com.Velmerel.Velmerel.AudioActivity",
                        Context.MODE_PRIVATE);

        if (settings != null) {
            String modeString = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(modeString);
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
     * Same lookup as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL; setShuffleMode
     * writes the same key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings =
                getSharedPreferences("com.Velmerel.Velmerel.AudioActivity",
                        Context.MODE_PRIVATE);

        if (settings != null) {
            String modeString =
                    settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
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
     * Saves the first fully visible row as listIndex, using 0 when no row is fully visible, and
     * for a loaded playlist also its player state and current track. These go to the
     * activity-private preferences, which refreshPlaylistView reads back; commit writes
     * synchronously.
     */
    private void savePlaybackPosition() {
        if (layoutManager == null) {
            return;
        }

        int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (firstIndex == -1) {
            firstIndex = 0;
        }

        // Save the current playlist position and state
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putInt("listIndex", firstIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Only manager-handled playlists are reloaded. An EXPANDED status re-runs the expansion; SAVED
     * reloads the file with a maximum age of 24*60*60*1000 = 86,400,000 ms, one day; any other
     * status leaves the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            PlaylistStatus status;

            AdManager.resume();
            status = Audio243309_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * The keys must match the reads in onCreate exactly, including the "LastBad7Html" spelling.
     * The scroll offset is read from the live dialog only while it is showing; otherwise the
     * previously stored offset is not put into the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        View trackInfoScrollView;

        super.onSaveInstanceState(state);

        if (pendingInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
                if (trackInfoScrollView != null) {
                    trackInfoScrollY = trackInfoScrollView.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    /**
     * Restoration happens in onCreate, which receives the same bundle, so this override only
     * defers to the superclass.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Undoes onStart in order: saves a manager playlist unless a save is already running, cancels
     * the cache pass, unbinds both services, unregisters the three receivers, stops blinking and
     * stops the spinner. Resetting serviceBindRequested lets the next onStart bind again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio243309_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Dropping these view references makes setTrackTitle and updateSeekBar look them up again
        // after a restart.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors onStop. The audio service is bound only when neither bound nor already requested,
     * the cache service whenever it is not bound, and each receiver only while its field is null,
     * so repeated starts register one receiver of each kind.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is refreshed from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind audio service when activity starts
        if ((!serviceBound) && (!serviceBindRequested)) {
            Intent audioIntent;

            serviceBindRequested = true;
            audioIntent = new Intent("com.Velmerel.Velmerel.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.Velmerel.Velmerel.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.Velmerel.Velmerel.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Velmerel.Velmerel.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.Velmerel.Velmerel.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.Velmerel.Velmerel.Audio243309.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction(
                    "com.Velmerel.Velmerel.Audio243309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.Velmerel.Velmerel.Audio243309.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.Velmerel.Velmerel.Audio243309.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.Velmerel.Velmerel.Audio243309.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Before the service connects this disables the bar; onServiceConnected calls
        // updateSeekBar again once the service is known.
        updateSeekBar();
    }

    /**
     * Reconciles the cache service's entries for this playlist with the files on disk and with the
     * current playback, off the main thread, reading the activity's fields directly. It returns
     * whether any entry changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio243309 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Boolean result = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Set whenever an entry is modified, so the list is redrawn at most once per pass.
                boolean changed = false;
                // The setting is read once, so the whole scan uses one value.
                boolean prefetchEnabled = NetworkState.isDownloadAllowed();
                boolean currentPlaylist = false;
                // currentItem stays empty() unless this playlist is playing, and currentPlaylist
                // also gates every use of currentTrack below.
                AudioItem currentItem = AudioItem.empty();

                // With a service, availability, queued downloads and play marks are all
                // reconciled; without one, the else branch only clears availability for entries
                // whose files are gone.
                if (activity.audioService != null) {
                    currentPlaylist = activity.isPlayingThisPlaylist();
                    if (currentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }

                    // isCancelled is checked before each item, so onStop's cancel ends the scan
                    // between items rather than in the middle of one.
                    int count = activity.playlist.size();

                    for (int index = 0; index < count; ++index) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            final String uri = item.uri;
                            final boolean currentTrack = item.isSameAs(currentItem);

                            // Only entries the cache service already knows are checked for
                            // availability and state; the current track is marked further down
                            // whether or not it has an entry.
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // An entry marked available stays so only while the file still
                                // exists on disk. Otherwise it is marked unavailable.
                                if (cacheItem.available) {
                                    boolean isCached;

                                    isCached = activity.isCachedFile(uri);
                                    if (!isCached) {
                                        activity.cacheService.setItemAvailable(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With downloads allowed, queued cacheable non-live items start
                                // downloading without auto-play, the same call the download-only
                                // menu entry makes.
                                if (prefetchEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable()) {
                                        if (!item.stream.isLive()) {
                                            activity.cacheService.downloadItem(item.uri,
                                                    false, false);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // Stale PLAYING or STREAMING marks are reset. Example: item 2
                                    // marked PLAYING while the service plays item 4 of this list
                                    // becomes STOPPED; the item the service is playing keeps its
                                    // mark.
                                    if (!currentPlaylist || !currentTrack) {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Runs after the reset above, so the current track's mark reflects the
                            // service: STREAMING or PLAYING while it plays, depending on
                            // isStreaming, PAUSED while paused, and untouched when stopped.
                            if (currentPlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service no play state can be checked, so only entries whose cached
                    // files have disappeared are marked unavailable.
                    int count = activity.playlist.size();

                    for (int index = 0; index < count; ++index) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.hasItem(uri)) {
                                if (activity.cacheService.getItem(uri).available) {
                                    boolean isCached = activity.isCachedFile(uri);

                                    if (!isCached) {
                                        activity.cacheService.setItemAvailable(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                result = Boolean.valueOf(changed);
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            if (!isCancelled()) {
                // Changes made in the background become visible only through this redraw, because
                // the adapter is not notified during the scan.
                if (changed.booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" tag.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Asks the manager to read the JSON playlist file, passing the maximum age along as an extra;
     * onCreate passes 0 or one day and onRestart one day. The answer arrives at
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFromFile(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.Velmerel.Velmerel.Audio243309.PlaylistManager.action.LOAD",
                null, this, Audio243309_PlaylistManager.class);

        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME",
                "Audio243309_playlist.json");
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Order matters: the controls are inflated and wired before any lookup, saved state is
     * restored before the playlist decision reads showingTrackInfo and pendingInfoItem, and the
     * playlist is obtained before ads, rotation and colours are set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        View fadingView;

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio243309_activity_title);

        // Retrieve references to the playlist view and audio source controls if present
        ViewStub musicControlsStub = findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            // NO_ID as inflated ID keeps the ID declared on the inflated layout's root, which
            // onToolbarSwatchReady later looks up as R.id.music_controls.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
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
        // The prev, next, shuffle and repeat views are cast to ImageButton, so the layout must
        // declare them that way or the cast throws.
        fadingView = findViewById(R.id.prev);
        if (fadingView != null) {
            ImageButton button = (ImageButton)fadingView;

            button.setOnClickListener(this);
        }
        fadingView = findViewById(R.id.next);
        if (fadingView != null) {
            ImageButton button = (ImageButton)fadingView;

            button.setOnClickListener(this);
        }
        fadingView = findViewById(R.id.indicator_shuffle);
        if (fadingView != null) {
            ImageButton button = (ImageButton)fadingView;

            button.setOnClickListener(this);
        }
        fadingView = findViewById(R.id.indicator_repeat);
        if (fadingView != null) {
            ImageButton button = (ImageButton)fadingView;

            button.setOnClickListener(this);
        }
        // Later code calls recyclerView.getAdapter without a null check in several places, so the
        // layout must contain this view.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeResId == -1) {
            themeResId = ColorResolver.resolve(this);
        }
        // Reads back the keys written in onSaveInstanceState; setTrackTitle puts the saved title
        // back on screen.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsRefresh = false;
        // If the manager is already loading, no new request is sent: on a fresh launch the flags
        // are recomputed, and the spinner is shown if it is expanding. Otherwise a manager
        // playlist is requested from the file, or a resource playlist is built right away.
        if (!Audio243309_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio243309_track_types,
                    R.array.Audio243309_track_files);
            if (playlistExpandable) {
                boolean maxHour = true;

                needRefreshAction = true;

                // Load without age limit while track info is shown or being fetched
                if (!showingTrackInfo && (this.pendingInfoItem == null)) {
                    // When neither is the case, maxHour becomes false and the one-day limit of
                    // 86,400,000 ms is passed instead of 0.
                    maxHour = false;
                }
                loadPlaylistFromFile((maxHour) ? 0 : 24 * 60 * 60 * 1000);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.key = "Audio243309/playlist_723709_591227_243309";

                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio243309_track_files,
                        R.array.Audio243309_track_titles,
                        R.array.Audio243309_track_descriptions,
                        R.array.Audio243309_track_types);

                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();

                // Built synchronously from the four resource arrays, so the list can be shown
                // without waiting for a broadcast.
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio243309_track_types, R.array.Audio243309_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio243309_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the accent colour from the toolbar theme;
        // onToolbarSwatchReady may later call it with a concrete colour.
        applyThemeColors(-1);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog any other way goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the action and position, then on OK opens the system write-settings screen for this
     * package with request code 50, where onActivityResult resumes. Negative and cancel both clear
     * the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
        String message = this.getString(R.string.write_settings_permission_request);

        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:com.Velmerel.Velmerel"));
                                Audio243309.this.startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio243309.this.pendingRequestCode = -1;
                                Audio243309.this.pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio243309.this.pendingRequestCode = -1;
                        Audio243309.this.pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Reports a radio unless telephony says PHONE_TYPE_NONE; a missing TelephonyManager also
     * counts as having one.
     */
    private boolean hasCellularRadio() {
        boolean hasRadio = true;
        TelephonyManager telMan = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telMan != null) {
            int phoneType = telMan.getPhoneType();

            hasRadio = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasRadio;
    }

    /**
     * Before the options menu exists the request is only remembered; onCreateOptionsMenu calls
     * this again once refreshMenuItem is set.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Clears the pending flag even without a menu item, so a spinner hidden before the menu exists
     * is not shown later.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share item is pinned to the action bar with its icon;
        // otherwise it is removed.
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for manager playlists, and its reference is stored so the
        // spinner can expand its action view.
        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshProgress();
            }
        }

        // Hands the inflater and menu to the three-argument variant of the superclass.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean consumed = false;
        int id = menuItem.getItemId();

        // The current scroll position is saved before expanding, so refreshPlaylistView can scroll
        // back to it after the new list arrives.
        if (id == R.id.refresh) {
            savePlaybackPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            consumed = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());

                startService(stopIntent);
            }
            consumed = true;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
        } else if (id == R.id.share) {
            String trackInfo = "";
            final Intent intent;

            // Without a service track the text describes the playlist's current item. Otherwise it
            // uses the now-playing text unless it is the "no track" string, then appends the URI
            // of a remote item. If nothing was found, the fallback text uses the value
            // ColorResolver returns.
            if ((audioService == null) || (!audioService.hasTrack())) {
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item = playlist.getCurrentItem();

                    trackInfo = describeTrack(item);
                }
            } else {
                String trackName = audioService.getNowPlayingText();

                if ((trackName != null) && (trackName.length() > 0) &&
                        (!trackName.equals(getString(R.string.no_track)))) {
                    trackInfo = trackName;
                    trackInfo = getString(R.string.listening_to, trackInfo);
                }
                AudioItem item = audioService.getCurrentItem();
                if (item != null) {
                    if (item.isRemote()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += item.uri;
                    }
                }
            }
            if (trackInfo.length() == 0) {
                trackInfo = getString(R.string.listening_to, ColorResolver.resolve(this, themeResId));
            }

            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
            startActivity(intent);
            consumed = true;
        } else if (id == R.id.goto_current_track) {
            // This entry always shows the no-current-track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
        }

        return ((consumed) ? true : super.onOptionsItemSelected(menuItem));
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is about to be
     * shown, so they follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                MenuItem subItem =
                        subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                int subID;

                switch (getRepeatMode()) {
                    case OFF:
                    default:
                        subID = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        subID = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subID = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subItem = subMenu.findItem(subID);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = true;
        int id = menuItem.getItemId();

        // onCreateContextMenu stores the playlist position in the item ID and the action in the
        // group ID.
        if (id != -1) {
            AudioItem item;

            // The three setting actions check write-settings access first; if granted they go on
            // to the storage permission step, otherwise the system screen is opened first. Both
            // paths keep the action and position pending until the request resolves.
            switch (menuItem.getGroupId()) {
                case MENU_SET_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(MENU_SET_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(MENU_SET_RINGTONE, id);
                        }
                    }
                    break;

                case MENU_SET_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(MENU_SET_NOTIFICATION, id);
                        } else {
                            requestWriteSettingsPermission(MENU_SET_NOTIFICATION, id);
                        }
                    }
                    break;

                case MENU_SET_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(MENU_SET_ALARM, id);
                        } else {
                            requestWriteSettingsPermission(MENU_SET_ALARM, id);
                        }
                    }
                    break;

                case MENU_SHARE_TRACK:
                    final Intent intent;
                    String trackInfo = null;

                    // A missing item or missing playlist shows an error toast and leaves trackInfo
                    // null, which skips the share intent.
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            item = playlist.getItem(id);
                            if (item != null) {
                                trackInfo = describeTrack(item);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                                    show();
                        }

                        if (trackInfo == null) {
                            intent = null;
                        } else {
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to,
                                        ColorResolver.resolve(this, themeResId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        item = playlist.getItem(id);
                        if (item != null) {
                            item.stream.isLive();
                            // Showing the progress dialog triggers onPrepareDialog, which starts
                            // the fetch for this pending item.
                            pendingInfoItem = item;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;

                case MENU_DOWNLOAD_AND_PLAY:
                case MENU_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        item = playlist.getItem(id);
                        if (item != null) {
                            if (item.isCacheable()) {
                                if (!item.stream.isLive()) {
                                    // Auto-play is set only for the download-and-play group.
                                    // Without a bound cache service the same request is sent to
                                    // AudioCacheService as a DOWNLOAD intent carrying the URI and
                                    // the auto-play flag.
                                    boolean autoPlay = (menuItem.getGroupId() ==
                                            MENU_DOWNLOAD_AND_PLAY);

                                    if (cacheService != null) {
                                        cacheService.downloadItem(item.uri, false, autoPlay);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);

                                        downloadIntent.putExtra(
                                                "com.Velmerel.Velmerel.extra.FROM_URI",
                                                item.uri);
                                        downloadIntent.putExtra(
                                                "com.Velmerel.Velmerel.extra.AUTOPLAY", autoPlay);
                                        startService(downloadIntent);
                                    }
                                    if (autoPlay) {
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    }
                                }
                            }
                        }
                    }
                    break;

                case MENU_CANCEL_DOWNLOAD:
                    if (playlist != null) {
                        if (cacheService != null) {
                            item = playlist.getItem(id);
                            if (item != null) {
                                cacheService.cancelDownload(item.uri);
                            }
                        }
                    }
                    break;

                // Resume and start from beginning take the same path through playTrackAt.
                case MENU_RESUME:
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_START_FROM_BEGINNING:
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_PAUSE:
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // position is its current track; for any other row they do nothing.
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(id)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);

                                    Intent pauseIntent =
                                            new Intent(audioService.getPauseAction(), null, this,
                                                    audioService.getClass());

                                    startService(pauseIntent);
                                }
                            }
                        }
                    }
                    break;

                case MENU_STOP:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(id)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);

                                    Intent stopIntent =
                                            new Intent(audioService.getStopAction(), null, this,
                                                    audioService.getClass());

                                    startService(stopIntent);
                                }
                            }
                        }
                    }
                    break;

                case MENU_RESET_CACHED:
                    // For the track now playing from this list, playback seeks to 0 before the
                    // cached size is zeroed. For any other row only the size is zeroed, and only
                    // with a bound cache service. Example: position 3 playing gives seekTo(0),
                    // size 0 and a redraw.
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed;

                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(id), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(id), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_DELETE_CACHED:
                    // Deletes the cached copy through the bound service, or with a DELETE intent
                    // carrying the URI when the service is not bound.
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(id);

                        if (currentItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(currentItem.uri);
                            } else {
                                Intent deleteIntent =
                                        new Intent(
                                                "com.Velmerel.Velmerel.AudioCache.action.DELETE",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);

                                deleteIntent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI",
                                        currentItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go straight to the superclass and return its result.
                    return super.onContextItemSelected(menuItem);

            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    /**
     * Called through PlaylistAdapter with the long-pressed row. Every entry stores that position
     * as its item ID so onContextItemSelected gets it back. An invalid position gives an empty
     * menu, and the ringtone entry needs a cellular radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                if (hasCellularRadio()) {
                    menu.add(MENU_SET_RINGTONE, position, Menu.NONE,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_SET_NOTIFICATION, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_SHARE_TRACK, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // Downloads apply to remote tracks that are not live streams.
            if ((item != null) && item.isCacheable() && !item.stream.isLive()) {
                // No download-and-play entry is added here, so that group is reached only if
                // another code path adds it.
                menu.add(MENU_DOWNLOAD_ONLY, position, Menu.NONE,
                        R.string.audio_context_menu_download);
                menu.add(MENU_CANCEL_DOWNLOAD, position, Menu.NONE,
                        R.string.audio_context_menu_cancel_download);
                menu.add(MENU_DELETE_CACHED, position, Menu.NONE,
                        R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * The managed-dialog system creates each dialog once per ID and reuses it; the contents are
     * set in onPrepareDialog each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int dialogID) {
        Dialog dialog = null;
        ProgressDialog progressDialog;

        switch (dialogID) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                        this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = dialogBuilder.create();
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch only if one is running, and
                // also drops the pending item so a later showing starts fresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogID);
                break;
        }

        return dialog;
    }

    /**
     * Each optional section (artist, album, year, stream status, description) shows its heading,
     * divider and text when its value is non-empty and hides all three otherwise; an empty title
     * shows the track_has_no_title string.
     */
    @Override
    protected void onPrepareDialog(int dialogID, Dialog dialog) {
        super.onPrepareDialog(dialogID, dialog);
        switch (dialogID) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = trackInfoView.findViewById(R.id.title_text);
                        View heading;
                        View line;

                        if (textView != null) {
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                textView.setText(trackInfoTitle);
                            } else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        line = trackInfoView.findViewById(R.id.artist_line);
                        textView = trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                final ScrollView trackInfoScrollView;

                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
                                if (trackInfoScrollView != null) {
                                    // The restore is posted so it runs after layout, when the
                                    // scroll view knows its content height.
                                    trackInfoScrollView.post(new Runnable() {
                                        public void run() {
                                            trackInfoScrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            // Starts the fetch for pendingInfoItem. A live stream uses MetadataFetchTask unless
            // its URL failed before, in which case the item data is shown at once. An asset is
            // read through an AssetFileDescriptor, and any other track goes to FileInfoTask by
            // URI.
            case TRACK_INFO_PROGRESS_DIALOG:
                final AudioItem item = pendingInfoItem;

                if (item != null) {
                    if (item.stream.isLive()) {
                        if (isNewStatusText(item.uri)) {
                            pendingInfoItem = item;
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(
                                    new TrackMetadataListener(this, item));

                            infoTask = metadataFetchTask;
                            metadataFetchTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingInfoItem = item;
                        AssetMetadataListener listener = new AssetMetadataListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask;
                            assetInfoTask = new AssetInfoTask(listener);
                            infoTask = assetInfoTask;
                            try {
                                String fullPath = item.uri;
                                String directory = playlist != null ? playlist.folder : null;
                                AssetFileDescriptor afd;

                                // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; with
                                // a null or empty folder the URI is used as is.
                                if ((directory != null) && (!"".equals(directory))) {
                                    fullPath = directory + "/" + fullPath;
                                }
                                afd = getAssets().openFd(fullPath);
                                assetInfoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new TrackInfoErrorRunnable(this, item));
                                }
                            }
                        } else {
                            FileInfoTask fileInfoTask;
                            fileInfoTask = new FileInfoTask(listener);
                            infoTask = fileInfoTask;
                            fileInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // Shown with nothing pending, the dialog is closed and a toast explains why.
                    if (handler != null) {
                        handler.post(new NoTrackRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Cancels any info fetch and drops the service reference; the services themselves were already
     * unbound in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The bar is enabled only while the service holds this playlist. With a track loaded, its
     * maximum is the duration and a position or duration of -1 shows "0:00". While playing,
     * seekUpdater is scheduled once every 1000 ms.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || (!isPlayingThisPlaylist())) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // titleView is null after playTrackAt or a restart, so the title is refreshed
                    // from the service only in those cases.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call. Only user drags seek, and only on this
                // playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Updated last, so the buttons match the service even when no state broadcast has
                // arrived yet.
                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as this activity, whatever its playback
     * state; false without a service or playlist.
     */
    private boolean isPlayingThisPlaylist() {
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (playlist.isSameAs(servicePlaylist)) {
                return true;
            }
        }

        return false;
    }

    private void updatePlayPauseVisibility(boolean isPlaying) {
        // Pause is shown only while playing this list, and exactly one of the two buttons is
        // visible after the call.
        final boolean showPause = ((isPlaying) && (isPlayingThisPlaylist()));

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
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
     * The playlist travels through the manager's static slot rather than the intent, so it is
     * placed there before the SAVE request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Velmerel.Velmerel.Audio243309.PlaylistManager.action.SAVE",
                null, this, Audio243309_PlaylistManager.class);

        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME",
                "Audio243309_playlist.json");
        Audio243309_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        Intent playIntent;

        // Play hands the playlist to the service and plays its current index, or 0 when there is
        // no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX",
                        ((playlist != null) ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                playIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(playIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                playIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(playIntent);
            }
        } else if (id == R.id.prev) {
            // With the service on this list, prev and next go to the service; otherwise only the
            // local cursor moves and the list is redrawn, and nothing starts playing.
            if (isPlayingThisPlaylist()) {
                playIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(playIntent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                playIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(playIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();

            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (mode) {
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

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and player state are saved on every pause, before the activity may be
        // stopped or destroyed.
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shuffles the local list, and shuffles the service's list only when there is no local list or
     * the orders differ; if both hold the same order, no second shuffle is applied. Then the
     * indicator is updated, the mode stored, and a non-empty message shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String info) {
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences settings =
                getSharedPreferences("com.Velmerel.Velmerel.AudioActivity",
                        Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                String modeString = mode.name();

                editor.putString("PLAYLIST_MODE", modeString);
                editor.commit();
            }
        }

        if ((info != null) && (info.length() > 0)) {
            showToast(info);
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the shared Toast gets the new text.
     */
    private void showToast(String info) {
        if ((info != null) && (info.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(info);
                toast.show();
            }
        }
    }

    /**
     * The service gets the mode through setRepeatMode rather than through its playlist, and the
     * local playlist, indicator and preference follow; a non-empty message is shown last.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String info) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings =
                getSharedPreferences("com.Velmerel.Velmerel.AudioActivity",
                        Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                String modeString = mode.name();

                editor.putString("REPEAT_MODE", modeString);
                editor.commit();
            }
        }

        if ((info != null) && (info.length() > 0)) {
            showToast(info);
        }
    }

    /**
     * SHUFFLE keeps the current icon tinted with the accent colour; every other mode resets the
     * icon and uses the inactive iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * ONE_TRACK switches to the single-repeat icon; ALL_TRACKS keeps the normal icon but ends
     * tinted with the accent colour; OFF and any other mode use the normal icon in iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatImage.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service plays, and stops once playback stops or
     * the seek bar is gone. A position of -1 is passed to the bar, which clamps it to its minimum,
     * and the label shows "0:00".
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The time views are looked up on first use and cached.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view is missing, so the saved state still
        // holds the latest text.
        statusText = title;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Moves the local cursor first, then plays only when the adapter has an item at that index and
     * a service exists. Clearing titleView makes updateSeekBar refresh the title. Without a live
     * binding it binds with the same intent instead of updating the seek bar.
     */
    private void playTrackAt(int index) {
        AudioItem item;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        item = (adapter != null) ? (AudioItem) ((PlaylistAdapter)adapter).getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            Intent intent;

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The request code is the menu group, so onRequestPermissionsResult can pick the ringtone
     * type. There are three paths: explain first and then request, request directly, or, with
     * permission already granted, apply the setting at once and clear the pending state.
     */
    private void requestStoragePermissionThenSet(final int requestCode, final int ringtoneType) {
        final String message;

        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                message = this.getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio243309.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio243309.this.pendingRequestCode = -1;
                                        Audio243309.this.pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio243309.this.pendingRequestCode = -1;
                                Audio243309.this.pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case MENU_SET_RINGTONE:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_SET_NOTIFICATION:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_SET_ALARM:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * id is a playlist position. The setting needs mounted external storage, a playlist, a valid
     * item, a non-live stream, and a cellular radio for the ringtone type. SetRingtoneService then
     * receives the item, the playlist folder and the type, and reports back through
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(final int id, final int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                final AudioItem item = (playlist.isValidIndex(id))
                        ? playlist.getItem(id)
                        : null;

                if (item != null)
                {
                    if (item.stream.isLive())
                    {
                        Toast.makeText(Audio243309.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else if (!hasCellularRadio() &&
                            (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(Audio243309.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent;

                        intent = new Intent(Audio243309.this, SetRingtoneService.class);
                        intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(Audio243309.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio243309.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio243309.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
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
     * The stored pendingRingtoneType supplies the playlist position. An empty grant array, as
     * after an interrupted request, does nothing, and the pending request is cleared for every
     * request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode ) {
            case MENU_SET_RINGTONE:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_SET_NOTIFICATION:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_SET_ALARM:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 matches the write-settings screen opened in requestWriteSettingsPermission. If access
        // is now granted the storage step runs, which may apply the setting at once; otherwise the
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Retry action
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A swatch of -1 means none was found and the controls keep their background; backgroundValue
     * is passed through as the accent colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchValue,
                                        final int backgroundValue) {
        if (swatchValue != -1) {
            LinearLayout view;

            toolbarColor = swatchValue;
            view = findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(backgroundValue);
    }

    /**
     * The accent comes from the toolbar theme's text colour when backgroundValue is -1, and from
     * backgroundValue otherwise. iconColor is the theme's inactive version of the accent, or the
     * accent itself when no toolbar theme is set. Playback controls and times get the accent,
     * while shuffle and repeat get iconColor until their indicators are redrawn.
     */
    private void applyThemeColors(int backgroundValue) {
        if (backgroundValue == -1) {
            int themeResID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeResID != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResID));
            }
        } else {
            accentColor = backgroundValue;
        }
        iconColor = accentColor;
        int themeResID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResID != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResID), accentColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }
}
