/*
 * Runs an audio playlist screen: it gets a Playlist either built from resource arrays or loaded
 * and expanded by Audio243403_PlaylistManager, lists it in a RecyclerView, and drives a bound
 * AudioService with binder calls and start-service intents. The playlist field is shared by the
 * service connection, the broadcast receivers, the menu handlers and CacheSyncTask, and the
 * connection or receivers may swap in another instance. Services are bound and receivers
 * registered in onStart and released in onStop. Shuffle and repeat modes live in shared
 * preferences, and setting a sound passes write-settings and storage permission steps before
 * SetRingtoneService starts.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Implements the list's click and context-menu callbacks itself, so refreshTrackList builds
 * PlaylistAdapter with this activity as both listeners; the View.OnClickListener side handles the
 * transport and indicator buttons wired in onCreate.
 */
public class Audio243403 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sDefaultEnabled = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it whether the
     * parent screen can be reached for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last toolbar colour other than -1 received in onToolbarSwatchReady; it is painted onto the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Text most recently passed to setTrackTitle, kept even when the title view cannot be found so
     * it can be saved as StatusText and restored in onCreate. The Stopped state and the
     * now-playing handler compare it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    /**
     * Service object taken from the binder in onServiceConnected; it stays null until the first
     * connection and is cleared in onDestroy, so callers test it before use. onServiceDisconnected
     * leaves this reference in place and only clears serviceBound.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and set back to null in onStop, so a non-null field means that receiver is
     * currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection's onServiceConnected until onServiceDisconnected or onStop;
     * onStart binds the cache service only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background pass started on every cache-service connection; onStop cancels it and clears the
     * field.
     */
    private Audio243403.CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog and refilled from
     * the trackInfo fields in each onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState while the dialog
     * is showing and re-applied after layout in onPrepareDialog; showTrackInfo resets it to 0 for
     * each new item.
     */
    int trackInfoScrollY;
    /**
     * Texts rendered by the track-info dialog; any that is null or empty hides its heading,
     * divider and text. They are filled by showTrackInfo and round-trip through the saved instance
     * state, so a recreated activity can redraw the same dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before showDialog(3), used by onPrepareDialog, and
     * cleared when the result arrives, when opening an asset fails, on cancel or in onDestroy. A
     * non-null value is saved as GettingTrackInfo so a recreated activity knows a fetch was under
     * way.
     */
    AudioItem pendingTrackItem;
    /**
     * Whichever fetch task onPrepareDialog started for dialog 3; cancelling the progress dialog or
     * destroying the activity cancels it with interruption.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared with a live item's URI in isNewStatus; when they match, onPrepareDialog skips the
     * network fetch and shows the info dialog with empty stream data. It is volatile, so a read on
     * any thread sees the latest write, and it is saved and restored as LastBad7Html.
     */
    volatile String lastBad7Html;
    /**
     * Whether the track arrays describe a playlist the manager service must expand. When true the
     * playlist goes through Audio243403_PlaylistManager, is saved on stop and reloaded on restart;
     * when false onCreate builds it straight from resources.
     */
    private boolean playlistExpandable;
    /**
     * Request to start playback at track 0 once both the playlist and the service exist; whichever
     * of onServiceConnected or refreshTrackList sees both first acts on it and clears it.
     */
    private boolean pendingRefresh;
    /**
     * Set when the framework asks to retain a non-configuration instance and cleared in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, or null before the menu exists or when refreshNeeded
     * is false; the refresh animation is shown by expanding and collapsing its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before refreshMenuItem existed, so onCreateOptionsMenu
     * can start it later; it is saved as StartProgressWhenActionReady so the request survives
     * recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh action; it is set from the playlist's
     * expandability and saved as NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it, and it decides whether onPrepareDialog fills the dialog and whether
     * onSaveInstanceState records its scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Playlist this screen shows. onServiceConnected may replace it with the service's own
     * instance and PlaylistManagerReceiver with the manager's, so code should read the field again
     * rather than keep an older reference.
     */
    private Playlist playlist;
    private CacheServiceHandle cacheHandle;
    /**
     * These views are looked up lazily and cached; onStop clears trackTitleView and seekBar, and
     * playTrackAt clears trackTitleView, so the next lookup finds the current layout and
     * updateSeekBar refreshes the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate resolves it through ColorResolver, and the share actions
     * pass it to ColorResolver.resolve for their fallback text.
     */
    int accentColor = -1;
    /**
     * Pending sound request carried across the permission dialogs. As requestStoragePermission and
     * requestWriteSettingsPermission assign them, pendingTrackIndex holds the type code (1
     * ringtone, 2 notification, 3 alarm) and pendingRingtoneType holds the track index; -1 in
     * either means nothing is pending.
     */
    private int pendingTrackIndex = -1;
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for the control icons; applyThemeColors replaces both, deriving inactiveColor from
     * activeColor.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding is set when a bind is issued
     * so onStart does not bind again while the first request is pending. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context-menu entries and the toolbar share action;
     * onCreateContextMenu and onContextItemSelected both check them.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blinking elapsed-time text while paused; flipped on each blink tick.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it, such as the
     * one in showTrackInfo, run on that thread's looper where dialogs can be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Connection to AudioService; the binder is cast to ServiceBinder, so the service object is
     * read directly from its reference rather than through a remote interface.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Align the seek bar, title and play/pause buttons with whatever the service is
            // already doing.
            updateSeekBar();
            // A service that is already paused gets the blinking time display straight away, as a
            // Paused broadcast would give.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }
            // Reconcile the playlists: if the service holds a non-empty playlist that isSameAs
            // this one, the activity adopts the service's instance so index and player state come
            // from the service; a different non-empty service playlist leaves both sides as they
            // are; no playlist or an empty one means the service is given this playlist.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // startIndex 0 with autoplay off hands the playlist over without starting
                        // playback.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A play request made before the service arrived is carried out now, from the
                // first track.
                if (pendingRefresh)
                {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // The indicators come from the stored preferences, which loadShuffleMode and
            // loadRepeatMode read before any playlist or service value.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service: each connection selects this screen's cache file and starts
     * a new CacheSyncTask to reconcile cache entries with the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("Audio243403_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads everything through its activity field, so the field must be set
            // before execute.
            cacheSyncTask.activity = Audio243403.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only cacheHandle is cleared here; audioCacheService keeps its last reference.
            cacheBound = false;
            cacheHandle = null;
        }
    };
    /**
     * Blinks the elapsed-time text while playback is paused by toggling it between VISIBLE (0) and
     * INVISIBLE (4) on each tick; onStop and the Preparing, Stopped and Playing states stop it and
     * leave the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(0);
                }
                else
                {
                    currentTimeView.setVisibility(4);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service once a second and moves the seek bar and elapsed time; it reposts itself
     * only while the service reports playing, so the loop ends by itself after a pause or stop and
     * updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    // -1 means the service has no position; the bar is given -1 and the text reads
                    // 0:00.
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
                        seekBar.postDelayed(Audio243403.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text as the listening_to string around the title, an optional parenthesised
     * list of the non-empty artist, album and year, and, for remote items, the URI. For example
     * title Song, artist A, empty album and year 1999 give Song (A, 1999), and a remote item adds
     * a space and its URI. An item with no title falls back to its URI alone; a null item, or one
     * with neither, gives an empty argument.
     */
    private String buildNowPlayingText(final AudioItem audioItem)
    {
        String msg;
        if (audioItem != null)
        {
            msg = audioItem.title;
            if (msg != null && msg.length() > 0)
            {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                // Each flag records whether its field is non-empty; the branches below join only
                // the present fields with commas, starting from the first one present.
                boolean firstItem = true;
                if (artist == null || artist.length() <= 0)
                {
                    firstItem = false;
                }
                boolean firstItem2 = true;
                if (album == null || album.length() <= 0)
                {
                    firstItem2 = false;
                }
                boolean firstItem3 = true;
                if (year == null || year.length() <= 0)
                {
                    firstItem3 = false;
                }
                if (firstItem || firstItem2 || firstItem3)
                {
                    msg = msg + " (";
                    if (firstItem)
                    {
                        msg = msg + artist;
                        if (firstItem2)
                        {
                            msg = msg + ", " + album;
                        }
                        if (firstItem3)
                        {
                            msg = msg + ", " + year;
                        }
                    }
                    else if (firstItem2)
                    {
                        msg = msg + album;
                        if (firstItem3)
                        {
                            msg = msg + ", " + year;
                        }
                    }
                    else if (firstItem3)
                    {
                        msg += year;
                    }
                    msg += ")";
                }
                if (audioItem.isRemote())
                {
                    if (msg.length() > 0)
                    {
                        msg += " ";
                    }
                    msg += audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0)
            {
                msg = audioItem.uri;
            }
            else
            {
                msg = "";
            }
        }
        else
        {
            msg = "";
        }
        return this.getString(R.string.listening_to, msg);
    }

    /**
     * Storage step for setting a track as a sound: it stores the request in the pending fields,
     * then applies it at once when write permission is already held, or asks for it, explaining
     * first when the system says a rationale should be shown. audioType is 1, 2 or 3 and doubles
     * as the permission request code.
     */
    private void requestStoragePermission(final int audioType, final int trackIndex)
    {
        this.pendingTrackIndex = audioType;
        this.pendingRingtoneType = trackIndex;
        // A result other than 0 (PERMISSION_GRANTED) means the permission still has to be
        // requested.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        // -1 is the positive button and -2 the negative one; only the positive
                        // button continues to the system prompt, and any other outcome drops the
                        // pending request.
                        switch (which)
                        {
                            case -2:
                            {
                                pendingTrackIndex = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                            case -1:
                            {
                                // pendingTrackIndex holds audioType here, so the request code is
                                // again 1, 2 or 3 and onRequestPermissionsResult can tell which
                                // sound type to set.
                                ActivityCompat.requestPermissions(Audio243403.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingTrackIndex);
                                break;
                            }
                            default:
                            {
                                pendingTrackIndex = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        pendingTrackIndex = -1;
                        pendingRingtoneType = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, audioType);
            }
        }
        else
        {
            // Permission already held: map the menu's type code to the sound type setAsRingtone
            // expects, 1 to 1 ringtone, 2 to 2 notification, 3 to 4 alarm, matching
            // getRingtoneTypeName. Example: the alarm entry on track 5 arrives as (3, 5) and calls
            // setAsRingtone(5, 4).
            switch (audioType)
            {
                case 1:
                {
                    this.setAsRingtone(trackIndex, 1);
                    break;
                }
                case 2:
                {
                    this.setAsRingtone(trackIndex, 2);
                    break;
                }
                case 3:
                {
                    this.setAsRingtone(trackIndex, 4);
                    break;
                }
                default:
                {
                    break;
                }
            }
            // The request is finished, so the pending pair is cleared.
            this.pendingTrackIndex = -1;
            this.pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * the maximum age; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis)
    {
        final Intent intent = new Intent("com.Velmerel.Velmerel.Audio243403.PlaylistManager.action.LOAD", null, this, Audio243403_PlaylistManager.class);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243403_playlist.json");
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Shows the track-info dialog once the item's data is known: it clears the fetch state, then
     * on the handler's thread removes progress dialog 3, composes the title and stream text, and
     * shows dialog 2. A null info, or the ShoutcastInfo.empty() instance, leaves only the item's
     * title and description.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        this.metadataTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    // The comparison with ShoutcastInfo.empty() is by identity, so only that exact
                    // instance counts as no stream data.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        final String newLine = System.getProperty("line.separator");
                        // A song title reported by the stream is placed under the item title after
                        // a blank line.
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        String onlineStatus;
                        if (info.online != 0)
                        {
                            onlineStatus = Audio243403.this.getString(R.string.metadata_status_online);
                        }
                        else
                        {
                            onlineStatus = Audio243403.this.getString(R.string.metadata_status_offline);
                        }
                        // Stream text lists online or offline status, then current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, one per line,
                        // through the localized format strings.
                        trackInfoShoutcast = onlineStatus + newLine + Audio243403.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine + Audio243403.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine + Audio243403.this.getString(R.string.metadata_max_listeners, info.maxListeners) + newLine + Audio243403.this.getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // sections; the description comes from the item.
                    Audio243403.this.trackInfoArtist = "";
                    Audio243403.this.trackInfoAlbum = "";
                    Audio243403.this.trackInfoYear = "";
                    Audio243403.this.trackInfoDescription = item.description;
                    // A new item starts the dialog scrolled to the top.
                    Audio243403.this.trackInfoScrollY = 0;
                    Audio243403.this.showingTrackInfo = true;
                    showDialog(2);
                    Audio243403.this.isNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: SHUFFLE keeps the current icon and applies activeColor, while
     * SEQUENTIAL and any other value reset the shuffle icon with inactiveColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
    {
        final ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * button, stores the mode name under PLAYLIST_MODE, and toasts string when it is non-empty.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String string)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null)
        {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when its order differs from the activity's, or
            // the activity has none; when both fields refer to one instance, as after
            // onServiceConnected adopts it, the shuffle just done above is not repeated.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", 0);
        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a loadShuffleMode call right after sees the new
                // value.
                edit.commit();
            }
        }
        if (string != null && string.length() > 0)
        {
            this.showToast(string);
        }
    }

    /**
     * Chooses the repeat icon and tint: OFF uses the plain icon in inactiveColor, ONE_TRACK the
     * repeat-one icon in activeColor, ALL_TRACKS the plain icon in activeColor, and any other
     * value the OFF look.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode)
    {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the repeat mode on the service through its own setter and on the activity's playlist,
     * updates the indicator, stores the mode name under REPEAT_MODE, and toasts string when it is
     * non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String string)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null)
        {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", 0);
        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (string != null && string.length() > 0)
        {
            this.showToast(string);
        }
    }

    /**
     * Shows an OK/Cancel dialog whose two buttons share one click listener that tells them apart
     * by its which argument; dismissing without a button goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String text, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause and hides play only when playing is true and the service is playing this
     * screen's playlist; otherwise play is shown. 8 is GONE and 0 is VISIBLE, so when both buttons
     * exist only one takes space. Each button is looked up on first use.
     */
    private void updatePlayControls(final boolean playing)
    {
        boolean visibility = true;
        if (!playing || !this.isPlayingPlaylist())
        {
            visibility = false;
        }
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            if (visibility)
            {
                this.playButton.setVisibility(8);
            }
            else
            {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            if (visibility)
            {
                this.pauseButton.setVisibility(0);
            }
            else
            {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * True when the URI is non-null and differs from lastBad7Html; a null URI or one equal to it
     * is not new.
     */
    private boolean isNewStatus(final String anObject)
    {
        boolean b = true;
        if (anObject == null || anObject.equals(this.lastBad7Html))
        {
            b = false;
        }
        return b;
    }

    /**
     * Points the service at the newly loaded playlist, keeping the track it is
     * currently on selected when the service was already playing this playlist.
     */
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        // Nothing happens before the service is bound; when the service holds no playlist at all,
        // the new one is simply handed over below.
        if (this.audioService != null && newPlaylist != null)
        {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.validate();
                // When the service's playlist isEqualTo the activity's playlist field, its
                // position is left as is and only the player state is copied.
                if (!servicePlaylist.isEqualTo(this.playlist))
                {
                    // A service busy with an unrelated playlist keeps it untouched.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // Locate the playing track in the new list. The service's own index is reused
                    // when it still points at the item being played; otherwise the item is
                    // searched by identity, then by URI. Example: the service reports index -1
                    // while playing a track at position 4 of the new list, so indexOf returns 4
                    // and that becomes the current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index isValidIndex rejects, such as -1, leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes on the service's playback state, which savePlaybackState
                // later stores as playerState.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast so quick successive messages replace the shown text instead of queueing;
     * null or empty text is ignored.
     */
    private void showToast(final String text)
    {
        if (text != null && text.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null)
            {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Write-settings step for setting a sound: it stores the pending request and, on OK, opens the
     * system write-settings screen for this package with request code 50. onActivityResult picks
     * up code 50 and, if the grant was given, continues with requestStoragePermission using the
     * stored pair.
     */
    private void requestWriteSettingsPermission(final int areaIndex, final int trackIndex)
    {
        this.pendingTrackIndex = areaIndex;
        this.pendingRingtoneType = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                switch (which)
                {
                    case -2:
                    {
                        pendingTrackIndex = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                    case -1:
                    {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.Velmerel.Velmerel"));
                        Audio243403.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                    {
                        pendingTrackIndex = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(final DialogInterface dialog)
            {
                pendingTrackIndex = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Works out the control tint: -1 means use the toolbar theme's text colour, anything else is
     * used as given. inactiveColor starts equal to activeColor and is derived from it through
     * ThemeUtils when the toolbar theme attribute exists. Play, pause, prev, next and the time
     * texts get activeColor, the shuffle and repeat indicators inactiveColor until their update
     * methods choose per mode. With -1 and no theme attribute, activeColor keeps its previous
     * value.
     */
    private void applyThemeColors(final int activeColor)
    {
        if (activeColor == -1)
        {
            final int attributeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attributeResourceId != 0)
            {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attributeResourceId));
            }
        }
        else
        {
            this.activeColor = activeColor;
        }
        this.inactiveColor = this.activeColor;
        final int attributeResourceId2 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attributeResourceId2 != 0)
        {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attributeResourceId2), this.activeColor);
        }
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null)
        {
            imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.activeColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null)
        {
            textView2.setTextColor(this.activeColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.prev);
        if (imageView3 != null)
        {
            imageView3.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView) this.findViewById(R.id.next);
        if (imageView4 != null)
        {
            imageView4.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null)
        {
            imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null)
        {
            imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView) this.findViewById(R.id.time_total);
        if (textView3 != null)
        {
            textView3.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, index names an item,
     * the item is not a live stream, and, for ringtones (type 1), that the device has telephony;
     * each failure shows a long toast. When all pass, SetRingtoneService starts with the item, the
     * playlist folder and the type, and its result arrives as a broadcast for SetRingtoneReceiver.
     */
    private void setAsRingtone(final int index, final int ringtoneType)
    {
        final String externalStorageState = Environment.getExternalStorageState();
        if ("mounted".equals(externalStorageState))
        {
            if (this.playlist != null)
            {
                AudioItem track = null;
                if (this.playlist.isValidIndex(index))
                {
                    track = this.playlist.getItem(index);
                }
                if (track != null)
                {
                    if (track.stream.isLive())
                    {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), 1).show();
                    }
                    else if (!this.hasTelephony() && ringtoneType == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    }
                    else
                    {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else
        {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), 1).show();
        }
    }

    /**
     * Looks the total-time view up on first use and does nothing when the layout has none.
     */
    private void setTotalTimeText(final String text)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist's cursor to the track, then, if the adapter has an item there and the
     * service object exists, hands the service this playlist with autoplay off and sends a play
     * intent carrying TRACK_INDEX. trackTitleView is cleared so updateSeekBar asks the service for
     * fresh now-playing text. When not bound, the same intent is used to bind, and
     * onServiceConnected refreshes the seek bar instead.
     */
    private void playTrackAt(final int currentTrackIndex)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(currentTrackIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(currentTrackIndex) : null) != null && this.audioService != null)
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", currentTrackIndex);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound)
            {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, 1);
            }
            else
            {
                this.updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(final String text)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns audio_event; call sites evaluate it next to getActivityTitleForAnalytics without
     * using either result.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to display names for toasts; any other type throws
     * IllegalArgumentException, so callers pass only these three.
     */
    private String getRingtoneTypeName(final int ringtoneType)
    {
        String s;
        switch (ringtoneType)
        {
            case 1:
            {
                s = this.getString(R.string.ringtone);
                break;
            }
            case 2:
            {
                s = this.getString(R.string.notification_sound);
                break;
            }
            case 4:
            {
                s = this.getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return s;
    }

    /**
     * The text is kept in statusText even when the title view cannot be found, so it can be saved
     * and restored.
     */
    private void setTrackTitle(final String statusText)
    {
        this.statusText = statusText;
        if (this.trackTitleView == null)
        {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the track resource arrays. The
     * manager's current playlist is first seeded with a builder carrying the fixed key, the stored
     * shuffle and repeat modes and this class name; the intent names the four arrays and the file
     * to save afterwards. The refresh animation runs until PLAYLIST_EXPANDED, or an ERROR with
     * ERROR_EXPANDING, reaches PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.Velmerel.Velmerel.Audio243403.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio243403_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio243403/playlist_723709_591227_243403";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.loadShuffleMode();
        playlistBuilder.repeatMode = this.loadRepeatMode();
        playlistBuilder.className = this.getClass().getName();
        Audio243403_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243403_track_files);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243403_track_titles);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243403_track_descriptions);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243403_track_types);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243403_playlist.json");
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * The first call creates a PlaylistAdapter with this activity as click and context-menu
     * listener; later calls swap its playlist. The row saved as listIndex by savePlaybackState is
     * scrolled back into view. A pending refresh starts track 0 only if the service is stopped, or
     * paused on a different playlist, and is cleared either way.
     */
    void refreshTrackList()
    {
        if (this.recyclerView != null)
        {
            if (this.recyclerView.getAdapter() == null)
            {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio243403));
            }
            else
            {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null)
                {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null)
            {
                final int int1 = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null)
                {
                    this.layoutManager.scrollToPosition(int1);
                }
            }
            if (this.pendingRefresh && this.playlist != null && this.audioService != null)
            {
                final boolean equals = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !equals))
                {
                    this.playTrackAt(0);
                }
                this.pendingRefresh = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preference file, defaulting to OFF; Enum valueOf throws
     * IllegalArgumentException for an unknown stored name. Because of that default the playlist,
     * service and OFF fallbacks below are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", 0);
        if (sharedPreferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (this.playlist != null)
            {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
            {
                repeatMode = this.audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", 0);
        if (sharedPreferences != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (this.playlist != null)
            {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores in the activity's own preferences the first fully visible row, 0 when
     * findFirstCompletelyVisibleItemPosition reports -1, and, when a playlist exists, its player
     * state name and current index. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (this.layoutManager != null)
        {
            int firstPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == -1)
            {
                firstPos = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null)
            {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", firstPos);
                    if (this.playlist != null)
                    {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service object exists and its playlist isSameAs this screen's; the play
     * controls, the seek bar and AudioServiceReceiver all depend on it.
     */
    private boolean isPlayingPlaylist()
    {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * The write-settings grant exists from API 23; earlier versions always count as allowed.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A null TelephonyManager counts as telephony; otherwise PHONE_TYPE_NONE (0) means no phone
     * radio, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony()
    {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view when the menu is ready; otherwise it records the
     * request in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinning = false;
        }
        else
        {
            this.refreshSpinning = true;
        }
    }

    void stopRefreshAnimation()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Re-finds the seek bar and, only when the service plays this playlist, enables it and fills
     * in duration, position, title and total time, starts the once-a-second progress loop when
     * playing, installs the drag listener and sets the play/pause buttons; otherwise the bar is
     * disabled. A -1 from getPosition or getDuration shows 0:00.
     */
    private void updateSeekBar()
    {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            if (this.audioService != null && this.isPlayingPlaylist())
            {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack())
                {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is asked from the service only when the cached view is null, as it
                    // is after playTrackAt or onStop cleared it.
                    if (this.trackTitleView == null)
                    {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int seekPosition = this.audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        this.seekBar.setProgress(seekPosition);
                        this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1)
                    {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying())
                    {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
                    {
                        // Only user drags seek, and only while this playlist is the one playing;
                        // the elapsed-time text follows the drag either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar)
                    {
                    }
                });
                this.updatePlayControls(this.audioService.isPlaying());
            }
            else
            {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter, then asks it to save to
     * the playlist file; the PLAYLIST_SAVED reply is ignored by the receiver.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("com.Velmerel.Velmerel.Audio243403.PlaylistManager.action.SAVE", null, this, Audio243403_PlaylistManager.class);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243403_playlist.json");
        Audio243403_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public void onItemClick(final int n)
    {
        // A negative position, as RecyclerView uses for no position, is ignored.
        if (n >= 0)
        {
            this.playTrackAt(n);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for row n. Each entry's group id encodes the action (1 ringtone,
     * 2 notification, 3 alarm, 4 share, 6 info, 12 download, 13 cancel download, 19 delete) and
     * its item id is the track index, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final int n)
    {
        if (this.playlist != null && this.playlist.isValidIndex(n))
        {
            final AudioItem item = this.playlist.getItem(n);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its feature switch and a phone radio.
            if (this.showRingtoneItem && this.hasTelephony())
            {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationItem)
            {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmItem)
            {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareItem)
            {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
            // Cache entries appear only for cacheable items that are not live streams.
            if (item != null && item.isCacheable() && !item.stream.isLive())
            {
                contextMenu.add(12, n, 0, R.string.audio_context_menu_download);
                contextMenu.add(13, n, 0, R.string.audio_context_menu_cancel_download);
                contextMenu.add(19, n, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio243403_activity_title);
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
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the grant now exists and a request is pending, it continues to the storage permission step;
     * if not, the pending request is dropped. The base class still sees every result.
     */
    @Override
    protected void onActivityResult(final int n, final int n2, final Intent intent)
    {
        if (n == 50)
        {
            if (this.canWriteSettings())
            {
                if (this.pendingTrackIndex != -1 && this.pendingRingtoneType != -1)
                {
                    this.requestStoragePermission(this.pendingTrackIndex, this.pendingRingtoneType);
                }
            }
            else
            {
                this.pendingTrackIndex = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view)
    {
        if (view != null)
        {
            final int id = view.getId();
            if (id == R.id.play)
            {
                // Play hands the service this playlist and starts it at the playlist's current
                // index, or 0 without a playlist, with player type 0.
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null)
                    {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    else
                    {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this playlist, prev and next go to the service; otherwise
                // only the playlist's own cursor moves and the list is redrawn, without starting
                // playback.
                if (this.isPlayingPlaylist())
                {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            }
            else if (id == R.id.next)
            {
                if (this.isPlayingPlaylist())
                {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null)
                    {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles against the stored mode rather than the service's.
                if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // each new mode.
                final Playlist.RepeatMode loadRepeatMode = this.loadRepeatMode();
                switch (loadRepeatMode)
                {
                    case OFF:
                    {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem)
    {
        final int itemId = menuItem.getItemId();
        // Item ids are track indexes, as set in onCreateContextMenu. An id of -1 goes straight to
        // super.
        if (itemId != -1)
        {
            // Each handled group returns true even when a feature switch or null check makes it do
            // nothing, so the event is consumed; unknown groups go to the base class.
            switch (menuItem.getGroupId())
            {
                case 1:
                {
                    if (this.showRingtoneItem)
                    {
                        // Without the write-settings grant the request first goes through
                        // requestWriteSettingsPermission, which resumes with the storage step
                        // after the settings screen returns.
                        if (this.canWriteSettings())
                        {
                            this.requestStoragePermission(1, itemId);
                        }
                        else
                        {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    return true;
                }
                case 2:
                {
                    if (this.showNotificationItem)
                    {
                        if (this.canWriteSettings())
                        {
                            this.requestStoragePermission(2, itemId);
                        }
                        else
                        {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    return true;
                }
                case 3:
                {
                    if (this.showAlarmItem)
                    {
                        if (this.canWriteSettings())
                        {
                            this.requestStoragePermission(3, itemId);
                        }
                        else
                        {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    return true;
                }
                case 4:
                {
                    // Share sends the item's now-playing text as plain text through ACTION_SEND; a
                    // null playlist or item shows an error toast instead.
                    if (this.showShareItem)
                    {
                        Intent intent4;
                        if (this.playlist != null)
                        {
                            final AudioItem shareItem = this.playlist.getItem(itemId);
                            if (shareItem != null)
                            {
                                String nowPlayingText = this.buildNowPlayingText(shareItem);
                                if (nowPlayingText.length() == 0)
                                {
                                    nowPlayingText = this.getString(R.string.listening_to, ColorResolver.resolve(this, this.accentColor));
                                }
                                intent4 = new Intent("android.intent.action.SEND");
                                intent4.setType("text/plain");
                                intent4.putExtra("android.intent.extra.TEXT", nowPlayingText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                                intent4 = null;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, 1).show();
                            intent4 = null;
                        }
                        if (intent4 != null)
                        {
                            this.startActivity(intent4);
                        }
                    }
                    return true;
                }
                case 6:
                {
                    // Info keeps the item in pendingTrackItem and opens progress dialog 3, whose
                    // onPrepareDialog starts the fetch that ends in showTrackInfo.
                    if (this.playlist != null)
                    {
                        final AudioItem infoItem = this.playlist.getItem(itemId);
                        if (infoItem != null)
                        {
                            infoItem.stream.isLive();
                            this.pendingTrackItem = infoItem;
                            this.showDialog(3);
                        }
                    }
                    return true;
                }
                // Group 11 downloads with autoplay and group 12 without. With the cache service
                // bound the call is direct; otherwise a DOWNLOAD intent starts the service with
                // the same URI and an AUTOPLAY flag matching the third argument of the direct
                // call.
                case 11:
                {
                    if (this.playlist != null)
                    {
                        final AudioItem downloadItem = this.playlist.getItem(itemId);
                        if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.stream.isLive())
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.downloadItem(downloadItem.uri, false, true);
                            }
                            else
                            {
                                final Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                }
                case 12:
                {
                    if (this.playlist != null)
                    {
                        final AudioItem downloadItem2 = this.playlist.getItem(itemId);
                        if (downloadItem2 != null && downloadItem2.isCacheable() && !downloadItem2.stream.isLive())
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.downloadItem(downloadItem2.uri, false, false);
                            }
                            else
                            {
                                final Intent intent2 = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", downloadItem2.uri);
                                intent2.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", false);
                                this.startService(intent2);
                            }
                        }
                    }
                    return true;
                }
                case 13:
                {
                    // Cancelling needs the bound cache service; there is no intent path for it.
                    if (this.playlist != null && this.audioCacheService != null)
                    {
                        final AudioItem cancelItem = this.playlist.getItem(itemId);
                        if (cancelItem != null)
                        {
                            this.audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    return true;
                }
                // Groups 14 and 15 both play the track and evaluate the analytics values.
                case 14:
                {
                    this.playTrackAt(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                case 15:
                {
                    this.playTrackAt(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                case 16:
                {
                    // Pause and stop act only when the chosen row is the service's current track
                    // of this playlist; autoplay is switched off first.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    return true;
                }
                case 17:
                {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    return true;
                }
                case 18:
                {
                    // For the current track of the playing list the service seeks back to 0. The
                    // item's cached size is reset to 0 whenever the cache service is bound, and
                    // the list is redrawn when either happened.
                    if (this.audioService != null && this.playlist != null)
                    {
                        boolean changed;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                        {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (this.audioCacheService != null)
                        {
                            this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        else
                        {
                            changed = false;
                        }
                        if (changed)
                        {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                case 19:
                {
                    // Delete removes the cached copy for the item's URI, through the bound cache
                    // service or a DELETE intent.
                    if (this.playlist != null)
                    {
                        final AudioItem deleteItem = this.playlist.getItem(itemId);
                        if (deleteItem != null)
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.deleteItem(deleteItem.uri);
                            }
                            else
                            {
                                final Intent intent3 = new Intent("com.Velmerel.Velmerel.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", deleteItem.uri);
                                this.startService(intent3);
                            }
                        }
                    }
                    return true;
                }
                default:
                {
                    return super.onContextItemSelected(menuItem);
                }
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Inflates the controls stub, wires the buttons and list, restores saved dialog and refresh
     * state, then obtains the playlist one of three ways: loaded through the manager when
     * expandable, built from resources when not, or left to a manager job already running, whose
     * broadcast arrives once onStart registers the receiver.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio243403_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null)
            {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.next);
        if (imageButton2 != null)
        {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null)
        {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null)
        {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1)
        {
            this.accentColor = ColorResolver.resolve(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            final boolean wasShowingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved in-progress fetch counts as restoring track info even if the dialog was not
            // yet showing.
            restoringTrackInfo = this.pendingTrackItem != null ? true : wasShowingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
            {
                this.setTrackTitle(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }
        this.pendingRefresh = false;
        // If the manager is not already loading or expanding, the playlist work starts here.
        if (!Audio243403_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio243403_track_types, R.array.Audio243403_track_files);
            if (this.playlistExpandable)
            {
                this.refreshNeeded = true;
                long maxAgeMillis;
                // Normally a maximum age of 24 hours (86400000 ms) is passed; while the info
                // dialog is being restored, 0 is passed instead.
                if (!this.showingTrackInfo && !restoringTrackInfo)
                {
                    maxAgeMillis = 86400000L;
                }
                else
                {
                    maxAgeMillis = 0L;
                }
                this.loadPlaylist(maxAgeMillis);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once; the service picks it up when it connects.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio243403/playlist_723709_591227_243403";
                final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this, R.array.Audio243403_track_files, R.array.Audio243403_track_titles, R.array.Audio243403_track_descriptions, R.array.Audio243403_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.loadShuffleMode();
                resourceBuilder.repeatMode = this.loadRepeatMode();
                resourceBuilder.className = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshTrackList();
            }
        }
        else
        {
            // The manager is busy: only a fresh start computes the flags, since a recreated
            // activity restored them from the bundle, and the spinner shows if the job is an
            // expansion.
            if (savedInstanceState == null)
            {
                final boolean expandable = Playlist.isExpandable(this, R.array.Audio243403_track_types, R.array.Audio243403_track_files);
                this.playlistExpandable = expandable;
                this.refreshNeeded = expandable;
            }
            if (Audio243403_PlaylistManager.isExpanding(this))
            {
                this.startRefreshAnimation();
            }
        }
        // 3 is the music stream, so the hardware volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to use the toolbar theme's text colour.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog around trackInfoView and dialog 3 the indeterminate
     * progress dialog shown during a fetch. OK and cancel on dialog 2 both clear showingTrackInfo;
     * cancelling dialog 3 while a task exists cancels it, clears the pending item and removes the
     * dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(final int n)
    {
        Dialog dialog2;
        switch (n)
        {
            case 2:
            {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog2 = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3:
            {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog2 = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            Audio243403.this.metadataTask.cancel(true);
                            Audio243403.this.metadataTask = null;
                            Audio243403.this.pendingTrackItem = null;
                            Audio243403.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog2 = super.onCreateDialog(n);
                break;
            }
        }
        return dialog2;
    }

    /**
     * Shows share as an always-visible action (2) with its icon, or removes it. The refresh item
     * stays only when refreshNeeded, and a spin requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction)
        {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(2);
                if (item != null)
                {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning)
            {
                this.startRefreshAnimation();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding is left to onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (this.metadataTask != null)
        {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
    }

    /**
     * Share builds text from the service when it has a track, otherwise from the playlist's
     * current item, falling back to a resolved default; refresh saves the list position and
     * expands the playlist again. Shuffle entries return false, and repeat entries return false
     * without a playlist, so the base class also sees those events.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem)
    {
        boolean b;
        switch (menuItem.getItemId())
        {
            case R.id.share:
            {
                String string = "";
                if (this.audioService != null && this.audioService.hasTrack())
                {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    // The service's text is used unless it is empty or equal to no_track, and a
                    // remote current item appends its URI.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track)))
                    {
                        string = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (string.length() > 0)
                        {
                            string += " ";
                        }
                        string += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    string = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String nowPlayingText = string;
                if (string.length() == 0)
                {
                    nowPlayingText = this.getString(R.string.listening_to, ColorResolver.resolve(this, this.accentColor));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                this.startActivity(intent);
                b = true;
                break;
            }
            case R.id.stop:
            {
                if (this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
            case R.id.refresh:
            {
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                b = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, 1).show();
                b = true;
                break;
            }
            default:
            {
                b = false;
                break;
            }
        }
        return b || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves scroll position and playlist cursor each time the screen leaves the foreground.
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields on every show, each section's heading,
     * divider and text hidden (8, GONE) when its field is empty; dialog 3 starts the fetch that
     * suits pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog)
    {
        super.onPrepareDialog(n, dialog);
        if (n == 2)
        {
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                    {
                        textView.setText(this.trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (viewById != null)
                    {
                        viewById.setVisibility(0);
                    }
                    if (viewById2 != null)
                    {
                        viewById2.setVisibility(0);
                    }
                    if (textView2 != null)
                    {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(0);
                    }
                }
                else
                {
                    if (viewById != null)
                    {
                        viewById.setVisibility(8);
                    }
                    if (viewById2 != null)
                    {
                        viewById2.setVisibility(8);
                    }
                    if (textView2 != null)
                    {
                        textView2.setVisibility(8);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (viewById3 != null)
                    {
                        viewById3.setVisibility(0);
                    }
                    if (viewById4 != null)
                    {
                        viewById4.setVisibility(0);
                    }
                    if (textView3 != null)
                    {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(0);
                    }
                }
                else
                {
                    if (viewById3 != null)
                    {
                        viewById3.setVisibility(8);
                    }
                    if (viewById4 != null)
                    {
                        viewById4.setVisibility(8);
                    }
                    if (textView3 != null)
                    {
                        textView3.setVisibility(8);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (viewById5 != null)
                    {
                        viewById5.setVisibility(0);
                    }
                    if (viewById6 != null)
                    {
                        viewById6.setVisibility(0);
                    }
                    if (textView4 != null)
                    {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(0);
                    }
                }
                else
                {
                    if (viewById5 != null)
                    {
                        viewById5.setVisibility(8);
                    }
                    if (viewById6 != null)
                    {
                        viewById6.setVisibility(8);
                    }
                    if (textView4 != null)
                    {
                        textView4.setVisibility(8);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (viewById7 != null)
                    {
                        viewById7.setVisibility(0);
                    }
                    if (viewById8 != null)
                    {
                        viewById8.setVisibility(0);
                    }
                    if (textView5 != null)
                    {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(0);
                    }
                }
                else
                {
                    if (viewById7 != null)
                    {
                        viewById7.setVisibility(8);
                    }
                    if (viewById8 != null)
                    {
                        viewById8.setVisibility(8);
                    }
                    if (textView5 != null)
                    {
                        textView5.setVisibility(8);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (viewById9 != null)
                    {
                        viewById9.setVisibility(0);
                    }
                    if (viewById10 != null)
                    {
                        viewById10.setVisibility(0);
                    }
                    if (textView6 != null)
                    {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(0);
                        // Scrolling is posted so it runs after the text is laid out and the saved
                        // offset can take effect.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (viewById9 != null)
                    {
                        viewById9.setVisibility(8);
                    }
                    if (viewById10 != null)
                    {
                        viewById10.setVisibility(8);
                    }
                    if (textView6 != null)
                    {
                        textView6.setVisibility(8);
                    }
                }
            }
        }
        else if (n == 3)
        {
            // A live item with a new status gets a network metadata fetch of its URI; a live item
            // matching lastBad7Html is shown at once with empty stream info; an asset is read
            // through an asset file descriptor; anything else is fetched as a file path.
            final AudioItem pendingTrackItem = this.pendingTrackItem;
            if (pendingTrackItem != null)
            {
                if (pendingTrackItem.stream.isLive())
                {
                    if (this.isNewStatus(pendingTrackItem.uri))
                    {
                        this.pendingTrackItem = pendingTrackItem;
                        final MetadataFetchTask.LoadListener loadListener = new Audio243403MetadataListener(this, pendingTrackItem);
                        final MetadataFetchTask fetchTask = new MetadataFetchTask(loadListener);
                        this.metadataTask = fetchTask;
                        fetchTask.execute(new String[] { pendingTrackItem.uri });
                    }
                    else
                    {
                        this.showTrackInfo(pendingTrackItem, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    this.pendingTrackItem = pendingTrackItem;
                    final TrackInfoListener infoListener = new Audio243403TrackInfoListener(this, pendingTrackItem);
                    if (pendingTrackItem.isAsset())
                    {
                        final AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        this.metadataTask = assetTask;
                        try
                        {
                            final String url = pendingTrackItem.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            // The asset path is folder/uri when the playlist has a non-empty
                            // folder, else the URI alone. Example: folder music and uri a.mp3 open
                            // music/a.mp3.
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException ex)
                        {
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // fallback runnable for the item is posted to the handler.
                            ex.printStackTrace();
                            this.metadataTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null)
                            {
                                this.handler.post(new Audio243403TrackInfoFallback(this, pendingTrackItem));
                            }
                        }
                    }
                    else
                    {
                        final FileInfoTask fileTask = new FileInfoTask(infoListener);
                        this.metadataTask = fileTask;
                        fileTask.execute(new String[] { pendingTrackItem.uri });
                    }
                }
            }
            else if (this.handler != null)
            {
                // With no pending item an error runnable is posted to the handler.
                this.handler.post(new Audio243403TrackInfoError(this));
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                final MenuItem item2 = subMenu.findItem((this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null)
                {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null)
        {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null)
            {
                final Playlist.RepeatMode loadRepeatMode = this.loadRepeatMode();
                int n;
                switch (loadRepeatMode)
                {
                    case OFF:
                    {
                        n = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        n = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(n);
                if (item4 != null)
                {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the type codes from requestStoragePermission; a first result of
     * 0 (granted) sets the sound for the stored track index with the mapped type 1, 2 or 4. An
     * empty results array, as given for an interrupted request, counts as denied. The pending pair
     * is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2)
    {
        switch (n)
        {
            case 1:
            {
                if (array2.length > 0 && array2[0] == 0)
                {
                    this.setAsRingtone(this.pendingRingtoneType, 1);
                }
                break;
            }
            case 2:
            {
                if (array2.length > 0 && array2[0] == 0)
                {
                    this.setAsRingtone(this.pendingRingtoneType, 2);
                }
                break;
            }
            case 3:
            {
                if (array2.length > 0 && array2[0] == 0)
                {
                    this.setAsRingtone(this.pendingRingtoneType, 4);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
        }
        this.pendingTrackIndex = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // An expandable playlist resumes ads and is reloaded by the manager's status: EXPANDED
        // expands it again, SAVED loads it with the 24-hour limit, any other status does nothing.
        if (this.playlistExpandable)
        {
            AdManager.resume();
            final PlaylistStatus status = Audio243403_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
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
        // Marks that the instance is being retained; onPause clears the flag.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves fetch and dialog state, refresh flags and title text. The dialog's scroll offset is
     * read from the live view only while the dialog shows; otherwise no scroll key is written and
     * onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service unless a bind is done or pending, binds the cache service,
     * registers receivers for playback, ringtone and playlist-manager broadcasts, and syncs the
     * seek bar. Flag 1 is BIND_AUTO_CREATE, so binding creates each service if needed.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding)
        {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.Velmerel.Velmerel.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, 1);
        }
        if (!this.cacheBound)
        {
            this.bindService(new Intent("com.Velmerel.Velmerel.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.Velmerel.Velmerel.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Velmerel.Velmerel.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null)
        {
            final IntentFilter intentFilter2 = new IntentFilter("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.Velmerel.Velmerel.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
            {
                this.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null)
        {
            final IntentFilter intentFilter3 = new IntentFilter("com.Velmerel.Velmerel.Audio243403.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.Velmerel.Velmerel.Audio243403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.Velmerel.Velmerel.Audio243403.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.Velmerel.Velmerel.Audio243403.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.Velmerel.Velmerel.Audio243403.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
            {
                this.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        this.updateSeekBar();
    }

    /**
     * Undoes onStart: an expandable playlist is saved unless the manager is already saving or
     * expanding it, the cache sync is cancelled, both services are unbound and the receivers
     * unregistered. The blink stops with the time text left visible, cached title and seek bar
     * views are dropped so they are re-found, and the refresh animation stops.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (this.playlistExpandable && !Audio243403_PlaylistManager.isSavingOrExpanding(this))
        {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound)
        {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound)
        {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null)
        {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null)
        {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null)
        {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.blinkTimer != null)
        {
            this.blinkTimer.stop();
            if (this.currentTimeView != null)
            {
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int n)
    {
        // -1 means no toolbar colour, leaving the controls' background as it was; n goes to
        // applyThemeColors, where -1 again selects the theme colour.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(n);
    }

    /**
     * Empty override, so the base class's handling does not run.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if (!"com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.Velmerel.Velmerel.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED replace the activity's playlist with the manager's current one, apply
     * the stored modes, align the service through syncServicePlaylist and redraw; NOT_LOADED
     * starts an expansion; ERROR stops the spinner when its status is ERROR_EXPANDING; SAVED is
     * ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.Velmerel.Velmerel.Audio243403.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean equals;
                // Decided before the playlist is replaced: true when the service exists and has
                // either no playlist or the old one, meaning it should follow to the new list.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    equals = false;
                }
                else
                {
                    equals = true;
                }
                final Playlist.RepeatMode loadRepeatMode = loadRepeatMode();
                final Playlist.ShuffleMode loadShuffleMode = loadShuffleMode();
                final Playlist currentPlaylist = Audio243403_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = loadRepeatMode;
                    playlist.shuffleMode = loadShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Saved straight away so the file carries the modes just applied.
                    savePlaylist();
                    if (equals)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this playlist, the time display blinks as it
                    // would after a Paused broadcast.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.Velmerel.Velmerel.Audio243403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.Velmerel.Velmerel.Audio243403.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean equals2;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    equals2 = false;
                }
                else
                {
                    equals2 = true;
                }
                final Playlist.RepeatMode loadRepeatMode2 = loadRepeatMode();
                final Playlist.ShuffleMode loadShuffleMode2 = loadShuffleMode();
                final Playlist currentPlaylist2 = Audio243403_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null)
                {
                    playlist = currentPlaylist2;
                    playlist.repeatMode = loadRepeatMode2;
                    playlist.shuffleMode = loadShuffleMode2;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (equals2)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if (!"com.Velmerel.Velmerel.Audio243403.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Velmerel.Velmerel.Audio243403.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String stringExtra = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS");
                if (stringExtra != null)
                {
                    // PlaylistStatus.valueOf throws for a status name it does not know.
                    switch (PlaylistStatus.valueOf(stringExtra))
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Updates the screen from playback broadcasts, but only while the service plays this screen's
     * playlist; broadcasts during any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if (isPlayingPlaylist())
            {
                if ("com.Velmerel.Velmerel.broadcast.STATE_CHANGED".equals(action))
                {
                    final String stringExtra = intent.getStringExtra("com.Velmerel.Velmerel.extra.STATE");
                    intent.getIntExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
                    // A broadcast with a missing or unknown state name is ignored.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.of(stringExtra);
                    if (newState == null)
                    {
                        return;
                    }
                    // Preparing shows pause and resets the time to 0:00; Stopped resets likewise,
                    // shows play and blanks the title; Playing refreshes the whole seek bar, which
                    // restarts the progress loop; Paused shows play and starts the blink. Each
                    // handled state change then redraws the list rows.
                    switch (newState)
                    {
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayControls(true);
                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(0);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped:
                        {
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayControls(false);
                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(0);
                            }
                            // The title is blanked unless it already shows no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Playing:
                        {
                            updateSeekBar();
                            updatePlayControls(true);
                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(0);
                            }
                            break;
                        }
                        case Paused:
                        {
                            updatePlayControls(false);
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        final int intExtra2 = intent.getIntExtra("com.Velmerel.Velmerel.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(intExtra2);
                        setCurrentTimeText(TimeFormatter.format(intExtra2));
                    }
                }
                else if ("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Empty text becomes no_track; non-empty text gives an empty title while the
                    // service is stopped and the title is not already no_track.
                    String str = intent.getStringExtra("com.Velmerel.Velmerel.extra.NOW_PLAYING_TEXT");
                    if (str != null && str.length() != 0)
                    {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            str = "";
                        }
                    }
                    else
                    {
                        str = getString(R.string.no_track);
                    }
                    setTrackTitle(str);
                }
                else if (!"com.Velmerel.Velmerel.broadcast.TRACK_CHANGED".equals(action)
                        && "com.Velmerel.Velmerel.broadcast.ERROR".equals(action))
                {
                    // Error messages replace the title text; TRACK_CHANGED is ignored.
                    final String stringExtra2 = intent.getStringExtra("com.Velmerel.Velmerel.extra.ERROR_MESSAGE");
                    if (stringExtra2 != null)
                    {
                        setTrackTitle(stringExtra2);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache entries with the playlist and player: available
     * entries whose files are gone are marked unavailable, queued downloads start when
     * NetworkState allows, and PLAYING, STREAMING and PAUSED states follow the item the service is
     * actually playing. It returns whether anything changed and checks isCancelled before each
     * item, so onStop's cancel ends it early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services are read; the cache connection sets it before
         * execute.
         */
        Audio243403 activity;

        @Override
        protected Object doInBackground(final Object[] array)
        {
            boolean b;
            if (this.activity.playlist != null && this.activity.audioCacheService != null)
            {
                final boolean onWifi = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null)
                {
                    // equals says the service plays this playlist; equals2 below says whether an
                    // item is its current item.
                    final boolean equals = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (equals)
                    {
                        currentItem = this.activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        // With the service on another playlist, AudioItem.empty() is compared
                        // instead; equals being false already means no item is treated as current.
                        currentItem = AudioItem.empty();
                    }
                    final int count = this.activity.playlist.size();
                    b = false;
                    int i = 0;
                    while (i < count && !this.isCancelled())
                    {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String url = item.uri;
                            final boolean equals2 = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(url))
                            {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.available)
                                {
                                    boolean fileExists = true;
                                    // An available entry whose file no longer exists at
                                    // getItemFilePath is marked unavailable.
                                    if (this.activity.audioCacheService == null || url == null || url.length() <= 0 || !new File(this.activity.audioCacheService.getItemFilePath(url)).exists())
                                    {
                                        fileExists = false;
                                    }
                                    if (!fileExists)
                                    {
                                        this.activity.audioCacheService.setItemAvailable(url, false);
                                        b = true;
                                    }
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items download only when downloads are allowed and the
                                // item is cacheable and not live.
                                if (onWifi && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.stream.isLive())
                                    {
                                        this.activity.audioCacheService.downloadItem(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!equals || !equals2))
                                {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    b = true;
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged when stopped.
                            if (equals && equals2)
                            {
                                if (this.activity.audioService.isPlaying())
                                {
                                    if (this.activity.audioService.isStreaming())
                                    {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    b = true;
                                }
                                else if (this.activity.audioService.isPaused())
                                {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    b = true;
                                }
                            }
                        }
                        ++i;
                    }
                }
                else
                {
                    // Without a playback service only the file-existence check runs.
                    b = false;
                    for (int count2 = this.activity.playlist.size(), j = 0; j < count2 && !this.isCancelled(); ++j)
                    {
                        final AudioItem item2 = this.activity.playlist.getItem(j);
                        if (item2 != null)
                        {
                            final String url2 = item2.uri;
                            if (this.activity.audioCacheService.hasItem(url2) && this.activity.audioCacheService.getItem(url2).available)
                            {
                                boolean fileExists2 = false;
                                if (this.activity.audioCacheService != null && url2 != null && url2.length() > 0 && new File(this.activity.audioCacheService.getItemFilePath(url2)).exists())
                                {
                                    fileExists2 = true;
                                }
                                if (!fileExists2)
                                {
                                    this.activity.audioCacheService.setItemAvailable(url2, false);
                                    b = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (this.activity.playlist != null)
                {
                    final AudioCacheService cacheService = this.activity.audioCacheService;
                }
                b = false;
            }
            return new Boolean(b);
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Runs on the UI thread; the list is redrawn only when the pass changed something and was
         * not cancelled.
         */
        @Override
        protected void onPostExecute(final Object o)
        {
            final Boolean b = (Boolean) o;
            if (!this.isCancelled() && b && this.activity.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
