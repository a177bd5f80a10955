/*
 * Runs a one-playlist audio player screen that keeps a Playlist, a bound AudioService and a bound
 * AudioCacheService in step. onCreate either builds the playlist from resource arrays or asks
 * Audio243439_PlaylistManager by intent to load or expand it, and PlaylistManagerReceiver adopts
 * the result. onStart binds both services and registers the receivers, and onStop unregisters and
 * unbinds them. Button, list and menu actions become intents or calls on AudioService, while
 * AudioServiceReceiver broadcasts drive the seek bar, times and title. pendingType with
 * pendingItemIndex carries a ringtone request across permission round trips, and pendingItem with
 * loadTask carries a track info fetch across the two managed dialogs.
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

public class Audio243439 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


    private static boolean active = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached from this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The three receivers are created and registered in onStart only while null, and onStop
     * unregisters and nulls them, so each start registers one of each.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set in onCreate and used by the playback handlers to reach the adapter when rows need
     * redrawing.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last text passed to setTitleText. It is saved as "StatusText" and compared with the no_track
     * string to decide whether a stop blanks the title.
     */
    private String statusText;

    /**
     * View references filled lazily by the set*Text helpers; onStop and playTrack null titleView,
     * and onStop also nulls seekBar, so the next use looks them up again.
     */
    private TextView currentTimeView, totalTimeView, titleView;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * True while the track info dialog is up; it is saved across recreation so onCreate loads with
     * a zero maximum age and onPrepareDialog refills the dialog.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState and reapplied
     * in onPrepareDialog; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog; onPrepareDialog hides any section whose text is null
     * or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * The list this screen shows. onServiceConnected can replace it with the player's own
     * instance, after which changes here reach the object the player holds.
     */
    private Playlist playlist;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private CacheServiceHandle pendingTask;

    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
     * it is set.
     */
    private boolean refreshAction;
    private boolean playlistExpandable;
    /**
     * When true, refreshList and onServiceConnected start track 0 and then clear it; onCreate
     * resets it to false on every create.
     */
    private boolean resumePending;
    /**
     * Remembers a refresh animation asked for before the options menu existed; onCreateOptionsMenu
     * starts it once refreshMenuItem is found.
     */
    private boolean progressPending;

    private boolean retainingConfig;
    private boolean cacheBound;

    private MenuItem refreshMenuItem;
    int themeIndex = -1;


    /**
     * Ringtone request kind (PERMISSION_REQUEST_RINGTONE, _NOTIFICATION or _ALARM) waiting on a
     * permission, paired with pendingItemIndex for the row position; -1 in either means nothing is
     * pending.
     */
    private int pendingType = -1;

    private int pendingItemIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the controls. applyTheme overwrites it from the toolbar theme or the swatch passed
     * in, and selectedColor then receives the inactive variant used by the shuffle and repeat
     * indicators in their off states.
     */
    private int themeColor = -536870913;
    private int selectedColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBound is set in onServiceConnected; bindRequested is set as soon as bindService is
     * called, so onStart does not bind again while a connection is pending. onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches checked both when the context menu is built and again when an item is
     * chosen; shareMenuEnabled governs the toolbar share item instead.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The visibility the next blink tick applies; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so Runnables posted to
     * it run where views may be changed.
     */
    private final Handler handler = new Handler();
    // Codes for permission requests.
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * These values also serve as context menu group ids and as requestPermissions codes, which is
     * how onRequestPermissionsResult maps a result back to a ringtone type.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    // Request code for the write settings screen on Android 6.0 and higher.
    private static final int READ_AND_WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Item whose info the progress dialog is fetching. It is saved as a Parcelable under
     * "GettingTrackInfo", and cleared when the info is shown or the fetch is cancelled.
     */
    private AudioItem pendingItem;
    /**
     * The running info task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask loadTask;

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Each tick flips the current time label between visible and invisible, so the time blinks
     * while playback is paused; every stop call in this class is followed by making the label
     * visible, so it is not left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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


    /**
     * Builds "audio_event": the word "Audio" lower-cased, followed by "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Returns the listening_to string filled with a description of item. With a title, the
     * description is the title plus a parenthesised list of the non-empty album, artist and year
     * in that order; for title "Song", no album, artist "Ann" and year "1999" it is "Song (Ann,
     * 1999)". Remote items get their uri appended after a space. Without a title the uri alone is
     * used, and a null item, or an empty title and uri, leaves the description empty.
     */
    private String buildTrackTitle(AudioItem item) {
        String result = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                result = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    result += " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist)
                            result += ", " + artist;
                        if (hasYear)
                            result += ", " + year;
                    }
                    else if (hasArtist) {
                        result += artist;
                        if (hasYear)
                            result += ", " + year;
                    }
                    else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                if (item.isRemote()) {
                    if (result.length() > 0)
                        result += " ";
                    result += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                result = item.uri;
            }
        }
        return getString(R.string.listening_to, result);
    }


    /**
     * Stores type and index first, because the permission answer arrives later in
     * onRequestPermissionsResult under request code type. Without the storage write permission it
     * either shows the rationale dialog, whose OK issues the request and whose Cancel or back
     * clears the pending pair, or requests directly; in both cases nothing is set now. Only when
     * the permission is already held does it call setRingtone at once, mapping type 1, 2 or 3 to
     * the ringtone, notification or alarm sound, and then clear the pending pair.
     */
    private void saveTrackAs(int type, int index) {
        // Stays -1 unless the permission is already granted, so the switch below runs only on the
        // immediate path.
        int result = -1;
        pendingType = type;
        pendingItemIndex = index;

        // Check for the external storage write permission.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show a dialog explaining why the permission is needed?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio243439.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            result = PackageManager.PERMISSION_GRANTED;
        }

        if (result == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingItemIndex = -1;
        }
    }


    /**
     * Sends a LOAD intent to Audio243439_PlaylistManager naming the playlist file and carrying
     * maxAgeMillisecs; PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts for
     * this list.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "com.Velmerel.Velmerel.Audio243439.PlaylistManager.action.LOAD", null,
                this, Audio243439_PlaylistManager.class);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243439_playlist.json");
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }


    /**
     * Reconciles cache entries with the files on disk and with the player's state off the main
     * thread, returning Boolean true when any entry changed so onPostExecute redraws the list.
     * activity must be set before execute, which cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio243439 activity;

        /**
         * Synchronizes the cache states of the playlist items with the player and the cache.
         * @return Boolean that is true if any cache entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Set by any change, including each rewrite of the current item's playing, streaming
            // or paused status.
            boolean sync = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                int count;
                int i;
                AudioItem item;
                String fromUri;
                CacheItem ci;
                CacheItem.CacheState state;

                // wifiOnly holds NetworkState.isDownloadAllowed(); queued entries are started only
                // when it is true.
                boolean wifiOnly = NetworkState.isDownloadAllowed();
                boolean playing = false;

                // With the player bound, statuses are also reconciled against what it plays; the
                // else branch below only checks the downloaded flags.
                if (activity.audioService != null) {
                    // playing means the player holds this playlist, not that audio is running;
                    // isPlaying and isPaused are checked further down.
                    playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the player holds another list, AudioItem.empty() is compared instead,
                    // so no row counts as current.
                    AudioItem playerItem = (playing ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    count = activity.playlist.size();
                    // The loop polls isCancelled, so onStop's cancel(true) ends it between items.
                    for (i = 0; i < count && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            fromUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(playerItem);
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                ci = activity.audioCacheService.getItem(fromUri);
                                // Only entries marked available get the file check; the path comes
                                // from the cache service for that uri.
                                if (ci.available) {
                                    // Keep the download only if the downloaded file really exists.
                                    boolean actuallyExists = false;
                                    // The file is looked at whatever the network state. If it
                                    // is missing, actuallyExists stays false and the entry's
                                    // downloaded flag is cleared.
                                    if (activity.audioCacheService != null
                                            && fromUri != null && fromUri.length() > 0) {

                                        File cacheFile = new File(
                                                activity.audioCacheService.getItemFilePath(fromUri));
                                        if (cacheFile.exists()) {
                                            actuallyExists = true;
                                        }
                                    }

                                    if (!actuallyExists) {
                                        activity.audioCacheService.setItemAvailable(fromUri, false);
                                        sync = true;
                                    }
                                }
                                state = ci.state;
                                // Queued downloads resume only for cacheable, non-live items and
                                // only while downloads are allowed.
                                if (wifiOnly && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.stream.isLive()) {
                                        activity.audioCacheService.downloadItem(item.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // If player isn't playing, or this item isn't the one being
                                    // played, clear status.
                                    if (!playing || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.STOPPED);
                                        sync = true;
                                    }
                                }
                            }
                            // The current item's status is rewritten on every pass: STREAMING or
                            // PLAYING while audio runs, chosen by isStreaming, PAUSED when paused,
                            // and unchanged otherwise.
                            if (playing && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.STREAMING);
                                        sync = true;
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.PLAYING);
                                        sync = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    sync = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Player isn't running, so only the downloaded flags are checked.
                    count = activity.playlist.size();
                    // Same existence check as the player branch, without any status handling.
                    for (i = 0; i < count && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            fromUri = item.uri;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                ci = activity.audioCacheService.getItem(fromUri);
                                if (ci.available) {
                                    // Keep the download only if the downloaded file really exists.
                                    boolean actuallyExists = false;
                                    if (activity.audioCacheService != null
                                            && fromUri != null && fromUri.length() > 0) {

                                        File cacheFile = new File(
                                                activity.audioCacheService.getItemFilePath(fromUri));
                                        if (cacheFile.exists()) {
                                            actuallyExists = true;
                                        }
                                    }

                                    if (!actuallyExists) {
                                        activity.audioCacheService.setItemAvailable(fromUri, false);
                                        sync = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }

            // Boxed because the task's result type is Object.
            return new Boolean(sync);
        }


        @Override
        protected final void onCancelled() {
        }


        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread, so the adapter can be notified here; the redraw happens
            // only when something changed and the task was not cancelled.
            Boolean sync = (Boolean) result;
            if (!isCancelled() && sync) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Command the media player to advance playback after the current track.
     */
    private void goToNextTrack() {
        // When the player holds this list, the service's next action is sent so playback moves;
        // otherwise only the local selection advances with reason MANUAL and the rows are redrawn.
        if (isCurrentPlaylistPlaying()) {
            Intent intent = new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass());
            startService(intent);
        }
        else if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Command the media player to go back to the previous track.
     */
    private void goToPrevTrack() {
        // Mirrors goToNextTrack: the service steps back when it holds this list, otherwise
        // Playlist.previous moves only the local selection.
        if (isCurrentPlaylistPlaying()) {
            Intent intent = new Intent(audioService.getPreviousAction(), null,
                    this, audioService.getClass());
            startService(intent);
        }
        else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * One listener serves both buttons, so callers tell OK from Cancel by the which argument;
     * cancelListener covers back press or a touch outside, where no button is pressed.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).create().show();
    }


    /**
     * Before API 23 writing system settings needs no runtime grant, so the result stays true; from
     * API 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }


    /**
     * Parks type and index, then asks the user to open the system screen for this package's write
     * settings access. That screen's result comes back through onActivityResult with
     * READ_AND_WRITE_SETTINGS_PERMISSION_REQUEST, which rechecks canWriteSettings and replays
     * saveTrackAs with the parked pair. Cancel or back clears the pair instead.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Take the user to the settings panel to change the permission.
                        final Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri narrows the settings screen to this app's own entry.
                        intent.setData(Uri.parse("package:com.Velmerel.Velmerel"));
                        startActivityForResult(intent, READ_AND_WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        });
    }


    /**
     * True for any non-null value other than lastBadHtml, so with lastBadHtml null every non-null
     * uri counts as new. onPrepareDialog uses it to choose between fetching metadata and showing
     * the item with empty metadata.
     */
    private boolean isNewHtml(String html) {
        return (html != null && html.equals(lastBadHtml) == false);
    }


    /**
     * Reports whether the bound player holds this playlist, by isSameAs, and not whether audio is
     * running; false while unbound or without a playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist playerList = audioService.getPlaylist();
            result = playlist.isSameAs(playerList);
        }
        return result;
    }


    /**
     * Assumes a radio unless the telephony service exists and reports PHONE_TYPE_NONE, so a
     * missing TelephonyManager counts as having one. Gates the ringtone menu entry and the
     * ringtone type in setRingtone.
     */
    private boolean hasCellularRadio() {
        boolean result = true;
        TelephonyManager telManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telManager != null && telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }


    /**
     * Applies player broadcasts to the controls. Each broadcast is dropped unless the player holds
     * this playlist, so playback of another list leaves this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.Velmerel.Velmerel.broadcast.STATE_CHANGED".equals(action)) {
                    AudioService.PlaybackState state;
                    String playbackState = intent.getStringExtra(
                            "com.Velmerel.Velmerel.extra.STATE");
                    intent.getIntExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
                    // A broadcast with a missing or unknown state name is ignored.
                    state = AudioService.PlaybackState.of(playbackState);
                    if (state == null) {
                        return;
                    }
                    switch (state) {
                        // A track is loading: show its text, show pause, stop blinking, and zero
                        // the seek bar and time.
                        case Preparing:
                            if (audioService != null)
                                setTitleText(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows the play button and starts blinking the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                                blinker.start();
                            break;

                        // onStop nulls the seek bar field, so it is looked up again before being
                        // reset.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked unless it already shows the no_track text,
                            // which is kept.
                            if (statusText != null &&
                                    statusText.equals(getString(R.string.no_track)) == false) {
                                setTitleText("");
                            }
                            break;

                        default:
                            break;

                    }
                    // Rows reflect playback state, so the list is redrawn after every state
                    // change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position shares its scale with the seek bar's max, which
                        // updateSeekBar takes from getDuration; a missing extra gives 0.
                        int position = intent.getIntExtra("com.Velmerel.Velmerel.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.Velmerel.Velmerel.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; a non-empty one is blanked if the player is
                    // stopped and the title does not already read no_track, matching the Stopped
                    // case above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    statusText.equals(getString(R.string.no_track)) == false) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTitleText(nowPlayingText);
                }
                else if ("com.Velmerel.Velmerel.broadcast.ERROR".equals(action)) {
                    // Errors replace the title; a broadcast without a message leaves the title as
                    // it is.
                    String message = intent.getStringExtra("com.Velmerel.Velmerel.extra.ERROR_MESSAGE");
                    if (message != null)
                        setTitleText(message);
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
            if ("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            else if ("com.Velmerel.Velmerel.SetRingtoneService.ERROR".equals(action)) {}
        }
    }


    volatile String lastBadHtml;


    /**
     * Applies the playlist manager's results: LOADED and EXPANDED adopt the manager's current
     * playlist, NOT_LOADED falls back to expanding from the resource arrays, and an ERROR with
     * status ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Velmerel.Velmerel.Audio243439.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: true when the player has no list or
                // holds the old one, in which case it is switched to the new list below.
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // The user's saved shuffle and repeat modes override whatever the adopted list
                // carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio243439_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    assignPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Sends a SAVE for the list with the reapplied modes.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        // startIndex is zeroed whenever a list is handed to the service, here and
                        // in the other places that call setPlaylist.
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // If the player holds the new list and is paused, blinking resumes, as in
                    // onServiceConnected.
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinker != null)
                                    blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.Velmerel.Velmerel.Audio243439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.Velmerel.Velmerel.Audio243439.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED but without savePlaylist, since expandPlaylist
                // already sent SAVE_AFTER_EXPANDING with its request.
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio243439_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    assignPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not a list arrived.
                stopRefreshAnimation();
            }
            else if ("com.Velmerel.Velmerel.Audio243439.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus code = PlaylistStatus.valueOf(status);
                    switch (code) {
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
     * Reuses one Toast, so quick successive messages replace the shown text instead of queuing;
     * null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /**
     * Expands the refresh action view when the menu item exists; before onCreateOptionsMenu has
     * run it only sets progressPending, which that method honours.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }


    /**
     * Clears progressPending even without a menu item, so a pending animation is not started
     * later.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }


    /**
     * Shows one of play and pause: pause only when buttonShown is true and the player holds this
     * list, play in every other case. The buttons are looked up when the fields are null.
     */
    private void updatePlayPauseButtons(boolean buttonShown) {
        boolean showPause = false;
        if (buttonShown && isCurrentPlaylistPlaying())
            showPause = true;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Rebinds the seek bar to the player. When the player holds this list it enables the bar, sets
     * max to the duration, shows position and total time (0:00 when either is -1), starts the
     * one-second poller while playing, and installs a listener that seeks only on user drags.
     * Otherwise the bar is disabled. Called from onStart, onServiceConnected, playTrack and the
     * playlist receiver.
     */
    private void updateSeekBar() {
        // Looked up every time because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled from the service only when titleView is null, as it is
                    // before first use and after onStop or playTrack.
                    if (titleView == null)
                        setTitleText(audioService.getNowPlayingText());
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    // Starts progressUpdater, which keeps reposting itself every 1000 ms while the
                    // player reports playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);

                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // A drag while the player holds another list moves only the time
                            // label, not playback.
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }


    /**
     * Sets the manager's current playlist first, then sends SAVE with the file name that
     * loadPlaylist and expandPlaylist also use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Velmerel.Velmerel.Audio243439.PlaylistManager.action.SAVE", null,
                this, Audio243439_PlaylistManager.class);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243439_playlist.json");
        Audio243439_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Hands newList to the player while keeping its current track. If the player's list isEqualTo
     * the old playlist, only the playback state is copied. Otherwise it returns early unless that
     * list isSameAs newList; then it takes the player's own index when its item matches the
     * service's current item, else looks that item up in newList by item and then by uri, and
     * selects it if valid. Example: a player on index 3 whose item matches getCurrentItem selects
     * 3 in newList.
     */
    private void assignPlaylist(Playlist newList) {
        // Keep the player's current track selected in the new playlist.
        if (audioService != null && newList != null) {
            Playlist currentPlayer = audioService.getPlaylist();
            if (currentPlayer != null) {
                Playlist.validate();
                if (!currentPlayer.isEqualTo(playlist)) {
                    if (!currentPlayer.isSameAs(newList)) {
                        // A different list stays in the player, and the service is not touched.
                        return;
                    }
                    int newTrack = -1;
                    int currentTrack = currentPlayer.getCurrentIndex();
                    if (currentTrack != -1 && AudioItem.areSame(currentPlayer.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        newTrack = currentTrack;
                    }
                    else {
                        AudioItem currentPlayerItem = audioService.getCurrentItem();
                        if (currentPlayerItem != null) {
                            newTrack = newList.indexOf(currentPlayerItem);
                            if (newTrack == -1)
                                newTrack = newList.indexOfUri(currentPlayerItem.uri);
                        }
                    }

                    if (newList.isValidIndex(newTrack))
                        newList.setCurrentIndex(newTrack);
                }
                // Copies the player's playback state onto newList.
                newList.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }


    /**
     * Seeds the manager with a list built without resources but carrying this screen's key,
     * source, modes and class name, then sends EXPAND with the four resource arrays (files,
     * titles, descriptions, types), the save file name and SAVE_AFTER_EXPANDING. The spinner
     * started here is stopped by PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Velmerel.Velmerel.Audio243439.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio243439_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio243439/playlist_723709_591227_243439";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio243439_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio243439_track_files);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio243439_track_titles);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio243439_track_descriptions);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio243439_track_types);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243439_playlist.json");
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }


    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the row
     * saved as listIndex by savePlaybackPosition. When resumePending is set and the player is
     * bound, track 0 starts if the player is stopped, or if it is paused on another list; a
     * running player is left alone.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter.ItemClickListener clickListener = this;
                PlaylistAdapter.ContextMenuListener contextMenuListener = this;
                recyclerView.setAdapter(new PlaylistAdapter(this, clickListener,
                        contextMenuListener, playlist, R.layout.audio_list_row_audio243439));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int locn = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(locn);

            }

            if (resumePending && playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                boolean playlistMatch = playlist.isSameAs(playerPlaylist);

                if (audioService.isStopped()) {
                    playTrack(0);
                }
                else if (audioService.isPaused()) {
                    if (!playlistMatch) {
                        playTrack(0);
                    }
                }
                resumePending = false;
            }
        }
    }


    /**
     * Reads PLAYLIST_MODE from the shared com.Velmerel.Velmerel.AudioActivity preferences,
     * defaulting to SEQUENTIAL; valueOf throws IllegalArgumentException on a stored name that is
     * not a constant. The playlist, the player and SEQUENTIAL are tried in that order only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", 0);
        if (prefs != null)
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }


    /**
     * Same lookup as getShuffleMode for REPEAT_MODE, defaulting to OFF, with the playlist, the
     * player and OFF as fallbacks in that order.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", 0);
        if (prefs != null)
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));

        if (result == null) {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }
        return result;
    }


    /**
     * SEQUENTIAL, and any other value through the default label placed above it, draws the plain
     * icon in selectedColor; SHUFFLE keeps the current drawable and tints it themeColor, so the
     * two states differ only by tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Applies the mode to the local list and to the player's list, reshuffling each when shuffle
     * is turned on. The player's list is reshuffled only if its order now differs from the local
     * list, which leaves it alone when both are the same object or already match. The mode is then
     * stored with commit, which writes synchronously, and msg is toasted if non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist playerList = (audioService != null ? audioService.getPlaylist() : null);
        if (playerList != null) {
            playerList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null)
                    shuffle = !playerList.hasSameOrder(playlist);
                if (shuffle)
                    playerList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }


    /**
     * OFF uses the plain repeat icon in selectedColor; ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both in themeColor. Other values fall through the default label
     * into the OFF case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Pushes the mode to the service, the local list, the indicator and the REPEAT_MODE preference
     * in that order; the service and playlist steps are skipped when absent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }


    /**
     * statusText is updated even when the view cannot be found, so it still reaches
     * onSaveInstanceState.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }


    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);

    }


    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }


    /**
     * Selects position in the local list, hands the list to the service with autoplay off, and
     * starts the play action with TRACK_INDEX. The item comes through the adapter, so nothing is
     * sent without an adapter, an item at that position or a service. titleView is nulled so the
     * next updateSeekBar refills the title.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            // bindRequested is set before binding so onStart does not bind a second time;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }


    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws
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
     * Polls the player's position once a second while it plays; it stops rescheduling as soon as
     * isPlaying is false or the service or seek bar is gone. A -1 position shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    @Override
    public void onClick(View v) {
        if (v != null) {
            int resId = v.getId();
            // Play hands the local list to the service and starts its current index, or 0 without
            // a playlist, with player type 0.
            if (resId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int index = 0;
                    if (playlist != null)
                        index = playlist.getCurrentIndex();
                    intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", index);
                    intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (resId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (resId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (resId == R.id.prev) {
                goToPrevTrack();
            }
            else if (resId == R.id.next) {
                goToNextTrack();
            }
            else if (resId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            }
            else if (resId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode
                // each time.
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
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
     * Fills the track info fields and shows the info dialog. The work is posted to handler so it
     * runs on the main thread whatever thread calls this; loadTask and pendingItem are cleared
     * first so a later save does not restart the fetch. With metadata, the title gets the song
     * title after two line breaks, and a five-line summary of online status, listeners, peak,
     * maximum and bitrate is built; without it the summary is empty. Artist, album and year are
     * cleared, and the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(IDD_GETTING_TRACK_INFO);
                    // Compared by reference with the empty metadata object, the value
                    // onPrepareDialog passes when it skips the fetch.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak +
                                    shoutcastInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        String onlineStatus = shoutcastInfo.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate,
                                shoutcastInfo.bitrate);
                        trackInfoShoutcast = onlineStatus + lineBreak + listeners +
                                lineBreak + peakListeners +
                                lineBreak + maxListeners +
                                lineBreak + bitrate;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(IDD_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }


    /**
     * Managed dialog ids for showDialog, and context menu group ids; in the menu the group id
     * selects the action while the item id carries the row position.
     */
    final static int IDD_TRACK_INFO = 2;
    final static int IDD_GETTING_TRACK_INFO = 3;
    final static int IDM_PLAY = 14;
    final static int IDM_STOP = 17;
    final static int IDM_START_DOWNLOADING = 11;
    final static int IDM_CANCEL_DOWNLOADING = 13;
    final static int IDM_DOWNLOAD_WO_PLAYING = 12;
    final static int IDM_CLEAR_DOWNLOAD = 18;
    final static int IDM_DELETE = 19;
    final static int IDM_PAUSE = 16;
    final static int IDM_TRACK_INFO = 6;


    /**
     * Builds the row menu with menu.add(groupId, itemId, ...), where the group names the action
     * and the item id is the row position that onContextItemSelected reads back. The ringtone
     * entry needs both its flag and a cellular radio; download, cancel and delete appear only for
     * cacheable, non-live items. Invalid positions get no entries.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(IDM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Don't offer ringtone menu option on Wi-Fi-only devices.
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(PERMISSION_REQUEST_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(PERMISSION_REQUEST_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(PERMISSION_REQUEST_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                // Group 4 is the share action, which has no named constant.
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isCacheable() && !item.stream.isLive()) {
                menu.add(IDM_DOWNLOAD_WO_PLAYING, position, 0, R.string.audio_context_menu_download);
                menu.add(IDM_CANCEL_DOWNLOADING, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(IDM_DELETE, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }


    /**
     * Decodes the row from the item id and the action from the group id. Ringtone actions first
     * secure write settings access, then go through saveTrackAs for the storage permission. Play,
     * stop and pause touch the player only when it holds this list, and stop and pause only for
     * its current row. Unlisted groups return the superclass result.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        // Row positions added by onCreateContextMenu are valid indices, so an id of -1 is passed
        // to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            result = true;
            int groupId = item.getGroupId();
            switch (groupId) {
                case PERMISSION_REQUEST_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            saveTrackAs(PERMISSION_REQUEST_RINGTONE, position);
                        else
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE,
                                    position);
                    }
                    break;

                case PERMISSION_REQUEST_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            saveTrackAs(PERMISSION_REQUEST_NOTIFICATION, position);
                        else
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION,
                                    position);
                    }
                    break;

                case PERMISSION_REQUEST_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            saveTrackAs(PERMISSION_REQUEST_ALARM, position);
                        else
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, position);
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // buildTrackTitle wraps the text in listening_to; the fallback
                                // below applies only when the result is empty.
                                String nowPlayingText = buildTrackTitle(audioItem);
                                if (nowPlayingText.length() == 0)
                                    nowPlayingText =
                                            getString(R.string.listening_to,
                                                    ColorResolver.resolve(this, themeIndex));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                                    show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                case IDM_PLAY:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Stop applies only when this row is the player's current track in this list.
                case IDM_STOP:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case IDM_PAUSE:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                // With the cache service bound the download is requested directly; otherwise an
                // intent starts AudioCacheService with AUTOPLAY true, as the direct call passes
                // true as its last argument.
                case IDM_START_DOWNLOADING:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.stream.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true);
                            }
                            else {
                                Intent cacheService = new Intent(
                                        "com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheService.putExtra("com.Velmerel.Velmerel.extra.FROM_URI",
                                        audioItem.uri);
                                cacheService.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", true);
                                startService(cacheService);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case IDM_CANCEL_DOWNLOADING:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Same as IDM_START_DOWNLOADING with autoplay off on both paths.
                case IDM_DOWNLOAD_WO_PLAYING:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.stream.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, false);
                            }
                            else {
                                Intent cacheService = new Intent(
                                        "com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheService.putExtra("com.Velmerel.Velmerel.extra.FROM_URI",
                                        audioItem.uri);
                                cacheService.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", false);
                                startService(cacheService);
                            }
                        }
                    }
                    break;

                // Resets the row's cache size to 0; for the player's current row it first zeroes
                // startIndex, turns autoplay off and seeks to 0. Needs the player bound even for
                // other rows.
                case IDM_CLEAR_DOWNLOAD:
                    if (audioService != null && playlist != null) {
                        boolean refreshList = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            refreshList = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            refreshList = true;
                        }

                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes the cached copy directly when bound, otherwise through a DELETE intent
                // to AudioCacheService.
                case IDM_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                Intent cacheService = new Intent(
                                        "com.Velmerel.Velmerel.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheService.putExtra("com.Velmerel.Velmerel.extra.FROM_URI",
                                        audioItem.uri);
                                startService(cacheService);
                            }
                        }
                    }
                    break;

                // Only parks the item and shows the progress dialog; onPrepareDialog starts the
                // fetch.
                case IDM_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.stream.isLive();
                            pendingItem = audioItem;
                            showDialog(IDD_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }


    /**
     * Builds the controls and list, restores dialog and refresh state, then obtains the playlist:
     * with the manager idle, an expandable list is loaded from its file and a fixed list is built
     * from the resource arrays at once. With the manager busy, the refresh flags are recomputed
     * only on a fresh start and the spinner restarts if it is expanding. Services and receivers
     * are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio243439_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout's root already has instead of replacing
            // it.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null)
                musicControls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; -1 means not yet resolved.
        if (themeIndex == -1)
            themeIndex = ColorResolver.resolve(this);

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys read here must match those written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means an info fetch was under way; gettingTrackInfo then makes
            // the load below use a zero maximum age.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        resumePending = false;
        boolean loading = Audio243439_PlaylistManager.isLoadingOrExpanding(this);
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio243439_track_types, R.array.Audio243439_track_files);
            if (playlistExpandable) {
                refreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long maxAgeMillisecs = 24L * 60L * 60L * 1000L;
                // While the info dialog is showing or being fetched, the load is asked with a
                // maximum age of 0 instead.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillisecs = 0L;
                }
                loadPlaylist(maxAgeMillisecs);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio243439/playlist_723709_591227_243439";
                builder = builder.withResources(this,
                        R.array.Audio243439_track_files, R.array.Audio243439_track_titles,
                        R.array.Audio243439_track_descriptions, R.array.Audio243439_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio243439_track_types, R.array.Audio243439_track_files);
                refreshAction = playlistExpandable;
            }
            if (Audio243439_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, adLayout);

        // Only the rotation is kept, in displayRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyTheme derive colours from the toolbar theme; onToolbarSwatchReady can
        // reapply them with a swatch.
        applyTheme(-1);
    }


    /**
     * Called once per id until removeDialog; onPrepareDialog then runs before each showing. The
     * info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
     * onSaveInstanceState, and both of its exits clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case IDD_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).
                    setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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

            case IDD_GETTING_TRACK_INFO:
                ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                // Cancelling aborts the running fetch and removes the dialog, so the next
                // showDialog builds it anew.
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(IDD_GETTING_TRACK_INFO);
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
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }


    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * -1 means no toolbar swatch, so the control strip keeps its background; the theme is still
     * reapplied with coloredTextSwatch, which applyTheme treats as derive-from-theme when it is
     * also -1.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int coloredTextSwatch) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyTheme(coloredTextSwatch);
    }


    /**
     * A themeColor of -1 takes the tint from the toolbar theme's text colour when that theme
     * attribute resolves, else keeps the current value; any other value is used as is. Play,
     * pause, prev, next and the title and time texts get this tint, and the shuffle and repeat
     * indicators get selectedColor.
     */
    private void applyTheme(int themeColor) {
        if (themeColor == -1) {
            int tti = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (tti != 0)
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tti));
        }
        else {
            this.themeColor = themeColor;
        }

        // selectedColor stays the full tint when the toolbar theme attribute resolves to 0.
        selectedColor = this.themeColor;
        int tti = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (tti != 0)
            selectedColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, tti), this.themeColor);

        ImageView view = null;
        TextView text = null;

        view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(this.themeColor);
        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(this.themeColor);
        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(this.themeColor);
    }


    /**
     * Final step of a ringtone request, reached once permissions are in place. It refuses with a
     * toast when external storage is not mounted, there is no playlist, the position has no item,
     * the item is a live stream, or a ringtone (not notification or alarm) is asked for without a
     * cellular radio; otherwise it starts SetRingtoneService with the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    if (item.stream.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Don't allow setting ringtones on devices without a cellular radio.
                        if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Inflates the menu, pins share to the toolbar with its icon when enabled, and keeps refresh
     * only while refreshAction is set. Capturing refreshMenuItem is what lets start and
     * stopRefreshAnimation reach the item, and an animation asked for earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending && refreshAction)
                startRefreshAnimation();
        }
        else {
            // Without a refresh item the animation calls fall back to progressPending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Handled items return true; the shuffle items, and the repeat items without a playlist,
     * return false so the superclass also sees them. Share prefers the player's now playing text,
     * skipping the no_track text, and appends the uri for remote items; otherwise it describes the
     * playlist's current item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            trackTitle.equals(getString(R.string.no_track)) == false) {

                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = buildTrackTitle(audioItem);
                }

                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to,
                            ColorResolver.resolve(this, themeIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.refresh:
                // The scroll row and player state are saved before the list is rebuilt.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    result = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    result = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    result = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                result = false;
                break;
        }

        // The superclass is asked only when result is false.
        return result || super.onOptionsItemSelected(item);
    }


    /**
     * Saves the list scroll row as listIndex, the first fully visible row or 0 when none is, plus
     * the playlist's player state name and current index. refreshList reads listIndex back, and
     * commit writes synchronously. Nothing is saved before layoutManager exists.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int locn = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (locn == RecyclerView.NO_POSITION)
                locn = 0;

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", locn);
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
     * Only the write settings round trip is handled: if access was granted, the parked ringtone
     * request is replayed through saveTrackAs; if not, it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == READ_AND_WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemIndex != -1) {
                    saveTrackAs(pendingType, pendingItemIndex);
                }
            }
            else {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Request codes are the ringtone kinds passed by saveTrackAs; a grant completes the parked
     * request with pendingItemIndex and a denial does nothing. The pending pair is cleared
     * afterwards on every path, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingItemIndex = -1;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Cancels any info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Sets retainingConfig, which onPause resets to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The list scroll row and player state are saved each time the screen loses focus.
        savePlaybackPosition();
        retainingConfig = false;
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio243439_activity_title);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Reads the player type, binds the playback service once (bindRequested blocks a second bind
     * until onStop) and the cache service, registers the three receivers, then refreshes the seek
     * bar, which stays disabled on a first start until onServiceConnected runs because
     * audioService is still null.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent binding = new Intent(
                    "com.Velmerel.Velmerel.audio.action.START", null,
                    this, AudioService.class);
            binding.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
            bindService(binding, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache connection selects the cache file and launches CacheSyncTask.
            bindService(new Intent("com.Velmerel.Velmerel.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.Velmerel.Velmerel.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Velmerel.Velmerel.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Velmerel.Velmerel.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                // Register this inner class to receive broadcasts from the service.
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Velmerel.Velmerel.Audio243439.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Velmerel.Velmerel.Audio243439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Velmerel.Velmerel.Audio243439.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Velmerel.Velmerel.Audio243439.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Velmerel.Velmerel.Audio243439.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }


    /**
     * Only expandable lists react: an EXPANDED status triggers a fresh expansion and a SAVED
     * status a reload with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio243439_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 24L * 60L * 60L * 1000L;
                loadPlaylist(maxAgeMillisecs);
            }
        }
    }


    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Reconciles lists: a non-empty player list that isSameAs the local one replaces it, so
        // screen and player share one instance, while an empty or missing player list receives the
        // local one. A different non-empty list stays in the player. Autoplay is turned off in
        // both handover cases, and the indicators are refreshed from the saved modes.
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;
            updateSeekBar();
            // Connecting to a paused player restarts the time blink.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist playerList = audioService.getPlaylist();
                if (playerList != null && playerList.size() != 0) {
                    if (playlist.isSameAs(playerList)) {
                        playlist = playerList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playerList);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when the connection is lost unexpectedly, not on unbindService; only serviceBound
        // is reset.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            cacheBound = true;

            // Selects this screen's cache file before the sync task queries the cache.
            audioCacheService.selectCache("Audio243439_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio243439.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingTask = null;
        }
    };


    /**
     * Undoes onStart: saves an expandable list unless the manager is busy saving or expanding,
     * cancels the sync task, unbinds both services, unregisters the receivers, stops blinking with
     * the time left visible, and drops cached views and the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio243439_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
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
        stopRefreshAnimation();
    }


    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Saves the dialog, title and refresh state that onCreate restores under the same keys. The
     * info dialog's scroll offset is written only while that dialog is showing; otherwise onCreate
     * reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Runs before each showing of a managed dialog. For the info dialog it fills each section and
     * hides the heading, divider and text of any empty one. For the progress dialog it starts the
     * fetch that ends in showTrackInfo: live streams fetch metadata when isNewHtml accepts the uri
     * and otherwise show empty metadata; assets are opened from the app's assets; other items go
     * through FileInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == IDD_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty title shows track_has_no_title instead.
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        tv.setText(trackInfoTitle);
                    else
                        tv.setText(getString(R.string.track_has_no_title));
                }

                final boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (hasArtist) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                final boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (hasAlbum) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }


                final boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (hasYear) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                final boolean hasShoutcast = trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0;
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (hasShoutcast) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                final boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (hasDescription) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The offset is applied in a posted Runnable because scrollTo would be
                        // clamped before the ScrollView has laid out the new text.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        }
        else if (id == IDD_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.stream.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask.LoadListener listener = new Audio243439MetadataListener(this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        loadTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingItem = item;
                    TrackInfoListener listener = new Audio243439TrackInfoListener(this, item);

                    // Asset uris are relative to the playlist folder when one is set: folder
                    // "audio" and uri "a.mp3" open "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        loadTask = assetTask;

                        try {
                            String fileUriWithoutPrefix = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && audioFolder.equals("") == false)
                                fileUriWithoutPrefix = audioFolder + "/" + fileUriWithoutPrefix;
                            // openFd throws for a missing asset and for one stored compressed; the
                            // catch then clears the fetch state and posts the fallback.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileUriWithoutPrefix)});
                        }
                        catch (IOException ie) {
                            ie.printStackTrace();
                            loadTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio243439TrackInfoFallback(this, item));
                            }
                        }
                    }
                    else {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        loadTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no pending item, the progress dialog is removed and the failure is shown.
                if (handler != null) {
                    handler.post(new Audio243439TrackInfoError(this));
                }
            }
        }
    }


    /**
     * Checks the submenu items matching the saved shuffle and repeat modes each time the menu is
     * shown; ONE_TRACK maps to repeat_mode_single, ALL_TRACKS to repeat_mode_all, and anything
     * else to repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                int resId = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    resId = R.id.shuffle_mode_off;
                MenuItem item = subMenu.findItem(resId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                int resId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(resId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
}
