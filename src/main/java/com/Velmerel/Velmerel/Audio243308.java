/*
 * Runs an audio playlist screen that lists tracks in a RecyclerView and drives a bound
 * AudioService by sending it play, pause, stop, previous and next intents, then mirrors the
 * broadcasts it sends back into the seek bar, time labels, title and play/pause buttons. onStart
 * binds AudioService and AudioCacheService and registers three receivers, and onStop undoes all of
 * it, so service-dependent code must tolerate a null or stale audioService or cacheService. The
 * playlist is either built directly from resource arrays or loaded and expanded by the
 * Audio243308_PlaylistManager service, whose broadcasts replace the playlist field and hand it to
 * the service. Shuffle and repeat modes live in shared preferences and are read back on every
 * toggle, menu preparation and playlist load. Each list row's context menu can set a ringtone,
 * notification or alarm sound through a write-settings and storage-permission flow, share text,
 * show a track info dialog, or manage cached downloads.
 */
package com.Velmerel.Velmerel;

import android.app.Activity;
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
 * Implements the transport-button click listener plus the PlaylistAdapter item and context-menu
 * callbacks, so the adapter built in refreshPlaylistView reports row taps and long-presses
 * straight back to this activity.
 */
public class Audio243308 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    static {
        parentChecker = new AndromoActivity.ParentChecker();
    }
    private static boolean sHasPlayed = true;
    /**
     * -1 means not yet resolved; onCreate fills it from ColorResolver.resolve(this) only while it
     * is still -1, and the share fallbacks pass it back to ColorResolver.resolve.
     */
    int themeColorIndex = -1;
    /**
     * Replaced only when onToolbarSwatchReady gets a swatch other than -1, and then painted behind
     * the music controls.
     */
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle; saved and restored across recreation, and compared with
     * the no_track string when the player stops or its now-playing text changes.
     */
    private String statusText;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheServiceHandle cacheSession;
    /**
     * A fresh task is started on every cache-service connection; onStop cancels it and drops the
     * reference so a late walk cannot outlive the binding.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Taken from the binder in onServiceConnected; onStop unbinds but leaves this reference as it
     * is, and only onDestroy sets it to null, so each caller checks it for null itself.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart only while null, and unregistered and nulled in onStop,
     * which keeps each receiver registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set on connection; context-menu download and delete actions fall back to starting
     * AudioCacheService with an intent whenever this is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These view fields are looked up lazily with findViewById and cached; titleView and seekBar
     * are reset to null in onStop so the next start finds them again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * -1 means no pending request; otherwise 1, 2 or 3 for ringtone, notification or alarm, the
     * same numbers as the context-menu groups, kept while the write-settings screen or the
     * permission dialog is open.
     */
    private int pendingRequestCode = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Inflated once in onCreateDialog for dialog 2 and refilled by onPrepareDialog each time that
     * dialog is shown.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description, read from the live view in onSaveInstanceState
     * and reapplied by a posted scrollTo after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo strings feed the sections of dialog 2; each section is hidden when its
     * string is null or empty, and all of them are saved and restored with the instance state.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * The running info fetch for dialog 3; cancelling that dialog cancels this task, and
     * showTrackInfo drops it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Row whose info is being fetched; it is saved as a Parcelable so a recreated activity knows a
     * fetch was under way.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * A uri marked volatile because it may be read from another thread; isNewHtml compares the
     * item's uri with it, and a match makes live items skip the metadata fetch.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should show; cleared by its OK button or by cancel, and saved so
     * onCreate can pick a zero-age playlist reload.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this screen shows; it may be the very same object the service holds, after
     * onServiceConnected adopts the service's copy or a receiver hands this one to the service.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that Audio243308_PlaylistManager must
     * expand; only then are loading, saving and the refresh action used.
     */
    private boolean playlistExpandable;
    /**
     * Row index that pairs with pendingRequestCode; both go back to -1 together whenever a request
     * finishes or is declined.
     */
    private int pendingItemPosition = -1;
    /**
     * When true, the first chance with both a playlist and a service plays track 0 through
     * playTrackAt and then clears the flag, so the seek happens once.
     */
    private boolean needsInitialSeek;

    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Non-null only while the options menu kept the refresh item; showRefreshAction and
     * hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * One Toast is reused so that rapid shuffle or repeat taps replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * These two tints are defaults until applyTheme derives them from the toolbar theme or from a
     * swatch; primary marks active controls and secondary inactive indicators.
     */
    private int primaryTint = 0xDFFFFFFF;
    private int secondaryTint = 0xDFFFFFFF;

    /**
     * serviceBound is true only between onServiceConnected and unbind or disconnect, while
     * serviceBindingRequested is set as soon as bindService is called, so onStart does not bind a
     * second time while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingRequested = false;
    /**
     * These flags decide which context-menu entries onCreateContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Toggled on each BlinkTimer tick to flash the current-time label while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Created during construction on the main thread, so runnables posted to it from track-info
     * callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Records a refresh request that arrived before the options menu existed; onCreateOptionsMenu
     * replays it through showRefreshAction once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set only for expandable playlists and
     * survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Player connection: on connect it reconciles the local playlist with whatever the service
     * already holds before the controls are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceReference is dereferenced to
            // reach the AudioService instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Refreshes the seek bar, times and buttons at once so they reflect a track that was
            // already playing before this activity bound.
            updateSeekBar();

            // A service that is already paused makes the time label start blinking right away, the
            // same as a Paused broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // With an empty service, the local playlist is handed over without auto-play; with the
            // same playlist, the service's instance is adopted so both share one current index and
            // state; with a different playlist, the service is left alone so other playback is not
            // cut off.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // Pointing the adapter at the service's instance keeps the rows' now-playing
                    // marks in step with the object the service advances.
                    PlaylistAdapter playlistAdapter =
                            (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // needsInitialSeek is consumed here only when a playlist exists; otherwise
                // refreshPlaylistView consumes it later.
                if (needsInitialSeek) {
                    playTrackAt(0);
                    needsInitialSeek = false;
                }
            }

            // The icons come from preferences rather than from the service, so the saved modes win
            // over whatever the service reports.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Cache connection: each connect picks this screen's cache file and then starts a new
     * CacheSyncTask, which needs both cacheService and the playlist to do any work.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Selecting the cache file must come before the sync task starts, because the task
            // queries items in the selected cache.
            cacheService.selectCache("Audio243308_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads all of its state through this back-reference, so it is set before
            // execute.
            cacheSyncTask.activity = Audio243308.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each tick flips the label: blinkOn starts false, so the first tick hides it, the second
     * shows it, and so on until stopBlinking or onStop forces it visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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

    /**
     * Polls the service once per second: it writes the position to the seek bar and label, then
     * reposts itself only while isPlaying is true, so pausing or stopping ends the loop on its
     * own.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the bar is still given -1 and
                    // the label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Lowercases the activity type and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        String activityType = "Audio";
        return activityType.toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display labels; any other value throws
     * IllegalArgumentException, so callers must pass exactly one of those three.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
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

    /**
     * Builds the share text for a row: the title, then artist, album and the year field in
     * parentheses separated by commas, then the uri for remote items. For example title "Intro",
     * no artist, album "Live" and year "Y" gives "Intro (Live, Y)". With no title the uri alone is
     * used, and a null item gives an empty title; the result is always wrapped in the listening_to
     * format.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String statusText;
        String title = "";
        String artist;
        String album;
        String stationName;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasMetadata;
        boolean hasStationName;
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                artist = audioItem.artist;
                album = audioItem.album;
                // The local stationName holds audioItem.year; it only decides whether a third
                // value is added to the parentheses.
                stationName = audioItem.year;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasStationName = stationName != null && stationName.length() > 0;
                hasMetadata = hasArtist || hasAlbum || hasStationName;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title stays "Intro".
                if (hasMetadata) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasStationName) {
                            title += ", " + stationName;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasStationName) {
                                title += ", " + stationName;
                            }
                        } else if (hasStationName) {
                            title += stationName;
                        }
                    }

                    title += ")";
                }

                // Remote items also carry their uri, separated by one space, so the shared text
                // points at the stream or file.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += audioItem.uri;
                }
            } else {
                // With an empty title the uri is used alone, or an empty string when the uri is
                // empty too.
                stationName = audioItem.uri;
                if (stationName != null && stationName.length() > 0) {
                    title = audioItem.uri;
                } else {
                    title = "";
                }
            }
        }

        statusText = getString(R.string.listening_to, title);
        return statusText;
    }

    /**
     * Reports false only when a TelephonyManager exists and says the phone type is NONE; a missing
     * manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * From API 23 writing system settings needs the separate canWrite grant; earlier versions have
     * no such grant, so it is assumed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Remembers the request, then asks the user; OK opens the system write-settings screen for
     * this package with request code 50, which onActivityResult matches, while Cancel, any other
     * button or dismissal clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemPosition) {
        pendingRequestCode = requestCode;
        pendingItemPosition = itemPosition;

        String prompt = getString(R.string.write_settings_permission_request);
        showChoiceDialog(prompt, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        writeSettingsIntent.setData(Uri.parse("package:com.Velmerel.Velmerel"));
                                        startActivityForResult(writeSettingsIntent, 50);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                            }
                        });
    }

    /**
     * Remembers the request and checks WRITE_EXTERNAL_STORAGE: when missing it either shows a
     * rationale dialog first or asks directly with requestCode, and the answer arrives in
     * onRequestPermissionsResult; when already granted it sets the sound at once.
     */
    private void setWithStoragePermission(int requestCode, int itemPosition) {
        pendingRequestCode = requestCode;
        pendingItemPosition = itemPosition;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // A rationale is shown only when the platform says so; its OK button asks with
            // pendingRequestCode, which at that point equals requestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                showChoiceDialog(prompt,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Audio243308.this,
                                                                                new String[] {
                                                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                                                },
                                                                                pendingRequestCode);
                                                break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                            default:
                                                pendingRequestCode = -1;
                                                pendingItemPosition = -1;
                                                break;
                                        }
                                    }
                                },
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        pendingRequestCode = -1;
                                        pendingItemPosition = -1;
                                    }
                                });
            } else {
                ActivityCompat.requestPermissions(this,
                                                new String[] {
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone, notification and alarm; any other code
            // does nothing.
            switch (requestCode) {
                case 1:
                    setAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The request is complete here, so the pending pair is cleared to keep a later
            // activity result from repeating it.
            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is younger than
     * maxAgeMillis; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.Velmerel.Velmerel.Audio243308.PlaylistManager.action.LOAD", null, this, Audio243308_PlaylistManager.class);
        serviceIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243308_playlist.json");
        serviceIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Receives fetched metadata, possibly off the UI thread: it drops the task references at once,
     * then on the UI thread closes progress dialog 3, fills the trackInfo fields and shows dialog
     * 2.
     */
    void showTrackInfo(final AudioItem ac, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // A null info or one equal by reference to ShoutcastInfo.empty() means no
                    // stream metadata, so only the row title is shown and the stream section stays
                    // hidden.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = ac.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // The current song is appended after a blank line, for example title
                        // "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = ac.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = ac.title;
                        }

                        // A non-zero online value selects the online wording; the five lines are
                        // joined with the platform line separator.
                        String statusText = info.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        String listenerText = getString(
                                            R.string.metadata_current_listeners,
                                                info.currentListeners,
                                                info.uniqueListeners);
                        String peakText = getString(
                                            R.string.metadata_peak_listeners,
                                                info.peakListeners);
                        String maxText = getString(
                                            R.string.metadata_max_listeners,
                                                info.maxListeners);
                        String bitrateText = getString(
                                        R.string.metadata_bitrate,
                                            info.bitrate);
                        trackInfoShoutcast =
                                statusText + lineSeparator +
                                listenerText + lineSeparator +
                                peakText + lineSeparator +
                                maxText + lineSeparator +
                                bitrateText;
                    }

                    // Artist, year and album are cleared so onPrepareDialog hides those sections
                    // for this dialog.
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoAlbum = "";
                    trackInfoDescription = ac.description;
                    // A new dialog starts scrolled to the top; only a recreated one restores a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(ac.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary color; SEQUENTIAL and any
     * other value reset the shuffle drawable and use the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, repaints the icon,
     * persists the choice and optionally toasts. When shuffling, the service copy is shuffled only
     * if its order now differs from the local one, so a single object shared by both is not
     * shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    boolean playlistChanged;
                    if (playlist != null) {
                        playlistChanged = !servicePlaylist.hasSameOrder(playlist);
                    } else {
                        playlistChanged = true;
                    }

                    if (playlistChanged) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // commit writes synchronously, so getSavedShuffleMode, which is read straight after by
        // menus and icons, sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", Activity.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        // A null or empty message, as passed from the options menu, skips the toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Creates the Toast once with an empty text and then only swaps the text, so a new message
     * replaces one still showing; empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", duration);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OFF uses the repeat drawable with the secondary tint, ONE_TRACK the repeat-one drawable and
     * ALL_TRACKS the repeat drawable with the primary tint, and any other value falls back to the
     * OFF look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(
                                                Audio243308.this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service first, then the local playlist, the icon and the saved preference; the
     * REPEAT_MODE value is what getSavedRepeatMode and the repeat button cycle read next.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", Activity.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The same listener serves both buttons, so it must tell them apart by the which argument;
     * dismissing without a button goes to cancelListener instead.
     */
    private void showChoiceDialog(String messageText,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A request to show pause is honoured only when the service plays this screen's playlist, so
     * another screen's playback never flips these buttons; exactly one of play and pause is
     * visible afterwards.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        if (showPause) {
            showPause = isPlayingCurrentPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * True only with a bound cache service, a non-empty uri and a file present at the path the
     * service maps that uri to.
     */
    private boolean isCachedFilePresent(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getItemFilePath(uri)).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; while lastBadHtml is null every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The view is cached on first lookup, so later calls skip findViewById.
     */
    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView =
                    (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * With -1 the primary tint comes from the text color of the toolbar theme, keeping the
     * previous value when no theme attribute is set; otherwise the given color is used. The
     * secondary tint is the theme's inactive variant of primary, or primary itself without a
     * toolbar theme, and both are applied to the controls.
     */
    private void applyTheme(int tintColor) {
        int toolbarTheme;

        if (tintColor == -1) {
            toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryTint = tintColor;
        }

        // Secondary defaults to primary so indicators stay visible even when no toolbar theme can
        // dim them.
        secondaryTint = primaryTint;

        toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    primaryTint);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryTint);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryTint);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryTint);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * the item is not a live stream, and for ringtones that the device has telephony; each failure
     * shows its own toast. On success SetRingtoneService gets the item, the playlist folder and
     * the type, and reports back with broadcasts.
     */
    private void setAsSound(int itemPosition, int soundType) {
        boolean sdCardReady = false;
        String storageState = Environment.getExternalStorageState();
        if (storageState != null) {
            sdCardReady = storageState.equals(Environment.MEDIA_MOUNTED);
        }

        if (sdCardReady) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(itemPosition)) {
                    audioItem = playlist.getItem(itemPosition);
                }

                if (audioItem != null) {
                    if (audioItem.stream.isLive()) {
                        String soundTypeName = getRingtoneTypeName(soundType);
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean phoneIsPresent = true;
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // skip that check.
                        if (soundType == RingtoneManager.TYPE_RINGTONE) {
                            phoneIsPresent = hasTelephony();
                        }

                        if (!phoneIsPresent) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeName = getRingtoneTypeName(soundType);
            Toast.makeText(this,
                         getString(R.string.unable_to_set_no_external_storage,
                                 soundTypeName),
                         Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the row as current, hands the whole playlist to the service without auto-play and
     * starts the play action with TRACK_INDEX. It does nothing unless the adapter returns an item
     * and the service is bound; if the binding is gone it binds again with the same intent.
     */
    private void playTrackAt(int itemPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemPosition);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, not the playlist, so a call made before the adapter
        // exists plays nothing.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(itemPosition) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            String playAction = audioService.getPlayAction();
            Intent intent = new Intent(playAction, null, this, audioService.getClass());
            intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", itemPosition);
            startService(intent);

            // Dropping the cached title view makes the next updateSeekBar fetch it again and fill
            // in the new now-playing text.
            titleView = null;

            // When not bound, onServiceConnected runs updateSeekBar later; when bound it runs now.
            if (!serviceBound) {
                serviceBindingRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Stores the text first so it can be saved and compared with later broadcasts even when the
     * title view cannot be found.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Only acts when the time view has been looked up; it stops the timer and leaves the label
     * visible, whatever phase the blink was in.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a bare playlist with the same key and saved modes, hands it to the manager through
     * setCurrentPlaylist before the EXPAND intent, passes the resource array ids and target
     * filename, asks for a save after expanding, then shows the refresh progress until a
     * PLAYLIST_EXPANDED or ERROR broadcast hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.Velmerel.Velmerel.Audio243308.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio243308_PlaylistManager.class);

        Playlist.PlaylistBuilder plBuilder = new Playlist.PlaylistBuilder(this);
        // Uses the same key as the playlist built in onCreate, so both paths produce comparable
        // playlists.
        plBuilder.key = "Audio243308/playlist_723709_591227_243308";

            plBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            plBuilder.shuffleMode = getSavedShuffleMode();
            plBuilder.repeatMode = getSavedRepeatMode();
            plBuilder.className = getClass().getName();

            Audio243308_PlaylistManager.setCurrentPlaylist(plBuilder.build());

        expandIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243308_track_files);
        expandIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243308_track_titles);
        expandIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243308_track_descriptions);
        expandIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243308_track_types);
        expandIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243308_playlist.json");
        expandIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first call and otherwise swaps in the current playlist, then scrolls
     * back to the row saved by savePlaybackState. If an initial seek is pending it plays track 0
     * when the service is stopped, or paused on a different playlist, and then clears the flag.
     */
    void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio243308));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // getPreferences returns this activity's own preference file, separate from the shared
            // AudioActivity file that holds the modes.
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                int viewIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(viewIndex);
                }
            }

            if (needsInitialSeek && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // A service paused on this same playlist is left untouched so its position is
                // kept; one paused on another list is replaced.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }

                needsInitialSeek = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default name; valueOf throws IllegalArgumentException for
     * a stored name that is not a RepeatMode constant. The playlist and service fallbacks apply
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", Activity.MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeStr = prefs.getString(
                                    "REPEAT_MODE",
                                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null){
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern as getSavedRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the
     * same valueOf failure on an unknown stored name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", Activity.MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeStr = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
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
     * Saves the first fully visible row, using 0 when none is fully visible and
     * findFirstCompletelyVisibleItemPosition returns -1, plus the playlist's player state name and
     * current index; nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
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
     * True only when a service is bound and its playlist counts as the same as this screen's; most
     * controls and broadcasts are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Expands the refresh item's action view; before the options menu exists the request is stored
     * in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag even when there is no menu item, so a finished refresh cannot
     * resurface later.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Always looks the seek bar up again, since onStop drops it. The bar is disabled unless the
     * service plays this playlist; otherwise it takes the duration as max, shows the position and
     * total time, restarts the one-second updater while playing and syncs the play/pause buttons.
     */
    private void updateSeekBar() {
        seekBar =
                (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Only a dropped title view, after playTrackAt or onStop, makes the title
                    // refresh from the service.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener seeks only for user drags and only while this playlist is playing;
                // progress set by code has fromUser false and is ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Hands the current playlist to the manager and asks it to write the playlist file; the
     * resulting PLAYLIST_SAVED broadcast needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Velmerel.Velmerel.Audio243308.PlaylistManager.action.SAVE", null, this, Audio243308_PlaylistManager.class);
        intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243308_playlist.json");
        Audio243308_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current track and state over to the newly loaded playlist before handing it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing is handed over; without a service playlist
        // the new one is handed over with no index or state carried.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // A service list equal to the local one skips the index carry-over; one that is
                // not equal but is the same list has its current track carried over; any other
                // list makes the method return without touching the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // When the service's index is -1 or no longer matches what it is actually
                    // playing, the playing item is found in the new list by identity and then by
                    // uri, e.g. uri "b" at index 3 in the new list gives 3.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An index that is not valid in the new list leaves the new list's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The new playlist takes the service's playback state so rows draw the right
                // playing or paused mark.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // startIndex is reset to 0 each time a playlist is handed to the service, the same as
            // at every other hand-over point in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Negative positions, such as a tap on a row that is no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int itemPosition) {
        if (itemPosition >= 0) {
            playTrackAt(itemPosition);
            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back. Group 6 for track info is added only for a real item, the
     * ringtone group only with telephony, and the download groups only for cacheable non-live
     * items.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemPosition) {
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, (int)itemPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs both the menu flag and telephony, matching the check setAsSound makes
            // again later.
            boolean canShowRingtoneMenu = ringtoneMenuEnabled;
            if (canShowRingtoneMenu) {
                canShowRingtoneMenu = hasTelephony();
            }

            if (canShowRingtoneMenu) {
                menu.add(1, (int)itemPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, (int)itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, (int)itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, (int)itemPosition, 0, R.string.audio_context_menu_share);
            }

            // Downloads apply to remote tracks that are not live streams.
            if (item != null && item.isCacheable() && !item.stream.isLive()) {
                // Group 12 downloads without auto-play, 13 cancels a running download and 19
                // deletes the cached copy.
                menu.add(12, (int)itemPosition, 0, R.string.audio_context_menu_download);
                menu.add(13, (int)itemPosition, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, (int)itemPosition, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Title is read from string resources so analytics see the localized screen title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle;
        activityTitle = getString(R.string.Audio243308_activity_title);
        return activityTitle;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; its
     * result code is not used, so the grant is checked again and, if present, the pending request
     * continues into the storage-permission step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemPosition != -1) {
                    setWithStoragePermission(pendingRequestCode, pendingItemPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
     * Previous and next go through the service only when it plays this playlist, and otherwise
     * just move the local selection and redraw the rows without starting playback. Shuffle toggles
     * the saved mode, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    String playAction = audioService.getPlayAction();
                    Intent intent = new Intent(playAction, null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", trackIndex);
                    // Play requests carry player type 0, the same value onStart binds with.
                    intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    String pauseAction = audioService.getPauseAction();
                    Intent intent = new Intent(pauseAction, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    String stopAction = audioService.getStopAction();
                    Intent intent = new Intent(stopAction, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    String prevAction = audioService.getPreviousAction();
                    Intent intent = new Intent(prevAction, null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Moving the local selection changes which row is drawn as current, so the
                    // whole adapter is refreshed.
                    playlist.previous();
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    String nextAction = audioService.getNextAction();
                    Intent intent = new Intent(nextAction, null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the saved preference rather than the playlist, so it stays
                // correct while the playlist is being reloaded.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode =
                        getSavedRepeatMode();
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
     * The item id is the row position written by onCreateContextMenu, and -1 goes to the
     * superclass. Groups 1 to 3 first check the write-settings grant, then storage permission,
     * then set the sound. Group 4 shares text, group 6 opens progress dialog 3 to fetch info,
     * groups 11 and 12 download with and without auto-play, 13 cancels, 14 and 15 play the row, 16
     * to 18 pause, stop or rewind only the service's current row, and 19 deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;
        int itemPosition = menuItem.getItemId();
        if (itemPosition != -1) {
            AudioItem audioItem;
            Intent intent;
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // With the grant already present the storage step runs now; otherwise the
                        // same code and row are parked until onActivityResult.
                        if (canWriteSettings()) {
                            setWithStoragePermission(1, itemPosition);
                        } else {
                            requestWriteSettingsPermission(1, itemPosition);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setWithStoragePermission(2, itemPosition);
                        } else {
                            requestWriteSettingsPermission(2, itemPosition);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setWithStoragePermission(3, itemPosition);
                        } else {
                            requestWriteSettingsPermission(3, itemPosition);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        intent = null;

                        if (playlist != null) {
                            audioItem = playlist.getItem(itemPosition);
                            if (audioItem != null) {
                                String textToShare =
                                        getNowPlayingText(audioItem);
                                // An empty text falls back to the listening_to format filled with
                                // the resolved theme color index.
                                if (textToShare.length() == 0) {
                                    textToShare = getString(R.string.listening_to, ColorResolver.resolve(this, themeColorIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemPosition);

                        if (audioItem != null) {
                            boolean isLive = audioItem.stream.isLive();
                            // The row is stored before showDialog(3) because onPrepareDialog reads
                            // gettingTrackInfoItem to choose and start the fetch.
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemPosition);

                        if (audioItem != null && (audioItem.isCacheable() && !audioItem.stream.isLive())) {
                            // A bound cache service downloads directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the uri
                            // and the auto-play flag.
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true);
                            } else {
                                Intent defaultService = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                defaultService.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", audioItem.uri);
                                defaultService.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", true);
                                startService(defaultService);
                            }

                            String eventName = getEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemPosition);

                        if (audioItem != null && (audioItem.isCacheable() && !audioItem.stream.isLive())) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, false);
                            } else {
                                Intent defaultService = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                defaultService.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", audioItem.uri);
                                defaultService.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", false);
                                startService(defaultService);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(itemPosition);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                    playTrackAt(itemPosition);
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(itemPosition);
                    eventName = getEventName();
                    activityTitle = getActivityTitleForAnalytics();
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // Only the row the service is currently playing from this same playlist
                        // can be paused; other rows are ignored.
                        if (isSamePlaylist && playlist.isCurrentIndex(itemPosition)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            String pauseAction = audioService.getPauseAction();
                            intent = new Intent(pauseAction, null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                        if (isSamePlaylist && playlist.isCurrentIndex(itemPosition)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            String stopAction = audioService.getStopAction();
                            intent = new Intent(stopAction, null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean manageCache = false;

                        if (isSamePlaylist && playlist.isCurrentIndex(itemPosition)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // Rewinding to 0 also sets the cached item size to 0, and the rows are
                            // redrawn whenever either size reset happened.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(itemPosition), 0);
                            }

                            manageCache = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemPosition), 0);
                            manageCache = true;
                        }

                        if (manageCache) {
                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemPosition);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Inflates the music controls and wires the buttons, sets up the list, restores saved dialog
     * and refresh state, then gets a playlist: loaded or expanded through the manager when the
     * resources need expanding, built straight from resource arrays otherwise, or left to a load
     * or expand already in progress. Finally it routes volume keys to music, loads ads, records
     * the rotation and applies the default theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio243308_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout instead of
            // taking a new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton =
                (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton =
                (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator =
                (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView =
                (RecyclerView) findViewById(R.id.recycler);
        // The list is told its size does not depend on adapter contents, so item changes do not
        // relayout the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColorIndex == -1) themeColorIndex = ColorResolver.resolve(this);
        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote; a saved GettingTrackInfo item means a fetch was
        // running when the activity was destroyed.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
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
            // A restored title is shown immediately, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsInitialSeek = false;

        // A new load or build starts only when the manager is not already loading or expanding;
        // otherwise the running job's broadcast delivers the playlist.
        if (!Audio243308_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio243308_track_types, R.array.Audio243308_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 forces a fresh load while a track-info dialog is showing or being
                // fetched; otherwise a saved file up to 86,400,000 ms, that is 24 hours, old is
                // accepted.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 86400000);
            } else {
                Playlist.PlaylistBuilder plBuilder = new Playlist.PlaylistBuilder(this);
                plBuilder.key = "Audio243308/playlist_723709_591227_243308";
                // withResources fills the tracks from the four parallel arrays of files, titles,
                // descriptions and types.
                plBuilder = plBuilder.withResources(this, R.array.Audio243308_track_files, R.array.Audio243308_track_titles, R.array.Audio243308_track_descriptions, R.array.Audio243308_track_types);
                plBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                plBuilder.shuffleMode = getSavedShuffleMode();
                plBuilder.repeatMode = getSavedRepeatMode();
                plBuilder.className = getClass().getName();
                playlist = plBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a first create the flags are worked out from resources; after recreation the
            // restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio243308_track_types, R.array.Audio243308_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expand shows the refresh progress at once, deferred until the menu exists
            // if needed.
            if (Audio243308_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyTheme(-1);
    }

    /**
     * Dialog 2 is the track-info alert built on an inflated view kept in trackInfoView so
     * onPrepareDialog can refill it, and both OK and cancel clear showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the running task and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog indefiniteProgress;
        DialogInterface.OnCancelListener cancelListener;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.audio_context_menu_track_info)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = dialogBuilder.create();
                break;

            case 3:
                indefiniteProgress = new ProgressDialog(this);
                dialog = indefiniteProgress;
                indefiniteProgress.setMessage(getString(R.string.getting_track_info));
                indefiniteProgress.setIndeterminate(true);

                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            // removeDialog discards the cached dialog, so the next showDialog(3)
                            // builds it afresh and onPrepareDialog starts a new fetch.
                            removeDialog(3);
                        }
                    }
                };

                indefiniteProgress.setOnCancelListener(cancelListener);
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Pins the share item to the toolbar when sharing is on and removes it otherwise; the refresh
     * item is kept and captured only when a refresh action is needed, and a deferred refresh
     * request is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
              MenuInflater inflater = getMenuInflater();
              inflater.inflate(R.menu.audio_list_options_menu, menu);
              if (shareOptionEnabled) {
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

            // Without this removal the refresh item would show for fixed playlists, where
            // expandPlaylist has nothing to do.
            if (needRefreshAction) {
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
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Share builds text from the service's now-playing text, skipping the no_track placeholder and
     * adding the uri for remote items, or from the local current row when nothing plays; an empty
     * result uses the color-index fallback. Refresh saves the scroll position before expanding.
     * Shuffle entries return false, and repeat entries return false when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                String statusText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        // The no_track placeholder is not shared as if it were a title.
                        if (!title.equals(getString(R.string.no_track))) {
                            statusText =
                                    getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem item_ = audioService.getCurrentItem();
                    if (item_ != null && item_.isRemote()) {
                        if (statusText.length() > 0) {
                            statusText += " ";
                        }

                        statusText += item_.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem =
                            playlist.getCurrentItem();
                    statusText = getNowPlayingText(audioItem);
                }

                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to, ColorResolver.resolve(this, themeColorIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    String stopAction = audioService.getStopAction();
                    startService(new Intent(stopAction, null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // Saving first keeps the scroll position for refreshPlaylistView to restore after
                // the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // The superclass sees the item only when this switch did not handle it.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving on every pause means the scroll row, player state and current index survive even if
     * the process is later killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For dialog 2 it fills the title, or the no-title text, and shows each of the artist, album,
     * year, stream and description sections only when its string is non-empty. For dialog 3 it
     * starts the right fetch for gettingTrackInfoItem, or posts an error runnable when there is
     * none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Refilling only while showingTrackInfo keeps a dialog that has already been closed
            // from being refilled.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String titleText = trackInfoTitle;
                    if (titleText != null && titleText.length() > 0) {
                        titleTextView.setText(titleText);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                boolean artistVisible = trackInfoArtist != null && trackInfoArtist.length() > 0;
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (artistVisible) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                boolean albumVisible = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (albumVisible) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                boolean yearVisible = trackInfoYear != null && trackInfoYear.length() > 0;
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (yearVisible) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                boolean shoutcastVisible =
                        trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (shoutcastVisible) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                boolean descriptionVisible =
                        trackInfoDescription != null && trackInfoDescription.length() > 0;
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (descriptionVisible) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll offset is applied in a posted runnable because the ScrollView
                        // has no size until after layout.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // Live items use MetadataFetchTask only when their uri differs from lastBadHtml; a
                // uri matching it shows the dialog at once with empty stream info.
                if (item.stream.isLive()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfoItem = item;

                        MetadataFetchTask.LoadListener listener = new Audio243308MetadataListener(Audio243308.this, item);

                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Non-live items read tags through a TrackInfoListener: assets by opening an
                    // AssetFileDescriptor, any other item by its uri string through FileInfoTask.
                    gettingTrackInfoItem = item;

                    TrackInfoListener listener = new Audio243308TrackInfoListener(Audio243308.this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset path, e.g.
                            // folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioException) {
                            // When the asset cannot be opened the fetch state is cleared and a
                            // fallback runnable is posted instead of leaving the progress dialog
                            // open.
                            ioException.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio243308TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                }
            } else {
                // With no item to fetch, Audio243308TrackInfoError is posted instead.
                if (uiHandler != null) {
                    uiHandler.post(new Audio243308TrackInfoError(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens, so a toggle made with the on-screen buttons shows up here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                MenuItem subMenuItem;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subMenuItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subMenuItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode =
                        getSavedRepeatMode();
                MenuItem subMenuItem;
                switch (repeatMode) {
                    case OFF:
                        subMenuItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        subMenuItem = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        subMenuItem = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;

                    default:
                        subMenuItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 set the matching sound for the pending row only when the first result is a
     * grant; the pending pair is cleared afterwards in every case, including other codes and a
     * denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                          String permissions[],
                                          int[] grantResults) {
    switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
    }

    pendingRequestCode = -1;
    pendingItemPosition = -1;
}

/**
 * Only expandable playlists react: a last status of EXPANDED expands again, while SAVED reloads
 * the file with the 24-hour max age.
 */
@Override
           protected void onRestart() {
               super.onRestart();
            if (playlistExpandable) {
                 AdManager.resume();
                PlaylistStatus refreshStatus = Audio243308_PlaylistManager.getStatus(this);
                if (refreshStatus == PlaylistStatus.EXPANDED) {
                    expandPlaylist();
                } else if (refreshStatus == PlaylistStatus.SAVED) {
                   loadPlaylist(86400000L);
                }
           }
       }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with a retained instance; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; the dialog's scroll offset is taken from the live
     * ScrollView only while dialog 2 is showing, otherwise the last stored value is used.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        // Written even when null, so a recreated activity also restores the absence of a value.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with the START action and player type 0 unless bound or a bind is
     * pending, binds the cache service, registers the player, ringtone and playlist receivers, and
     * refreshes the seek bar, which stays disabled until the player connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindingRequested blocks a second bind while playTrackAt or a previous start is
        // still waiting for onServiceConnected.
        if (!serviceBound && !serviceBindingRequested) {
            serviceBindingRequested = true;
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
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Velmerel.Velmerel.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Velmerel.Velmerel.Audio243308.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Velmerel.Velmerel.Audio243308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Velmerel.Velmerel.Audio243308.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Velmerel.Velmerel.Audio243308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Velmerel.Velmerel.Audio243308.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters every receiver, stops the blink with the
     * label visible, drops cached views and hides the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio243308_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both binding flags are cleared together so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindingRequested = false;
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

        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Views are dropped so the next start looks them up again against the current layout.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch color other than -1 paints the music controls background; the theme color is then
     * passed to applyTheme to set the tints.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout when the base class asks for the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

            /**
             * Walks the playlist in the background and brings cache entries in line with the
             * player. Cached entries are marked unavailable unless their cached file exists. With
             * a service, queued items are downloaded when the network
             * allows it. PLAYING or STREAMING marks are reset to STOPPED on every row except the
             * current one, and the current row gets STREAMING, PLAYING or PAUSED from the service.
             * isCancelled is checked on every item so onStop can end the walk early.
             */
            final class CacheSyncTask extends AsyncTask {
            /**
             * Must be set before execute; every check in doInBackground reads the activity's
             * playlist, cacheService and audioService through this field.
             */
            Audio243308 activity;

                CacheSyncTask() {
                }

                @Override
                protected final Object doInBackground(Object[] args) {
            boolean updated = false;

                    // Without a playlist or a bound cache service the task reports no change and
                    // the list is left alone.
                    if (activity.playlist != null && activity.cacheService != null) {
                // The network allowance is read once for the whole walk.
                boolean allowDownload = NetworkState.isDownloadAllowed();

                        // With no player bound, only stale availability marks are corrected;
                        // queued items are not downloaded and play states are not touched.
                        if (activity.audioService == null) {
                            int itemCount = activity.playlist.size();
                            for (int i = 0; i < itemCount && !isCancelled(); i++) {
                                AudioItem cacheItem = activity.playlist.getItem(i);
                                if (cacheItem != null) {
                                    String cacheUri = cacheItem.uri;
                                    if (activity.cacheService.hasItem(cacheUri)) {
                                        CacheItem item = activity.cacheService.getItem(cacheUri);
                                    if (item.available && !activity.isCachedFilePresent(cacheUri)) {
                                            activity.cacheService.setItemAvailable(cacheUri, false);
                                            updated = true;
                                        }
                                    }
                                }
                            }
                        } else {
                            // When the service plays another list, currentItem is
                            // AudioItem.empty(), so the per-row isSameAs comparison stands in for
                            // a row that is not current.
                            boolean isCurrentPlaylist =
                                    activity.playlist.isSameAs(activity.audioService.getPlaylist());
                            AudioItem currentItem =
                                    isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                            int itemCount = activity.playlist.size();
                            for (int i = 0; i < itemCount && !isCancelled(); i++) {
                                AudioItem cacheItem = activity.playlist.getItem(i);
                                if (cacheItem != null) {
                                    String cacheUri = cacheItem.uri;
                                    boolean isCurrentItem = cacheItem.isSameAs(currentItem);

                                    if (activity.cacheService.hasItem(cacheUri)) {
                                    CacheItem item = activity.cacheService.getItem(cacheUri);

                                        if (item.available && !activity.isCachedFilePresent(cacheUri)) {
                                            activity.cacheService.setItemAvailable(cacheUri, false);
                                            updated = true;
                                        }

                                    CacheItem.CacheState state = item.state;

                                        // A queued row is downloaded only when downloads are
                                        // allowed and the item is cacheable and not live, the same
                                        // rule the context menu uses.
                                        if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                            if (cacheItem.isCacheable() &&
                                                    !cacheItem.stream.isLive()) {
                                                activity.cacheService.downloadItem(cacheItem.uri, false, false);
                                            }
                                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                                !(isCurrentPlaylist && isCurrentItem)) {
                                            activity.cacheService.setItemStatus(cacheUri, CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }

                                // The current row's mark is rewritten from the live player:
                                // STREAMING or PLAYING while playing, depending on isStreaming, or
                                // PAUSED, and left unchanged when the player is stopped.
                                if (isCurrentPlaylist && isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setItemStatus(cacheUri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setItemStatus(cacheUri, CacheItem.CacheState.PLAYING);
                                        }

                                        updated = true;
                                    } else if (activity.audioService.isPaused()) {
                                            activity.cacheService.setItemStatus(cacheUri, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                                }
                            }
                        }
                    }

                    // The Boolean tells onPostExecute whether any cache entry changed.
                    return new Boolean(updated);
                }

                @Override
                protected final void onCancelled() {
            }

                @Override
                protected final void onPostExecute(Object result) {
            Boolean boolResult = (Boolean) result;

                    // Runs on the UI thread, and redraws the rows only when the walk changed
                    // something and was not cancelled.
                    if (!isCancelled() && boolResult && activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager: LOADED and EXPANDED adopt the manager's current playlist,
     * reapply the saved modes, sync it with the service and redraw; NOT_LOADED falls back to
     * expanding; ERROR with status ERROR_EXPANDING hides the refresh progress; SAVED needs no
     * action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean currentPlaylistIsSelectedService = false;
            String action = intent.getAction();

            if ("com.Velmerel.Velmerel.Audio243308.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // list or holds the same list as the one this screen showed, so that case gets the
                // new list handed over as well.
                if (audioService == null) {
                    currentPlaylistIsSelectedService = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        currentPlaylistIsSelectedService = true;
                    } else if (servicePlaylist.isSameAs(playlist)) {
                        currentPlaylistIsSelectedService = true;
                    }
                }

                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist savedPlaylist = Audio243308_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    // Saved modes override whatever the loaded file held, so the user's last
                    // choice wins.
                    playlist = savedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // A loaded playlist is saved again here; the expanded one is not, because the
                    // EXPAND request already asked the manager to save after expanding.
                    savePlaylist();
                    if (currentPlaylistIsSelectedService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A service found paused on this playlist starts the blinking label, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.Velmerel.Velmerel.Audio243308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.Velmerel.Velmerel.Audio243308.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null) {
                    currentPlaylistIsSelectedService = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        currentPlaylistIsSelectedService = true;
                    } else if (servicePlaylist.isSameAs(playlist)) {
                        currentPlaylistIsSelectedService = true;
                    }
                }

                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist savedPlaylist = Audio243308_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (currentPlaylistIsSelectedService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.Velmerel.Velmerel.Audio243308.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Velmerel.Velmerel.Audio243308.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr =
                        intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
     * Mirrors player broadcasts into the controls but ignores them all unless the service plays
     * this screen's playlist, so another screen's playback does not change these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.Velmerel.Velmerel.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.Velmerel.Velmerel.extra.STATE");
                // The player type extra is read but does not change how states are handled.
                int playerTypeIndex = intent.getIntExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);

                // A broadcast with a missing or unknown state name is ignored.
                AudioService.PlaybackState newState = AudioService.PlaybackState.of(stateName);
                if (newState == null) {
                    return;
                }
                // Paused shows play and blinks the time; Playing refreshes the seek bar and shows
                // pause; Stopped zeroes bar and time; Preparing shows the new title and pause
                // before playback actually starts.
                switch (newState) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar =
                                    (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Stopping clears the title unless it already shows the no_track text.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Every state broadcast redraws the rows so the playing, paused or stopped mark
                // follows the player.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing, giving a label of "0:00".
                if (seekBar != null) {
                    int currentTimeMillis = intent.getIntExtra("com.Velmerel.Velmerel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTimeMillis);
                    setCurrentTimeText(TimeFormatter.format(currentTimeMillis));
                }
            } else if (!"com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.Velmerel.Velmerel.broadcast.ERROR".equals(action)) {
                    String errorStr = intent.getStringExtra("com.Velmerel.Velmerel.extra.ERROR_MESSAGE");
                    if (errorStr != null) {
                        setTrackTitle(errorStr);
                    }
                }
            } else {
                // An empty or missing text becomes the no_track string; a non-empty one is blanked
                // while the player is stopped and the title is not already no_track, so a stopped
                // player shows no stale track name.
                String nowPlayingText = intent.getStringExtra("com.Velmerel.Velmerel.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Velmerel.Velmerel.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
