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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows, so every user action on the screen arrives
 * at onClick, onItemClick or onCreateContextMenu/onContextItemSelected below.
 */
public class Audio243843 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Set only when onToolbarSwatchReady receives a swatch other than -1, and then used as the
     * background of the music controls bar.
     */
    private int                 toolbarColor;

    private final static String STATUS_TEXT = "StatusText";
    /**
     * Holds the last text passed to setTrackTitle; it is saved under STATUS_TEXT and put back on
     * the title view in onCreate, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it
     * with R.string.no_track to decide whether to blank the title.
     */
    private String              statusText;

    /**
     * -1 marks "not yet resolved"; onCreate fills it from ColorResolver.resolve(this), and both
     * share paths pass it to ColorResolver.resolve(this, themeId) when they have nothing better to
     * say.
     */
    int                         themeId                    = -1;

    /**
     * Set by playbackConnection when the playback service binds and set back to null in onDestroy;
     * most methods check it for null because user actions and broadcasts can arrive before the
     * binding completes.
     */
    private AudioService      audioService;
    /**
     * cacheService is set by cacheConnection; cacheBound stays true from connection until onStop
     * or a disconnect, and onStart binds the cache service again only while it is false.
     */
    private AudioCacheService cacheService;
    private boolean           cacheBound;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and nulls the field, so one start/stop cycle registers each receiver once.
     */
    private AudioServiceReceiver      audioServiceReceiver;
    private SetRingtoneReceiver       setRingtoneReceiver;
    private PlaylistManagerReceiver   playlistReceiver;

    /**
     * A new task is started on every cache service connection and cancelled in onStop; the task
     * reads this activity's playlist and service fields through its activity field.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * Inflated once per creation of the track info dialog; onPrepareDialog fills its text views
     * and onSaveInstanceState reads the scroll position of its scroll view.
     */
    private View trackInfoView;

    private final static String     TRACK_INFO_SCROLL_Y    = "TrackInfoScrollY";
    /**
     * Vertical scroll offset of the track info text, saved only while the dialog is showing and
     * replayed by a posted scrollTo in onPrepareDialog after rotation; showTrackInfo resets it to
     * 0 for each new track.
     */
    int         trackInfoScrollY;
    private final static String     TRACK_INFO_TITLE       = "TrackInfoTitle";
    /**
     * The trackInfo strings below are the dialog's content. showTrackInfo fills them, each is
     * saved under its key in onSaveInstanceState and restored in onCreate, so the managed dialog
     * can be refilled after recreation without fetching again; an empty or null value hides that
     * section.
     */
    String                          trackInfoTitle;

    private final static String     TRACK_INFO_ALBUM       = "TrackInfoAlbum";
    String                          trackInfoAlbum;

    private final static String     TRACK_INFO_ARTIST      = "TrackInfoArtist";
    String                          trackInfoArtist;

    private final static String     TRACK_INFO_YEAR        = "TrackInfoYear";
    String                          trackInfoYear;

    private final static String     TRACK_INFO_SHOUTCAST   = "TrackInfoShoutcast";
    String                          trackInfoShoutcast;

    private final static String     TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    String                          trackInfoDescription;

    /**
     * The item whose details are being fetched. It is set by the track info context action,
     * consumed by onPrepareDialog when the progress dialog appears, cleared by showTrackInfo, by
     * cancelling the progress dialog and by onDestroy, and parcelled under TRACK_INFO_KEY so a
     * recreated activity resumes the fetch.
     */
    AudioItem                     pendingTrackItem;
    /**
     * The running metadata or file-info task; cancelling the progress dialog and onDestroy cancel
     * it with interruption and drop the reference.
     */
    TrackInfoTask                 trackInfoTask;
    private final static String     TRACK_INFO_KEY         = "GettingTrackInfo";
    private final static String     LAST_BAD_7_HTML_KEY    = "LastBad7Html";
    /**
     * Saved and restored across recreation and compared by isNewBadHtml with a live stream's URI;
     * when the two are equal onPrepareDialog skips the metadata fetch and shows the track with
     * ShoutcastInfo.empty().
     */
    volatile String                 lastBadHtml;

    /**
     * True when the track list goes through the playlist manager instead of being built directly;
     * onStop saves the list and onRestart reloads or re-expands it only in this mode.
     */
    private boolean                 playlistExpandable;
    private final static String     EXPAND_PLAYLIST_KEY    = "PlaylistIsExpandable";

    /**
     * When pendingRefresh is true, the next refreshPlaylistView or service connection starts track
     * 0 and clears it; onCreate sets it false. configChanging is set true in
     * onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean                 pendingRefresh, configChanging;

    protected RecyclerView      recyclerView;
    protected LinearLayoutManager layoutManager;

    protected final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private final static String START_PROGRESS_WHEN_READY    = "StartProgressWhenActionReady";
    /**
     * Remembers that a refresh animation was asked for before the options menu existed, so
     * onCreateOptionsMenu can start it once refreshMenuItem is found; it is saved and restored
     * with the instance state.
     */
    private boolean             startProgressWhenReady;
    private final static String NEED_REFRESH_ACTION          = "NeedRefreshAction";
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists, and refreshMenuItem is non-null only while that item is kept.
     */
    private boolean             needRefreshAction;
    private MenuItem            refreshMenuItem;

    /**
     * True from the moment showTrackInfo shows the dialog until the user presses OK or cancels it;
     * onCreate treats a restored true value like a pending fetch and loads the saved playlist with
     * a maximum age of 0.
     */
    boolean                     showingTrackInfo;

    private Playlist            playlist;

    /**
     * Only cleared here, when the cache service disconnects.
     */
    private CacheServiceHandle cacheServiceHandle;

    /**
     * These views are looked up lazily and cached; onStop nulls seekBar and trackTitleView, and
     * playTrackAt nulls trackTitleView so the next updateSeekBar copies the service's now-playing
     * text into the title.
     */
    private SeekBar      seekBar;
    private TextView     currentTimeView;
    private TextView     totalTimeView;
    private TextView     trackTitleView;
    private ImageButton  playButton;
    private ImageButton  pauseButton;

    /**
     * -1 in both fields means no ringtone flow is in progress. The code is 1, 2 or 3 for ringtone,
     * notification or alarm sound, and the argument is the playlist index the user picked; both
     * survive the write-settings screen and the permission prompt and are cleared when the flow
     * ends.
     */
    private int       pendingRequestCode = -1;
    private int       pendingRequestArg  = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType        playerType = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused by showToast, so a new shuffle or repeat message
     * replaces the one on screen instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Starting tints for controls; applyColors replaces both once the theme or the toolbar swatch
     * is known.
     */
    private int selectedTint = -536870913;
    private int normalTint   = -536870913;

    /**
     * serviceBinding is raised before bindService so onStart does not bind a second time while a
     * connection is pending; onStop clears both flags after unbinding.
     */
    private boolean serviceBound   = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate which context menu entries are added and which context actions run; sharing
     * also has a separate flag for the toolbar share action.
     */
    private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true, alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true, shareActionEnabled = true;

    /**
     * Visibility phase of the current time text while the blinker runs; each blinker tick flips
     * it.
     */
    private boolean       blinkOn = false;
    /**
     * Created with the activity on its main thread, so work posted to it, such as showing the
     * track info dialog, runs on the UI thread even when the caller is a background listener.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable () {
        // Reports whether a parent screen can be navigated to by asking the shared checker with
        // the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    private static boolean initialized  = true;

    // Toggles the current time text on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Runs on each blinker tick: the text is shown on one tick and hidden on the next, so it
        // flashes while playback is paused; nothing happens before the current time view has been
        // looked up.
        @Override
        public void run() {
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

    /**
     * Binding to the cache service gives this activity its cache state; on connection the cache
     * file is selected first so the status pass works on this screen's cache, and a fresh
     * CacheStatusTask is created because an AsyncTask instance can run only once.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("Audio243843_cache.dat");
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio243843.this;
            cacheStatusTask.execute();
        }

        @Override
        public void onServiceDisconnected (ComponentName name) {
            // Only the flag and handle are reset here; cacheService keeps its last reference.
            cacheBound = false;
            cacheServiceHandle = null;
        }
    };

    /**
     * Builds the share text from the item's tags. Examples: title "Song" with artist "Band" and
     * album "LP" gives "Song (Band, LP)"; only an album gives "Song (LP)"; no tags gives "Song".
     * The URL is appended when isRemote() allows it, and used alone without a title. The result is
     * always passed through R.string.listening_to, even when empty.
     */
    private String buildTrackLabel(AudioItem item) {
        // Without an item the empty label still goes through the listening_to format below.
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    // Set up the label format based on which of these tags
                    // exist.
                    label = title + " (";
                    // The first present tag follows the opening parenthesis directly and each
                    // later one adds ", ". For example, no artist, album "LP" and year "1999" give
                    // "Song (LP, 1999)", and only a year "1999" gives "Song (1999)".
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum)
                            label += ", " + album;
                        if (hasYear)
                            label += ", " + year;
                    } else if (hasAlbum) {
                        label += album;
                        if (hasYear)
                            label += ", " + year;
                    } else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                } else {
                    label = title;
                }

                // Append the stream name or URL to the label.
                if (item.isRemote()) {
                    if (label.length() > 0)
                        label += " ";
                    label += item.uri;
                }
            } else {
                // Show the stream name or URL as the label.
                String url = item.uri;
                if (url != null && url.length() > 0)
                    label = item.uri;
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * First step of the ringtone flow after write-settings access is confirmed. The code and index
     * are stored before anything else because onRequestPermissionsResult reads the index back from
     * pendingRequestArg. Without storage permission the user either sees a rationale dialog whose
     * OK asks for the permission, or is asked directly; with the permission the matching ringtone
     * type is applied at once and the pending pair is cleared.
     */
    private void requestStoragePermissionForType(int requestCode, int playlistIndex) {

        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = playlistIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog wires this one listener to both buttons, so
                                // the button constant decides: OK requests the permission and
                                // keeps the pending pair for the result callback, while Cancel or
                                // any other value abandons the flow.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = pendingRequestArg = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio243843.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = pendingRequestArg = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = pendingRequestArg = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone, notification and alarm sound; any other
            // code does nothing, and the pending pair is cleared either way because the flow
            // finishes here.
            switch (requestCode) {
                case 1:
                    startSetRingtone(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(playlistIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = pendingRequestArg = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list if it is no older than the
     * given number of milliseconds. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the not-loaded case falls
     * through to expandPlaylist.
     */
    private void loadPlaylistIfFresh (long timeout) {
        // Load playlist from saved file if possible.
        Intent intent = new Intent("com.Velmerel.Velmerel.Audio243843.PlaylistManager.action.LOAD",
                null, this, Audio243843_PlaylistManager.class);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243843_playlist.json");
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
        startService(intent);
    }

    /**
     * Called by the track info listeners with the fetched details; the work is posted to the
     * handler so the dialogs are changed on the UI thread. The task and pending item are cleared
     * first, so a late cancel of the progress dialog no longer finds a task to stop.
     */
    void showTrackInfo(final AudioItem item,
                               final ShoutcastInfo metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed so the next showDialog
                    // for it builds a fresh one and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The empty marker is compared by reference, so only the exact
                    // ShoutcastInfo.empty() object counts as "no metadata".
                    if (metadata != null && metadata != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // With a song title the dialog title becomes two lines apart: item "Radio
                        // One" and song "Track A" give "Radio One", a blank line, then "Track A";
                        // without one the item title is used alone.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline
                                    + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // online is treated as a flag: any non-zero value shows the online text.
                        // The following lines list current and unique listeners, peak and maximum
                        // listeners, and bitrate, one per line.
                        trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + newline
                                + getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those three sections for this dialog; only title, stream statistics and
                    // description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the plain shuffle icon with the inactive tint; SHUFFLE
     * only changes the tint to selectedTint and keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator (Playlist.ShuffleMode shuffle) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, then updates the
     * indicator. The mode is saved under PLAYLIST_MODE, where getShuffleMode reads it. The service
     * list is shuffled separately only when hasSameOrder reports it differs from ours, or when the
     * activity has no list. A null or empty message shows no toast.
     */
    private void setShuffleMode (Playlist.ShuffleMode mode, String message) {

        // The activity's list is reordered first so the service list can be compared with it
        // below.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // When both lists are shuffled and hasSameOrder already holds, the service
                    // list is left as it is, so the order shown on screen matches the order the
                    // service plays.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                       servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // The mode is written to the shared "AudioActivity" preferences and committed
        // synchronously, so getShuffleMode called right after this returns the new mode.
        SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS keeps the plain icon; both active modes end with selectedTint, which the
     * SRC_IN filter set last leaves on the view.
     */
    private void updateRepeatIndicator (Playlist.RepeatMode repeat) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeat) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the activity's list, redraws the indicator,
     * stores the mode under REPEAT_MODE where getRepeatMode reads it, and shows the message when
     * it is non-empty; a null message, as the options menu passes, changes the mode silently.
     */
    private void setRepeatMode (Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);

        SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeat.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Builds and shows an OK/Cancel alert; both buttons report to the same click listener, and
     * dismissing by back or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog (String message,
                                    DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of the two buttons is visible when both exist: pause only while the service is
     * playing this activity's own list, play otherwise, including when another list is playing.
     */
    private void updatePlayPauseButtons (boolean playing) {
        boolean active = playing && isCurrentPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(active ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(active ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and the file at the cache's
     * path for that URL exists on disk.
     */
    private boolean hasCachedFile (String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getItemFilePath(url)).exists();
    }

    /**
     * A null URI is never new; any other value is new unless it equals lastBadHtml.
     */
    private boolean isNewBadHtml (String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Used when the app may not change system settings. The pending pair is stored before the
     * dialog, and OK opens the system write-settings screen for this package with request code 50,
     * which onActivityResult uses to resume with the storage permission step; cancel or back
     * abandons the flow.
     */
    private void requestWriteSettingsPermission (int requestCode, int playlistIndex) {

        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = playlistIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = pendingRequestArg = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Velmerel.Velmerel"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = pendingRequestArg = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast (String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looks the view up on first use and caches it; does nothing if the layout has no such view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * -1 means "no swatch tint": the selected tint then comes from the text color of the toolbar
     * theme, and stays unchanged if there is no toolbar theme. The normal tint is derived from the
     * selected one as its inactive variant when a toolbar theme exists, otherwise it equals the
     * selected tint.
     */
    private void applyColors (int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(
                    this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                selectedTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            selectedTint = color;
        }

        normalTint = selectedTint;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            normalTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), selectedTint);
        }

        // Transport buttons, title and both time texts take the selected tint, while the shuffle
        // and repeat indicators start with the normal tint until their update methods recolor them
        // for an active mode.
        ImageView tView = (ImageView) findViewById(R.id.play);
        if (tView != null)
            tView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);

        tView = (ImageView) findViewById(R.id.pause);
        if (tView != null)
            tView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(selectedTint);

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(selectedTint);

        tView = (ImageView) findViewById(R.id.prev);
        if (tView != null)
            tView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);

        tView = (ImageView) findViewById(R.id.next);
        if (tView != null)
            tView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);

        tView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (tView != null)
            tView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);

        tView = (ImageView) findViewById(R.id.indicator_repeat);
        if (tView != null)
            tView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);

        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null)
            timeView.setTextColor(selectedTint);
    }

    /**
     * Final step of the ringtone flow, reached once both permissions are in place. The checks run
     * in order: external storage mounted, a playlist exists, the index is valid, the track is not
     * a live stream, and for the ringtone type the device has a phone radio. Each failure ends
     * with a long toast; success hands the item, the playlist folder and the type to
     * SetRingtoneService.
     */
    private void startSetRingtone (int listIndex, int ringtoneType) {
        // check external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(listIndex)) {
                    item = playlist.getItem(listIndex);
                }
                if (item != null) {
                    if (item.stream.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A device without a phone radio is treated as Wi-Fi only and cannot take
                        // a ringtone, although notification and alarm sounds still go through.
                        boolean availableOnWifiOnly = !hasPhoneRadio();
                        if (availableOnWifiOnly && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra(
                                    "com.Velmerel.Velmerel.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use; the blinker and the time updates all write to this same
     * cached view.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Starts the given track through the service. The activity's list is handed to the service and
     * the index travels in the TRACK_INDEX extra; if the adapter or the item at that index is
     * missing, or the service is not yet bound, nothing is sent.
     */
    private void playTrackAt (int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar copy the service's
                // now-playing text into the title.
                trackTitleView = null;
                // If the service connection was lost the intent is reused to bind again; once
                // bound, the seek bar reflects the new track.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private static String getAnalyticsEventName() {
        // Lower-cases the fixed prefix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps one of the three RingtoneManager types to its display name for toasts; any other type
     * throws IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getRingtoneTypeName (int ringtoneType) {
        String typeName = "";
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Also records the text in statusText, even when the view cannot be found, so the text is
     * saved with the instance state.
     */
    private void setTrackTitle (String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the list from the track resource arrays in the playlist manager service. A playlist
     * built from the builder alone, with the current shuffle and repeat modes, is published as the
     * manager's current list before the EXPAND intent is sent; the reply is PLAYLIST_EXPANDED or
     * an ERROR broadcast, and either stops the refresh animation started here.
     */
    private void expandPlaylist () {
        Intent intent = new Intent("com.Velmerel.Velmerel.Audio243843.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio243843_PlaylistManager.class);

        Playlist.PlaylistBuilder config = new Playlist.PlaylistBuilder(this);
        config.key = "Audio243843/playlist_723709_591227_243843";
        config.source = Playlist.PlaylistSource.AUTOMATIC;
        config.shuffleMode = getShuffleMode();
        config.repeatMode = getRepeatMode();
        config.className = getClass().getName();
        Audio243843_PlaylistManager.setCurrentPlaylist(config.build());

        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243843_track_files);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243843_track_titles);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243843_track_descriptions);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243843_track_types);

        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243843_playlist.json");
        // Asks the manager to write the expanded list to the same JSON file that
        // loadPlaylistIfFresh reads.
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the first call creates the adapter with this activity as its
     * listeners, later calls only swap the list in. The list is then scrolled to the row index
     * that savePlaybackPreferences stored.
     */
    void refreshPlaylistView () {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio243843);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // A pending refresh starts track 0 when the service is stopped, or when it is paused
            // on a different list; a paused current list keeps its position. The flag is cleared
            // only when playlist and service are both available.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * The stored name wins, with OFF as the default; Enum.valueOf throws for a name that matches
     * no constant. The fallback chain of playlist, service and OFF runs only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode () {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", 0);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode () {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", 0);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (-1 when none is fully visible becomes 0), plus the
     * player state and current track when a list exists, in this activity's private preferences,
     * which are separate from the shared file holding the shuffle and repeat modes.
     */
    private void savePlaybackPreferences () {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and reports, by isSameAs, that it holds this activity's
     * list.
     */
    private boolean isCurrentPlaylistActive () {
        return  audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 no runtime grant exists for changing system settings, so access is
     * assumed.
     */
    private boolean canWriteSettings () {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Defaults to true when no telephony manager is returned; otherwise any phone type other than
     * PHONE_TYPE_NONE counts as a radio.
     */
    private boolean hasPhoneRadio () {
        boolean hasPhoneRadio = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            hasPhoneRadio = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhoneRadio;
    }

    /**
     * Expands the refresh item's action view as a progress indicator; before the options menu
     * exists the request is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation () {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator if the item exists and always drops any remembered request.
     */
    void stopRefreshAnimation () {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The save intent carries only the file name, so the list to save is handed over first through
     * the manager's static current playlist.
     */
    private void savePlaylist() {
        // Save playlist
        Intent intent = new Intent("com.Velmerel.Velmerel.Audio243843.PlaylistManager.action.SAVE",
                null, this, Audio243843_PlaylistManager.class);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243843_playlist.json");
        Audio243843_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a newly loaded playlist to the service, keeping the service's current
    // track selected in it when the service plays a matching list.
    private void updateServicePlaylist (Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                // Both receivers set the playlist field to newPlaylist before calling, so the
                // comparisons below see the same list passed in.
                Playlist.validate();
                // The playing list is compared with the playlist field, not with newPlaylist. Both
                // receivers assign the field to newPlaylist before calling. When isEqualTo holds,
                // the index fix-up is skipped and only the player state is copied below.
                if (!playingPlaylist.isEqualTo(playlist)) {
                    // A list that is not the same as the one the service plays is not handed over
                    // at all.
                    if (!playingPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // If the service's current slot no longer holds its current item, the item is
                    // looked up in the new list, first as an item and then by URI. For example,
                    // when the playing track sat at index 4 and now sits at index 2 of the new
                    // list, index 2 becomes current.
                    int indexTo = playingPlaylist.getCurrentIndex();
                    if (indexTo == -1
                            || !AudioItem.areSame(playingPlaylist.getItem(indexTo), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            indexTo = newPlaylist.indexOf(item);
                            if (indexTo == -1) {
                                // The URL of the current track has changed.
                                indexTo = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            indexTo = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(indexTo)) {
                        newPlaylist.setCurrentIndex(indexTo);
                    }
                }
                // The player state is copied whenever the service has a list, so the new list's
                // rows show the same playing or paused state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected boolean isDetailActivity () {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    /**
     * The class names of possible parent screens come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray () {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics () {
        return getString(R.string.Audio243843_activity_title);
    }

    /**
     * Background pass that reconciles the cache's records with the files on disk and with
     * playback. It returns whether any record changed, and onPostExecute redraws the list only
     * then.
     */
    final class CacheStatusTask extends AsyncTask<Object, Object, Object> {

        Audio243843 activity;

        @Override
        protected Object doInBackground(Object... arguments) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {

                // Download permission is read once for the whole pass, so every queued item in the
                // pass sees the same answer.
                boolean autoDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item is used as the current
                    // item, so isCurrentItem below is only expected to hold for tracks of the
                    // active list.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A stored entry stays available only while the file is still on
                                // disk.
                                if (cacheItem.available && !activity.hasCachedFile(url)) {
                                    activity.cacheService.setItemAvailable(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded only while downloads are allowed
                                // and the track is cacheable and not live; otherwise an entry left
                                // PLAYING or STREAMING for a track that is not the one now playing
                                // is reset to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.stream.isLive()) {
                                        activity.cacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record then follows the service: streaming or
                            // playing while it plays, paused while it is paused, unchanged
                            // otherwise.
                            if (isCurrent && isCurrentItem) {
                                // We have a current item in this playlist
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service only the file availability check runs.
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each item, so cancelling in onStop ends the
                    // pass early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)
                                    && activity.cacheService.getItem(url).available
                                    && !activity.hasCachedFile(url)) {
                                activity.cacheService.setItemAvailable(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute (Object argument) {
            // A cancelled pass never refreshes the list, and an unchanged one skips the redraw.
            Boolean changed = (Boolean) argument;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled () {
        }
    }

    @Override
    public void onItemClick (int index) {
        // A negative position, such as one from a row no longer attached, is ignored.
        if (index >= 0) {
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses its group id as the action code and the playlist index as its item id, so
     * onContextItemSelected reads the action from getGroupId and the row from getItemId. An
     * invalid index adds nothing at all.
     */
    @Override
    public void onCreateContextMenu (ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {

            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, index, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a phone radio, matching the check
            // in startSetRingtone.
            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // Download, cancel download and delete entries appear only for cacheable, non-live
            // tracks.
            if (item != null && item.isCacheable() && !item.stream.isLive()) {
                menu.add(12, index, 0, R.string.audio_context_menu_download);
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, index, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected (MenuItem item) {

        boolean handled = true;
        // The item id is the playlist index the menu was built for; -1 and unknown groups go to
        // the base class.
        int index = item.getItemId();
        if (index != -1) {

            switch (item.getGroupId()) {
                case 13: // stop caching
                    if (playlist != null && cacheService != null) {
                        AudioItem targetItem = playlist.getItem(index);
                        if (targetItem != null) {
                            cacheService.cancelDownload(targetItem.uri);
                        }
                    }
                    break;

                // With the cache service bound the download is started directly with autoplay on;
                // otherwise a DOWNLOAD intent with AUTOPLAY true starts the cache service.
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem targetItem = playlist.getItem(index);
                        if (targetItem != null && targetItem.isCacheable() && !targetItem.stream.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(targetItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", targetItem.uri);
                                intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as download and play but with autoplay off, so the file is only kept.
                case 12: // download and keep
                    if (playlist != null) {
                        AudioItem targetItem = playlist.getItem(index);
                        if (targetItem != null && targetItem.isCacheable() && !targetItem.stream.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(targetItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", targetItem.uri);
                                intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Removes the cached file through the bound service, or through a DELETE intent
                // when not bound.
                case 19: // remove from cache
                    if (playlist != null) {
                        AudioItem targetItem = playlist.getItem(index);
                        if (targetItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(targetItem.uri);
                            } else {
                                Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", targetItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Stop and pause act only when the chosen row is the current track of the list the
                // service is playing.
                case 17: // stop
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case 16: // pause
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                // Zeroing the stored size of the entry clears its cached copy; for the current
                // track playback also seeks back to 0 first. The list is redrawn whenever a size
                // was reset.
                case 18: // clear cache and restart
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        boolean clearedCache = false;
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String url = playlist.getUri(index);
                                cacheService.setItemSize(url, 0);
                            }
                            clearedCache = true;
                        } else if (cacheService != null) {
                            String url = playlist.getUri(index);
                            cacheService.setItemSize(url, 0);
                            clearedCache = true;
                        }
                        if (clearedCache) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 14: // play now
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // The text comes from buildTrackLabel, with a generic message as the fallback when
                // it is empty, and is sent as a plain-text share.
                case 4: { // share
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String trackLabel = buildTrackLabel(audioItem);
                                if (trackLabel.length() == 0) {
                                    // There is no data about what we're playing, so say
                                    // something generic about  enjoying the stream.
                                    trackLabel = getString(R.string.listening_to,
                                            ColorResolver.resolve(this, themeId));
                                }

                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                                startActivity(shareIntent);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                } break;

                // Only records the item and shows the progress dialog; onPrepareDialog for that
                // dialog starts the actual fetch.
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.stream.isLive();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // The three ringtone entries share one flow: without write-settings access the
                // user is sent to the settings screen first, otherwise it goes straight to the
                // storage permission step, each keyed by request code 1, 2 or 3.
                case 1: // set ringtone
                    if (ringtoneMenuEnabled) {
                        int requestCode = 1;
                        if (canWriteSettings()) {
                            requestStoragePermissionForType(requestCode, index);
                        } else {
                            requestWriteSettingsPermission(requestCode, index);
                        }
                    }
                    break;

                case 2: // set notification sound
                    if (notificationMenuEnabled) {
                        int requestCode = 2;
                        if (canWriteSettings()) {
                            requestStoragePermissionForType(requestCode, index);
                        } else {
                            requestWriteSettingsPermission(requestCode, index);
                        }
                    }
                    break;

                case 3: // set alarm sound
                    if (alarmMenuEnabled) {
                        int requestCode = 3;
                        if (canWriteSettings()) {
                            requestStoragePermissionForType(requestCode, index);
                        } else {
                            requestWriteSettingsPermission(requestCode, index);
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onClick (View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the activity's list to the service and starts it at the list's current
            // index, or 0 without a list, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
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
                // Previous and next are sent to the service only when it plays this list;
                // otherwise the selection moves within the activity's own list and the rows are
                // redrawn, with nothing played.
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // Shuffle toggles between the two modes, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (getRepeatMode()) {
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
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // 50 is the write-settings screen opened by requestWriteSettingsPermission. If access was
        // granted and a flow is pending it continues with the storage permission step; if not, the
        // flow is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestStoragePermissionForType(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * For codes 1, 2 and 3 a granted permission applies the ringtone type to the index kept in
     * pendingRequestArg; a denied or empty result does nothing. The pending pair is cleared after
     * every result, including other codes.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Builds the screen in a fixed order: controls inflated, click listeners attached, list view
     * and layout manager created, theme resolved, saved state restored, and only then the playlist
     * obtained, because refreshPlaylistView needs the list view and layout manager.
     */
    @Override
    public void onCreate (Bundle state) {
        super.onCreate(state);

        setToolbarTitle(R.string.Audio243843_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            musicControls.setInflatedId(-1);
            View controlView = musicControls.inflate();
            if (controlView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // findViewById is not checked here, so audio_main must provide the recycler view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ColorResolver.resolve(this);
        }

        boolean waiting = false;
        if (state != null) {
            showingTrackInfo = state.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = state.getString(LAST_BAD_7_HTML_KEY);
            pendingTrackItem = (AudioItem) state.getParcelable(TRACK_INFO_KEY);
            // A restored pending fetch or an open track info dialog counts as waiting.
            waiting = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = state.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = state.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = state.getString(TRACK_INFO_ARTIST);
            trackInfoYear = state.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = state.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = state.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = state.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = state.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = state.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = state.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = state.getBoolean(EXPAND_PLAYLIST_KEY);
        }

        // Reset on every creation, so a refresh pending in a previous instance is not carried
        // over.
        pendingRefresh = false;

        // When the manager is not already loading or expanding, the list is requested now;
        // otherwise the running job will broadcast its result to the receiver registered in
        // onStart.
        if (!Audio243843_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio243843_track_types, R.array.Audio243843_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Waiting for track info passes a maximum age of 0; otherwise 1000 * 60 * 60 * 24
                // = 86400000 ms, the same age onRestart uses.
                loadPlaylistIfFresh(showingTrackInfo || waiting ? 0 : 1000 * 60 * 60 * 24 );
            } else {
                // Load the playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio243843/playlist_723709_591227_243843";
                builder = builder.withResources(this, R.array.Audio243843_track_files, R.array.Audio243843_track_titles,
                        R.array.Audio243843_track_descriptions, R.array.Audio243843_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // A fresh start while the manager is busy only recomputes whether the list is
            // expandable; a recreated activity keeps the restored flags. The animation restarts if
            // the manager is still expanding.
            if (state == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio243843_track_types, R.array.Audio243843_track_files);

            }
            if (Audio243843_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ads
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Theme-derived tints are applied until onToolbarSwatchReady supplies the swatch tint.
        applyColors(-1);
    }

    /**
     * A swatch of -1 leaves the controls background untouched, but the tint is applied in any
     * case, and -1 as the tint falls back to the theme-based tint in applyColors.
     */
    @Override
    protected void onToolbarSwatchReady (int swatchColor, int tintColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(tintColor);
    }

    @Override
    protected void setContentView () {
        setContentView(R.layout.audio_main);
    }

    /**
     * Managed dialog ids used with showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO          = 2;
    private static final int DIALOG_GETTING_TRACK_INFO  = 3;

    /**
     * Each id is built once until removed. The track info dialog's OK and cancel clear
     * showingTrackInfo so it is not reopened after recreation; cancelling the progress dialog
     * cancels the running task and removes the dialog so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel (DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })

                        .create();

                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialogInterface) {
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

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For the track info dialog it fills each section from the saved
     * strings and hides any section whose text is null or empty; for the progress dialog it starts
     * the fetch that fits the pending item.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView view = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (view != null) {
                    // An empty title shows the "no title" string instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        view.setText(trackInfoTitle);
                    } else {
                        view.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView
                        .findViewById(R.id.artist_line);
                view = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = trackInfoView
                        .findViewById(R.id.album_line);
                view = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                view = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the view is laid out; scrolling
                        // before layout would have no effect.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // No pending item, for example when the dialog is reshown after the fetch was
            // cancelled, posts the error handler instead.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // Live streams fetch stream metadata from their URI unless it is the remembered
                // lastBadHtml, in which case the dialog opens at once with empty metadata.
                if (trackItem.stream.isLive()) {
                    if (isNewBadHtml(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        MetadataFetchTask.LoadListener listener = new Audio243843MetadataListener(this, trackItem);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { trackItem.uri });
                    } else {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingTrackItem = trackItem;
                    TrackInfoListener listener = new Audio243843TrackInfoListener(this, trackItem);
                    // Bundled tracks are read from the app's assets with the playlist folder as a
                    // prefix: folder "music" and URI "a.mp3" open "music/a.mp3". If the asset
                    // cannot be opened the task is dropped and the fallback handler is posted.
                    if (trackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String name = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                name = folder + "/" + name;
                            }
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(name) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio243843TrackInfoFallback(this, trackItem));
                            }
                        }
                    } else {
                        // Any other non-live track is examined through its URI by a file info
                        // task.
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { trackItem.uri });
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio243843TrackInfoError(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes so the menu
     * reflects them each time it opens.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, pins the share action with its icon or removes it, and keeps the
     * refresh item only for expandable playlists; keeping it also replays a refresh animation
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * Share, stop and refresh are always reported as handled. The repeat entries are handled only
     * with a playlist, while the shuffle entries change the mode but leave handled false, so the
     * base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.share: {
                String message = "";
                // With a track in the service the message uses its now-playing text, skipping the
                // "no track" placeholder, and appends the URI of a remote track; for example a
                // now-playing text "Song" on a remote stream gives the formatted "Song" followed
                // by a space and the URI.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // We don't want to say we're listening to "No track."
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    // If the item has a URL, display it.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                } else {
                    // With no track in the service, the label is built from the list's current
                    // item when one is selected.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // The player is not currently playing, but we've got a
                        // playlist.
                        message = buildTrackLabel(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    // There is no data about what we're playing, so say
                    // something generic about
                    // enjoying the stream.
                    message = getString(R.string.listening_to, ColorResolver.resolve(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            // The scroll position is saved before expanding so refreshPlaylistView can return to
            // the same row when the expanded list arrives.
            case R.id.refresh: {
                savePlaybackPreferences();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // Only shows a toast that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause () {
        super.onPause();
        // The visible row is saved each time the screen leaves the foreground.
        savePlaybackPreferences();
        configChanging = false;
    }

    /**
     * Binding to the playback service gives this activity its AudioService. On connection the seek
     * bar and play/pause state are refreshed, the time text starts blinking if playback is paused,
     * and the lists are reconciled before the indicators are redrawn.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected (ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                // When we activate a player service, it has an empty
                // playlist. We want to play from our playlist, so set
                // up the player to do that.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list or an empty one gets this activity's list without
                // autoplay; one playing a list that isSameAs ours is adopted instead, so activity,
                // adapter and service share one Playlist object.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected (ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * The seek bar is looked up afresh on each call. It is disabled unless the service plays this
     * activity's list; then its range is the track duration, position and total show as text, with
     * -1 meaning unknown and shown as "0:00", and the listener is reinstalled.
     */
    private void updateSeekBar () {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean currentTrack = audioService != null && isCurrentPlaylistActive();
            if (!currentTrack) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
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

                    // Position broadcasts do not move the slider while playing, so progressUpdater
                    // is posted after 1000 ms and keeps rescheduling itself.
                    if (audioService.isPlaying()) {
                        // The slider is not updated by broadcasts while playing,
                        // so start the periodic updater.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags count; they seek the service only while it plays this
                        // list, but the time text follows the drag in any case.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Runs once a second while the service is playing and stops rescheduling itself as soon as it
     * is not, or when the seek bar has been released in onStop.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Mirrors playback broadcasts on screen. STATE_CHANGED updates title, buttons, blinking and
     * seek bar and then redraws the rows; POSITION_CHANGED moves the slider;
     * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the error message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this activity's list, and so is
            // one with a missing or unknown state name.
            if (isCurrentPlaylistActive()) {
                if ("com.Velmerel.Velmerel.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.Velmerel.Velmerel.extra.STATE");
                    intent.getIntExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);

                    AudioService.PlaybackState state = AudioService.PlaybackState.of(stateName);
                    if (state == null) {
                        return;
                    }
                    switch (state) {
                        // Preparing resets the slider and time to zero and shows the pause button
                        // before playback actually starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // On stop, any title other than the "no track" text is blanked.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        // Pausing starts the blinker so the frozen time flashes.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.Velmerel.Velmerel.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.Velmerel.Velmerel.extra.NOW_PLAYING_TEXT");
                    // Missing text becomes the "no track" string; new text arriving while the
                    // service is stopped is blanked when a real title is currently shown.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.Velmerel.Velmerel.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.Velmerel.Velmerel.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded lists both become the
     * activity's list with the stored modes applied, go to the service and refresh the screen; a
     * loaded list is also saved again, and an expanded one or an expansion error ends the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Velmerel.Velmerel.Audio243843.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service already follows this activity's playlist.
                boolean newList = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist savedPlaylist = Audio243843_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist for next time.
                    savePlaylist();

                    // newList is true only when audioService is non-null, so this dereference
                    // needs no null check.
                    if (newList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isCurrentPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.Velmerel.Velmerel.Audio243843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file leads straight to rebuilding the list from resources.
                expandPlaylist();
            } else if ("com.Velmerel.Velmerel.Audio243843.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Whether the service already follows this activity's playlist.
                boolean newList = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist savedPlaylist = Audio243843_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (newList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.Velmerel.Velmerel.Audio243843.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Velmerel.Velmerel.Audio243843.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus =
                        intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING is acted on, by stopping the refresh animation.
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            // Matches the two actions registered for it in onStart; both are received without any
            // screen change.
            if ("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Velmerel.Velmerel.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
        }
    }

    /**
     * Only expandable playlists are refreshed on return: a list whose last status is EXPANDED is
     * expanded again, and a SAVED one is reloaded if it is no more than a day old.
     */
    @Override
    protected void onRestart () {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio243843_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfFresh(86400000L); // 24 hours
            }
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume () {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores. The scroll position is read from the dialog only while
     * it is showing; otherwise the last value of trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(TRACK_INFO_KEY, pendingTrackItem);
        }
        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(EXPAND_PLAYLIST_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the playback service unless bound or binding, binds the cache service unless bound,
     * registers the three receivers, and refreshes the seek bar; onStop reverses each of these
     * steps.
     */
    @Override
    protected void onStart () {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with player type 0 is used for binding; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.Velmerel.Velmerel.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.Velmerel.Velmerel.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.Velmerel.Velmerel.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.Velmerel.Velmerel.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.Velmerel.Velmerel.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter =
                    new IntentFilter("com.Velmerel.Velmerel.Audio243843.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.Velmerel.Velmerel.Audio243843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.Velmerel.Velmerel.Audio243843.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.Velmerel.Velmerel.Audio243843.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.Velmerel.Velmerel.Audio243843.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache status pass, unbinds both services, unregisters the receivers, leaves the time text
     * visible, and drops the cached title view and seek bar so the next start looks them up again.
     */
    @Override
    protected void onStop () {
        super.onStop();

        if (playlistExpandable &&
                !Audio243843_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint () {
    }
}
