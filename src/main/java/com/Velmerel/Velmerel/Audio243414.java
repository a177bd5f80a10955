/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and leaves playback to a bound AudioService and downloads to a bound
 * AudioCacheService. The playlist is built from resource arrays in two ways. When it is not
 * expandable, it is built directly in onCreate. Otherwise Audio243414_PlaylistManager loads or
 * expands it and answers with broadcasts; PlaylistManagerReceiver installs the result, syncs it
 * into the audio service and refreshes the rows. Playback changes reach the UI through
 * AudioServiceReceiver broadcasts and a one-second progressUpdater on the seek bar. onStart binds
 * the services and registers the receivers, and onStop undoes both, so the two must stay paired.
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
 * The activity is its own click listener for the control buttons, and also the adapter's
 * item-click and context-menu listener; refreshPlaylistView passes this same instance to
 * PlaylistAdapter for all three roles.
 */
public class Audio243414 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    ////////// Static Variables //////////

    private static boolean firstRun = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    ////////// Instance Variables //////////

    int stationId = -1;

    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and used as the background of the
     * inflated music controls; it stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;

    // Track actions offered in the menus
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;

    /**
     * Each show flag is tested twice: once when onCreateContextMenu adds the item, and again in
     * onContextItemSelected before acting. Clearing a flag therefore both hides the item and
     * ignores a stale selection of it.
     */
    private boolean showAlarmMenu = true;

    private boolean showShareMenu = true;

    /**
     * Only affects the toolbar share action in onCreateOptionsMenu. When false, the share item is
     * removed from the options menu; the context-menu share is governed by showShareMenu instead.
     */
    private boolean showShareAction = true;

    // Child activity REQUEST values
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Context items carry the group as the action selector and the track index as the item id, so
     * onContextItemSelected switches on getGroupId and reads the row from getItemId.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_SHOW_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_TITLE = 14;
    private static final int MENU_GROUP_STOP_TITLE = 15;
    private static final int MENU_GROUP_PAUSE_TITLE = 16;
    private static final int MENU_GROUP_STOP_PLAYER = 17;
    private static final int MENU_GROUP_RESUME_PLAYER = 18;
    private static final int MENU_GROUP_DELETE_TITLE = 19;

    // Dialogs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Indeterminate progress dialog shown while track metadata is fetched; onPrepareDialog for
     * this id is what actually starts the fetch task.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Pending save actions, also used as permission request codes
    private static final int SET_AS_RINGTONE = 1;
    private static final int SET_AS_NOTIFICATION = 2;
    /**
     * pendingAction holds one of these three values, or -1 when no save is waiting on a permission
     * or settings screen.
     */
    private static final int SET_AS_ALARM = 3;

    // AndromoActivity overrides
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    public String[] getParentClassNamesArray() {
        // The names of possible parent activities come from a string-array resource and are not
        // built in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    // Public methods
    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource used for the toolbar title in onCreate.
        return getString(R.string.Audio243414_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Puts a check mark on the shuffle submenu entry that matches the persisted mode.
        // SEQUENTIAL maps to the off entry; any other mode maps to the on entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Example: with PLAYLIST_MODE stored as SHUFFLE, shuffleId is shuffle_mode_on, and
                // that entry is the one checked.
                int shuffleId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(shuffleId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId;
                // Maps the persisted repeat mode to its submenu entry; an unexpected value falls
                // back to the off entry, as OFF does.
                switch (repeatMode) {
                    case OFF:           repeatModeId = R.id.repeat_mode_off;    break;
                    case ONE_TRACK:     repeatModeId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS:    repeatModeId = R.id.repeat_mode_all;    break;
                    default:            repeatModeId = R.id.repeat_mode_off;    break;
                }
                MenuItem subItem = subMenu.findItem(repeatModeId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the options menu from XML
        MenuInflater menuInflater = getMenuInflater();
        // The menu is first inflated in full; the share and refresh entries are then adjusted or
        // removed below according to the activity's flags.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Update the share menu
        if (showShareAction) {
            // The share entry is pinned to the toolbar and given the share icon whenever
            // showShareAction is set.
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

        // (Re)start the refresh spinner if necessary
        if (refreshNeeded) {
            // refreshItem is kept so startRefreshSpinner and stopRefreshSpinner can expand and
            // collapse its action view later. If a spinner was requested before the menu existed,
            // progressWhenReady is set and the spinner starts now.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            // Clearing refreshItem makes later spinner calls skip the menu and only touch
            // progressWhenReady.
            menu.removeItem(R.id.refresh);
        }

        // Uses the superclass overload that takes the inflater, passing false as its third
        // argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Stays false for the shuffle cases, so those items are also passed on to
        // super.onOptionsItemSelected.
        boolean handled = false;

        switch (item.getItemId()) {

            // Builds share text in three tiers. First comes the service's now-playing text; next
            // the local playlist's current item; last a generic listening_to line.
            case R.id.share:
            {
                String trackName = "";
                // Example: service text "Song" for a remote item with uri "u" gives
                // listening_to("Song") + " u". If the text equals the no_track string, only the
                // uri remains.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackName.length() > 0) {
                            trackName = trackName + " ";
                        }
                        trackName = trackName + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackName = buildNowPlayingText(audioItem);
                }
                // Nothing usable found, so the text falls back to listening_to formatted with the
                // ColorResolver.resolve(this, stationId) result.
                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to, ColorResolver.resolve(this, stationId));
                }
                // A plain-text ACTION_SEND intent is started directly, without a chooser.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(intent);
            }
            handled = true;
            break;

            case R.id.stop:
                if (audioService != null) {
                    // The stop action string and target class both come from the bound service, so
                    // the intent reaches that same service through startService.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The visible scroll position and play state are saved before expanding.
                // expandPlaylist starts the spinner, and the refreshed list arrives later as a
                // PLAYLIST_EXPANDED broadcast.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes are handled only when a playlist exists; otherwise handled stays
                // false and the superclass gets the item.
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
                // This entry only shows a toast and does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        // The superclass sees the item only when no case above marked it handled.
        return handled || super.onOptionsItemSelected(item);
    }

    // Lifecycle events, ordered by Activity sequence
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio243414_activity_title);

        // Initialize the view
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is swapped for the music_controls layout. Its inflated id is -1, which is
        // View.NO_ID, so the inflated root keeps the id its own layout gives it.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            // If inflation yields nothing, the stub is hidden so it takes no space.
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayControls toggles their
        // visibility often. The other buttons only need a click listener.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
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

        // Initialize the content view
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // Assumes the layout contains the recycler; a missing view would throw here. Rows are laid
        // out vertically by a LinearLayoutManager kept in layoutManager for scroll save and
        // restore.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // The station id is resolved only once; any later value other than -1 is kept.
        if (stationId == -1) {
            stationId = ColorResolver.resolve(this);
        }
        boolean showInfoDialog = false;
        // Restores the fields written by onSaveInstanceState under the same keys; on a fresh start
        // they keep their defaults.
        if (savedInstanceState != null) {
            showInfoDialog = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a metadata fetch was under way at save time. showInfoDialog is
            // then forced true so the playlist is reloaded with a max age of 0 below.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showInfoDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title text so the controls show it before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Set the action and load the playlist
        autoStartPending = false;

        // When the manager is idle, this call decides now how to obtain the playlist. When it is
        // busy, its coming broadcast will supply the playlist instead.
        if (!Audio243414_PlaylistManager.isLoadingOrExpanding(this)) { // if the PlaylistManager is not currently going to broadcast a result
            // Expandability is computed from the track type and file resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio243414_track_types, R.array.Audio243414_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: with no info dialog pending, the cached file may be up to 86,400,000 ms
                // (24 hours) old; with one pending or showing, a max age of 0 is passed.
                long maxAgeMillis = showingTrackInfo || showInfoDialog
                        ? 0L
                        : 86400000L;
                // The manager answers with PLAYLIST_LOADED, which installs the list, or
                // PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
                loadPlaylistFile(maxAgeMillis);
            } else { // !playlistExpandable
                // A non-expandable playlist is built synchronously from the resource arrays, with
                // the same key that expandPlaylist uses.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio243414/playlist_723709_591227_243414";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder
                        .withResources(this,
                                    R.array.Audio243414_track_files,
                                    R.array.Audio243414_track_titles,
                                    R.array.Audio243414_track_descriptions,
                                    R.array.Audio243414_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from the shared preferences, so the new list starts with
                // the user's last choice.
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.className = getClass().getName();
                playlist = tracksBuilder.build();
                // The adapter is created or updated immediately, since no broadcast will arrive
                // for this path.
                refreshPlaylistView();
            }
        } else { // the PlaylistManager is currently going to broadcast a result
            // Restored state already holds both flags; only a fresh start recomputes them, and a
            // refresh action is then needed exactly when the list is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = refreshNeeded = Playlist.isExpandable(this, R.array.Audio243414_track_types, R.array.Audio243414_track_files);
            }
            // The spinner is started only while the manager expands, not while it loads or saves.
            if (Audio243414_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation at creation is recorded in lastRotation.
            lastRotation = display.getRotation();
        }

        // -1 makes applyTheme derive the colors from the toolbar theme; onToolbarSwatchReady may
        // apply them again later with a concrete color.
        applyTheme(-1);

    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int lightDark) {

        // A swatch of -1 means no color; the controls background is then left unchanged, but the
        // theme is still reapplied.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // lightDark goes to applyTheme as the accent color itself. If it is -1, applyTheme derives
        // the colors from the toolbar theme instead.
        applyTheme(lightDark);
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // State is read back in onCreate, not here, so this only forwards to the superclass.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Written only when a fetch is pending; a missing key reads back as null in onCreate.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is captured only while it is showing and inflated; otherwise
        // the key is omitted and onCreate reads it back as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The spinner, refresh and expandable flags are saved so onCreate can rebuild the menu
        // state without asking the manager again.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {

        // The scroll position and play state go to preferences on every pause, which also covers
        // the case where the process is killed after this point.
        super.onPause();

        // Save the playlist state
        savePlaylistState();

        // Cleared here and set again in onRetainCustomNonConfigurationInstance when a
        // configuration change retains state.
        retainingConfig = false;

    }

    @Override
    protected void onStart() {

        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind while the first connection is still pending. onStop
        // resets it together with serviceBound.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed. The connection callback in
            // playerConnection then fills audioService and syncs the playlist.
            Intent intent = new Intent("com.Velmerel.Velmerel.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Binding to the cache service also starts a CacheSyncTask once cacheConnection is
        // connected.
        if (!cacheBound) {
            bindService(new Intent("com.Velmerel.Velmerel.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, which keeps registration balanced across start and stop cycles.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Velmerel.Velmerel.broadcast.STATE_CHANGED");
            filter.addAction("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED");
            filter.addAction("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED");
            filter.addAction("com.Velmerel.Velmerel.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Velmerel.Velmerel.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Receives the manager's results for this activity's playlist: loaded, not loaded, saved,
        // expanded and error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Velmerel.Velmerel.Audio243414.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Velmerel.Velmerel.Audio243414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Velmerel.Velmerel.Audio243414.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Velmerel.Velmerel.Audio243414.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Velmerel.Velmerel.Audio243414.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Start the seek bar updater
        updateSeekBar();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio243414_PlaylistManager.isSavingOrExpanding(this)) {
            // The save is skipped while the manager is already saving or expanding. Expanding
            // saves on its own, because expandPlaylist sets SAVE_AFTER_EXPANDING.
            savePlaylist();
        }

        // Cancel the cache sync and unregister receivers
        if (cacheSyncTask != null) {
            // cancel(true) also sets isCancelled, which stops the background loop early and
            // suppresses onPostExecute's refresh.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only connections that completed; clearing bindRequested lets the next onStart
        // bind again.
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

        // Blinking may have left the time text invisible, so it is made visible again after
        // stopping.
        if (blinkController != null) {
            blinkController.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Unreference the title text view and seek bar
        titleView = null;
        // Dropping the views forces fresh lookups later. A null titleView also makes updateSeekBar
        // refetch the title from the service.
        seekBar = null;

        // Remove the refresh spinner
        stopRefreshSpinner();

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // A running metadata task is cancelled so it does not deliver into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable playlists are refreshed on restart, and the ad is resumed only on this
        // path. EXPANDED expands again, SAVED reloads with a 24-hour max age, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio243414_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Back from the system write-settings screen. If the permission now holds and a save is
        // pending, handleSaveAction continues, and it may still need the storage permission.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingAction != -1 && pendingIndex != -1) {
                    handleSaveAction(pendingAction, pendingIndex);
                }
            } else {
                // Permission still missing, so the pending save is dropped.
                pendingAction = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The request code is the SET_AS_ value that handleSaveAction passed, so each case maps
        // back to its ringtone type and uses pendingIndex for the track.
        switch (requestCode) {
            case SET_AS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_AS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_AS_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending save is cleared after any result, whether granted, denied, or handled by the
        // superclass.
        pendingAction = -1;
        pendingIndex = -1;
    }

    // Menu events
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {

        // Called by the adapter with the row index. Every item added uses that index as its item
        // id so the selection can find the track. An invalid index or a missing playlist adds
        // nothing.
        boolean hasPlaylist = playlist != null;
        boolean hasIndex = hasPlaylist && playlist.isValidIndex(trackIndex);

        if (hasIndex) {

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {

                // The track's title becomes the header, and track info is offered only when the
                // item exists.
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_SHOW_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);

            } else {

                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }


            // The ringtone entry also needs a phone radio; hasTelephony reports false only for
            // PHONE_TYPE_NONE.
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, trackIndex,0,R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                menu.add(MENU_GROUP_NOTIFICATION, trackIndex,0,R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                menu.add(MENU_GROUP_ALARM, trackIndex,0,R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
            // Download, cancel and delete are offered only for cacheable items that are not live
            // streams.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.stream.isLive()) {
                menu.add(MENU_GROUP_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download);
                menu.add(MENU_GROUP_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                menu.add(MENU_GROUP_DELETE_TITLE, trackIndex, 0, R.string.audio_context_menu_delete);
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled;

        // Track menu items use the track index as their item id (see onCreateContextMenu). Items
        // with id -1 go to the superclass.
        int indexInPlaylist = item.getItemId();
        if (indexInPlaylist != -1) {

            // The group id selects the action; indexInPlaylist is the row passed to
            // onCreateContextMenu.
            int groupId = item.getGroupId();
            switch (groupId) {

                // System settings write access is checked first. Without it,
                // handleWriteSettingsRequest sends the user to the settings screen, and
                // onActivityResult resumes the save.
                case MENU_GROUP_RINGTONE:
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            handleSaveAction(SET_AS_RINGTONE, indexInPlaylist);
                        } else {
                            handleWriteSettingsRequest(SET_AS_RINGTONE, indexInPlaylist);
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            handleSaveAction(SET_AS_NOTIFICATION, indexInPlaylist);
                        } else {
                            handleWriteSettingsRequest(SET_AS_NOTIFICATION, indexInPlaylist);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            handleSaveAction(SET_AS_ALARM, indexInPlaylist);
                        } else {
                            handleWriteSettingsRequest(SET_AS_ALARM, indexInPlaylist);
                        }
                    }
                    break;

                // Unlike the toolbar share, this shares the long-pressed row's item, not the
                // currently playing track.
                case MENU_GROUP_SHARE:
                    if (showShareMenu) {

                        Intent intent = null;
                        AudioItem audioItem;
                        if (playlist != null) {
                            audioItem = playlist.getItem(indexInPlaylist);
                            if (audioItem != null) {
                                String trackName = buildNowPlayingText(audioItem);
                                if (trackName.length() == 0) {
                                    trackName = getString(R.string.listening_to, ColorResolver.resolve(this, stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackName);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            // The intent stays null on either error, so nothing is started after
                            // the toast.
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Stores the row as pendingTrackItem and shows the progress dialog;
                // onPrepareDialog then starts the matching metadata task.
                case MENU_GROUP_SHOW_TRACK_INFO:
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(indexInPlaylist);
                        if (audioItem != null) {
                            audioItem.stream.isLive();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // With the cache service bound, it downloads directly; otherwise a DOWNLOAD intent
                // starts the service. The downloadItem third argument matches the AUTOPLAY extra,
                // true here and false for plain download.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(indexInPlaylist);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.stream.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as download-and-play, except that autoplay is false on both the bound and
                // the intent path.
                case MENU_GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(indexInPlaylist);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.stream.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service; there is no intent path for it.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(indexInPlaylist);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case MENU_GROUP_PLAY_TITLE:
                    playTrackAt(indexInPlaylist);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_STOP_TITLE:
                    playTrackAt(indexInPlaylist);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_PAUSE_TITLE:
                    // Acts only when the row is the service's current index of a list isSameAs
                    // this one. startIndex is reset and autoplay turned off before the pause
                    // action is sent.
                    if (audioService != null && playlist != null) {
                        boolean isCurrentIndex = playlist.isSameAs(audioService.getPlaylist()) &&
                                                 playlist.isCurrentIndex(indexInPlaylist);
                        if (isCurrentIndex) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case MENU_GROUP_STOP_PLAYER:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentIndex = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(indexInPlaylist);
                        if (isCurrentIndex) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case MENU_GROUP_RESUME_PLAYER:
                    // For the service's current row, playback is rewound with seekTo(0) and the
                    // cached size is set to 0. For any other row, only the size is reset, and only
                    // if the cache is bound. Rows are redrawn whenever something changed.
                    if (audioService != null && playlist != null) {
                        boolean cacheChanged;
                        boolean isCurrentIndex = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(indexInPlaylist);
                        if (isCurrentIndex) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(indexInPlaylist), 0);
                            }
                            cacheChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(indexInPlaylist), 0);
                            cacheChanged = true;
                        } else {
                            cacheChanged = false;
                        }
                        if (cacheChanged) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy of the row, either directly or through a DELETE intent
                // when the cache service is not bound.
                case MENU_GROUP_DELETE_TITLE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(indexInPlaylist);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // An unknown group returns at once, skipping handled = true, so the superclass
                    // result is used.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            // Items with id -1 are not track items and go to the superclass.
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        ProgressDialog progressDialog;

        switch (id) {

            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a closed dialog is
                                // not reopened from saved state.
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

            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next show builds a fresh one. Nothing happens if no task is running.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Managed dialogs are created once per id and prepared on every showDialog call, which is
        // why the content is filled and the fetch started here rather than in onCreateDialog.
        super.onPrepareDialog(id, dialog);

        // Prepare the dialogs
        switch (id) {

            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is set. Each section's heading, divider and
                // text are shown when its value is non-empty and hidden otherwise, a pattern
                // repeated for artist, album, year, stream info and description.
                if (showingTrackInfo && trackInfoView != null) {

                    // Title
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title falls back to the track_has_no_title string
                        // rather than hiding the row.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Example: trackInfoArtist "" hides artist_heading, artist_line and
                    // artist_text; fillTrackInfo always sets artist, album and year to "".
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Shoutcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll offset is applied in a posted runnable so it runs after
                            // the new text is laid out; a scrollTo before layout would be clamped.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }} );
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Runs each time the progress dialog is shown, including when it is shown again
                // after a configuration change with pendingTrackItem restored in onCreate.
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.stream.isLive()) {
                        // Live streams fetch stream metadata unless their uri equals lastBadHtml;
                        // in that case the dialog opens at once with empty stream info.
                        if (isNewErrorHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            // The listener receives this activity and the item, and the task is
                            // kept in trackInfoTask so cancel and onDestroy can stop it.
                            MetadataFetchTask.LoadListener response = new Audio243414MetadataListener(this, audioItem);
                            MetadataFetchTask task = new MetadataFetchTask(response);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        } else { // the last bad html came from this url
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else { // not a live stream
                        pendingTrackItem = audioItem;
                        TrackInfoListener response = new Audio243414TrackInfoListener(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(response);
                            trackInfoTask = task;
                            try {
                                String url = audioItem.uri;
                                // Example: folder "music" and uri "a.mp3" open the asset
                                // "music/a.mp3"; a null or empty folder opens "a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(url);
                                task.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) { uiHandler.post(new Audio243414TrackInfoFallback(this, audioItem));
                                }
                            }
                        } else {
                            // Items that are neither live nor assets are read by FileInfoTask from
                            // their uri.
                            FileInfoTask task = new FileInfoTask(response);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    // No pending item to describe, so an error runnable is posted instead.
                    if (uiHandler != null) { uiHandler.post(new Audio243414TrackInfoError(this));
                    }
                }
                break;

        }
    }

    // Event handlers

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        if (v != null) {

            int id = v.getId();

            // Hands this playlist to the service and plays its current index. When there is no
            // playlist, the TRACK_INDEX extra is 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.prev) {
                // While the service plays this list, previous and next go to the service.
                // Otherwise only the local cursor moves and the rows redraw to show it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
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

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // The flag is set before delegating; onPause clears it again.
        retainingConfig = true;
        Object result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes from the adapter are ignored.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }


    // Non-public methods

    private void applyTheme(int theme) {

        // -1 means the accent is derived from the toolbar theme's text color; any other value is
        // used as the accent color directly.
        if (theme == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // A theme attribute of 0 is undefined, so the accent keeps its previous value, which
            // at first is the field's initial color.
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = theme;
        }
        mutedColor = accentColor; // initialize before obtaining muted color

        // The muted color is derived from the accent through ThemeUtils.getInactiveColor; without
        // a toolbar theme it equals the accent.
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            mutedColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        // Accent tints the play, pause, previous and next icons and the texts. Shuffle and repeat
        // start muted; their update methods switch them to the accent when the mode is active.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    /**
     * Builds "title (artist, album, year)", with missing parts skipped, plus " uri" for remote
     * items. Example: title "Song", artist "A", year "1999", no album gives listening_to("Song (A,
     * 1999)"). An item without a title uses its uri; a null item or an empty uri gives
     * listening_to("").
     */
    private String buildNowPlayingText(AudioItem audioItem) {

        String trackName;
        if (audioItem != null) {
            trackName = audioItem.title;
            if (trackName != null && trackName.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of artist, album or year is
                // non-empty; a bare title stays unchanged.
                if (hasArtist || hasAlbum || hasYear) {
                    String text = trackName + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    trackName = text + ")";
                }
                if (audioItem.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName = trackName + " ";
                    }
                    trackName += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    trackName = audioItem.uri;
                } else {
                    trackName = "";
                }
            }
        } else {
            trackName = "";
        }
        return getString(R.string.listening_to, trackName);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // The write-settings permission check exists from API 23; older versions are treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.Velmerel.Velmerel.Audio243414.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio243414_PlaylistManager.class);
        // The manager is seeded with a playlist that has only key, modes and class name. The
        // resource ids in the intent tell it which tracks to expand into that list.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio243414/playlist_723709_591227_243414";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio243414_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243414_track_files);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243414_track_titles);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243414_track_descriptions);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243414_track_types);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243414_playlist.json");
        // The manager saves the expanded list itself, so onStop does not save again while
        // expansion runs.
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops on PLAYLIST_EXPANDED or on an ERROR broadcast whose status is
        // ERROR_EXPANDING.
        startRefreshSpinner();
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    private String getTypeName(int type) {

        String typeName;

        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException, and toasts in setAsRingtone call this with the type they were
        // given.
        switch (type) {

            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    private void handleSaveAction(int action, int indexInPlaylist) {

        // The action and row are recorded first, because the permission dialog and the system
        // request both return asynchronously.
        pendingAction = action;
        pendingIndex = indexInPlaylist;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android advises a rationale, the user confirms first. Only the positive button
            // requests the permission, with pendingAction as the request code; negative or cancel
            // clears the pending save.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio243414.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingAction);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingAction = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingAction = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // The action doubles as the request code, so onRequestPermissionsResult can map
                // the answer back to a ringtone type.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, action);
            }
        } else {
            // Permission already held, so the save runs immediately and the pending state is
            // cleared.
            switch (action) {
                case SET_AS_RINGTONE:
                    setAsRingtone(indexInPlaylist, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_AS_NOTIFICATION:
                    setAsRingtone(indexInPlaylist, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_AS_ALARM:
                    setAsRingtone(indexInPlaylist, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingAction = -1;
            pendingIndex = -1;
        }
    }

    private boolean hasTelephony() {

        // Telephony is assumed when the telephony service is unavailable; only PHONE_TYPE_NONE
        // turns it off.
        boolean hasTelephony = true; // initially assume there is telephony
        TelephonyManager telService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telService != null) {
            int phoneType = telService.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    private void handleWriteSettingsRequest(int action, int indexInPlaylist) {

        pendingAction = action;
        pendingIndex = indexInPlaylist;
        // On OK, the system write-settings screen is opened for this app's package; its result
        // returns in onActivityResult under REQUEST_WRITE_SETTINGS. Cancel or negative drops the
        // pending save.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.Velmerel.Velmerel"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingAction = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingAction = -1;
                        pendingIndex = -1;
                    }
                });
    }

    void refreshPlaylistView() {

        if (playlistView != null) {
            // The first call creates the adapter with this activity as all three listeners; later
            // calls only swap the playlist into it.
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio243414));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // Restores the row saved by savePlaylistState under "listIndex", defaulting to the
                // top.
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending auto-start plays index 0 if the service is stopped, or is paused on a
            // different list. The flag is cleared either way once a playlist and service are
            // present.
            if (autoStartPending && playlist != null && audioService != null) {
                boolean isCurrentIndex = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentIndex)) {
                    playTrackAt(0);
                }
                autoStartPending = false;
            }
        }
    }

    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {

        // The task state is cleared on the calling thread, and the dialog work is posted to
        // uiHandler so it runs on the UI thread.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {

                    // The progress dialog is removed rather than dismissed so its next show
                    // rebuilds it. Scroll is reset to the top for the new info before the info
                    // dialog is shown.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorHtml(audioItem.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {

        // Stream info is used only when present and not the shared ShoutcastInfo.empty() instance,
        // which is compared by reference.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {

            String lineSeparator = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                // Example: item title "Radio" and song title "Tune" give "Radio", two line
                // separators, then "Tune".
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            // Five lines joined by the platform line separator: online or offline, current and
            // unique listeners, peak, maximum, and bitrate.
            trackInfoShoutcast =
                    (shoutcastInfo.online != 0
                            ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                    getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);

        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private void playTrackAt(int trackIndex) {

        if (playlist != null) {
            // The local cursor moves even when the service is missing, so the rows still show the
            // choice.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // The item is read through the adapter at the same index; playback starts only when that
        // item exists and the service is connected.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Autoplay is turned off and startIndex reset before the play intent carries the exact
            // TRACK_INDEX to play.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView makes the next updateSeekBar fetch the now-playing text from the
            // service.
            titleView = null;
            // If the service is not yet bound, the play intent also binds it; otherwise the seek
            // bar is refreshed right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void savePlaylist() {

        Intent intent = new Intent("com.Velmerel.Velmerel.Audio243414.PlaylistManager.action.SAVE", null,
                this, Audio243414_PlaylistManager.class);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243414_playlist.json");
        // The playlist goes to the manager through its static setter before the SAVE intent is
        // sent, since the intent carries only the file name.
        Audio243414_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setAsRingtone(int indexInPlaylist, int type) {

        String state = Environment.getExternalStorageState();
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and for TYPE_RINGTONE a phone radio. Each failure shows a specific toast instead of
        // starting the service.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {

                AudioItem audioItem = playlist.isValidIndex(indexInPlaylist)
                        ? playlist.getItem(indexInPlaylist)
                        : null;

                if (audioItem != null) {
                    if (audioItem.stream.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();

                    } else {

                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        } else {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // ringtone type. Its outcome is broadcast back to SetRingtoneReceiver,
                            // which shows nothing.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else { // no external storage
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String currentTime) {

        // The view is looked up on first use and cached, so callers need not know whether the
        // layout is ready.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        // The mode is applied to the service, the local list and the icon. It is then persisted
        // under REPEAT_MODE with a synchronous commit, so getRepeatMode reads it back immediately.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String repeatText = preferences.getString("REPEAT_MODE", defaultValue);
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant. The playlist, service and OFF fallbacks apply only when preferences are
            // null.
            repeatMode = Playlist.RepeatMode.valueOf(repeatText);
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

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        // The local list is reshuffled every time SHUFFLE is chosen.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only if its order differs from the local one, so
                // a list that already matches the freshly shuffled order keeps it.
                boolean differentOrder = playlist == null || !audioServicePlaylist.hasSameOrder(playlist);
                if (differentOrder) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, the key getShuffleMode and onPrepareOptionsMenu
                // read.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            // Same pattern as getRepeatMode: the stored name wins, and an unknown name throws from
            // valueOf.
            String compositeMode = preferences.getString("PLAYLIST_MODE", defaultValue);
            shuffleMode = Playlist.ShuffleMode.valueOf(compositeMode);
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

    private void setTotalTimeText(String totalTime) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setTrackTitle(String title) {

        // Stored in statusText so onSaveInstanceState keeps it and the receivers can compare it
        // with the no_track string.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }

    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; it tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updateSeekBar() {

        // The seek bar is looked up again on every call because onStop nulls it. It is enabled
        // only while the service plays this playlist.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress and seekTo share the
                    // service's position units.
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // A position of -1 is shown as 0 progress and "0:00"; the same holds for a
                    // duration of -1 in the total time.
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
                        // While playing, progressUpdater is scheduled one second out and
                        // reschedules itself as long as playback continues.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else { // not prepared
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is still playing;
                        // programmatic setProgress calls are ignored here.
                        if (fromUser && Audio243414.this.audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {}
                });

                // Play and pause buttons are synced with the service's current playing state.
                updatePlayControls(audioService.isPlaying());

            } else { // not playing this playlist
                seekBar.setEnabled(false);
            }
        }
    }

    private void resetSeekBar() {

        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // The time text is reset even when no seek bar is found.
        setCurrentTimeText("0:00");
    }

    private boolean isPlayingThisPlaylist() {
        // True only with a connected service, a local playlist, and a service list for which
        // isSameAs holds.
        return audioService != null &&
               playlist != null &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayControls(boolean isPlaying) {

        // Pause is shown only when the service plays this playlist; in every other case play is
        // shown, and exactly one of the two is visible.
        boolean audioServicePlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (audioServicePlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (audioServicePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking() {

        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlinking() {

        // After stopping, the time text is made visible again because the blink may have left it
        // hidden.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        // Icons are refreshed from the persisted modes, not from the playlist or service fields.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            // OFF uses the muted plain icon, ONE_TRACK the repeat-one icon in accent, and
            // ALL_TRACKS the plain icon in accent.
            switch (repeatMode) {
                case OFF:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    imageButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE only changes the tint to the accent and keeps the current drawable;
            // SEQUENTIAL and the default restore the shuffle icon in the muted color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void savePlaylistState() {

        if (layoutManager != null) {

            // -1 means no row is completely visible, such as with an empty list, and is stored as
            // 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // With a playlist, the player state name and current index are also stored,
                    // under "playerState" and "currentTrack".
                    if (playlist != null) {
                        String state = playlist.playerState.name();
                        editor.putString("playerState", state);
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }


    private void loadPlaylistFile(long maxCachedAgeMillis) {

        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The max age, in
        // milliseconds, decides whether the cached file is fresh enough.
        Intent intent = new Intent("com.Velmerel.Velmerel.Audio243414.PlaylistManager.action.LOAD", null,
                this, Audio243414_PlaylistManager.class);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243414_playlist.json");
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCachedAgeMillis);
        startService(intent);
    }

    /**
     * Any non-null value that differs from lastBadHtml counts as new; while lastBadHtml is null,
     * every non-null uri is new.
     */
    private boolean isNewErrorHtml(String html) { return html != null && !html.equals(lastBadHtml); }

    private boolean isCachedFileStored(String url) {
        // Checks that the cache file for the url exists on disk. CacheSyncTask calls it from its
        // background thread.
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getItemFilePath(url)).exists();
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist updatedPlaylist) {

        // With a service list present, the current track is carried over into the new list when
        // isSameAs holds. Example: the service is at index 3 and its list still holds the playing
        // item there, so the new list is set to 3. Otherwise the item is looked up by object, then
        // by uri, say at 5. A list that is not isSameAs returns without changes.
        if (audioService != null && updatedPlaylist != null) {

            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.validate();
                // Re-indexing only happens when the service holds a different list object. The
                // caller has already assigned updatedPlaylist to the playlist field, so isEqualTo
                // compares the service list against the new list itself.
                if (!serviceList.isEqualTo((Object) playlist)) {
                    if (!serviceList.isSameAs(updatedPlaylist)) {
                        return;
                    }
                    int serviceIndex = serviceList.getCurrentIndex();
                    if (serviceIndex == -1 ||
                            !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = updatedPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = updatedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (updatedPlaylist.isValidIndex(serviceIndex)) {
                        updatedPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new list takes the service's playback state before it replaces the service's
                // list.
                updatedPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(updatedPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick mode toggles replace its text instead of queueing
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void startRefreshSpinner() {

        // With the menu item present, its action view expands now. Otherwise progressWhenReady
        // asks onCreateOptionsMenu to start the spinner when the menu is built.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    void stopRefreshSpinner() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared unconditionally, so a menu built later does not start a spinner that was already
        // stopped.
        progressWhenReady = false;
    }


    // Inner classes

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist.
            if (isPlayingThisPlaylist()) {

                String state;

                if ("com.Velmerel.Velmerel.broadcast.STATE_CHANGED".equals(action)) {
                    state = intent.getStringExtra("com.Velmerel.Velmerel.extra.STATE");
                    intent.getIntExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
                    // A broadcast with a missing or unknown state name is ignored.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.of(state);
                    if (newState == null) {
                        return;
                    }
                    switch (newState) {

                        // Preparing shows the service's title, the pause button and a zero
                        // position.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayControls(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped resets the bar and shows play. The title is cleared unless it is
                        // the no_track text.
                        case Stopped:
                            resetSeekBar();
                            updatePlayControls(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            // Playing restarts the seek bar, which schedules progressUpdater
                            // again.
                            updateSeekBar();
                            updatePlayControls(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayControls(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // The rows are redrawn after every state change so per-track indicators follow
                    // playback.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are dropped while seekBar is null, as after onStop.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.Velmerel.Velmerel.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

                } else if ("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.Velmerel.Velmerel.extra.NOW_PLAYING_TEXT");
                    // Example: empty text shows no_track. Non-empty text while the service is
                    // Stopped and the title is not no_track becomes "", which matches the Stopped
                    // case above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                               statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);

                } else if ("com.Velmerel.Velmerel.broadcast.ERROR".equals(action)) {
                    // A non-null error message replaces the track title.
                    String message = intent.getStringExtra("com.Velmerel.Velmerel.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.Velmerel.Velmerel.Audio243414.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old local list; a service without a list also counts as the same.
                boolean isSameListAsAudioService = audioService != null &&
                                 (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio243414_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {

                    // The loaded list becomes the shared playlist, with the persisted modes
                    // applied over whatever it was saved with.
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();
                    // The freshly loaded list is written back through the manager right away.
                    savePlaylist();

                    if (isSameListAsAudioService) { // updating the playlist of the AudioService
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Blinking resumes if the service is paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.Velmerel.Velmerel.Audio243414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from resources.
                expandPlaylist();

            } else if ("com.Velmerel.Velmerel.Audio243414.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same as the loaded case but without saving, since the manager saves after
                // expanding; the spinner is stopped afterwards.
                boolean isSameListAsAudioService = audioService != null &&
                                 (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio243414_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {

                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();

                    if (isSameListAsAudioService) { // updating the playlist of the AudioService
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshSpinner();

            } else if ("com.Velmerel.Velmerel.Audio243414.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local variable shadows the statusText field, which stays unchanged.
                String statusText = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if the status name is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }

        }
    }

    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {


        /**
         * Set by cacheConnection before execute. The task reads the activity's playlist and
         * services from its background thread.
         */
        Audio243414 activity;

        @Override protected final void onCancelled() { }

        @Override protected final Boolean doInBackground(Object... params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                // checkStoredFiles enables the on-disk existence check; autoDownload lets QUEUED
                // entries start downloading.
                boolean checkStoredFiles = NetworkState.isAvailable();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this list is not the service's list, AudioItem.empty() is compared in
                    // its place.
                    AudioItem serviceItem = isCurrentList ?
                                     activity.audioService.getCurrentItem() :
                                     AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    changed = false;
                    // The loop also stops once the task is cancelled, as onStop does.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String itemUrl = audioItem.uri;
                            boolean isServiceItem = audioItem.isSameAs(serviceItem);
                            if (activity.cacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                                // An available entry is marked unavailable only when stored-file
                                // checking is on and its file is missing.
                                if (cacheItem.available && checkStoredFiles && !activity.isCachedFileStored(itemUrl)) {
                                    activity.cacheService.setItemAvailable(itemUrl, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // QUEUED entries start downloading when allowed, but only if
                                // cacheable and not live.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.stream.isLive()) {
                                        activity.cacheService.downloadItem(audioItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentList || !isServiceItem)) {
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item takes its status from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. Each of
                            // these writes counts as a change.
                            if (isCurrentList && isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only availability is reconciled; play states are
                    // left as stored.
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String itemUrl = audioItem.uri;
                            if (activity.cacheService.hasItem(itemUrl)
                                    && activity.cacheService.getItem(itemUrl).available
                                    && checkStoredFiles && !activity.isCachedFileStored(itemUrl)) {
                                activity.cacheService.setItemAvailable(itemUrl, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override protected final void onPostExecute(Boolean result) {
            // Rows are redrawn only when the task was not cancelled, something changed, and the
            // list view still exists.
            if (!isCancelled() && result && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing is shown when the ringtone was set
            } else if ("com.Velmerel.Velmerel.SetRingtoneService.ERROR".equals(action)) {
                // Nothing is shown when setting the ringtone failed
            }
        }
    }

    // Private variables
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private Audio243414.CacheSyncTask cacheSyncTask;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The one playlist the UI shows. It is replaced by PlaylistManagerReceiver and by
     * playerConnection when the service holds a list for which isSameAs holds.
     */
    private Playlist playlist;
    private CacheServiceHandle pendingLoad;
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects; callers check it and, where an intent path exists, fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * Set on connection and cleared only in onDestroy; onServiceDisconnected leaves it as it was.
     */
    private AudioService audioService;

    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Cleared in onCreate; when set, refreshPlaylistView or the service connection plays index 0
     * and clears it.
     */
    private boolean autoStartPending;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private boolean retainingConfig;

    private int accentColor = 0xdfffffff;
    private int mutedColor = 0xdfffffff;
    private int lastRotation = -1;

    private PlayerType streamType = PlayerType.STREAM;
    private TextView titleView;
    /**
     * Compared with item uris by isNewErrorHtml and saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Non-null while a metadata fetch is pending, and saved so the fetch restarts after
     * recreation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog is open; the dialog's OK and cancel clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Restored in onPrepareDialog through a posted scrollTo, and reset to 0 for new info in
     * showTrackInfo.
     */
    int trackInfoScrollY;
    private String statusText;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private boolean textVisible = false;
    private Toast toast = null;

    private boolean playlistExpandable; // whether the playlist contains non-asset tracks
    private boolean refreshNeeded; // if refresh icon is shown
    /**
     * Held only while the menu has a refresh entry, so the spinner methods can reach it.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the refresh menu item existed.
     */
    private boolean progressWhenReady;

    /**
     * Both are -1 when nothing is pending, and set together by handleSaveAction and
     * handleWriteSettingsRequest.
     */
    private int pendingAction = -1;
    private int pendingIndex = -1;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler uiHandler = new Handler();

    // ServiceConnections
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder; the service comes from its
            // serviceReference. Seek bar and blinking are synced first.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {

                Playlist serviceList = audioService.getPlaylist();
                // If the service already holds a non-empty list for which isSameAs holds, that
                // instance replaces the local one so both share one object. If it has none or an
                // empty one, it is given the local list.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (autoStartPending) {
                    playTrackAt(0);
                    autoStartPending = false;
                }
            }
            // Icons are refreshed after the service connects, using the persisted modes.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService still points at the old service.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Selects this activity's cache file before the sync task reads entries from it.
            cacheService.selectCache("Audio243414_cache.dat");
            // A new sync task runs on each connection; the reference is kept so onStop can cancel
            // it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio243414.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Clears the bound flag and pendingLoad when the cache service goes away.
            pendingLoad = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time text between visible and invisible; textVisible holds the
            // state the next tick will apply.
            if (currentTimeView != null) {
                if (textVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textVisible = !textVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every second while playing and stops when the service is no
            // longer playing or seekBar is null, as after onStop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is passed to the bar as it is, while the text shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio243414.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

}
