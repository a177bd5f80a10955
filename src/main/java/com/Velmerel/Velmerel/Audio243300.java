/*
 * Runs an audio playlist screen: a RecyclerView of tracks, play, pause and seek controls driven
 * through a bound AudioService, and per-track actions for sound settings, sharing, track info and
 * cached downloads through a bound AudioCacheService. The playlist is built from resource arrays,
 * or comes from Audio243300_PlaylistManager broadcasts that replace the playlist field and pass it
 * on to the audio service. Both services bind asynchronously, so most handlers first check
 * audioService, cacheService and playlist for null. For track info, onPrepareDialog for dialog 3
 * starts a fetch task, and showTrackInfo fills the trackInfo fields and opens dialog 2.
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
 * Acts as the click listener for the control buttons wired in onCreate, and as both the row-click
 * and the context-menu listener of the PlaylistAdapter built in setupRecyclerAdapter. Row taps
 * arrive in onItemClick, and row menus arrive in onCreateContextMenu and onContextItemSelected.
 */
public class Audio243300 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

  // Navigation options
  private static boolean initialized = true;
  /**
   * One helper shared by every instance; isParentReachable asks it whether the parent screen can
   * be reached.
   */
  private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

  /**
   * Passed to setVolumeControlStream in onCreate, so the volume keys adjust that stream while this
   * screen is in front.
   */
  private static final int VOLUME_CONTROL_MEDIA = 3;

  /**
   * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
   * onActivityResult acts only on this code and passes every result on to the superclass.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  // Analytics constants
  private static final String ANALYTICS_EVENT_TYPE = "Audio";

  // Preferences
  public static final String PREFERENCES_NAME = "com.Velmerel.Velmerel.AudioActivity";

  // Status strings
  private String statusText;
  /**
   * -1 means not resolved yet. onCreate resolves it only while it is still -1, and the share
   * fallbacks pass it to ColorResolver.resolve.
   */
  int accentColor = -1;
  /**
   * Set from the primary swatch in onToolbarSwatchReady and used there as the background of the
   * music controls bar.
   */
  private int toolbarColor;

  // Permission-related variables
  private final static int REQUEST_RINGTONE = 1;
  /**
   * Together with REQUEST_RINGTONE, these codes serve twice: as the permission request codes
   * returned to onRequestPermissionsResult, and as the selector that ensureStoragePermission maps
   * to a RingtoneManager type.
   */
  private final static int REQUEST_NOTIFICATION = 2;
  private final static int REQUEST_ALARM = 3;
  /**
   * Hold one sound-setting request while it waits on the write-settings screen, the rationale
   * dialog or the permission prompt; -1 in both means no request. pendingRingtoneType holds the
   * playlist index of the track, taken from the context menu item id, not a RingtoneManager type.
   * Cancels, denials and completions reset both to -1.
   */
  private int pendingRequestCode = -1, pendingRingtoneType = -1;
  /**
   * Created once and reused by showToast, so successive messages go through one Toast object whose
   * text is replaced.
   */
  private Toast toast = null;

  // Service-related variables
  private int highlightColor = -536870913;
  /**
   * Starts at the same fixed value as highlightColor until applyThemeColors replaces both. The
   * shuffle and repeat indicators are tinted with dimColor when off and with highlightColor when
   * on.
   */
  private int dimColor = -536870913;
  /**
   * The activity's own playlist, replaced when the playlist manager broadcasts a loaded or
   * expanded list. The audio service may hold a different object; isSameAs against
   * audioService.getPlaylist() decides whether the service counts as playing this list.
   */
  private Playlist playlist;
  private AudioService audioService;
  /**
   * serviceBound turns true only in onServiceConnected. serviceBindRequested marks a bind that has
   * already been sent, so onStart does not bind a second time while one is pending. onStop clears
   * both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * Set to true when the activity hands over a non-configuration instance, and back to false in
   * onPause.
   */
  private boolean retainingInstance;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * These flags gate which entries onCreateContextMenu adds and which groups onContextItemSelected
   * acts on; showShareAction decides whether the share item stays in the options menu.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean showShareAction = true;

  // Cache-related variables
  private AudioCacheService cacheService;
  /**
   * True between onServiceConnected and either onServiceDisconnected or onStop; onStart binds the
   * cache service only while it is false.
   */
  private boolean cacheBound;
  /**
   * Reset to null when the cache service disconnects.
   */
  private CacheServiceHandle cacheRequest;
  /**
   * A new task starts on each cache bind. onStop cancels it, so its loop stops at the next item
   * check after the activity stops.
   */
  private CacheStateSyncTask cacheSyncTask;

  // Playlist-related variables
  private boolean playlistExpandable;
  /**
   * Registered in onStart and unregistered in onStop; a non-null value means a registration is
   * live.
   */
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * When true, the next point where both the playlist and the service are ready starts track 0 and
   * then clears the flag; that point is onServiceConnected or setupRecyclerAdapter. onCreate
   * resets it to false.
   */
  private boolean refreshPending;

  // Adapter-related variables
  protected LinearLayoutManager layoutManager;

  // UI element-related variables
  protected RecyclerView recyclerView;
  /**
   * These views are looked up lazily and cached. onStop nulls seekBar and trackTitleView so they
   * are found again after a restart, and playTrack nulls trackTitleView so that updateSeekBar
   * reloads the now-playing text.
   */
  private SeekBar seekBar;
  private ImageButton playButton, pauseButton;
  private TextView trackTitleView, totalTimeView, currentTimeView;
  /**
   * The options-menu refresh item; it is non-null only while needRefreshAction keeps it in the
   * menu.
   */
  private MenuItem refreshMenuItem;
  /**
   * pendingRefreshAnimation remembers a refresh animation asked for before the menu existed, and
   * onCreateOptionsMenu replays it. needRefreshAction keeps the refresh item in the menu. Both
   * survive recreation through the instance state.
   */
  private boolean pendingRefreshAnimation, needRefreshAction;
  /**
   * Replaced in onStart with the value from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;

  // The current track info dialog view
  private View trackInfoView;

  // The current scroll position
  int trackInfoScrollY;

  // The current track's information
  String trackInfoTitle;
  /**
   * These strings feed the track-info dialog in onPrepareDialog and are saved and restored through
   * the instance state, so the dialog can be refilled after recreation. A null or empty string
   * hides that section.
   */
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  // true while the track info dialog is showing
  boolean showingTrackInfo;

  // Used while the dialog is retrieving information about the track.
  AudioItem pendingInfoItem;
  /**
   * infoTask is the running fetch. Cancelling the progress dialog cancels it, and so does
   * onDestroy; showTrackInfo clears it together with pendingInfoItem. A non-null pendingInfoItem
   * is saved in onSaveInstanceState and read back in onCreate.
   */
  TrackInfoTask infoTask;

  // The last bad HTML page we pulled down
  volatile String lastBadHtml;

  // Blinker and seekbar updater
  private boolean blinkVisible = false;
  /**
   * Created on the thread that builds the activity, so runnables posted through it, as in
   * showTrackInfo and onPrepareDialog, run on that thread's looper.
   */
  private final Handler handler = new Handler();
  /**
   * Rotation read from the default display in onCreate; it stays -1 when no display is returned.
   */
  private int displayRotation = -1;

  /**
   * Connection for AudioService, bound from onStart or from playTrack.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName aComponentName, IBinder iBinder) {
      // The binder exposes the service through serviceReference; after this cast, handlers can
      // call audioService directly.
      ServiceBinder binder = (ServiceBinder)iBinder;
      audioService = (AudioService)binder.serviceReference.get();
      serviceBound = true;

      // Refreshes the seek bar now that audioService is set; updateSeekBar disables the bar
      // whenever audioService is null.
      updateSeekBar();

      // If we were already paused, start flashing now
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      // Fetch the currently-playing playlist and use that to populate the tracklist
      if (playlist != null && audioService != null) {
        // When the service already holds a non-empty list with the same tracks, the activity
        // adopts that object, so both share one list and its current index. When the service holds
        // no list, or an empty one, it receives this playlist. A non-empty list of other tracks is
        // left alone.
        Playlist loadedPlaylist = audioService.getPlaylist();
        if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
          if (playlist.isSameAs(loadedPlaylist)) {
            // The audio service had already loaded a playlist with the same tracks, so use that one.
            playlist = loadedPlaylist;
            // Same reset of startIndex and autoplay that playTrack applies when it hands a
            // playlist to the service.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The adapter may still show the older object, so it is pointed at the adopted one.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(loadedPlaylist);
            }
          }
        }
        else {
          // Either there was no loaded playlist, or it had zero tracks.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }

        // A refresh that was waiting for the service starts track 0 now, and the flag is consumed.
        if (refreshPending) {
          playTrack(0);
          refreshPending = false;
        }
      }

      // Update the shuffle and repeat indicators
      updateShuffleIndicator(getSavedShuffleMode());
      updateRepeatIndicator(getSavedRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName aComponentName) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it to
      // null.
      serviceBound = false;
    }
  };

  /**
   * Connection for AudioCacheService, bound from onStart while cacheBound is false.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      ServiceBinder binder = (ServiceBinder)iBinder;
      cacheService = (AudioCacheService)binder.serviceReference.get();
      cacheBound = true;

      // Make sure we're using the right cache file
      cacheService.selectCache("Audio243300_cache.dat");
      // Each bind starts a new sync task. The task needs activity set before execute, because
      // doInBackground reads the activity's playlist and services through it.
      cacheSyncTask = new CacheStateSyncTask();
      cacheSyncTask.activity = Audio243300.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // cacheService keeps its last reference; only the flag and cacheRequest are reset.
      cacheBound = false;
      cacheRequest = null;
    }
  };

  // Toggles the current time text on and off while playback is paused
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Each tick applies the current flag and then flips it. With blinkVisible false, the first
      // tick hides the text, the next shows it, and so on. A null view skips the tick without
      // flipping the flag.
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
   * Reschedules itself every 1000 ms only while the service reports playing, so it stops by itself
   * after a pause or stop; updateSeekBar posts it again.
   */
  private Runnable seekUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int seekPosition = audioService.getPosition();
          // -1 from getPosition means the service has no position, and the time text shows
          // 0:00.
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
          else {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            // Re-run after 1 second
            seekBar.postDelayed(seekUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the share text for one track. Example: title Song, artist Ann and year 1999 give Song
   * (Ann, 1999); title Song with only album X gives Song (X). A remote item then gets a space and
   * its uri appended. With no title the uri alone is used; with neither, or with a null item, the
   * empty string is used. The result always goes through the listening_to format string.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String trackTitle;
    if (audioItem != null) {
      trackTitle = audioItem.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        String trackArtist = audioItem.artist;
        String trackAlbum = audioItem.album;
        String trackYear = audioItem.year;

        boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
        boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
        boolean haveYear = trackYear != null && trackYear.length() > 0;

        // The parentheses are added only when at least one of artist, album or year is present.
        // The first one present is written without a leading comma.
        if (haveArtist || haveAlbum || haveYear) {
          String extraDescription = trackTitle + " (";
          if (haveArtist) {
            extraDescription += trackArtist;
            if (haveAlbum) {
              extraDescription += ", " + trackAlbum;
            }
            if (haveYear) {
              extraDescription += ", " + trackYear;
            }
          }
          else if (haveAlbum) {
            extraDescription += trackAlbum;
            if (haveYear) {
              extraDescription += ", " + trackYear;
            }
          }
          else if (haveYear) {
            extraDescription += trackYear;
          }
          trackTitle = extraDescription + ")";
        }
        if (audioItem.isRemote()) {
          if (trackTitle.length() > 0) {
            trackTitle += " ";
          }
          trackTitle += audioItem.uri;
        }
      }
      else {
        String uri = audioItem.uri;
        if (uri != null && uri.length() > 0) {
          trackTitle = audioItem.uri;
        }
        else {
          trackTitle = "";
        }
      }
    }
    else {
      trackTitle = "";
    }

    return getString(R.string.listening_to, trackTitle);
  }

  /**
   * Continues a sound-setting request once write-settings access is settled. With storage
   * permission it calls setSoundFor at once and clears the pending values. Without it, it asks for
   * the permission, first through a rationale dialog when the platform says one should be shown,
   * and onRequestPermissionsResult finishes the request.
   */
  private void ensureStoragePermission(int requestCode, int ringtoneType) {
    pendingRequestCode = requestCode;
    pendingRingtoneType = ringtoneType;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // The request stays pending while this dialog is up. OK asks for the permission using
        // pendingRequestCode, so the code returned to onRequestPermissionsResult picks the sound
        // type.
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    String[] permissionList = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                    ActivityCompat.requestPermissions(Audio243300.this, permissionList, pendingRequestCode);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    // Cancel the sound setting request
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // Cancel the sound setting request
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
              }
            });
      }
      else {
        String[] permissionList = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        // No rationale is needed, so the system prompt is shown directly; its result arrives in
        // onRequestPermissionsResult with this request code.
        ActivityCompat.requestPermissions(this, permissionList, requestCode);
      }
    }
    else {
      // Maps the request code to a RingtoneManager type. An unknown code sets nothing, but the
      // pending values are still cleared below.
      switch (requestCode) {
        case REQUEST_RINGTONE:
          setSoundFor(ringtoneType, RingtoneManager.TYPE_RINGTONE);
          break;

        case REQUEST_NOTIFICATION:
          setSoundFor(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case REQUEST_ALARM:
          setSoundFor(ringtoneType, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }

      pendingRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved playlist file, passing maxAge as the
   * MAX_AGE_MILLISECS extra. The answer comes back as a broadcast: PLAYLIST_LOADED replaces the
   * playlist, and PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver expand the playlist from
   * resources instead.
   */
  private void refreshPlaylist(long maxAge) {
    Intent intent = new Intent("com.Velmerel.Velmerel.Audio243300.PlaylistManager.action.LOAD")
        .setClass(this, Audio243300_PlaylistManager.class);
    intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243300_playlist.json");
    intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  // Shows the track's information in a dialog
  void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
    // Cleared first, so onSaveInstanceState no longer records a fetch in progress, and the
    // progress dialog's cancel handler finds no task to cancel.
    infoTask = null;
    pendingInfoItem = null;
    if (this.handler != null) {
      // The UI work is posted through handler, so it runs on the handler's thread whichever thread
      // calls showTrackInfo.
      this.handler.post(new Runnable() {
        @Override
        public void run() {
          // If the progress indicator is running, turn it off now
          removeDialog(3);

          // A null info, or the shared empty instance compared by reference, means there is no
          // stream data. The item title is then used alone, and the stream section is blanked so
          // that onPrepareDialog hides it.
          if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
          }
          else {
            String newline = System.getProperty("line.separator");
            // Example: title Radio One and song Track A give Radio One, a blank line, then Track
            // A. An empty song title leaves just the item title.
            if (shoutcastInfo.getSongTitle().length() > 0) {
              StringBuilder trackTitle = new StringBuilder();
              trackTitle.append(audioItem.title);
              trackTitle.append(newline);
              trackTitle.append(newline);
              trackTitle.append(shoutcastInfo.getSongTitle());
              trackInfoTitle = trackTitle.toString();
            }
            else {
              trackInfoTitle = audioItem.title;
            }

            StringBuilder shoutcastStatusBuilder = new StringBuilder();
            String onlineStatus;
            // Any non-zero online value counts as online.
            if (shoutcastInfo.online != 0) {
              onlineStatus = getString(R.string.metadata_status_online);
            }
            else {
              onlineStatus = getString(R.string.metadata_status_offline);
            }

            // Five lines, each ending in the platform line separator except the last one: the
            // online status, the current and unique listeners, the peak, the maximum, and the
            // bitrate.
            shoutcastStatusBuilder.append(onlineStatus).append(newline);
            shoutcastStatusBuilder.append(getString(R.string.metadata_current_listeners,
                Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)))
                .append(newline);
            shoutcastStatusBuilder.append(getString(R.string.metadata_peak_listeners,
                Integer.valueOf(shoutcastInfo.peakListeners))).append(newline);
            shoutcastStatusBuilder.append(getString(R.string.metadata_max_listeners,
                Integer.valueOf(shoutcastInfo.maxListeners))).append(newline);
            shoutcastStatusBuilder.append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate)));

            trackInfoShoutcast = shoutcastStatusBuilder.toString();
          }

          // Artist, album and year are always blanked here, so onPrepareDialog hides those
          // sections; only the title, the stream status and the item's description can show.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          // A new dialog starts at the top; on recreation, onSaveInstanceState records the live
          // scroll position instead.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // onCreateDialog creates dialog 2 once, and onPrepareDialog refills it from the fields
          // above each time it is shown.
          showDialog(2);

          isNewBadHtml(audioItem.uri);
        }
      });
    }
  }

  /**
   * SEQUENTIAL, and any other value except SHUFFLE, reset the shuffle icon with the dim tint.
   * SHUFFLE keeps the current icon and applies the highlight tint. A missing view skips the
   * update.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode newShuffleMode) {
    ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      switch (newShuffleMode) {
        case SEQUENTIAL:
          shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          shuffleView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to the local playlist, to the service's playlist and to the saved preference.
   * It then updates the indicator and shows a non-empty message as a toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    else {
      servicePlaylist = null;
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service's list is shuffled only when hasSameOrder says its order differs from the
      // local one. With no local playlist, a SHUFFLE request always shuffles it.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
          && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(shuffleMode);

    // Stored by enum name under PLAYLIST_MODE, where getSavedShuffleMode reads it back. commit
    // writes synchronously, so a read right after sees the change.
    SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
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

  /**
   * OFF and unknown values show the plain repeat icon, dimmed. ONE_TRACK switches to the
   * repeat-one icon, and ALL_TRACKS to the plain icon, both with the highlight tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode newRepeatMode) {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      switch (newRepeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Unlike setShuffleMode, the service is told through its own setRepeatMode instead of having its
   * playlist edited. The local playlist, the indicator and the REPEAT_MODE preference follow.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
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

  /**
   * OK and Cancel share one click listener, which tells them apart by the which argument. The
   * cancel listener covers leaving by back or by touching outside, so those exits also reach the
   * caller.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
      DialogInterface.OnCancelListener onCancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener);
    Dialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Shows exactly one of play and pause when both buttons exist. Pause appears only when isPlaying
   * is true and the service holds this playlist, so playback of another list still shows play
   * here. Missing buttons are looked up again on each call.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    // If the audio service is playing the currently-selected playlist, hide the play button;
    // otherwise show it.
    boolean playing = isPlaying && isPlaylistPlaying();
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

  /**
   * Checks the disk for the file path the cache service gives for this uri. It is false when there
   * is no cache service, or when the uri is null or empty. The sync task calls it from its
   * background thread.
   */
  private boolean isCacheFilePresent(String uri) {
    return cacheService != null && uri != null && uri.length() > 0
        && new File(cacheService.getItemFilePath(uri)).exists();
  }

  // A track URL that differs from the last bad HTML page is worth fetching metadata for
  private boolean isNewBadHtml(String uri) {
    // A null uri gives false; while lastBadHtml is null, any non-null uri gives true.
    return uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * Used when canWriteSettings is false. It records the request, asks for confirmation, and on OK
   * opens the system write-settings page for this package. When the user comes back,
   * onActivityResult checks access again and continues with ensureStoragePermission.
   */
  private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
    pendingRequestCode = requestCode;
    pendingRingtoneType = ringtoneType;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            // Write settings permission is granted on a system settings page
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            Uri uri = Uri.parse("package:com.Velmerel.Velmerel");
            intent.setData(uri);
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            // Cancel the sound setting request
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        // Cancel the sound setting request
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    });
  }

  // Lets the audio service follow a newly loaded playlist, keeping its current track
  private void syncServicePlaylist(Playlist loadedPlaylist) {
    // The receiver has already set the playlist field to loadedPlaylist, so isEqualTo compares the
    // service's list with the new one. When they differ but hold the same tracks, the current
    // track is carried over. A list of other tracks returns early, and the service keeps its own
    // list.
    if (audioService != null && loadedPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.validate();
        if (!servicePlaylist.isEqualTo((Object) playlist)) {
          if (!servicePlaylist.isSameAs(loadedPlaylist)) {
            return;
          }

          int trackNumber = servicePlaylist.getCurrentIndex();
          // The service's own index is kept if it still names the service's current item;
          // otherwise the current item is found in the new list by item, then by uri. Example:
          // index 4 still holding the playing item stays 4; index -1 with the playing item at
          // position 2 of the new list gives 2. The new list's index is set only if isValidIndex
          // accepts the result.
          if (trackNumber == -1
              || !AudioItem.areSame(servicePlaylist.getItem(trackNumber), audioService.getCurrentItem())) {
            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null) {
              trackNumber = loadedPlaylist.indexOf(currentTrack);
              if (trackNumber == -1) {
                trackNumber = loadedPlaylist.indexOfUri(currentTrack.uri);
              }
            }
            else {
              trackNumber = -1;
            }
          }

          if (loadedPlaylist.isValidIndex(trackNumber)) {
            loadedPlaylist.setCurrentIndex(trackNumber);
          }
        }
        // In both the equal and the same-tracks cases, the new list takes over the service's
        // playback state before the service receives it.
        loadedPlaylist.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(loadedPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Null or empty messages are ignored.
   */
  private void showToast(String message) {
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
   * A highlight of -1 means there is no swatch color: the toolbar theme's text color is used, and
   * if the theme attribute is missing the previous highlight stays. dimColor starts equal to the
   * highlight and becomes the theme's inactive variant when the attribute exists. Controls and
   * texts get the highlight color; the shuffle and repeat indicators get the dim color until they
   * are retinted.
   */
  private void applyThemeColors(int highlight) {
    if (highlight == -1) {
      int themeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeResourceId != 0) {
        this.highlightColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
      }
    }
    else {
      this.highlightColor = highlight;
    }

    // Dim color is based on the highlight color
    this.dimColor = this.highlightColor;
    int dimmedThemeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (dimmedThemeResourceId != 0) {
      this.dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, dimmedThemeResourceId),
          this.highlightColor);
    }

    // Play / pause colors
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
    }

    // Now playing controls
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.highlightColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.highlightColor);
    }

    // Previous / next images
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
    }

    // Repeat / shuffle buttons
    final ImageView buttonView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (buttonView != null) {
      buttonView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView imageButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageButton != null) {
      imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(this.highlightColor);
    }
  }

  /**
   * requestItemId is a playlist index. A toast refuses the request when external storage is not
   * mounted, there is no playlist, the index gives no item, the item is a live stream, or a
   * ringtone is asked for without a cellular radio. Otherwise SetRingtoneService receives the
   * item, the playlist folder and the RingtoneManager type.
   */
  private void setSoundFor(int requestItemId, int mode) {
    String name = null;

    // Make sure we have external storage (like SD card) to work with.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem selectedAudio = null;

        // Get the selected audio item
        if (playlist.isValidIndex(requestItemId)) {
          selectedAudio = playlist.getItem(requestItemId);
        }

        if (selectedAudio != null) {
          if (selectedAudio.stream.isLive()) {
            // getSoundTypeName throws for any mode other than the three RingtoneManager types,
            // which are the only ones the callers pass.
            name = getSoundTypeName(mode);
            String errorMessage = getString(R.string.unable_to_set_live_stream, name);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
          }
          else if (!hasCellularRadio() && (mode == RingtoneManager.TYPE_RINGTONE)) {
            // Matches onCreateContextMenu, which hides the ringtone entry on a device without a
            // cellular radio; notification and alarm sounds pass this check regardless.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_ITEM", selectedAudio);
            intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_TYPE", mode);
            startService(intent);
          }
        }
        else {
          // Selected audio is null
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        // Playlist is null
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      name = getSoundTypeName(mode);
      String errorMessage = getString(R.string.unable_to_set_no_external_storage, name);
      Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTimeText(String message) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(message);
    }
  }

  /**
   * Sets the playlist's current index. Then, when the adapter has an item at that index and a
   * service exists, it hands the playlist to the service and starts playback with a play intent
   * that carries the index. With no service nothing plays, but the index has still moved.
   */
  private void playTrack(int trackNumber) {
    // Set the current track in the playlist
    if (playlist != null) {
      playlist.setCurrentIndex(trackNumber);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem audioItem = (adapter != null ? (AudioItem)adapter.getItem(trackNumber) : null);

    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", trackNumber);
      startService(intent);

      // Nulling the cached title view makes updateSeekBar reload the service's now-playing text.
      trackTitleView = null;
      // If the service is not bound yet, the play intent is also used to bind; onServiceConnected
      // then refreshes the seek bar.
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updateSeekBar();
      }
    }
  }

  private void setCurrentTimeText(String message) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(message);
    }
  }

  /**
   * Example: the event type lowercased, plus _event, gives audio_event.
   */
  private static String getEventName() {
    return ANALYTICS_EVENT_TYPE.toLowerCase() + "_event";
  }

  /**
   * Gives the localized name used in error toasts; any other mode throws IllegalArgumentException.
   */
  private String getSoundTypeName(int mode) {
    String name;
    switch (mode) {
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
        throw new IllegalArgumentException("Invalid type: " + mode);
    }
    return name;
  }

  /**
   * statusText keeps the latest text even when the view is missing. It is saved with the instance
   * state, and the audio receiver compares it with the no_track string.
   */
  private void setTrackTitle(String message) {
    statusText = message;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(message);
    }
  }

  /**
   * Registers with the manager a playlist built from the key, the saved shuffle and repeat modes
   * and this class name. It then asks the manager to expand the track resources into the playlist
   * file and to save it. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
   * status stops it.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.Velmerel.Velmerel.Audio243300.PlaylistManager.action.EXPAND")
        .setClass(getApplicationContext(), Audio243300_PlaylistManager.class);

    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.key = "Audio243300/playlist_723709_591227_243300";
    playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistBuilder.shuffleMode = getSavedShuffleMode();
    playlistBuilder.repeatMode = getSavedRepeatMode();
    playlistBuilder.className = getClass().getName();
    Audio243300_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

    intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio243300_track_files);
    intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio243300_track_titles);
    intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio243300_track_descriptions);
    intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio243300_track_types);
    intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243300_playlist.json");
    intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on first use, and afterwards only swaps the playlist into it. It then
   * scrolls to the row saved by saveScrollPosition, 0 by default, and, if a refresh is pending,
   * may start track 0.
   */
  void setupRecyclerAdapter() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        // No adapter has been set, so set it
        PlaylistAdapter adapter = new PlaylistAdapter(Audio243300.this, Audio243300.this, Audio243300.this,
            playlist, R.layout.audio_list_row_audio243300);
        recyclerView.setAdapter(adapter);
      }
      else {
        // The adapter already exists, swap in the playlist
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      // Restore the saved scroll position of the list
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        // getPreferences is the activity's own preference file, separate from the PREFERENCES_NAME
        // file that holds the modes.
        int scrollListIndex = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(scrollListIndex);
        }
      }

      if (refreshPending && playlist != null && audioService != null) {
        boolean queuedPlaylistMatches = playlist.isSameAs(audioService.getPlaylist());
        // && binds tighter than ||, so track 0 starts when the service is stopped, or when it is
        // paused on a list of other tracks. A paused service already on these tracks is left
        // paused. The pending flag is cleared either way.
        if (audioService.isStopped() || audioService.isPaused() && !queuedPlaylistMatches) {
          playTrack(0);
        }

        refreshPending = false;
      }
    }
  }

  /**
   * Reads REPEAT_MODE with OFF as the default. valueOf throws on an unknown stored name and never
   * returns null, so the fallback chain of playlist, then service, then OFF runs only when
   * getSharedPreferences returns null.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

    Playlist.RepeatMode repeatMode = null;
    if (preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
          Playlist.RepeatMode.OFF.name()));
    }

    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  /**
   * Same lookup as getSavedRepeatMode, for PLAYLIST_MODE, with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

    Playlist.ShuffleMode shuffleMode = null;
    if (preferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
   * player state and current index. It runs in onPause and before a refresh, so
   * setupRecyclerAdapter can scroll back after the playlist is replaced.
   */
  private void saveScrollPosition() {
    if (this.layoutManager != null) {
      int trackIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (trackIndex == RecyclerView.NO_POSITION) {
        trackIndex = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", trackIndex);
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
   * True whenever the service holds a list with the same tracks, whatever its playback state; the
   * other methods use it to test that the service is working on this screen's list.
   */
  private boolean isPlaylistPlaying() {
    return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Before API 23 there is no runtime check here, and this returns true.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }

    return canWrite;
  }

  // Keeps the current time text steady and visible
  private void stopBlinking() {
    if (blinkTask != null && currentTimeView != null) {
      blinkTask.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Without a TelephonyManager the device counts as having a radio; otherwise a phone type of NONE
   * means it has none.
   */
  private boolean hasCellularRadio() {
    boolean hasCellularRadio = true;
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      hasCellularRadio = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    return hasCellularRadio;
  }

  /*
   * Starts a refresh animation that will run until stopRefreshAnimation is called
   */
  private void startRefreshAnimation() {
    // Before onCreateOptionsMenu has found the refresh item, the request is only remembered;
    // onCreateOptionsMenu replays it.
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      pendingRefreshAnimation = false;
    }
    else {
      pendingRefreshAnimation = true;
    }
  }

  /*
   * Stops a refresh animation if one was running. This is a no-op otherwise
   */
  void stopRefreshAnimation() {
    // Also clears a remembered request, so a later menu creation does not start the animation.
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    pendingRefreshAnimation = false;
  }

  /**
   * Used on Stopped broadcasts; it looks the seek bar up again if onStop dropped it.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /*
   * Updates the seek bar and related UI elements when the state of the audio
   * service changes.
   */
  private void updateSeekBar() {
    // Always looks the seek bar up again, because onStop sets the field to null. The bar stays
    // disabled unless the service holds this playlist. If it does, the bar takes the duration as
    // its maximum, shows the position and total time, loads the title only if the title view was
    // dropped, and starts seekUpdater while playing. It then attaches the drag listener and sets
    // the play and pause buttons.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlaylistPlaying()) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());

          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int seekPosition = audioService.getPosition();
          // A value of -1 from getPosition or getDuration shows 0:00 instead of a formatted time.
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          // Show the track duration
          int totalTime = audioService.getDuration();
          if (totalTime != -1) {
            setTotalTimeText(TimeFormatter.format(totalTime));
          }
          else {
            setTotalTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            // Update after 1 second
            seekBar.postDelayed(seekUpdater, 1000L);
          }
        }
        else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags act here. The service seeks only when it holds this playlist, but
            // the time text follows the thumb either way.
            if (fromUser && audioService != null) {
              if (isPlaylistPlaying()) {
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

        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * The manager reads the playlist from its static current slot, so that slot must be set before
   * the SAVE intent is sent.
   */
  private void savePlaylistFile() {
    Intent intent = new Intent("com.Velmerel.Velmerel.Audio243300.PlaylistManager.action.SAVE")
        .setClass(this, Audio243300_PlaylistManager.class);
    intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243300_playlist.json");
    Audio243300_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // Flashes the current time text while playback is paused
  private void startBlinking() {
    if (blinkTask != null) {
      blinkTask.start();
    }
  }

  @Override
  public final void onItemClick(int trackNumber) {
    // Negative positions are ignored.
    if (trackNumber >= 0) {
      playTrack(trackNumber);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public final void onCreateContextMenu(ContextMenu menu, int trackNumber) {
    // Each entry's group id names the action, and its item id carries the track index;
    // onContextItemSelected reads both. Nothing is added for an index outside the playlist.
    if (playlist != null && playlist.isValidIndex(trackNumber)) {
      AudioItem selectedAudio = playlist.getItem(trackNumber);
      if (selectedAudio != null) {
        menu.setHeaderTitle(selectedAudio.title);
        // Track info is offered only when the item exists; otherwise the header falls back to a
        // generic title.
        menu.add(6, trackNumber, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneMenuEnabled && hasCellularRadio()) {
        menu.add(1, trackNumber, Menu.NONE, R.string.audio_context_menu_ringtone);
      }

      if (notificationMenuEnabled) {
        menu.add(2, trackNumber, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }

      if (alarmMenuEnabled) {
        menu.add(3, trackNumber, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }

      if (shareMenuEnabled) {
        menu.add(4, trackNumber, Menu.NONE, R.string.audio_context_menu_share);
      }

      // Downloads apply to remote tracks that are not live streams.
      if (selectedAudio != null && selectedAudio.isCacheable() && !selectedAudio.stream.isLive()) {
        // Group 12 downloads the cached copy, group 13 cancels the download, and group 19 deletes
        // the copy.
        menu.add(12, trackNumber, Menu.NONE, R.string.audio_context_menu_download);
        menu.add(13, trackNumber, Menu.NONE, R.string.audio_context_menu_cancel_download);
        menu.add(19, trackNumber, Menu.NONE, R.string.audio_context_menu_delete);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    String result = getString(R.string.Audio243300_activity_title);
    return result;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return ANALYTICS_EVENT_TYPE;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The class names of the parent screens come from a shared resource array.
    String[] result = getResources().getStringArray(R.array.activity_000_classes);
    return result;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only the write-settings screen is handled here. If access was granted and a request is still
    // pending, the storage step runs next; if access was not granted, the request is dropped.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
          ensureStoragePermission(pendingRequestCode, pendingRingtoneType);
        }
      }
      else {
        // Can't write settings, so cancel the sound setting request
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    // Play hands the playlist to the service and starts the current index, or 0 without a
    // playlist. Pause and stop send their intents whatever list is loaded. Previous and next go to
    // the service only when it holds this playlist.
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX",
              (playlist != null ? playlist.getCurrentIndex() : 0));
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
        // isPlaylistPlaying keeps these buttons from skipping tracks in another playlist that the
        // service holds.
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else {
          // Move the current index only, without playing
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            // Playlist is null
            Toast.makeText(Audio243300.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next) {
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else {
          // Move the current index only, without playing
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            // Playlist is null
            Toast.makeText(Audio243300.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // The toggle reads the saved preference, not the playlist field, so it flips whatever mode
        // was last persisted.
        Playlist.ShuffleMode currentShuffleMode = getSavedShuffleMode();
        if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode currentRepeatMode = getSavedRepeatMode();
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; each step shows its own toast.
        switch (currentRepeatMode) {
          case OFF:
            // Change to repeat current song
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            // Change to repeat all songs
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            // Change to repeat off
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;

          default:
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // An item id of -1 goes straight to the superclass. Otherwise the group id picks the action
    // and the item id is the track index. Each listed group reports handled even when its checks
    // let nothing happen, and unknown groups return the superclass result.
    int itemId = item.getItemId();
    boolean handled;
    if (itemId != -1) {
      switch (item.getGroupId()) {
        case 1:
          if (ringtoneMenuEnabled) {
            // With settings access, the storage step runs and break skips the request below;
            // without it, the confirm dialog for the settings page starts the chain.
            if (canWriteSettings()) {
              ensureStoragePermission(REQUEST_RINGTONE, itemId);
              break;
            }
            requestWriteSettingsPermission(REQUEST_RINGTONE, itemId);
          }
          break;

        case 2:
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermission(REQUEST_NOTIFICATION, itemId);
              break;
            }
            requestWriteSettingsPermission(REQUEST_NOTIFICATION, itemId);
          }
          break;

        case 3:
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermission(REQUEST_ALARM, itemId);
              break;
            }
            requestWriteSettingsPermission(REQUEST_ALARM, itemId);
          }
          break;

        case 4:
          if (shareMenuEnabled) {
            Intent shareIntent;
            if (playlist != null) {
              // Share builds its text from the selected track. The fallback uses the listening_to
              // string with the value that ColorResolver.resolve returns for accentColor.
              AudioItem selectedAudio = playlist.getItem(itemId);
              if (selectedAudio != null) {
                String shareText = buildNowPlayingText(selectedAudio);
                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to, ColorResolver.resolve(this, accentColor));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                shareIntent = null;
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              shareIntent = null;
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;

        case 6:
          if (playlist != null) {
            AudioItem selectedAudio = playlist.getItem(itemId);
            if (selectedAudio != null) {
              selectedAudio.stream.isLive();
              // pendingInfoItem carries the track to onPrepareDialog, which starts the fetch when
              // dialog 3 is shown.
              pendingInfoItem = selectedAudio;
              showDialog(3);
            }
          }
          break;

        case 11:
          if (playlist != null) {
            AudioItem selectedAudio = playlist.getItem(itemId);
            // Group 11 downloads with autoplay. It goes through the bound cache service when there
            // is one; otherwise an intent starts AudioCacheService with the same uri and AUTOPLAY
            // set to true.
            if (selectedAudio != null && selectedAudio.isCacheable() && !selectedAudio.stream.isLive()) {
              if (cacheService != null) {
                cacheService.downloadItem(selectedAudio.uri, false, true);
              }
              else {
                Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", selectedAudio.uri);
                intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", true);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;

        case 12:
          if (playlist != null) {
            AudioItem selectedAudio = playlist.getItem(itemId);
            if (selectedAudio != null && selectedAudio.isCacheable() && !selectedAudio.stream.isLive()) {
              if (cacheService != null) {
                // Group 12 differs from group 11 only in asking for no autoplay; break skips the
                // intent once the bound service has taken the request.
                cacheService.downloadItem(selectedAudio.uri, false, false);
                break;
              }
              Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", selectedAudio.uri);
              intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
          break;

        case 13:
          // Cancelling needs the bound cache service; without it, nothing happens.
          if (playlist != null && cacheService != null) {
            AudioItem selectedAudio = playlist.getItem(itemId);
            if (selectedAudio != null) {
              cacheService.cancelDownload(selectedAudio.uri);
            }
          }
          break;

        case 14:
          // Groups 14 and 15 both play the track at the item id.
          playTrack(itemId);
          getEventName();
          getActivityTitleForAnalytics();
          break;

        case 15:
          playTrack(itemId);
          getEventName();
          getActivityTitleForAnalytics();
          break;

        case 16:
          // Pause and stop act only when the service holds this playlist and the row is its
          // current track, so this menu cannot pause another list's playback.
          if (audioService != null && playlist != null
              && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;

        case 17:
          if (audioService != null && playlist != null
              && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;

        case 18:
          if (audioService != null && playlist != null) {
            boolean changed;
            // Group 18: for the current track of this playlist, the service seeks to 0. In either
            // case, when a cache service exists, the item's cached size is set to 0. The rows are
            // redrawn only if something changed.
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setItemSize(playlist.getUri(itemId), 0);
              }
              changed = true;
            }
            else if (cacheService != null) {
              cacheService.setItemSize(playlist.getUri(itemId), 0);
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
          break;

        case 19:
          if (playlist != null) {
            AudioItem selectedAudio = playlist.getItem(itemId);
            if (selectedAudio != null) {
              // Group 19 deletes through the bound service, or sends a DELETE intent to
              // AudioCacheService when none is bound.
              if (cacheService != null) {
                cacheService.deleteItem(selectedAudio.uri);
                break;
              }
              Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", selectedAudio.uri);
              startService(intent);
            }
          }
          break;

        default:
          // Returns here, so unknown groups skip the handled flag below.
          return super.onContextItemSelected(item);
      }
      handled = true;
    }
    else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The order matters. The controls stub is inflated before the buttons are looked up, and the
    // recycler exists before setupRecyclerAdapter can run. Saved state is read before the playlist
    // source is chosen, because the track-info state changes the max age.
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio243300_activity_title);

    // Inflate the portion of the UI used for the play / pause / seek controls
    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    if (viewStub != null) {
      // NO_ID keeps the inflated layout's own id; if inflation returns nothing, the stub is
      // hidden.
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(ViewStub.NO_ID);
      View view = viewStub.inflate();
      if (view == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // Set up the adapter for the file list
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Tells RecyclerView that its own size does not depend on the adapter's contents.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1) {
      accentColor = ColorResolver.resolve(this);
    }

    boolean gettingTrackInfo;

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // True when a fetch was pending or the dialog was showing before recreation; it is used only
      // to pick the max age below.
      gettingTrackInfo = pendingInfoItem != null ? true : showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Restore the previously-used status text
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      pendingRefreshAnimation = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      gettingTrackInfo = false;
    }

    this.refreshPending = false;

    // If the manager is not already loading, expandable resources start a file load that answers
    // by broadcast, and plain resources build the playlist directly and fill the list. If a load
    // is running, its broadcast arrives later. Only a fresh start recomputes the flags, since a
    // recreation restored them from the bundle.
    if (!Audio243300_PlaylistManager.isLoading(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio243300_track_types,
          R.array.Audio243300_track_files);
      if (this.playlistExpandable) {
        needRefreshAction = true;

        // 86400000 ms is 24 hours; when track info was showing or being fetched, 0 is passed
        // instead.
        long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
        refreshPlaylist(maxAge);
      }
      else {
        // Load everything from resources
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio243300/playlist_723709_591227_243300";
        Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this,
            R.array.Audio243300_track_files,
            R.array.Audio243300_track_titles,
            R.array.Audio243300_track_descriptions,
            R.array.Audio243300_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getSavedShuffleMode();
        resourceBuilder.repeatMode = getSavedRepeatMode();
        resourceBuilder.className = getClass().getName();
        // Built synchronously, so the adapter can be set up at once.
        playlist = resourceBuilder.build();

        setupRecyclerAdapter();
      }
    }
    else {
      if (savedInstanceState == null) {
        // needRefreshAction and playlistExpandable receive the same value.
        needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio243300_track_types,
            R.array.Audio243300_track_files);
      }

      // If an expansion is in progress, show the progress animation again
      if (Audio243300_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    setVolumeControlStream(VOLUME_CONTROL_MEDIA);
    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.load(this, contentAdLayout);

    // Get the current display rotation
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      // Stored in displayRotation; it stays -1 when no display is returned.
      displayRotation = display.getRotation();
    }

    // -1 means the colors are derived from the toolbar theme; onToolbarSwatchReady may apply a
    // swatch color later.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    // Dialog 2 keeps its inflated view in trackInfoView, so onPrepareDialog and
    // onSaveInstanceState can reach its fields and its scroll view.
    if (id == 2) {
      // Create the track info dialog
      LayoutInflater inflater = LayoutInflater.from(this);
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.audio_context_menu_track_info)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // OK and cancel both clear the flag, so the dialog is not refilled after the next
              // recreation.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          });
      dialog = builder.create();
    }
    else if (id == 3) {
      // Create the fetch-in-progress dialog
      ProgressDialog progress = new ProgressDialog(this);
      dialog = progress;
      progress.setMessage(getString(R.string.getting_track_info));
      progress.setIndeterminate(true);
      progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // Cancelling the progress dialog cancels the fetch, forgets the pending item and removes
          // the dialog, so showDialog builds it anew next time. With no task running, nothing
          // happens.
          if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
            pendingInfoItem = null;
            removeDialog(3);
          }
        }
      });
    }
    else {
      dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // When sharing is on, the share item is forced into the toolbar with its icon; otherwise it is
    // removed.
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when needRefreshAction is set, and a refresh started before
    // the menu existed is replayed now.
    if (needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (pendingRefreshAnimation) {
        startRefreshAnimation();
      }
    }
    else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return (super.onCreateOptionsMenu(inflater, menu, false));
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Get rid of the track info task
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }

    pendingInfoItem = null;

    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int itemId = item.getItemId();

    // Share prefers the service's now-playing text, unless it is the no_track string, plus the uri
    // of a remote current item. With no service track, it uses the playlist's current item.
    // Example: now playing Song, with a remote item at uri U, gives the listening_to text for
    // Song, a space, then U.
    if (itemId == R.id.share) {
      // Share what's now playing if there's something, otherwise share the fact that you listen
      String shareText = "";

      if (audioService != null && audioService.hasTrack()) {
        String nowPlaying = audioService.getNowPlayingText();
        if (nowPlaying != null && nowPlaying.length() > 0 &&
            !nowPlaying.equals(getString(R.string.no_track))) {
          shareText = getString(R.string.listening_to, nowPlaying);
        }

        AudioItem playingAudioItem = audioService.getCurrentItem();
        if (playingAudioItem != null && playingAudioItem.isRemote()) {
          if (shareText.length() > 0) {
            shareText += " ";
          }
          shareText += playingAudioItem.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1) {
        shareText = buildNowPlayingText(playlist.getCurrentItem());
      }

      if (shareText.length() == 0) {
        shareText = getString(R.string.listening_to, ColorResolver.resolve(this, accentColor));
      }

      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(shareIntent);

      handled = true;
    }
    else if (itemId == R.id.stop) {
      // Stop the audio
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, Audio243300.this,
            audioService.getClass());
        startService(intent);
      }
      handled = true;
    }
    else if (itemId == R.id.refresh) {
      saveScrollPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
    }
    else if (itemId == R.id.shuffle_mode_on) {
      // The shuffle entries leave handled false, so after the mode is set the superclass also
      // receives the item.
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    }
    else if (itemId == R.id.shuffle_mode_off) {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    }
    else if (itemId == R.id.repeat_mode_off) {
      // Change to repeat off
      if (playlist != null) {
        // Repeat entries act only when a playlist exists; otherwise the superclass receives the
        // item.
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
    }
    else if (itemId == R.id.repeat_mode_single) {
      // Change to repeat current song
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
    }
    else if (itemId == R.id.repeat_mode_all) {
      // Change to repeat all songs
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
    }
    else if (itemId == R.id.goto_current_track) {
      // This entry always shows the no_current_track toast.
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
    }

    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The scroll row, the player state and the current index are saved each time the activity
    // leaves the foreground.
    saveScrollPosition();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 is filled from the saved fields, but only when showingTrackInfo is set and the view
    // from onCreateDialog exists; dialog 3 starts the fetch for pendingInfoItem.
    if (id == 2) {
      // Showing track info, insert text from saved attributes
      if (showingTrackInfo && trackInfoView != null) {
        View view;
        TextView textView;

        // The title is always displayed
        textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            textView.setText(trackInfoTitle);
          }
          else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }

        // These show or hide themselves based on whether their strings are non-empty
        view = trackInfoView.findViewById(R.id.artist_heading);
        // Artist, album, year, stream status and description each toggle a heading, a divider line
        // and a text together. All three are shown, with the text, when the string is non-empty,
        // and set to GONE otherwise.
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (view != null) {
            view.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (view != null) {
            view.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        view = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (view != null) {
            view.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (view != null) {
            view.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        view = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (view != null) {
            view.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (view != null) {
            view.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        view = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (view != null) {
            view.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (view != null) {
            view.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        view = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (view != null) {
            view.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // The scroll is posted, so it runs after the view has processed the new text.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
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
          if (view != null) {
            view.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3) {
      // Getting track info, set up the metadata reader and launch the task
      final AudioItem audioItem = pendingInfoItem;
      // Live streams fetch stream metadata, assets read from an asset file descriptor, and
      // anything else is read as a file. Each path ends in showTrackInfo or in removing the
      // progress dialog.
      if (audioItem != null) {
        // A live stream whose uri equals lastBadHtml skips the fetch and opens the dialog with
        // empty stream info.
        if (audioItem.stream.isLive()) {
          if (isNewBadHtml(audioItem.uri)) {
            // The task is kept in infoTask, so cancelling the progress dialog, or onDestroy, can
            // stop it.
            pendingInfoItem = audioItem;
            MetadataFetchTask.LoadListener loadListener = new ShoutcastLoadListener(this, audioItem);
            MetadataFetchTask newTask = new MetadataFetchTask(loadListener);
            infoTask = newTask;
            newTask.execute(new String[]{audioItem.uri});
          }
          else {
            showTrackInfo(audioItem, ShoutcastInfo.empty());
          }
        }
        else {
          pendingInfoItem = audioItem;
          TrackInfoListener loadListener = new TrackInfoReadyListener(this, audioItem);

          if (audioItem.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(loadListener);
            infoTask = assetTask;
            try {
              String fileName = audioItem.uri;
              String folder = playlist != null ? playlist.folder : null;
              // Folder "sounds" with uri "a.mp3" gives "sounds/a.mp3". A null or empty folder uses
              // the uri alone.
              String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            }
            catch (IOException e) {
              // When opening the asset fails, the fetch state is cleared and TrackInfoFallbackTask
              // is posted instead.
              e.printStackTrace();
              infoTask = null;
              pendingInfoItem = null;
              if (handler != null) {
                handler.post(new TrackInfoFallbackTask(this, audioItem));
              }
            }
          }
          else {
            FileInfoTask fileTask = new FileInfoTask(loadListener);
            infoTask = fileTask;
            fileTask.execute(new String[]{audioItem.uri});
          }
        }
      }
      else if (handler != null) {
        // With no pending item, TrackInfoErrorTask is posted.
        handler.post(new TrackInfoErrorTask(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The radio items are checked from the saved preferences each time the menu opens, so they
    // match changes made with the indicator buttons.
    MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeMenuItem != null) {
      SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
      if (shuffleModeMenu != null) {
        // Get the current state and use it to select radio button
        boolean isSequential = (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
        MenuItem shuffleModeSelected =
            shuffleModeMenu.findItem(isSequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleModeSelected != null) {
          shuffleModeSelected.setChecked(true);
        }
      }
    }

    MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeMenuItem != null) {
      SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
      if (repeatModeMenu != null) {
        // Get the current state and use it to select radio button
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        int repeatModeResourceId;

        switch (repeatMode) {
          case OFF:
            repeatModeResourceId = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            repeatModeResourceId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            repeatModeResourceId = R.id.repeat_mode_all;
            break;

          default:
            repeatModeResourceId = R.id.repeat_mode_off;
            break;
        }

        MenuItem repeatModeSelected = repeatModeMenu.findItem(repeatModeResourceId);
        if (repeatModeSelected != null) {
          repeatModeSelected.setChecked(true);
        }
      }
    }

    return (super.onPrepareOptionsMenu(menu));
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // An empty result array, which the platform can deliver when the prompt is interrupted, does
    // nothing, and so does a denial. The pending values are cleared in every case.
    switch (requestCode) {
      case REQUEST_RINGTONE:
        if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setSoundFor(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case REQUEST_NOTIFICATION:
        if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setSoundFor(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case REQUEST_ALARM:
        if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setSoundFor(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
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
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists refresh on restart. An EXPANDED status expands again from
    // resources, and a SAVED status reloads the file with the 24-hour max age.
    if (this.playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Audio243300_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        refreshPlaylist(86400000L);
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

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The keys mirror those read back in onCreate. The pending item is written only when it is
    // non-null, so when it is absent onCreate restores null.
    if (pendingInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingInfoItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // Save the scroll position
    if (showingTrackInfo && trackInfoView != null) {
      // The scroll position is taken from the live dialog view, not from the field, so a scrolled
      // description reopens where it was.
      View save = trackInfoView.findViewById(R.id.scrollview);
      if (save != null) {
        trackInfoScrollY = save.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    // The current track info's attributes
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", this.pendingRefreshAnimation);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    // Each step below is guarded, so repeated starts do not bind or register twice; onStop undoes
    // them.
    super.onStart();

    // Check whether we're streaming audio or downloading it
    playerType = PodcastPreferences.getPlayerType(this);

    // Bind with the service if it's not already bound
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent intent = new Intent("com.Velmerel.Velmerel.audio.action.START", null, this,
          AudioService.class);
      // Player type extra 0 is the same value onClick sends with play.
      intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent("com.Velmerel.Velmerel.AudioCache.action.START", null, this,
          AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioReceiver == null) {
      // Each receiver is created only when its field is null, and onStop nulls each one after
      // unregistering it.
      IntentFilter playerStatusFilter = new IntentFilter("com.Velmerel.Velmerel.broadcast.STATE_CHANGED");
      playerStatusFilter.addAction("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED");
      playerStatusFilter.addAction("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED");
      playerStatusFilter.addAction("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED");
      playerStatusFilter.addAction("com.Velmerel.Velmerel.broadcast.ERROR");
      playerStatusFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, playerStatusFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter ringtoneStatusFilter = new IntentFilter(
          "com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET");
      ringtoneStatusFilter.addAction("com.Velmerel.Velmerel.SetRingtoneService.ERROR");
      ringtoneStatusFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, ringtoneStatusFilter);
      }
    }

    if (this.playlistReceiver == null) {
      IntentFilter playlistStatusFilter = new IntentFilter(
          "com.Velmerel.Velmerel.Audio243300.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistStatusFilter.addAction("com.Velmerel.Velmerel.Audio243300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistStatusFilter.addAction("com.Velmerel.Velmerel.Audio243300.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistStatusFilter.addAction("com.Velmerel.Velmerel.Audio243300.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistStatusFilter.addAction("com.Velmerel.Velmerel.Audio243300.PlaylistManager.broadcast.ERROR");
      playlistStatusFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(this.playlistReceiver, playlistStatusFilter);
      }
    }

    // Refreshes the seek bar from whatever audioService currently references; onServiceConnected
    // refreshes it again once the bind completes.
    updateSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Saves an expandable playlist on stop, unless the manager is already saving.
    if (playlistExpandable && !Audio243300_PlaylistManager.isSaving(this)) {
      savePlaylistFile();
    }

    if (cacheSyncTask != null) {
      // Cancelling lets the background loop stop at its next isCancelled check, and AsyncTask then
      // skips onPostExecute.
      cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    // Clearing serviceBindRequested lets the next onStart bind again.
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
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

    // Unlike stopBlinking, this stops the timer even when the time view was never found.
    if (blinkTask != null) {
      blinkTask.stop();
      if (currentTimeView != null) {
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }

    // Dropped, so the next updateSeekBar and setTrackTitle calls look the views up again.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int primarySwatchColor, int secondarySwatchColor) {
    // -1 means there is no primary swatch, and the background stays as it is. The secondary swatch
    // goes to applyThemeColors, where -1 falls back to the theme.
    if (primarySwatchColor != -1) {
      this.toolbarColor = primarySwatchColor;
      LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControlsLayout != null) {
        musicControlsLayout.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(secondarySwatchColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /*
   * Broadcast Receiver for "SetRingtoneService" service messages
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.Velmerel.Velmerel.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /*
   * Broadcast Receiver for "PlaylistManager" service messages
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // LOADED and EXPANDED both install the manager's current playlist. They keep the saved
      // shuffle and repeat modes rather than the ones the list carries, sync the service, and
      // rebuild the list and the indicators. updateService is decided before the playlist field is
      // replaced, by comparing the service's list with the old playlist.
      boolean updateService = true;
      String action = intent.getAction();
      if ("com.Velmerel.Velmerel.Audio243300.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // The audio service follows the loaded playlist unless it is using a different one
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          // False when there is no service, so the later setPlaylist call never runs on a null
          // audioService.
          updateService = false;
        }

        Playlist.RepeatMode oldRepeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode oldShuffleMode = getSavedShuffleMode();

        Playlist loadedPlaylist = Audio243300_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldShuffleMode;

          syncServicePlaylist(playlist);
          setupRecyclerAdapter();

          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());

          // Only the loaded case writes the file back here; the expand intent sent by
          // expandPlaylist already asks the manager to save.
          savePlaylistFile();

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updateSeekBar();
          // A paused service on this list starts the blinking time again after the reload.
          if (audioService != null && isPlaylistPlaying()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      }
      else if ("com.Velmerel.Velmerel.Audio243300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // No saved file could be loaded, so the playlist is expanded from resources.
        expandPlaylist();
      }
      else if ("com.Velmerel.Velmerel.Audio243300.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          updateService = false;
        }

        Playlist.RepeatMode oldRepeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode oldShuffleMode = getSavedShuffleMode();

        Playlist expandedPlaylist = Audio243300_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldShuffleMode;

          syncServicePlaylist(playlist);
          setupRecyclerAdapter();

          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // The animation stops even when the manager returned no playlist.
        stopRefreshAnimation();
      }
      else if (!"com.Velmerel.Velmerel.Audio243300.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)
          && "com.Velmerel.Velmerel.Audio243300.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra is an enum name, and valueOf throws on an unknown one. Only
        // ERROR_EXPANDING is acted on, by stopping the refresh animation.
        String status = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus state = PlaylistStatus.valueOf(status);
          switch (state) {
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

  /*
   * Broadcast Receiver for "CacheService" service messages
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /*
   * Broadcast Receiver for "AudioService" service messages
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every broadcast is ignored unless the service holds this playlist, so events from another
      // list's playback leave this screen unchanged.
      if (isPlaylistPlaying()) {
        if ("com.Velmerel.Velmerel.broadcast.STATE_CHANGED".equals(action)) {
          String status = intent.getStringExtra("com.Velmerel.Velmerel.extra.STATE");
          intent.getIntExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);

          // A broadcast with a missing or unknown state name is ignored.
          AudioService.PlaybackState newState = AudioService.PlaybackState.of(status);
          if (newState == null) {
            return;
          }
          // Preparing shows the new title, the pause button and a zeroed seek bar. Stopped resets
          // the bar and shows play. Playing starts the seek updates again. Paused shows play and
          // starts the blink.
          switch (newState) {
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              stopBlinking();

              // Zero out the seekbar
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;

            case Stopped:
              resetSeekBar();
              updatePlayPauseButtons(false);
              stopBlinking();

              // After a stop, the title is blanked unless it already reads no_track.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;

            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);
              stopBlinking();
              break;

            case Paused:
              updatePlayPauseButtons(false);

              // When paused, flash the current time
              startBlinking();
              break;

            default:
              break;
          }

          // The rows are redrawn after any known state, so each row can show the new playback
          // state.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            // A missing position extra counts as 0.
            int position = intent.getIntExtra("com.Velmerel.Velmerel.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        }
        else if ("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String metadata = intent.getStringExtra("com.Velmerel.Velmerel.extra.NOW_PLAYING_TEXT");
          // Missing or empty text shows no_track. Non-empty text is blanked while the service is
          // stopped and the title is not no_track, so a stopped player keeps an empty title.
          if (metadata != null && metadata.length() != 0) {
            if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
              metadata = "";
            }
          }
          else {
            metadata = getString(R.string.no_track);
          }

          setTrackTitle(metadata);
        }
        else if (!"com.Velmerel.Velmerel.broadcast.TRACK_CHANGED".equals(action)
            && "com.Velmerel.Velmerel.broadcast.ERROR".equals(action)) {
          // ERROR shows its message, when present, as the title.
          String errorMessage = intent.getStringExtra("com.Velmerel.Velmerel.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  /**
   * Reconciles cache entries with the disk and with playback in the background, then redraws the
   * list if any entry changed. doInBackground reads the activity's playlist and services through
   * activity, which must be set before execute. isCancelled is checked before each item.
   */
  final class CacheStateSyncTask extends AsyncTask {
    Audio243300 activity;

    @Override
    protected final Object doInBackground(Object[] unused) {
      boolean changed;

      if (activity.playlist != null && activity.cacheService != null) {
        // Read once per run; when it is false, queued entries stay queued.
        final boolean downloadQueuedFiles = NetworkState.isDownloadAllowed();

        if (activity.audioService != null) {
          // We have an active audio service, so there can be a current track
          boolean currentItemIsValid = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // If the service holds another playlist, none of these tracks is current, and each track
          // is compared against AudioItem.empty() instead.
          AudioItem currentTrack = currentItemIsValid ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int itemCount = activity.playlist.size();
          changed = false;
          for (int i = 0; i < itemCount && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              boolean isCurrent = track.isSameAs(currentTrack);

              // Only tracks the cache knows are checked for a missing file, a queued download, or
              // a PLAYING or STREAMING state that no longer applies.
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // Clear the available flag of cached files that are gone
                if (cacheItem.available && !activity.isCacheFilePresent(uri)) {
                  // An entry stops being available when its file is gone from disk.
                  activity.cacheService.setItemAvailable(uri, false);
                  changed = true;
                }

                CacheItem.CacheState cacheState = cacheItem.state;
                if (downloadQueuedFiles && cacheState == CacheItem.CacheState.QUEUED) {
                  if (track.isCacheable() && !track.stream.isLive()) {
                    activity.cacheService.downloadItem(track.uri, false, false);
                  }
                }
                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                    && (!currentItemIsValid || !isCurrent)) {
                  // A track marked as playing or streaming that is no longer current goes back to
                  // STOPPED.
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The current track's entry follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused. A stopped service leaves the entry as it is.
              if (currentItemIsValid && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // Without an audio service only the available flags can be checked
          int itemCount = activity.playlist.size();
          // Without a service, only the available flag can be corrected.
          changed = false;
          for (int i = 0; i < itemCount && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).available
                  && !activity.isCacheFilePresent(uri)) {
                activity.cacheService.setItemAvailable(uri, false);
                changed = true;
              }
            }
          }
        }
      }
      else {
        if (activity.playlist != null) {
          AudioCacheService service = activity.cacheService;
        }
        changed = false;
      }

      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // No redraw happens after cancellation or when nothing changed.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
