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
 * The activity is its own listener for the control buttons, for row taps and for row context
 * menus, so every user action on this screen reaches one of onClick, onItemClick or
 * onContextItemSelected here.
 */
public class Audio243835 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Assigned in onCreate before anything else touches it; several methods call
     * recyclerView.getAdapter() without a null check and rely on that order.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept so savePlaybackState can read the first fully visible row and refreshPlaylistView can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /////////////////////////////////////////////////
    // Internal classes
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the broadcast action: STATE_CHANGED drives buttons, seek bar and the time
         * blink; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title;
         * ERROR shows the error text as the title. Broadcasts that arrive before the service
         * connects are dropped, because isPlayingCurrentPlaylist is false while audioService is
         * null.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Don't change state or refresh the adapter if another playlist is playing.
            if (isPlayingCurrentPlaylist()) {
                // A broadcast with a missing or unknown state name is ignored.
                if ("com.Velmerel.Velmerel.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.Velmerel.Velmerel.extra.STATE");
                    intent.getIntExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState newState = AudioService.PlaybackState.of(stateName);
                    if (newState == null) {
                        return;
                    }
                    // Each state resets a different part of the controls: Preparing shows the
                    // pause button and rewinds the time to 0:00, Stopped rewinds and shows play,
                    // Playing restarts seek polling, and Paused shows play and starts blinking the
                    // current time.
                    switch (newState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // The pause button is already shown while preparing, so the user can
                            // stop a track that is still buffering.
                            updatePlayPauseButtons(true);
                            stopBlinkAndShowTime();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekProgress();
                            updatePlayPauseButtons(false);
                            stopBlinkAndShowTime();
                            // Keeps the "no track" message on screen but blanks any real title
                            // once playback stops.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar re-reads duration and position from the service and,
                            // because the state is now Playing, schedules the one-second
                            // seekUpdater loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinkAndShowTime();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // The blinking current time is the only paused cue besides the play
                            // button; stopBlinkAndShowTime in the other branches ends it and makes
                            // the time visible again.
                            startTimeBlink();
                            break;
                        default:
                            break;
                    }
                    // Update the active state in the adapter, if there is one.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position uses the same units as the seek bar maximum, which
                        // updateSeekBar takes from getDuration, so the bar and the time label stay
                        // in step; a missing extra reads as 0.
                        int position = intent.getIntExtra("com.Velmerel.Velmerel.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.Velmerel.Velmerel.extra.NOW_PLAYING_TEXT");
                    // A null or empty text falls back to the "no track" string, so the title area
                    // is never left blank by this branch alone.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        // Filter the text if the audio service is stopped and something
                        // other than the "no track" message is displayed.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.Velmerel.Velmerel.broadcast.ERROR".equals(action)) {
                    // Only a non-null message replaces the title; an ERROR broadcast without the
                    // extra leaves the current title.
                    String errorType = intent.getStringExtra("com.Velmerel.Velmerel.extra.ERROR_MESSAGE");
                    if (errorType != null) {
                        setTrackTitle(errorType);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Velmerel.Velmerel.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager: LOADED adopts the manager's playlist and saves it,
     * NOT_LOADED starts an expansion instead, EXPANDED adopts the result and stops the refresh
     * spinner, and ERROR with status ERROR_EXPANDING also stops the spinner. PLAYLIST_SAVED is
     * registered for but matches no branch that does work.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Velmerel.Velmerel.Audio243835.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because the comparison needs the
                // playlist the screen held until now.
                boolean wasInUse = false;

                // Keep track of whether the original playlist is the one in the service.
                if (audioService != null) {
                    // A service with no playlist counts as in use, so the freshly loaded playlist
                    // is pushed into it below.
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        wasInUse = true;
                    }
                }

                // The modes come from preferences rather than from the loaded data, so the user's
                // last shuffle and repeat choice wins over whatever was stored with the playlist.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager hands its result over through a static slot; if that slot is empty
                // the broadcast changes nothing.
                Playlist incomingPlaylist = Audio243835_PlaylistManager.getCurrentPlaylist();
                if (incomingPlaylist != null) {
                    playlist = incomingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist must run before the view refresh so the new playlist already
                    // carries the service's current track and player state when the adapter draws
                    // it.
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    refreshPlaybackModes();
                    savePlaylist(); // Save newly loaded playlist
                    // wasInUse can only be true when audioService was non-null above, so the
                    // dereference below depends on that check.
                    if (wasInUse) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // After a reload the seek bar is rebuilt; if the service is still paused on
                    // this playlist the time blink is restarted so the paused cue survives the
                    // swap.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.Velmerel.Velmerel.Audio243835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.Velmerel.Velmerel.Audio243835.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded playlist, but without calling savePlaylist: the
                // expand request built in expandPlaylist already carries SAVE_AFTER_EXPANDING.
                boolean wasInUse = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        wasInUse = true;
                    }
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist incomingPlaylist = Audio243835_PlaylistManager.getCurrentPlaylist();
                if (incomingPlaylist != null) {
                    playlist = incomingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    refreshPlaybackModes();
                    if (wasInUse) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the manager's slot is empty, so the refresh spinner always stops
                // once an expansion finishes.
                hideRefreshAction();
            } else if (!"com.Velmerel.Velmerel.Audio243835.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Velmerel.Velmerel.Audio243835.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum constant name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name it does not know, and only ERROR_EXPANDING
                // leads to an action.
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
    /////////////////////////////////////////////////
    // Field Scope

    private int toolbarColor;

    private static boolean isFirstRun = true;

    /**
     * Marked volatile so writes are seen across threads; it is restored from and written to the
     * saved instance state, and hasNewTrackInfoHtml compares a track uri against it. While it is
     * null, any non-null uri counts as new.
     */
    volatile String lastTrackInfoHtml;

    /**
     * Lowercases "Audio" and appends a suffix, giving "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Records the text in statusText before touching the view, so the title survives in the saved
     * instance state even when the view has not been found. The view lookup is cached, and callers
     * null trackTitleView to force a fresh lookup.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * The last title set through setTrackTitle; both receivers compare it with the "no track"
     * string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Looks the view up only once and then reuses it; does nothing if the layout has no such view.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText; onStop keeps this view, so the blink timer and the
     * seek loop can keep writing to it.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Turns a RingtoneManager type into the localized label used in toast messages; any other
     * value throws, so callers may pass only the three ringtone types.
     */
    private String getSoundTypeName(int type) {
        String toastItemType;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                toastItemType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                toastItemType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                toastItemType = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return toastItemType;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio243835_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Stores the first fully visible row, the player state name and the current track index in
     * this activity's private preferences. An empty or unlaid list reports NO_POSITION, which is
     * stored as 0. Nothing is saved before onCreate has made the layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            // getPreferences is private to this activity; refreshPlaylistView reads "listIndex"
            // back from the same file to restore the scroll position.
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as context, row-click listener and
     * context-menu listener, and afterwards only swaps the playlist into it. It then scrolls to
     * the saved row and, if a refresh is pending and the service is bound, may start track 0.
     */
    void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // Initialize the adapter
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio243835));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                int firstVisibleIndex = state.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleIndex);
                }
            }
            // Example: if the service is paused on a different playlist, track 0 of this one
            // starts; if it is paused on this same playlist, nothing starts and only the flag is
            // cleared. The flag is cleared only when both the playlist and the service exist, so
            // it can still fire after a later connect.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Play the first item if we have not started playing yet, or we're still paused
                // and the new playlist is different from the current one.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid position, not a live
     * stream, and a phone-capable device for ringtones. Only then does it hand the item, the
     * playlist folder and the type to SetRingtoneService. Each failed check shows its own toast
     * instead.
     */
    private void setItemAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // isValidIndex guards getItem, so a stale or cleared position such as -1 ends in
                // the "could not get selected item" toast rather than an exception.
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    // Ignore item if it's a live stream, and tell the user about it
                    if (audioItem.stream.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type))
                                , Toast.LENGTH_LONG
                        ).show();
                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi
                                , Toast.LENGTH_LONG
                        ).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type))
                    , Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Most UI updates are gated on this: true only when both objects exist and the service's
     * playlist is the same playlist as this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Builds the "listening to" share text. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)", and a remote item then gets " " plus its uri. With no title
     * the uri alone is used, and then no metadata or second uri is added; a null item yields the
     * formatted string with an empty title.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title == null || title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Appending the uri lets the person receiving the share open a remote stream;
                // local items never get a path appended.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE marks the
     * device as non-phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 there is no separate write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        // (Really matters as of Marshmallow)
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (Settings.System.canWrite(this));
    }

    /**
     * Parks the request in the pending fields and asks the user to confirm. OK opens the system
     * write-settings screen for this package with REQ_WRITE_SETTINGS, and onActivityResult then
     * continues with the storage step; cancel, the negative button or a dismissal clears the
     * pending request.
     */
    private void handleWriteSettingsPermission(final int ringtoneType, int index) {
        pendingPermissionType = ringtoneType;
        pendingPermissionId = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionId = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI tells the settings screen which app's
                                // write-settings toggle to show.
                                intent.setData(Uri.parse("package:com.Velmerel.Velmerel"));
                                startActivityForResult(intent, REQ_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionId = -1;
                    }
                }
        );
    }

    /**
     * Second step of the ringtone flow. Without WRITE_EXTERNAL_STORAGE it either explains first or
     * asks directly, using the ringtone type as the request code so onRequestPermissionsResult can
     * tell the three kinds apart. With the permission already granted it applies the sound at
     * once.
     */
    private void handleStoragePermission(int ringtoneType, int index) {
        this.pendingPermissionType = ringtoneType;
        this.pendingPermissionId = index;
        // Check for permission to write to external storage
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionId = -1;
                                        break;
                                    case Dialog.BUTTON_POSITIVE:
                                        // pendingPermissionType was set from ringtoneType at the
                                        // top of the method, so the request code is the same
                                        // PERMISSION_* value as in the direct request below.
                                        ActivityCompat.requestPermissions(
                                                Audio243835.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionId = -1;
                            }
                        }
                );
            } else {
                // Request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // We already have permission
            switch (ringtoneType) {
                case PERMISSION_RINGTONE:
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION:
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM:
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The pending request is cleared here only on the immediate path; on the request paths
            // onRequestPermissionsResult clears it after reading pendingPermissionId.
            pendingPermissionType = -1;
            pendingPermissionId = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; a dismissal
     * goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The intent carries only the file name, so the playlist must be put into the manager's static
     * slot before the service is started. The manager reports back through the broadcasts handled
     * in PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        // The playlist manager service saves the playlist in the background.
        Intent intent = new Intent("com.Velmerel.Velmerel.Audio243835.PlaylistManager.action.SAVE"
                , null
                , this
                , Audio243835_PlaylistManager.class);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME"
                , "Audio243835_playlist.json");
        Audio243835_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.Velmerel.Velmerel.Audio243835.PlaylistManager.action.LOAD"
                , null
                , this
                , Audio243835_PlaylistManager.class);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME"
                , "Audio243835_playlist.json");
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS"
                , maxAge);
        startService(intent);
    }

    /**
     * Seeds the manager's slot with an empty playlist holding this screen's key, source, modes and
     * class name, then passes the resource ids of the four track arrays so the manager can fill
     * it. It asks for a save after expanding and shows the refresh spinner until PLAYLIST_EXPANDED
     * or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Velmerel.Velmerel.Audio243835.PlaylistManager.action.EXPAND"
                , null
                , getApplicationContext()
                , Audio243835_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio243835/playlist_723709_591227_243835";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();
        Audio243835_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID"
                , R.array.Audio243835_track_files);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID"
                , R.array.Audio243835_track_titles);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
                , R.array.Audio243835_track_descriptions);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID"
                , R.array.Audio243835_track_types);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME"
                , "Audio243835_playlist.json");
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
                , true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The current index is moved even when no track can be played, so the list highlights the
     * chosen row. The item is read from the adapter, and nothing is sent unless the service is
     * bound. The service is given this playlist, and the play action carries the row in
     * TRACK_INDEX.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // recyclerView is assumed to be set, which onCreate does before any row can be tapped.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio243835.this, audioService.getClass());
            intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", position);
            startService(intent);

            // Reset views in case the new track has no title
            trackTitleView = null;

            // When the service is not yet bound, the same play intent is used to bind;
            // audioServiceConnection then rebuilds the seek bar once the connection is up. When it
            // is already bound, the seek bar is rebuilt right away.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Hands a new playlist to the service while keeping the service's place in it. If the service
     * holds a playlist with another identity, this returns early and the service keeps its own. If
     * it holds another copy of the same playlist, the current track is carried over. In every
     * other case the new playlist gets the service's player state and replaces the service's
     * playlist.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state means savePlaybackState later stores what the service is
                // really doing, not the state the loaded data carried.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Fills the texts that onPrepareDialog shows. With Shoutcast data the title becomes the track
     * title, two line separators and the song title, and the Shoutcast block lists status, current
     * and unique listeners, peak, maximum and bitrate on separate lines. Without it that block is
     * empty, so its section is hidden. Artist, album and year are always blanked here, so those
     * sections are hidden too.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        // The empty ShoutcastInfo is compared by reference, so the shared empty value counts as
        // "no data" just like null.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String len = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + len + len + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            trackInfoShoutcast =
                    (shoutcastInfo.online != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline))

                            + len +
                            getString(R.string.metadata_current_listeners,
                                    shoutcastInfo.currentListeners,
                                    shoutcastInfo.uniqueListeners)

                            + len +
                            getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)

                            + len +
                            getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)

                            + len +
                            getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);

        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the pending request at once, then posts to the main-thread handler to swap the
     * progress dialog for the track-info dialog. The scroll position is reset to the top and
     * showingTrackInfo is set before showDialog, because onPrepareDialog fills the views only
     * while that flag is true.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewTrackInfoHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from lastTrackInfoHtml; onPrepareDialog uses it to
     * decide whether a live stream's metadata must be fetched again.
     */
    private boolean hasNewTrackInfoHtml(String info) {
        return (info != null && !info.equals(lastTrackInfoHtml));
    }

    /**
     * These track-info texts are rendered by onPrepareDialog and saved and restored across
     * recreation; a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    /**
     * Set just before the dialog is shown and cleared by its OK button or a cancel;
     * onSaveInstanceState reads the scroll offset only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the dialog's scroll view, restored after the description is laid out.
     */
    int trackInfoScrollY;

    /**
     * The item whose info is being fetched; saved as a parcelable so a recreated activity knows a
     * request was in flight, and the progress dialog reads it to choose which fetch to start.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * Asks the cache service for the file path of the url and checks that the file exists on disk;
     * it is false without a bound cache service or with an empty url.
     */
    private boolean hasCachedFile(String url) {
        if (audioCacheService != null && url != null && url.length() > 0) {
            String filePath = audioCacheService.getItemFilePath(url);
            File file = new File(filePath);
            return file.exists();
        }
        return false;
    }

    /**
     * Reconciles the cache service's per-url records with the playlist and with playback, off the
     * main thread, and returns whether any record changed so onPostExecute can redraw the list.
     * The activity field must be set before execute, as the cache connection does. Each loop
     * checks isCancelled, so onStop's cancel ends a scan early.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio243835 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Sampled once per run, so a network change during the scan takes effect on the
                // next run.
                boolean allowDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Scan for item availability and statuses that do not reflect the playlist or current track.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, the empty item stands in for "no current
                    // item", so no row here is treated as the one playing.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean current = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // An item marked available is reset when its cached file is
                                // missing. It stays available only while the file exists.
                                if (cacheItem.available && !activity.hasCachedFile(url)) {
                                    // Reset the cache availability, which will trigger a refresh
                                    activity.audioCacheService.setItemAvailable(url, false);
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when downloads are allowed
                                // and the item is cacheable and not a live stream.
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Start downloading queued items
                                    if (item.isCacheable() && !item.stream.isLive()) {
                                        activity.audioCacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !current)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current row's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves the
                            // record as it is.
                            if (samePlaylist && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Scan only for outdated item availability.
                    int count = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)
                                    && activity.audioCacheService.getItem(url).available
                                    && !activity.hasCachedFile(url)) {
                                // Reset the cache availability, which will trigger a refresh
                                activity.audioCacheService.setItemAvailable(url, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                updated = false;
            }
            // Boxed so the untyped AsyncTask can return it; onPostExecute unboxes it again.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task and a list with no view never trigger a redraw, even if records
            // changed.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    private PlaylistCacheTask playlistCacheTask;

    /**
     * The screen's playlist; on service connect it may be replaced by the service's own instance
     * of the same playlist, so both then share one object.
     */
    private Playlist playlist;

    private int displayRotation = -1;

    /**
     * When true, the next refreshPlaylistView or service connection may start track 0; onCreate
     * sets it to false.
     */
    private boolean pendingRefresh;

    /**
     * -1 until onCreate resolves it; the share actions use it to build a fallback text.
     */
    int sourceId = -1;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;

    /**
     * Re-read from preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioCacheService audioCacheService;

    private CacheServiceHandle cacheLoader;

    /**
     * Guards against binding the cache service twice; set on connect and cleared on unbind or
     * disconnect.
     */
    private boolean cacheBound;

    // Service Connection
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the service object from the binder, then selects this screen's cache file
            // before starting the reconcile task, so the task reads the right records.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache("Audio243835_cache.dat");
            playlistCacheTask = new PlaylistCacheTask();
            playlistCacheTask.activity = Audio243835.this;
            playlistCacheTask.execute();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag and the loader are cleared; the service reference stays, and onStart
            // binds again because cacheBound is false.
            cacheBound = false;
            cacheLoader = null;
        }
    };


    // UI components
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Looked up again by every updateSeekBar and nulled in onStop, which stops seekUpdater from
     * touching it until the screen restarts.
     */
    private SeekBar seekBar;

    private ImageButton playButton; // Play control
    private ImageButton pauseButton; // Pause control
    private int activeColor = 0xdfffffff;

    private int inactiveColor = 0xdfffffff;

    /**
     * Remembers a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu acts on it, and it is kept across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Null until the menu exists, and null when the refresh item was removed; showRefreshAction
     * and hideRefreshAction check it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether the track resources describe a playlist the manager must expand; it decides the load
     * path in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means no parked request; otherwise the type holds a PERMISSION_* value and the id holds
     * the list position to use once the permission steps finish.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionId = -1;

    /**
     * Created with the activity, so it posts to the main thread; showTrackInfo and the track-info
     * error and fallback paths use it for dialog work.
     */
    private final Handler handler = new Handler();

    private AudioService audioService; // Audio Service
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * serviceBindRequested blocks a second bind while one is still pending, and onStop resets both
     * flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Syncs the controls with the service, then settles whose playlist wins. A service
            // with no or an empty playlist gets this screen's playlist; a service on the same
            // playlist has its instance adopted here and passed to the adapter; a service on a
            // different playlist keeps it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();
            // A service that is already paused when the screen connects restores the blinking time
            // cue.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                // If the audio service is already playing a playlist, use it.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // If the audio service doesn't have a playlist yet, share ours with it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Unlike refreshPlaylistView, this path starts track 0 whatever the service state
                // is.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Update the shuffle and repeat buttons now that the service is bound.
            refreshPlaybackModes();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps pointing at the old object.
            serviceBound = false;
        }
    };

    // Hold Context Menu State
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Runs when the screen comes back from being stopped. For an expandable playlist it resumes
     * ads and reloads according to the manager's recorded status: EXPANDED starts a new expansion,
     * and SAVED loads the saved file if it is younger than the maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio243835_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(PLAYLIST_MAXIMUM_AGE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause means the scroll row and track index survive rotation and leaving
        // the screen.
        savePlaybackState();

        // Reset toggle
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int preferredItemTextColor) {
        // -1 means no toolbar color was found; then the music controls keep their background and
        // only the text color is applied.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(preferredItemTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Called when the activity starts
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to LocalService
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.Velmerel.Velmerel.audio.action.START", null, this, AudioService.class);
            // Sends player type 0 with the start request.
            intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.Velmerel.Velmerel.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Get updates from the service
        if (audioServiceReceiver == null) {
            // The receiver is registered right after the bind request, so a broadcast may arrive
            // before the connection; it is then ignored because audioService is still null.
            IntentFilter intentFilter = new IntentFilter("com.Velmerel.Velmerel.broadcast.STATE_CHANGED");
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

        // Listen for Ringtone Setter Service
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Velmerel.Velmerel.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Listen for playlist events
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Velmerel.Velmerel.Audio243835.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Velmerel.Velmerel.Audio243835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Velmerel.Velmerel.Audio243835.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Velmerel.Velmerel.Audio243835.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Velmerel.Velmerel.Audio243835.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    // Called when the activity stops
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio243835_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel outstanding cache events
        if (playlistCacheTask != null) {
            // Cancelling with interruption stops the cache scan, and its onPostExecute will not
            // redraw a stopped screen.
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // Unbind from the service.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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

        // Stops the blink timer and leaves the time visible, so the screen does not come back with
        // it hidden.
        if (progressBlinker != null) {
            progressBlinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Dropping the cached views makes setTrackTitle and updateSeekBar look them up again on
        // restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a track-info fetch still in flight so no dialog is shown for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Clear the references to be on the safe side.
        audioService = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen returns here. If the grant was given and a request is
        // parked, the flow continues to the storage step; otherwise the parked request is dropped.
        if (requestCode == REQ_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionId != -1) {
                    handleStoragePermission(pendingPermissionType, pendingPermissionId);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up controls and list, restores dialog and spinner state, and then chooses how to
        // get the playlist: ask the manager to load it, build it directly from resources, or wait
        // for a manager already busy with it.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio243835_activity_title);
        // Music controls...
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        // The controls are a stub inflated from music_controls; NO_ID keeps the id the inflated
        // root has in its own layout.
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(ViewStub.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // ... Play button, ...
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // ... Pause button, ...
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // ... Previous Button, ...
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // ... Next Button, ...
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // ... Shuffle Indicator...
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // ... Repeat Indicator.
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // Recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; the field keeps the value for the share fallback text.
        if (sourceId == -1) {
            sourceId = ColorResolver.resolve(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was in flight or the dialog was showing, which stops onCreate from
            // reusing an old saved playlist.
            gettingTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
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

        pendingRefresh = false;

        // When the manager is idle, this screen starts the load itself; otherwise it only works
        // out whether the spinner is needed.
        if (!Audio243835_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio243835_track_types,
                    R.array.Audio243835_track_files);

            if (playlistExpandable) {

                // Show the progress indicator in the refresh action.
                needRefreshAction = true;

                // Use the playlist from last time if it's less than the maximum age,
                // unless the user has or is looking at track info for an item.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? PLAYLIST_MAXIMUM_AGE : 0;
                loadPlaylistWithMaxAge(maxAge);

            } else {
                // Populate the new Playlist object from the string resources.
                Playlist.PlaylistBuilder builder1 = new Playlist.PlaylistBuilder(this);
                // The key is the playlist's identity; the same key in expandPlaylist makes both
                // paths produce playlists the isSameAs checks treat as one.
                builder1.key = "Audio243835/playlist_723709_591227_243835";
                Playlist.PlaylistBuilder builder2 = builder1.withResources(
                        this,
                        R.array.Audio243835_track_files,
                        R.array.Audio243835_track_titles,
                        R.array.Audio243835_track_descriptions,
                        R.array.Audio243835_track_types);
                builder2.source = Playlist.PlaylistSource.AUTOMATIC;
                builder2.shuffleMode = loadShuffleMode();
                builder2.repeatMode = loadRepeatMode();
                builder2.className = getClass().getName();
                // The resource path has no asynchronous step, so the list is filled at once.
                playlist = builder2.build();
                refreshPlaylistView();
            }

        } else {
            // The playlist manager is already loading or expanding the playlist, so check
            // whether the progress indicator is needed.

            if (savedInstanceState == null) {
                // Only a fresh start recomputes expandability; after recreation the saved flags
                // are kept.
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio243835_track_types,
                        R.array.Audio243835_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A recreated screen whose manager is still expanding shows the spinner again,
            // deferred until the menu exists if need be.
            if (Audio243835_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad
        LinearLayout targetLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, targetLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        int customThemeColor = -1;
        // -1 takes the active color from the toolbar theme.
        applyColorTheme(customThemeColor);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. Enum valueOf either returns a constant or throws, so
     * the fallback chain to the playlist, the service and OFF runs only when no preferences object
     * is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Read shared preferences
        SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same scheme as loadRepeatMode for the shuffle mode, stored under PLAYLIST_MODE with
     * SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Read shared preferences
        SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Repaints both indicators from the stored modes; called after a playlist swap and once the
     * audio service connects.
     */
    private void refreshPlaybackModes() {
        updateShuffleIcon(loadShuffleMode());

        updateRepeatIcon(loadRepeatMode());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the deferred flag too means a menu created later will not show a spinner for
     * finished work.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // Save important activity state fields.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the in-flight item, the dialog texts and scroll offset, the spinner flags,
        // expandability and the title; onCreate reads the same keys back.
        super.onSaveInstanceState(outState);

        // Save the audio item we asked for track info for
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastTrackInfoHtml);

        // ...as well as its scroll position.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View metadataScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (metadataScrollView != null) {
                trackInfoScrollY = metadataScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // State of the progress indicator
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts the blink timer that toggles the current time's visibility.
     */
    private void startTimeBlink() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up, so the blink is not stopped before
     * the time view exists.
     */
    private void stopBlinkAndShowTime() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is enabled only while the service plays this playlist. With a track loaded, the
     * maximum is the duration and the bar and labels show position and length, with -1 shown as
     * 0:00. The one-second poll starts if the track is playing. A user-drag listener is installed
     * each time and the play/pause buttons are synced.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refilled from the service only when the view cache was dropped,
                    // as onStop and playTrackAt do.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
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

                    if (audioService.isPlaying()) {
                        // Posting on the seek bar runs seekUpdater on the main thread, and
                        // seekUpdater then re-posts itself.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, so setProgress calls from the receivers and the
                        // poll do not loop back into the service; drags while another playlist
                        // plays move just the time label.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Update the play/pause button too
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Rewinds the bar and the label without changing its enabled state.
     */
    private void resetSeekProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The pause button is shown only when the caller says playing and the service is on this
     * playlist; otherwise the play button is. Example: a service playing another screen's playlist
     * still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isPlayingCurrentPlaylist();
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

    // Handle Click Events
    @Override
    public void onClick(View view) {
        // Play sends the current index to the service; pause and stop go straight to the service.
        // Previous and next go through the service when it plays this playlist, and otherwise only
        // move the local index. The two indicators toggle shuffle and cycle the repeat mode.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The play request always carries the playlist's current index, so play
                    // resumes from the row last chosen; without a playlist it sends 0.
                    intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventAction();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With another playlist playing, previous only moves this list's selection and
                // redraws it; nothing is sent to the service.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle the shuffle state from the indicator.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // Shuffle toggles between two modes, and every change is saved and confirmed with
                // a toast.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle the repeat state from the indicator.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
     * Polls the position once a second while the service reports playing and stops on its own once
     * playback stops, the service goes away or onStop drops the seek bar.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Takes the active color from the argument, or from the toolbar theme when it is -1, and
     * derives the inactive color from it through the theme. Play, pause, previous, next and the
     * time and title texts use the active color; the shuffle and repeat indicators start in the
     * inactive color.
     */
    private void applyColorTheme(int textColor) {
        if (textColor == -1) {
            int toolbarThemeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResourceId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResourceId));
            }
        } else {
            activeColor = textColor;
        }

        // Blend the active color with the toolbar theme.
        inactiveColor = activeColor;
        int toolbarThemeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResourceId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResourceId), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators use the inactive color.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }

    }

    /**
     * Each tick shows or hides the current time and flips blinkOn, so the label alternates between
     * visible and invisible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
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

    private boolean blinkOn;

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Only allow ringtone selection on phone devices
            if (contextRingtoneEnabled && isPhoneDevice()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (contextNotificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (contextAlarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (contextShareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // Only cacheable, non-live items get download, cancel and delete entries, which
            // matches the checks in PlaylistCacheTask and onContextItemSelected.
            if (item != null && item.isCacheable() && !item.stream.isLive()) {
                menu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                menu.add(CONTEXT_MENU_STOP_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(CONTEXT_MENU_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Request code for the write-settings screen; it differs from the permission request codes 1
     * to 3 that onRequestPermissionsResult switches on.
     */
    private static final int REQ_WRITE_SETTINGS = 50;

    /**
     * Also used as permission request codes and as values of pendingPermissionType.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;

    /**
     * 86,400,000 ms, which is 24 hours: a saved playlist younger than this may be reused.
     */
    private static final long PLAYLIST_MAXIMUM_AGE = 86400000L;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Group ids of the context-menu actions; onContextItemSelected also handles ids that
     * onCreateContextMenu does not add.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;

    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_STOP_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_RESUME = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_DOWNLOAD = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Build the Track Info Dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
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
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // The request is dropped only when a task exists; a cancel after
                                // the task finished leaves the state to showTrackInfo.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(DIALOG_PROGRESS);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descrHeading = trackInfoView.findViewById(R.id.description_heading);
                View descrLine = trackInfoView.findViewById(R.id.description_line);
                TextView descrTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descrHeading != null) {
                        descrHeading.setVisibility(View.VISIBLE);
                    }
                    if (descrLine != null) {
                        descrLine.setVisibility(View.VISIBLE);
                    }
                    if (descrTextView != null) {
                        descrTextView.setText(trackInfoDescription);
                        descrTextView.setVisibility(View.VISIBLE);

                        // Restoring the scroll is posted so it runs after the description has been
                        // laid out and the scroll range is known.
                        final ScrollView metadataScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (metadataScrollView != null) {
                            metadataScrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    metadataScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descrHeading != null) {
                        descrHeading.setVisibility(View.GONE);
                    }
                    if (descrLine != null) {
                        descrLine.setVisibility(View.GONE);
                    }
                    if (descrTextView != null) {
                        descrTextView.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == DIALOG_PROGRESS) {

            // Live streams fetch stream metadata unless the uri matches the last one; assets are
            // read through an asset file descriptor; other items are read as files. With no
            // pending item an error runnable is posted instead.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.stream.isLive()) {
                    if (hasNewTrackInfoHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        Audio243835MetadataListener listener = new Audio243835MetadataListener(this, audioItem);
                        trackInfoTask = new MetadataFetchTask(listener);
                        trackInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        // Same track info as last time, so reuse it.
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {

                    pendingTrackInfoItem = audioItem;
                    Audio243835TrackInfoListener listener = new Audio243835TrackInfoListener(this, audioItem);

                    if (audioItem.isAsset()) {
                        trackInfoTask = new AssetInfoTask(listener);
                        // Get the asset metadata.
                        try {
                            String fileName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "sounds" and uri "song.mp3" give "sounds/song.mp3". An empty or
                            // null folder uses the uri alone.
                            String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws when the asset is missing or stored compressed; the
                            // catch then clears the request and posts a fallback instead of the
                            // task.
                            trackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio243835TrackInfoFallback(this, audioItem));
                            }
                        }
                    } else {
                        // It's a file, so extract its metadata.
                        trackInfoTask = new FileInfoTask(listener);
                        trackInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio243835TrackInfoError(this));
                }
            }
        }
    }


    @Override
    public final void onItemClick(int groupPosition) {
        if (groupPosition >= 0) {
            playTrackAt(groupPosition);
            getEventAction();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The context menu encodes the list position in the item id and the action in the group
        // id, as added in onCreateContextMenu.
        final int pos = item.getItemId();
        if (pos != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_RINGTONE:
                    if (contextRingtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSION_RINGTONE, pos);
                        } else {
                            handleWriteSettingsPermission(PERMISSION_RINGTONE, pos);
                        }
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (contextNotificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSION_NOTIFICATION, pos);
                        } else {
                            handleWriteSettingsPermission(PERMISSION_NOTIFICATION, pos);
                        }
                    }
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    if (contextAlarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSION_ALARM, pos);
                        } else {
                            handleWriteSettingsPermission(PERMISSION_ALARM, pos);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    if (contextShareEnabled) {
                        Intent i = null;
                        // Share text comes from describeItem, with a fallback built from sourceId
                        // when it is empty.
                        if (playlist != null) {
                            AudioItem item_ = playlist.getItem(pos);
                            if (item_ != null) {
                                String listeningTo = describeItem(item_);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to, ColorResolver.resolve(this, sourceId));
                                }
                                i = new Intent(android.content.Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }

                        if (i != null) {
                            // This starts up the share menu.
                            startActivity(i);
                        }
                    }
                    break;
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            audioItem.stream.isLive();
                            // Parked first because onPrepareDialog for the progress dialog reads
                            // it to pick the fetch.
                            pendingTrackInfoItem = audioItem;
                            // The progress dialog starts the track info request.
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(pos);
                        // No downloading of live streams!
                        if (item1 != null && item1.isCacheable() && !item1.stream.isLive()) {
                            // The bound cache service is called directly; without it the same
                            // request goes out as a DOWNLOAD intent with AUTOPLAY set.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item1.uri, false, true);
                            } else {
                                // Delegate to the service through an intent.
                                Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventAction();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(pos);
                        if (item2 != null && item2.isCacheable() && !item2.stream.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item2.uri, false, false);
                            } else {
                                // Delegate to the service through an intent.
                                Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item3 = playlist.getItem(pos);
                        if (item3 != null) {
                            audioCacheService.cancelDownload(item3.uri);
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY:
                    playTrackAt(pos);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_RESUME:
                    playTrackAt(pos);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_PAUSE:
                    // Pause only reaches the service when the row is the current track of the
                    // playlist the service is playing.
                    if (audioService != null && playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(pos)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(pos)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case CONTEXT_MENU_RESET_DOWNLOAD:
                    // Resetting sets the cached size to 0 and redraws the list. When the row is
                    // playing, the service is also rewound to the start.
                    if (audioService != null && playlist != null) {
                        boolean reloadItem;

                        // Stop the current track if that's what we're resetting
                        if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(pos)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(pos), 0);
                            }
                            reloadItem = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(pos), 0);
                            reloadItem = true;
                        } else {
                            reloadItem = false;
                        }

                        if (reloadItem) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item5 = playlist.getItem(pos);
                        if (item5 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item5.uri);
                            } else {
                                // Delegate to the service through an intent.
                                Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", item5.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The REQ_WRITE_SETTINGS requests are handled in onActivityResult.
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionId = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Hide/show Share Button
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The refresh item is captured so later showRefreshAction and hideRefreshAction calls
            // can expand or collapse its action view.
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle mode...
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleModeMenuItem = shuffleMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }

        // ...and the current repeat mode.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {

            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {

                Playlist.RepeatMode pMode = loadRepeatMode();
                int modeMenuItemId = R.id.repeat_mode_off;

                switch (pMode) {
                    case OFF:
                        modeMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeMenuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatModeMenuItem = repeatMenu.findItem(modeMenuItemId);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }

        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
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
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {

                    // Get the name of the current track
                    String nowPlaying = audioService.getNowPlayingText();
                    // The "no track" placeholder is not shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    // Append the URL if this is a stream
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ColorResolver.resolve(this, sourceId));
                }

                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(i);

                handled = true;
                break;
            default:
                break;
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Sets and, for SHUFFLE, shuffles the local playlist, then does the same to the service's
     * playlist unless its order already matches. It then repaints the indicator, saves the mode
     * under PLAYLIST_MODE and shows the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Update the value in the playlist.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Propagate the mode to the playlist in the audio service.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service playlist unless it has the same items as ours.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save to the preferences
        SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active color; other modes reset the
     * drawable and use the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // Get the shuffle button
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        // Show the current state
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, repaints the indicator, saves it under
     * REPEAT_MODE and shows the message if one is given; the options menu passes null, so it shows
     * no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // update playlist field
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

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
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and ONE_TRACK get the active tint,
     * and OFF gets the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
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

    /**
     * One Toast is reused, so rapid mode changes replace the text on screen rather than queueing
     * several toasts.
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

    private Toast toast = null;
}
