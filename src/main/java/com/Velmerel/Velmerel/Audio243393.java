/*
 * Shows a playlist of audio tracks in a RecyclerView with transport controls (play, pause,
 * previous, next, shuffle, repeat and a seek bar), and drives a bound audio service by sending it
 * start-service intents and reflecting its broadcasts back into the views. The playlist is either
 * built directly from resource arrays or loaded and expanded by the playlist manager service,
 * whose broadcasts replace the shared playlist field and re-sync the audio service. Binding the
 * cache service starts a background CacheStatusTask that reconciles cached files and playback
 * state with the list. onStart binds both services and registers three receivers, and onStop
 * undoes each of these and saves the playlist. Row context menus set system sounds after
 * permission checks, share a track, show track info through managed dialogs 2 and 3, and download
 * or delete cached copies, while shuffle and repeat choices persist in shared preferences.
 */
package com.Velmerel.Velmerel;

import android.Manifest;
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
 * Acts as the click listener for the control buttons, the item-click listener for list rows and
 * the context-menu builder for rows, so one instance owns the UI state that all of these callbacks
 * share.
 */
public class Audio243393 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

   /**
    * Holds the track list; its adapter is the PlaylistAdapter created in refreshList, and several
    * methods cast getAdapter() to that type or call notifyDataSetChanged on it after changing
    * playlist or cache state.
    */
   protected RecyclerView recyclerView;
   /**
    * Vertical layout manager whose first fully visible position is saved under "listIndex" by
    * saveScrollState and restored by refreshList.
    */
   protected LinearLayoutManager layoutManager;

   /**
    * Background pass that compares the cache service's records with the files on disk and with the
    * audio service's playback state; the activity field must be set before execute(), which
    * cacheConnection does, and the Boolean result tells onPostExecute whether the list needs
    * redrawing.
    */
   final class CacheStatusTask extends AsyncTask {

      /**
       * Outer activity whose playlist, cacheService and audioService are read from the worker
       * thread during doInBackground.
       */
      Audio243393 activity;

      /**
       * AsyncTask calls this instead of onPostExecute after cancel(), so a cancelled pass makes no
       * list refresh.
       */
      @Override protected final void onCancelled() {
      }

      /**
       * Takes one of two paths: with the audio service bound it also rewrites each item's playback
       * state, and without it only checks that files marked available still exist. Returns true
       * when any cache record was written.
       */
      @Override protected final Object doInBackground(Object[] params) {
         // Set whenever a cache record is written; because the current item's status is written on
         // every pass while it plays or is paused, such a pass always reports a change.
         boolean cacheStateChanged = false;

         // With no playlist or no bound cache service the pass does nothing and returns false.
         if (activity.playlist != null && activity.cacheService != null) {
            // Read once per pass, so a change in network permission only takes effect on the next
            // pass.
            boolean preload = NetworkState.isDownloadAllowed();

            if (activity.audioService != null) {
               boolean playlistActive =
                  activity.playlist.isSameAs(activity.audioService.getPlaylist());

               // When the service is on a different playlist, AudioItem.empty() is compared
               // instead. The playback-state step below also checks playlistActive, so no item of
               // this list is then treated as current.
               AudioItem audioItem = (playlistActive
                  ? activity.audioService.getCurrentItem()
                  : AudioItem.empty());

               // The size is read once, and the loop ends early as soon as onStop cancels the
               // task.
               int count = activity.playlist.size();
               for (int index = 0; index < count && !isCancelled(); index++) {
                  AudioItem item = activity.playlist.getItem(index);
                  // Null entries are skipped; the playback-state block below also applies to items
                  // the cache has no record of.
                  if (item != null) {
                     String itemUri = item.uri;
                     boolean playingThisItem = item.isSameAs(audioItem);

                     // Only items with a cache record get the file check and the queued/stale
                     // state handling.
                     if (activity.cacheService.hasItem(itemUri)) {
                        CacheItem cacheInfo = activity.cacheService.getItem(itemUri);

                        if (cacheInfo.available) {
                           // Item is marked as available, but does the file really exist?

                           boolean fileExists =
                              (activity.cacheService != null
                                    && itemUri != null && itemUri.length() > 0
                                       && (new File(activity.cacheService.getItemFilePath(itemUri))
                                             .exists()));

                           // fileExists is false when the cached file is not on disk. A null or
                           // empty uri also counts as missing.
                           if (!fileExists) {
                              // The record is corrected to unavailable so the list shows the item
                              // as not cached.
                              activity.cacheService.setItemAvailable(itemUri, false);
                              cacheStateChanged = true;
                           }
                        }

                        // The state comes from the record fetched before any write above, so a
                        // file that just went missing can still start its queued download in the
                        // same pass.
                        CacheItem.CacheState cacheState = cacheInfo.state;

                        // QUEUED items are only started when NetworkState.isDownloadAllowed() is true.
                        // Live streams and items that can't be downloaded stay queued. The
                        // download is requested without autoplay.
                        if (preload && cacheState == CacheItem.CacheState.QUEUED) {
                           // Start queued downloads.

                           if (item.isCacheable() && !item.stream.isLive()) {
                              // Same call as the "Download, but don't play" context action, with
                              // the third argument false.
                              activity.cacheService.downloadItem(item.uri, false, false);
                           }
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING
                                  || cacheState == CacheItem.CacheState.STREAMING)
                                 && (!playlistActive || !playingThisItem)) {
                           // Clears a stale play marker: for example, if the service has moved
                           // from track 2 to track 3, track 2's record still says PLAYING and is
                           // reset to STOPPED here.
                           activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.
                                                                           STOPPED);
                           cacheStateChanged = true;
                        }
                     }

                     // Whatever the record said, the current item's status is rewritten from the
                     // service's live state; a stopped service leaves the record as it is.
                     if (playlistActive && playingThisItem) {
                        if (activity.audioService.isPlaying()) {
                           // Streaming playback is recorded separately from playback of a local or
                           // cached file.
                           if (activity.audioService.isStreaming()) {
                              activity.cacheService.setItemStatus(itemUri,
                                                                  CacheItem.CacheState.
                                                                      STREAMING);
                              cacheStateChanged = true;
                           }
                           else {
                              activity.cacheService.setItemStatus(itemUri,
                                                                  CacheItem.CacheState.
                                                                     PLAYING);
                              cacheStateChanged = true;
                           }
                        }
                        else if (activity.audioService.isPaused()) {
                           activity.cacheService.setItemStatus(itemUri,
                                                               CacheItem.CacheState.PAUSED);
                           cacheStateChanged = true;
                        }
                     }
                  }
               }
            }
            else {
               // Audio service not bound, so only the cached files are checked.

               int count = activity.playlist.size();
               // Same cancellable loop as above, limited to the existence check since no playback
               // state is known.
               for (int index = 0; index < count && !isCancelled(); index++) {
                  AudioItem item = activity.playlist.getItem(index);
                  String itemUri;
                  // The uri is assigned inside the condition so that the cache lookup and the file
                  // check below use the same value.
                  if (item != null && activity.cacheService.hasItem(itemUri = item.uri)) {
                     CacheItem cacheInfo = activity.cacheService.getItem(itemUri);
                     if (cacheInfo.available) {
                        // Item is marked as available, but does the file really exist?

                        boolean fileExists =
                           (activity.cacheService != null
                                 && itemUri != null && itemUri.length() > 0
                                    && (new File(activity.cacheService.getItemFilePath(itemUri))
                                          .exists()));

                        if (!fileExists) {
                           activity.cacheService.setItemAvailable(itemUri, false);
                           cacheStateChanged = true;
                        }
                     }
                  }
               }
            }
         }

         // Boxed so that onPostExecute can unbox it on the UI thread.
         return new Boolean(cacheStateChanged);
      }

      /**
       * Runs on the UI thread; a changed pass redraws the whole list, since the task does not
       * track which rows changed.
       */
      @Override protected final void onPostExecute(Object result) {
         boolean cacheStateChanged = ((Boolean) result).booleanValue();

         if (!isCancelled() && cacheStateChanged && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Resolved once in onCreate and later passed to ColorResolver.resolve to build the share text
    * used when no track text is available.
    */
   int accentColor = -1; // If -1, color not determined yet.

   /**
    * True while the track-info dialog (id 2) is meant to be shown; cleared by its OK and cancel
    * handlers, saved across recreation, and it makes onCreate load the playlist with a zero max
    * age.
    */
   boolean showingTrackInfo;

   private static boolean firstRun = true;

   /**
    * Shared by all instances and asked by isParentReachable whether the parent screen can be
    * reached.
    */
   private static ParentChecker parentChecker = new ParentChecker();

   /**
    * Whether the track resources need the playlist manager to expand them; it picks the load path
    * in onCreate and controls reloading in onRestart and saving in onStop.
    */
   private boolean playlistExpandable;
   /**
    * Set true when a non-configuration instance is retained and reset to false in onPause.
    */
   private boolean retainingForConfigChange;
   /**
    * Playlist shown in the list and handed to the audio service; it is replaced by
    * playlist-manager broadcasts or by the service's own copy on bind, and stays null until built
    * or loaded, hence the many null checks.
    */
   private Playlist playlist;

   /**
    * Content view of dialog 2, inflated in onCreateDialog and filled in on each show by
    * onPrepareDialog.
    */
   private View trackInfoView;
   /**
    * Together with the fields below, the text that dialog 2 shows; an empty or null value hides
    * its section, and all of them are saved and restored with the instance state.
    */
   String trackInfoTitle;
   String trackInfoArtist;
   String trackInfoAlbum;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Vertical scroll offset of the dialog's description, captured in onSaveInstanceState and
    * reapplied after layout in onPrepareDialog.
    */
   int trackInfoScrollY;
   /**
    * Item whose info is being fetched: set by the track-info context action before showDialog(3),
    * cleared when the result is shown or the fetch is cancelled, and parcelled across recreation.
    */
   AudioItem trackInfoItem;
   /**
    * Running info fetch, cancelled when the progress dialog is cancelled or the activity is
    * destroyed.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Uri of the last stream whose metadata could not be used; isNewHtml compares against it so
    * that stream is not fetched again. volatile makes a write from another thread visible here.
    */
   volatile String lastBadHtml;

   /**
    * Sound action waiting on a permission: 1 ringtone, 2 notification, 3 alarm, and -1 for none.
    * The same number doubles as the runtime-permission request code, and every outcome resets both
    * fields to -1.
    */
   private int pendingType = -1;
   private int pendingPosition = -1;

   /**
    * Bound audio service reference, set in audioConnection and cleared only in onDestroy; a
    * disconnect resets audioBound but keeps this reference.
    */
   private AudioService audioService;
   /**
    * The three receivers are non-null only while registered between onStart and onStop; onStart's
    * null checks stop a second registration.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   /**
    * Last text passed to setTrackTitle; saved across recreation and compared with the no_track
    * string to decide whether the title should be blanked.
    */
   private String statusText;

   // Cache.

   private AudioCacheService cacheService;
   private CacheServiceHandle cacheHandle;
   /**
    * Set in cacheConnection and cleared after unbinding in onStop or on disconnect.
    */
   private boolean cacheBound;
   /**
    * Started each time the cache service connects and cancelled in onStop.
    */
   private CacheStatusTask cacheStatusTask;

   // Audio activity menu and options.

   private boolean needRefreshAction;
   /**
    * Refresh item whose action view spins during a refresh; null until the menu is built or when
    * the item was removed.
    */
   private MenuItem refreshItem;
   /**
    * Records a refresh that started before refreshItem existed, so onCreateOptionsMenu can start
    * the spinner once the item exists; also saved across recreation.
    */
   private boolean refreshSpinning;
   /**
    * When true, refreshList or the audio connection plays track 0 once and clears it; onCreate
    * sets it false.
    */
   private boolean startupPending;

   /**
    * These flags gate both the context-menu entries and their handlers; showShareAction decides
    * whether the share action stays in the options menu.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean showShareAction = true;

   // Transport controls.

   private ImageButton playButton;
   /**
    * Control views are found lazily by id; seekBar and titleView are nulled in onStop, and
    * titleView also in playTrack so updateSeekBar sets the title again.
    */
   private ImageButton pauseButton;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView titleView;
   private TextView totalTimeView;
   /**
    * Toolbar swatch color applied to the controls bar in onToolbarSwatchReady.
    */
   private int controlsBackground;
   /**
    * Tint for the active controls; it and inactiveColor below are replaced by applyColorScheme.
    */
   private int activeColor = 0xDFFFFFFF;
   private int inactiveColor = 0xDFFFFFFF;
   /**
    * Set only once the connection reports the service connected, and reset on disconnect or
    * unbind.
    */
   private boolean audioBound = false;
   /**
    * Set before bindService so onStart and playTrack do not bind again while a connection is
    * pending; cleared with audioBound in onStop.
    */
   private boolean bindRequested = false;
   /**
    * One Toast reused by showToast, so a new message replaces the current text instead of queuing
    * a second toast.
    */
   private Toast toast = null;

   /**
    * Player type preferred in the podcast preferences, read again in each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * Phase of the current-time blink, flipped on each blinkTimer tick.
    */
   private boolean blinkVisible = false;
   /**
    * Created on the UI thread, so work posted here, such as the track-info results, runs on that
    * thread.
    */
   private final Handler handler = new Handler();

   /**
    * Display rotation recorded in onCreate.
    */
   private int rotation = -1;

   /**
    * Stores the request as pending, then either applies it at once when storage writing is allowed
    * or asks for the permission, with the type as request code. For example, type 2 at position 5
    * with the permission granted calls setRingtone(5, TYPE_NOTIFICATION) and then clears the
    * pending pair.
    */
   private void setSound(int type, int position) {
      this.pendingType = type;
      this.pendingPosition = position;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED) {
         // Permission is not granted.

         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                 Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Show an explanation to the user and re-request the permission after the user
            // acknowledges the explanation.

            showPermissionDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                  // One listener serves both buttons: OK starts the system request, while cancel
                  // or any other button drops the pending action.
                  @Override public void onClick(DialogInterface dialog, int which) {
                     switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                           pendingType = -1;
                           pendingPosition = -1;
                           break;

                        case DialogInterface.BUTTON_POSITIVE:
                           // Request the permission.
                           ActivityCompat.requestPermissions(
                              Audio243393.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              Audio243393.this.pendingType);
                           break;
                        default:
                           pendingType = -1;
                           pendingPosition = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener() {
                  // Dismissing the rationale by back or an outside tap also drops the pending
                  // action.
                  @Override public void onCancel(DialogInterface dialog) {
                     pendingType = -1;
                     pendingPosition = -1;
                  }
               });
         }
         else {
            // No explanation needed, we can request the permission. Result will be delivered
            // to the onRequestPermissionsResult callback method.

            ActivityCompat.requestPermissions(
               this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
         }
      }
      else {
         // Any type other than 1, 2 or 3 does nothing here but still clears the pending pair
         // below.
         switch (type) {
            case 1:
               setRingtone(position, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setRingtone(position, RingtoneManager.TYPE_ALARM);
               break;
         }

         this.pendingType = -1;
         this.pendingPosition = -1;
      }
   }

   /**
    * Builds "audio_event" by lowercasing "Audio" and appending "_event".
    */
   private static String eventName() {
      // Analytics event name.
      return "Audio".toLowerCase().concat("_event");
   }

   /**
    * Builds share text from an item's fields. For example, title "Song", artist "A" and year
    * "1999" give "Song (A, 1999)", and a remote item then gets " " plus its uri. With no title the
    * uri alone is used, and with neither the text is empty, before the result is wrapped in the
    * listening_to string.
    */
   private String describeNowPlaying(AudioItem currentItem) {
      String description = "";

      if (currentItem != null) {
         // The title is assigned inside the condition; when it is null or empty the branches below
         // replace it with the uri or an empty string.
         if ((description = currentItem.title) != null && description.length() > 0) {
            String artist = currentItem.artist;
            String album = currentItem.album;
            String year = currentItem.year;

            boolean hasArtist = (artist != null) && artist.length() > 0;
            boolean hasAlbum = (album != null) && album.length() > 0;
            boolean hasYear = (year != null) && year.length() > 0;

            // The parentheses are added only when at least one of artist, album or year is
            // present, and the present ones are joined with ", ".
            if (hasArtist || hasAlbum || hasYear) {

               description += " (";

               if (hasArtist) {
                  description += artist;
                  if (hasAlbum) {
                     description += ", " + album;
                  }
                  if (hasYear) {
                     description += ", " + year;
                  }
               }
               else if (hasAlbum) {
                  description += album;
                  if (hasYear) {
                     description += ", " + year;
                  }
               }
               else if (hasYear) {
                  description += year;
               }

               description += ")";
            }

            // Remote items also carry their uri, so the shared text says where the track can be
            // found.
            if (currentItem.isRemote()) {
               if (description.length() > 0) {
                  description += " ";
               }

               description += currentItem.uri;
            }
         }
         else if (currentItem.uri != null && currentItem.uri.length() > 0) {
            description = currentItem.uri;
         }
         else {
            description = "";
         }
      }

      return getString(R.string.listening_to, description);
   }

   /**
    * Asks the playlist manager to load the saved playlist file if it is no older than
    * maxAgeMilliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
    * broadcast to PlaylistManagerReceiver.
    */
   private void startPlaylistLoad(long maxAgeMilliseconds) {
      Intent intent = new Intent("com.Velmerel.Velmerel.Audio243393.PlaylistManager.action.LOAD",
         null, Audio243393.this, Audio243393_PlaylistManager.class);
      intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243393_playlist.json");
      intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
      startService(intent);
   }

   /**
    * Called with fetched metadata to end the info fetch: it clears the task and item, then on the
    * UI thread drops the progress dialog 3, fills the trackInfo fields and shows dialog 2, whose
    * content onPrepareDialog fills from those fields.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
      trackInfoTask = null;
      trackInfoItem = null;

      if (handler != null) {
         handler.post(new Runnable() {
            @Override public void run() {
               // removeDialog discards the managed progress dialog, so the next showDialog(3)
               // creates a new one.
               removeDialog(3);

               // Null info or the empty marker means there is no stream data, so the stream
               // section is left blank and hidden.
               if (info != null && info != ShoutcastInfo.empty()) {
                  String lineSep = System.getProperty("line.separator");

                  // A non-empty song title goes below the item title after a blank line.
                  if (info.getSongTitle().length() > 0) {
                     Audio243393.this.trackInfoTitle =
                        item.title + lineSep + lineSep + info.getSongTitle();
                  }
                  else {
                     Audio243393.this.trackInfoTitle = item.title;
                  }

                  // Stream status (online when the flag is nonzero), listener counts, peak,
                  // maximum and bitrate, each on its own line.
                  Audio243393.this.trackInfoShoutcast =
                     (info.online != 0 ? getString(R.string.metadata_status_online)
                                       : getString(R.string.metadata_status_offline)) + lineSep
                   + getString(R.string.metadata_current_listeners, Integer.valueOf
                                  (info.currentListeners),
                                    Integer.valueOf(info.uniqueListeners)) + lineSep
                   + getString(R.string.metadata_peak_listeners,
                                  Integer.valueOf(info.peakListeners)) + lineSep
                   + getString(R.string.metadata_max_listeners,
                                  Integer.valueOf(info.maxListeners)) + lineSep
                   + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
               }
               else {
                  Audio243393.this.trackInfoTitle = item.title;
                  Audio243393.this.trackInfoShoutcast = "";
               }

               // Artist, album and year are cleared so values left from an earlier item do not
               // show.
               Audio243393.this.trackInfoArtist = "";
               Audio243393.this.trackInfoAlbum = "";
               Audio243393.this.trackInfoYear = "";
               Audio243393.this.trackInfoDescription = item.description;
               // The description starts at the top for each new item.
               Audio243393.this.trackInfoScrollY = 0;

               Audio243393.this.showingTrackInfo = true;
               showDialog(2);
               isNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * SHUFFLE tints the icon with the active color; SEQUENTIAL and any other mode restore the plain
    * shuffle icon in the inactive color.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (imageView != null) {
         switch (mode) {
            case SEQUENTIAL:
               imageView.setImageDrawable(getResources().getDrawable (R.drawable.ic_shuffle_black_24dp));
               imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               imageView.setImageDrawable (getResources().getDrawable (R.drawable.ic_shuffle_black_24dp));
               imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Applies the mode to the local playlist and to the service's playlist, saves it under
    * "PLAYLIST_MODE" and shows the toast. The service copy is shuffled only when there is no local
    * list or their orders differ; when both fields hold the same object the local shuffle is not
    * repeated.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist currentPlaylist = null;
      if (audioService != null) {
         currentPlaylist = audioService.getPlaylist();
      }
      if (currentPlaylist != null) {
         currentPlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            if (playlist == null || !currentPlaylist.hasSameOrder(playlist)) {
               currentPlaylist.shuffle();
            }
         }
      }

      updateShuffleIndicator(mode);

      // The same preferences file is read back by currentShuffleMode and currentRepeatMode.
      SharedPreferences preferences =
         getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", Context.MODE_PRIVATE);

      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            // The enum name is stored so that valueOf can turn it back into the mode.
            editor.putString("PLAYLIST_MODE", mode.name());
            // commit writes synchronously, so a later read in the same call sees the new mode.
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   /**
    * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
    * ALL_TRACKS the plain icon, both in the active color.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         switch (mode) {
            case OFF:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Sets the mode on the service and the local playlist, updates the icon, saves it under
    * "REPEAT_MODE" and shows the optional toast.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }

      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      updateRepeatIndicator(mode);

      SharedPreferences preferences = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity",
                                                           Context.MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   /**
    * OK and cancel share one click listener, which tells them apart by the button code it
    * receives.
    */
   private void showPermissionDialog(String rationale, DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener
         (cancelListener).create().show();
   }

   /**
    * Exactly one of play and pause is visible: pause only when playing is true and the service is
    * on this playlist, play otherwise.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean playingThisPlaylist = (playing && isPlayingThisPlaylist());

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (playingThisPlaylist) {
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
         if (playingThisPlaylist) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * A null uri counts as not new, so onPrepareDialog then shows empty stream info instead of
    * starting a fetch.
    */
   private boolean isNewHtml(String uri) {
      // True if the URI differs from the last one whose HTML was bad.

      return uri != null && !uri.equals(lastBadHtml);
   }

   /**
    * Stores the pending sound and, after the user agrees, opens the system screen that grants this
    * package permission to write settings. Request code 50 brings the result back to
    * onActivityResult, which retries setSound.
    */
   private void requestWriteSettings(int type, int index) {
      this.pendingType = type;
      this.pendingPosition = index;

      showPermissionDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
               switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                     pendingType = -1;
                     pendingPosition = -1;
                     break;

                  case DialogInterface.BUTTON_POSITIVE:
                     // Request the permission.
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.Velmerel.Velmerel"));
                     startActivityForResult(intent, 50);
                     break;

                  default:
                     pendingType = -1;
                     pendingPosition = -1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
               pendingType = -1;
               pendingPosition = -1;
            }
         });
   }

   /**
    * Null or empty text shows nothing.
    */
   private void showToast(String text) {
      if (text != null && text.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(Audio243393.this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null) {
            toast.setText(text);
            toast.show();
         }
      }
   }

   /**
    * Picks the active color from the swatch, or from the toolbar theme's text color when the
    * swatch is -1, and derives the inactive color from it. The active color goes to play, pause,
    * previous, next, the title and both times, and the inactive color to the shuffle and repeat
    * indicators.
    */
   private void applyColorScheme(int swatchColor) {
      if (swatchColor == -1) {
         // If swatch not available, then use toolbar theme colors instead.

         int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            activeColor = ThemeUtils.getTextColor(themedContext);
         }
      }
      else {
         activeColor = swatchColor;
      }

      // Without a toolbar theme the inactive color stays equal to the active one.
      inactiveColor = activeColor;

      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
         inactiveColor = ThemeUtils.getInactiveColor(themedContext, activeColor);
      }

      ImageView view;
      view = (ImageView) findViewById(R.id.play);
      if (view != null) {
         view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      view = (ImageView) findViewById(R.id.pause);
      if (view != null) {
         view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView tv = (TextView) findViewById(R.id.track_title);
      if (tv != null) {
         tv.setTextColor(activeColor);
      }

      tv = (TextView) findViewById(R.id.time_current);
      if (tv != null) {
         tv.setTextColor(activeColor);
      }

      view = (ImageView) findViewById(R.id.prev);
      if (view != null) {
         view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      view = (ImageView) findViewById(R.id.next);
      if (view != null) {
         view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      view = (ImageView) findViewById(R.id.indicator_shuffle);
      if (view != null) {
         view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      view = (ImageView) findViewById(R.id.indicator_repeat);
      if (view != null) {
         view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      tv = (TextView) findViewById(R.id.time_total);
      if (tv != null) {
         tv.setTextColor(activeColor);
      }
   }

   /**
    * Service playlist state is carried over as well: the track index and the playback state.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Hands the new playlist to the audio service, keeping the track it is on.

      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.validate();
            // When the service list is not equal to the local one, it must at least be the same
            // list as the new one; if not, the service is playing another list and is left alone.
            if (!servicePlaylist.isEqualTo(playlist)) {
               if (!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }

               // The service's index is kept when it still points at the service's current item;
               // otherwise the current item is looked up in the new list, first as an object and
               // then by uri. For example, an item that moved from index 4 to 2 in the reloaded
               // list is found at 2.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1
                   || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  }
                  else {
                     index = -1;
                  }
               }

               // A lookup that fails with -1 leaves the new playlist's own current index
               // unchanged.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The new playlist takes the service's playback state, and the service then gets it
            // even when the service had no playlist.
            newPlaylist.playerState = audioService.getPlaybackState();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the local
    * one and is synced with the service, a failed load starts an expansion, and an expansion error
    * stops the refresh spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.Velmerel.Velmerel.Audio243393.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Worked out before the playlist field is replaced, because afterwards it would
            // compare the service with the new list.
            boolean updateService =
               audioService != null && (audioService.getPlaylist() == null
                  || audioService.getPlaylist().isSameAs(playlist));

            // The saved modes are read first and written onto the new playlist, so a reload keeps
            // the user's shuffle and repeat choices.
            Playlist.RepeatMode repeatMode = currentRepeatMode();
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();

            Playlist newPlaylist = Audio243393_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);
               refreshList();
               updateShuffleIndicator(currentShuffleMode());
               updateRepeatIndicator(currentRepeatMode());
               // A freshly loaded playlist is saved again through the manager.
               savePlaylist();

               // The service gets the new list directly when it had none or was on this list.
               if (updateService) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               updateSeekBar();

               if (audioService != null && isPlayingThisPlaylist() &&
                     audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  if (blinkTimer != null) {
                     blinkTimer.stop();
                  }
               }
            }
         }
         else if ("com.Velmerel.Velmerel.Audio243393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                  .equals(action)) {
            // No saved playlist could be loaded, so the list is built by expanding the resources.
            expandPlaylist();
         }
         else if ("com.Velmerel.Velmerel.Audio243393.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                  .equals(action)) {
            boolean updateService =
               audioService != null && (audioService.getPlaylist() == null
                  || audioService.getPlaylist().isSameAs(playlist));

            Playlist.RepeatMode repeatMode = currentRepeatMode();
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();

            Playlist newPlaylist = Audio243393_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);
               refreshList();
               updateShuffleIndicator(currentShuffleMode());
               updateRepeatIndicator(currentRepeatMode());

               if (updateService) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            // The spinner stops after an expansion even when no playlist came back.
            stopRefreshing();
         }
         else if ("com.Velmerel.Velmerel.Audio243393.PlaylistManager.broadcast.PLAYLIST_SAVED"
                  .equals(action))
         {
            // No action needed.
         }
         else if ("com.Velmerel.Velmerel.Audio243393.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusTextValue =
               intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS");
            if (statusTextValue != null) {
               // The status travels as an enum name; only ERROR_EXPANDING needs a reaction, which
               // is stopping the spinner.
               PlaylistStatus status = PlaylistStatus.valueOf(statusTextValue);
               switch (status) {
                  case ERROR_EXPANDING:
                     stopRefreshing();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Registered for the ringtone service's success and error broadcasts; both are received without
    * any action.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // No action needed.
         }
         else if ("com.Velmerel.Velmerel.SetRingtoneService.ERROR".equals(action)) {
            // No action needed.
         }
      }
   }

   /**
    * Mirrors the audio service's broadcasts in the controls. Every broadcast is ignored unless the
    * service is on this activity's playlist, checked once when the broadcast arrives.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean playingThisPlaylist = isPlayingThisPlaylist();

         if (playingThisPlaylist) {
            if ("com.Velmerel.Velmerel.broadcast.STATE_CHANGED".equals(action)) {
               String value = intent.getStringExtra("com.Velmerel.Velmerel.extra.STATE");
               intent.getIntExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
               // A broadcast with a missing or unknown state name is ignored.
               AudioService.PlaybackState state = AudioService.PlaybackState.of(value);
               if (state == null) {
                  return;
               }

               // Stopped resets the seek bar and time and shows play; Preparing sets the title and
               // shows pause; Playing refreshes the seek bar; Paused shows play and stops the
               // blinking.
               switch (state) {
                  case Stopped:
                     if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                     }
                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }

                     setCurrentTime("0:00");

                     updatePlayPauseButtons(false);

                     if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }

                     // After a stop the title is blanked unless it already shows the no_track
                     // text.
                     if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                     }
                     break;

                  case Preparing:
                     if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                     }

                     updatePlayPauseButtons(true);

                     if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }

                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }

                     setCurrentTime("0:00");
                     break;

                  case Playing:
                     updateSeekBar();

                     updatePlayPauseButtons(true);

                     if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     break;

                  case Paused:
                     updatePlayPauseButtons(false);

                     if (blinkTimer != null) {
                        blinkTimer.stop();
                     }
                     break;

                  default:
                     break;
               }

               // Row states depend on the playback state, so the whole list is redrawn after any
               // state change.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else if ("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED".equals(action)) {
               // Ignored while the seek bar is not looked up, for example after onStop nulled it.
               if (seekBar != null) {
                  int position = intent.getIntExtra("com.Velmerel.Velmerel.extra.SEEK_POSITION", 0);

                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
            }
            else if ("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String text = intent.getStringExtra("com.Velmerel.Velmerel.extra.NOW_PLAYING_TEXT");
               // An empty now-playing text shows no_track instead.
               if (text == null || text.length() == 0) {
                  text = getString(R.string.no_track);
               }
               else {
                  // While stopped, a real title is replaced by blank text unless the title already
                  // shows no_track.
                  if (audioService != null &&
                         audioService.getPlaybackState() == AudioService.PlaybackState.
                            Stopped) {
                     if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                     }
                  }
               }
               setTrackTitle(text);
            }
            else if ("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED".equals(action)) {
               // No action needed.
            }
            else if ("com.Velmerel.Velmerel.broadcast.ERROR".equals(action)) {
               String error = intent.getStringExtra("com.Velmerel.Velmerel.extra.ERROR_MESSAGE");
               if (error != null) {
                  setTrackTitle(error);
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Makes the track current in the local playlist, hands the playlist to the service and sends it
    * a play intent with the index. It returns without playing when the adapter has no item at that
    * index, though the local index has already been set by then.
    */
   private void playTrack(int trackIndex) {
      if (playlist != null) {
         playlist.setCurrentIndex(trackIndex);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

      AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);

      if (item == null) {
         return;
      }

      if (audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);
         Intent intent =
                new Intent(audioService.getPlayAction(), null, Audio243393.this,
                           audioService.getClass());
         intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", trackIndex);
         startService(intent);

         // Dropping the cached title view makes updateSeekBar set the title again from the
         // service.
         titleView = null;

         // Not bound yet: bind with the same intent, and updateSeekBar runs when the connection
         // completes; when already bound the seek bar is refreshed at once.
         if (!audioBound) {
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
         }
         else {
            updateSeekBar();
         }
      }
   }

   /**
    * Finds the current-time view on first use; the text is dropped when the view does not exist.
    */
   private void setCurrentTime(String text) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }

      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   /**
    * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    */
   @Override public final void onItemClick(int position) {
      if (position >= 0) {
         playTrack(position);
         eventName();
         getActivityTitleForAnalytics();
      }
   }

   /**
    * Encodes the action in the group id and the row position in the item id, which
    * onContextItemSelected decodes. Entries appear only for a valid position: ringtone needs a
    * cellular radio, track info needs a non-null item, and download, cancel and delete need a
    * cacheable item that is not a live stream.
    */
   @Override public final void onCreateContextMenu(ContextMenu menu, int position) {
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem audioItem = playlist.getItem(position);
         if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneEnabled && hasCellularRadio()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
         }
         // Downloads apply to remote tracks that are not live streams.
         if (audioItem != null && audioItem.isCacheable() && !audioItem.stream.isLive()) {
            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
         }
      }
   }

   @Override protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio243393_activity_title);
   }

   @Override protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * Class names of parent screens, taken from a string array resource.
    */
   @Override public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override protected boolean isDetailActivity() {
      return false;
   }

   /**
    * Asks the shared parentChecker whether the parent screen can be reached.
    */
   @Override protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Code 50 is the return from the write-settings screen: when settings are now writable and a
    * sound is pending it is retried through setSound, which then checks the storage permission;
    * otherwise the pending pair is cleared. Every result still goes to super.
    */
   @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (pendingType != -1 && pendingPosition != -1) {
               setSound(pendingType, pendingPosition);
            }
         }
         else {
            pendingType = -1;
            pendingPosition = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Dispatches on the clicked view's id; views that match no id are ignored.
    */
   @Override public void onClick(View view) {
      if (view == null) {
         return;
      }

      int id = view.getId();

      // Play is ignored until the audio service is bound; it hands over the playlist and plays its
      // current index, or 0 when there is no playlist.
      if (id == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            Intent intent =
                   new Intent(audioService.getPlayAction(), null, Audio243393.this,
                              audioService.getClass());
            intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
            startService(intent);

            eventName();
            getActivityTitleForAnalytics();
         }
      }
      else if (id == R.id.pause) {
         if (audioService != null) {
            startService(new Intent(
               audioService.getPauseAction(), null, Audio243393.this, audioService.getClass()));
         }
      }
      else if (id == R.id.stop) {
         if (audioService != null) {
            startService(new Intent(
               audioService.getStopAction(), null, Audio243393.this, audioService.getClass()));
         }
      }
      else if (id == R.id.prev) {
         // When the service is on this playlist it moves to the previous track; otherwise only the
         // local cursor moves and the list is redrawn to show it.
         if (isPlayingThisPlaylist()) {
            startService(new Intent(
               audioService.getPreviousAction(), null, Audio243393.this, audioService.getClass()));
         }
         else {
            if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(
                  this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      }
      else if (id == R.id.next) {
         if (isPlayingThisPlaylist()) {
            startService(new Intent(
               audioService.getNextAction(), null, Audio243393.this, audioService.getClass()));
         }
         else {
            if (playlist != null) {
               // Same rule as previous: without the service on this list, only the local cursor
               // advances.
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(
                  this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      }
      else if (id == R.id.indicator_shuffle) {
         // SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL.
         Playlist.ShuffleMode shuffleMode = currentShuffleMode();
         switch (shuffleMode) {
            case SEQUENTIAL:
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                  getString(R.string.audio_shuffle_is_on));
               break;
            default:
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                  getString(R.string.audio_shuffle_is_off));
               break;
         }
      }
      else if (id == R.id.indicator_repeat) {
         // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
         Playlist.RepeatMode repeatMode = currentRepeatMode();
         switch (repeatMode) {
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

   /**
    * The item id carries the playlist position given in onCreateContextMenu, and the group id
    * picks the action. A position of -1 or an unknown group goes to super. The sound groups set
    * the sound directly when system settings are writable, and otherwise ask for that first.
    */
   @Override public boolean onContextItemSelected(MenuItem item) {
      int position = item.getItemId();
      boolean consumed;

      if (position != -1) {
         switch (item.getGroupId()) {
            case 1:  // Ringtones.
               if (ringtoneEnabled) {
                  if (canWriteSettings()) {
                     setSound(1, position);
                  }
                  else {
                     requestWriteSettings(1, position);
                  }
               }
               break;

            case 2: // Notification sounds.
               if (notificationEnabled) {
                  if (canWriteSettings()) {
                     setSound(2, position);
                  }
                  else {
                     requestWriteSettings(2, position);
                  }
               }
               break;

            case 3: // Alarm sounds.
               if (alarmEnabled) {
                  if (canWriteSettings()) {
                     setSound(3, position);
                  }
                  else {
                     requestWriteSettings(3, position);
                  }
               }
               break;

            // The share text comes from describeNowPlaying, and the accent-color string is used
            // when that text is empty; failures are reported by toast and no share sheet opens.
            case 4: // Share.
               if (shareEnabled) {
                  Intent intent = null;
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(position);
                     if (audioItem != null) {
                        String text = describeNowPlaying(audioItem);
                        if (text.length() == 0) {
                           text = getString(
                              R.string.listening_to, ColorResolver.resolve(this, accentColor));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                     }
                     else {
                        Toast.makeText(
                           this, R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
                     }
                  }
                  else {
                     Toast.makeText(
                        this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (intent != null) {
                     startActivity(intent);
                  }
               }
               break;

            // Only marks the item and shows the progress dialog; onPrepareDialog for id 3 starts
            // the actual fetch.
            case 6: // Track info.
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null) {
                     audioItem.stream.isLive();
                     trackInfoItem = audioItem;
                     showDialog(3);
                  }
               }
               break;

            // Downloads and then plays; when the cache service is not bound, a DOWNLOAD intent
            // starts it with the uri and autoplay extras instead.
            case 11: // Download and play.
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null && audioItem.isCacheable() &&
                         !audioItem.stream.isLive()) {
                     if (cacheService != null) {
                        cacheService.downloadItem(audioItem.uri, false, true);
                     }
                     else { // Service not started yet.
                        Intent intent =
                           new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", true);
                        startService(intent);
                     }

                     eventName();
                     getActivityTitleForAnalytics();
                  }
               }
               break;

            // Like the previous case but with autoplay off in both the direct call and the intent.
            case 12: // Download, but don't play.
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null && audioItem.isCacheable() &&
                         !audioItem.stream.isLive()) {
                     if (cacheService != null) {
                        cacheService.downloadItem(audioItem.uri, false, false);
                     }
                     else { // Service not started yet.
                        Intent intent =
                           new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                  }
               }
               break;

            // Cancelling needs a bound cache service, so without one the action does nothing.
            case 13: // Cancel download.
               if (playlist != null && cacheService != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null) {
                     cacheService.cancelDownload(audioItem.uri);
                  }
               }
               break;

            // Both this and the stream case start playback through playTrack.
            case 14: // Play locally.
               playTrack(position);
               eventName();
               getActivityTitleForAnalytics();
               break;

            case 15: // Stream.
               playTrack(position);
               eventName();
               getActivityTitleForAnalytics();
               break;

            // Pauses only when the service is on this playlist and the row is its current track.
            case 16: // Pause.
               if (audioService != null && playlist != null) {
                  boolean playingThisTrack =
                        (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position));
                  if (playingThisTrack) {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     startService(new Intent(
                        audioService.getPauseAction(), null, Audio243393.this,
                           audioService.getClass()));
                  }
               }
               break;

            case 17: // Stop.
               if (audioService != null && playlist != null) {
                  boolean playingThisTrack =
                     (playlist.isSameAs(audioService.getPlaylist()) &&
                         playlist.isCurrentIndex(position));
                  if (playingThisTrack) {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     startService(new Intent(
                        audioService.getStopAction(), null, Audio243393.this,
                           audioService.getClass()));
                  }
               }
               break;

            // For the current track it seeks to 0; in either case, with the cache bound, the
            // cached size is set to 0, and the list is redrawn when anything changed.
            case 18: // Reset.
               if (audioService != null && playlist != null) {
                  boolean playingThisTrack =
                        (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position));
                  boolean changed = false;

                  if (playingThisTrack) {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);

                     if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(position), 0);
                     }
                     changed = true;
                  }
                  else {
                     if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(position), 0);
                        changed = true;
                     }
                  }

                  if (changed) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();

                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;

            // Deletes through the bound cache service, or starts it with a DELETE intent carrying
            // the uri.
            case 19: // Delete.
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null) {
                     if (cacheService != null) {
                        cacheService.deleteItem(audioItem.uri);
                     }
                     else { // Service not started yet.
                        Intent intent =
                           new Intent("com.Velmerel.Velmerel.AudioCache.action.DELETE",
                              null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                     }
                  }
               }
               break;

            default:
               // Unknown groups go to super, and its result is returned as is.
               return super.onContextItemSelected(item);
         }

         // Any handled group counts as consumed, even when its enabled flag stopped the action.
         consumed = true;
      }
      else {
         consumed = super.onContextItemSelected(item);
      }

      return consumed;
   }

   /**
    * Builds the screen: inflates the controls into the stub, wires their listeners and the list,
    * restores instance state, then either builds the playlist from resources or asks the playlist
    * manager to load or expand it, and finally sets the volume stream, ads, rotation and colors.
    */
   @Override public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio243393_activity_title);

      // Insert player controls into the placeholder element that has id "music_controls".

      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated root keeps the id from its layout file instead of taking one
         // from the stub.
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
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

      ImageButton button;
      button = (ImageButton) findViewById(R.id.prev);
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

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // The list's size does not depend on its contents, so RecyclerView can skip some layout
      // passes.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (accentColor == -1) {
         accentColor = ColorResolver.resolve(this);
      }

      // True when restored state holds a visible or pending track-info dialog; it then forces the
      // zero max age below.
      boolean haveTransientData = false;

      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         haveTransientData = showingTrackInfo;
         // Keys match those written in onSaveInstanceState.
         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (trackInfoItem != null) {
            haveTransientData = true;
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
            // The controls are inflated by now, so the restored title can be shown at once.
            setTrackTitle(statusText);
         }

         refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      startupPending = false;

      // Only when no manager work is under way is the playlist chosen here; otherwise the running
      // work reports back through PlaylistManagerReceiver.
      if (!Audio243393_PlaylistManager.isLoadingOrExpanding(this)) {
         // The playlist manager isn't loading and it isn't expanding a playlist.

         playlistExpandable = Playlist.isExpandable(this,
                                                    R.array.Audio243393_track_types,
                                                    R.array.Audio243393_track_files);

         if (playlistExpandable) {
            needRefreshAction = true; // Show Refresh action, even if we're only loading.

            // 24 * 60 * 60 * 1000 = 86,400,000 ms; 0 is passed instead when track-info state was
            // restored.
            long playlistMaxAge =
               (!showingTrackInfo && !haveTransientData
                ? 24*60*60*1000L             // 24 hours.
                : 0L);

            startPlaylistLoad(playlistMaxAge);
         }
         else {
            // Non-expandable playlist. Build it directly from the resources.

            Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
            playlistBuilder.key = "Audio243393/playlist_723709_591227_243393";

            // Files, titles, descriptions and types come from four parallel resource arrays.
            playlistBuilder = playlistBuilder.withResources(this,
               R.array.Audio243393_track_files,
               R.array.Audio243393_track_titles,
               R.array.Audio243393_track_descriptions,
               R.array.Audio243393_track_types);
            playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;

            // The saved modes are applied to the new playlist.
            playlistBuilder.shuffleMode = currentShuffleMode();
            playlistBuilder.repeatMode = currentRepeatMode();

            playlistBuilder.className = this.getClass().getName();
            this.playlist = playlistBuilder.build();

            refreshList();
         }
      }
      else {
         // A playlist manager load or expansion is under way.

         if (savedInstanceState == null) {
            // On a fresh start the flags are computed again; on recreation the saved values are
            // kept.
            playlistExpandable = Playlist.isExpandable(
                  this, R.array.Audio243393_track_types, R.array.Audio243393_track_files);
            needRefreshAction = playlistExpandable;
         }

         // An expansion in progress gets the refresh spinner, which starts for real once the menu
         // exists.
         if (Audio243393_PlaylistManager.isExpanding(this)) {
            startRefreshing();
         }
      }

      // Use the music stream for controlling loudness.

      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
         getDefaultDisplay();

      if (display != null) {
         rotation = display.getRotation();
      }

      // Theme colors until onToolbarSwatchReady supplies a swatch color.
      applyColorScheme(-1); // For affected icons and widgets.
   }

   /**
    * Creates the managed dialogs: id 2 holds the track-info view, kept in trackInfoView for
    * onPrepareDialog to fill, and id 3 is the indeterminate progress shown while info is fetched.
    * Other ids go to super.
    */
   @Override protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;

      switch (id) {
         case 2: { // Track info.
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).
               setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                   @Override public void onClick(DialogInterface dialog, int whichButton) {
                      // Closing the dialog ends the showing state, so it is not saved or shown
                      // again after recreation.
                      Audio243393.this.showingTrackInfo = false;
                   }
                }).
               setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                       Audio243393.this.showingTrackInfo = false;
                    }
                }).
               create();
            return dialog;
         }

         case 3: { // Progress while getting track info.
            ProgressDialog dlgLoading = new ProgressDialog(this);
            dlgLoading.setMessage(getString(R.string.getting_track_info));
            dlgLoading.setIndeterminate(true);
            dlgLoading.setOnCancelListener(new DialogInterface.OnCancelListener() {
               // Cancels only a running fetch: the task is stopped, its item cleared and the
               // dialog discarded so the next request creates a new one.
               @Override public void onCancel(DialogInterface dlg) {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     trackInfoItem = null;
                     removeDialog(3);
                  }
               }
            });
            dialog = dlgLoading;
            break;
         }

         default: {
            dialog = super.onCreateDialog(id);
            break;
         }
      }

      return dialog;
   }

   /**
    * Keeps share as an always-visible action with its icon, or removes it, and keeps the refresh
    * item only when needRefreshAction is set, starting a spin that was requested before the menu
    * existed.
    */
   @Override public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (showShareAction) {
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
         refreshItem = menu.findItem(R.id.refresh);
         if (refreshSpinning) {
            startRefreshing();
         }
      }
      else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Cancels any running info fetch so it does not report into a destroyed activity.
    */
   @Override protected void onDestroy() {
      super.onDestroy();

      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      trackInfoItem = null;

      audioService = null;
   }

   /**
    * Shuffle menu items change the mode but leave consumed false, so they also go to super; repeat
    * items are consumed only when a playlist exists.
    */
   @Override public boolean onOptionsItemSelected(MenuItem item) {
      boolean consumed = false;

      switch (item.getItemId()) {
         case R.id.refresh: {
            // The scroll position is saved before the expansion replaces the list.
            saveScrollState();

            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            consumed = true;
            break;
         }

         case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            consumed = false;
            break;
         }

         case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            consumed = false;
            break;
         }

         case R.id.repeat_mode_off: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               consumed = true;
            }
            else {
               consumed = false;
            }
            break;
         }

         case R.id.repeat_mode_single: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               consumed = true;
            }
            else {
               consumed = false;
            }
            break;
         }

         case R.id.repeat_mode_all: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               consumed = true;
            }
            else {
               consumed = false;
            }
            break;
         }

         case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;
         }

         // Prefers the service's now-playing text, adding the uri for a remote item, then the
         // local current item, and finally the accent-color string when everything is empty.
         case R.id.share: {
            String text = "";

            if (audioService != null && audioService.hasTrack()) {
               String nowPlaying = audioService.getNowPlayingText();
               if (nowPlaying != null && nowPlaying.length() > 0 &&
                      !nowPlaying.equals(getString(R.string.no_track))) {
                  text = getString(R.string.listening_to, nowPlaying);
               }

               AudioItem audioItem = audioService.getCurrentItem();

               if (audioItem != null && audioItem.isRemote()) {
                  if (text.length() > 0) {
                     text += " ";
                  }

                  text += audioItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               text = describeNowPlaying(playlist.getCurrentItem());
            }

            if (text.length() == 0) {
               text = getString(R.string.listening_to, ColorResolver.resolve(this, accentColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            consumed = true;
            break;
         }

         case R.id.stop: {
            if (audioService != null) {
               startService(new Intent(
                  audioService.getStopAction(), null, Audio243393.this, audioService.getClass()));
            }
            consumed = true;
            break;
         }

         default: {
            consumed = false;
            break;
         }
      }

      // Items left unconsumed here are passed on to super.
      return consumed || super.onOptionsItemSelected(item);
   }

   /**
    * Saves the list position on each pause so refreshList can restore it later.
    */
   @Override protected void onPause() {
      super.onPause();

      saveScrollState();

      retainingForConfigChange = false;
   }

   /**
    * For dialog 2 it fills each section from the trackInfo fields, hiding heading, line and text
    * together when a value is empty, and the title falls back to track_has_no_title. For dialog 3
    * it starts the fetch suited to the item.
    */
   @Override protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
         case 2: {
            if (this.showingTrackInfo && trackInfoView != null) {
               TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (tv != null) {
                  if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                     tv.setText(trackInfoTitle);
                  }
                  else {
                     tv.setText(getString(R.string.track_has_no_title));
                  }
               }

               View heading = trackInfoView.findViewById(R.id.artist_heading);
               View line = trackInfoView.findViewById(R.id.artist_line);
               tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (tv != null) {
                     tv.setText(trackInfoArtist);
                     tv.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (tv != null) {
                     tv.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.album_heading);
               line = trackInfoView.findViewById(R.id.album_line);
               tv = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (tv != null) {
                     tv.setText(trackInfoAlbum);
                     tv.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (tv != null) {
                     tv.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.year_heading);
               line = trackInfoView.findViewById(R.id.year_line);
               tv = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (tv != null) {
                     tv.setText(trackInfoYear);
                     tv.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (tv != null) {
                     tv.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               line = trackInfoView.findViewById(R.id.shoutcast_line);
               tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (tv != null) {
                     tv.setText(trackInfoShoutcast);
                     tv.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (tv != null) {
                     tv.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.description_heading);
               line = trackInfoView.findViewById(R.id.description_line);
               tv = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (tv != null) {
                     tv.setText(trackInfoDescription);
                     tv.setVisibility(View.VISIBLE);

                     final ScrollView scrollView =
                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                     if (scrollView != null) {
                        // The scroll is posted so it runs after the text is laid out; scrolling
                        // before layout has no content height to move within.
                        scrollView.post(new Runnable() {
                           @Override public void run() {
                              scrollView.scrollTo(0, Audio243393.this.trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (tv != null) {
                     tv.setVisibility(View.GONE);
                  }
               }
            }
            break;
         }

         case 3: {
            // A live stream gets a metadata fetch unless its uri was the last bad one, an asset is
            // opened with openFd, and any other item is read as a file; each task reports through
            // a listener.
            AudioItem infoItem = this.trackInfoItem;

            if (infoItem != null) {
               if (infoItem.stream.isLive()) {
                  if (isNewHtml(infoItem.uri)) {
                     this.trackInfoItem = infoItem;
                     Audio243393MetadataListener metadataListener =
                        new Audio243393MetadataListener(this, infoItem);

                     MetadataFetchTask metadataTask =
                        new MetadataFetchTask(metadataListener);

                     this.trackInfoTask = metadataTask;
                     metadataTask.execute(infoItem.uri);
                  }
                  else {
                     // A stream known to be bad shows its info at once with empty stream data.
                     showTrackInfo(infoItem, ShoutcastInfo.empty());
                  }
               }
               else { // Item not live stream.
                  this.trackInfoItem = infoItem;
                  Audio243393TrackInfoListener itemInfoListener =
                     new Audio243393TrackInfoListener(this, infoItem);

                  if (infoItem.isAsset()) {
                     AssetInfoTask mTask = new AssetInfoTask(itemInfoListener);
                     trackInfoTask = mTask;
                     try {
                        AssetFileDescriptor afd;
                        String uriValue = infoItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset items are opened under the playlist folder; for example, folder
                        // "tones" and uri "a.mp3" open "tones/a.mp3". A playlist that is not
                        // loaded yet counts as no folder.
                        if (folder != null && !"".equals(folder)) {
                           uriValue = folder + "/" + uriValue;
                        }
                        afd = getAssets().openFd(uriValue);
                        mTask.execute(afd);
                     }
                     catch (IOException ex) {
                        // An asset that cannot be opened clears the fetch state and posts the
                        // fallback, which handles the item without file info.
                        ex.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                           handler.post(new Audio243393TrackInfoFallback(this, infoItem));
                        }
                     }
                  }
                  else {
                     FileInfoTask mTask = new FileInfoTask(itemInfoListener);
                     trackInfoTask = mTask;
                     mTask.execute(infoItem.uri);
                  }
               }
            }
            else {
               if (handler != null) {
                  // With no item to describe, an error runnable is posted instead.
                  handler.post(new Audio243393TrackInfoError(this));
               }
            }
            break;
         }
      }
   }

   /**
    * Checks the radio item that matches the saved shuffle mode and the one that matches the repeat
    * mode; an unrecognized repeat mode checks OFF.
    */
   @Override public boolean onPrepareOptionsMenu(Menu menu) {
      // Update checked radio items.

      MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleModeItem != null) {
         SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
         if (shuffleModeMenu != null) {
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            shuffleModeItem = shuffleModeMenu.findItem(itemId);
            if (shuffleModeItem != null) {
               shuffleModeItem.setChecked(true);
            }
         }
      }

      MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
      if (repeatModeItem != null) {
         SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
         if (repeatModeMenu != null) {
            Playlist.RepeatMode repeatMode = currentRepeatMode();
            int itemId;
            switch (repeatMode) {
               case OFF:
                  itemId = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  itemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  itemId = R.id.repeat_mode_all;
                  break;
               default:
                  itemId = R.id.repeat_mode_off;
                  break;
            }
            repeatModeItem = repeatModeMenu.findItem(itemId);
            if (repeatModeItem != null) {
               repeatModeItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * The request code is the pending sound type (1, 2 or 3); a grant sets that sound for
    * pendingPosition. Every code, granted or not, clears the pending pair afterwards.
    */
   @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                    int[] grantResults) {
      switch (requestCode) {
         case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }

         case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }

         case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
         }

         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }
      }

      this.pendingType = -1;
      this.pendingPosition = -1;
   }

   /**
    * For expandable playlists, reads the manager's status after a restart: EXPANDED expands again,
    * SAVED reloads with a 24 hour max age, and any other status does nothing.
    */
   @Override protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         AdManager.resume();

         PlaylistStatus status = Audio243393_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            startPlaylistLoad(24*60*60*1000L); // 24 hours.
         }
      }
   }

   @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override protected void onResume() {
      super.onResume();
   }

   @Override public Object onRetainCustomNonConfigurationInstance() {
      // Marks that a configuration change is retaining the instance; onPause resets it.
      retainingForConfigChange = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Writes the keys that onCreate reads back. The dialog's scroll offset is taken from the live
    * view and saved only while the dialog is showing, so otherwise it restores as 0.
    */
   @Override public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      if (trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", trackInfoItem);
      }

      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

      if (showingTrackInfo && trackInfoView != null) {
         View sv = trackInfoView.findViewById(R.id.scrollview);
         if (sv != null) {
            trackInfoScrollY = sv.getScrollY() ;
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * Reads the player type, binds the audio and cache services, registers the three receivers and
    * refreshes the seek bar; onStop reverses each step.
    */
   @Override protected void onStart() {
      super.onStart();

      // Get the audio player type preferred by the user.

      playerType = PodcastPreferences.getPlayerType(this);

      // Bind audio service.

      if (!audioBound && !bindRequested) {
         bindRequested = true;
         Intent intent =
                new Intent("com.Velmerel.Velmerel.audio.action.START", null, Audio243393.this,
                           AudioService.class);
         intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      if (!cacheBound) {
         bindService(new Intent("com.Velmerel.Velmerel.AudioCache.action.START", null,
                                Audio243393.this, AudioCacheService.class),
                     cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Register broadcast receivers.

      if (audioServiceReceiver == null) {
         // The service's state, text, position, track and error broadcasts all go to
         // AudioServiceReceiver.
         IntentFilter mStatusIntentFilter =
            new IntentFilter("com.Velmerel.Velmerel.broadcast.STATE_CHANGED");
         mStatusIntentFilter.addAction("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED");
         mStatusIntentFilter.addAction("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED");
         mStatusIntentFilter.addAction("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED");
         mStatusIntentFilter.addAction("com.Velmerel.Velmerel.broadcast.ERROR");
         mStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();

         if (audioServiceReceiver != null) {
            registerReceiver(audioServiceReceiver, mStatusIntentFilter);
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
         // The five playlist manager broadcasts handled by PlaylistManagerReceiver.
         IntentFilter intentFilter =
            new IntentFilter("com.Velmerel.Velmerel.Audio243393.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.Velmerel.Velmerel.Audio243393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.Velmerel.Velmerel.Audio243393.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.Velmerel.Velmerel.Audio243393.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.Velmerel.Velmerel.Audio243393.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            registerReceiver(playlistReceiver, intentFilter);
         }
      }

      // Shows the current state as soon as possible; with no service yet the seek bar is just
      // disabled.
      updateSeekBar();
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
    * cache pass, unbinds both services, unregisters the receivers and drops the cached views so
    * callbacks stop touching them.
    */
   @Override protected void onStop() {
      super.onStop();

      if (playlistExpandable && !Audio243393_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      if (cacheStatusTask != null) {
         cacheStatusTask.cancel(true);
         cacheStatusTask = null;
      }

      if (audioBound) {
         unbindService(audioConnection);
         audioBound = false;
         bindRequested = false;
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

      // Remove references to UI elements.

      titleView = null;
      // A null seek bar also ends the seekUpdater chain on its next tick.
      seekBar = null;

      stopRefreshing();
   }

   /**
    * A toolbar color of -1 leaves the controls background unchanged; the accent is applied either
    * way, and -1 there means theme colors.
    */
   @Override protected void onToolbarSwatchReady(int toolbar, int accent) {
      if (toolbar != -1) {
         LinearLayout v;
         controlsBackground = toolbar;

         if ((v = (LinearLayout) findViewById(R.id.music_controls)) != null) {
            v.setBackgroundColor(controlsBackground);
         }
      }
      applyColorScheme(accent);
   }

   @Override protected void onUserLeaveHint() {
   }

   /**
    * True only with both a service and a playlist, and only when the service's playlist is the
    * same list as this one.
    */
   private boolean isPlayingThisPlaylist() {
      return (audioService != null && playlist != null &&
                  playlist.isSameAs(audioService.getPlaylist()));
   }

   /**
    * Writing system settings needs explicit approval only from API 23 on, so older versions count
    * as allowed.
    */
   private boolean canWriteSettings() {
      boolean canWriteSettings = true;
      if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
         canWriteSettings = Settings.System.canWrite(this);
      }
      return canWriteSettings;
   }

   /**
    * A device without a telephony manager is assumed to have a radio; otherwise PHONE_TYPE_NONE
    * means no cellular radio.
    */
   private boolean hasCellularRadio() {
      boolean hasCellularRadio = true;

      TelephonyManager telephonyManager =
         (TelephonyManager) Audio243393.this.getSystemService(Context.TELEPHONY_SERVICE);

      if (telephonyManager != null) {
         hasCellularRadio =
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      }

      return hasCellularRadio;
   }

   /**
    * Needs mounted external storage, a playlist, a valid index and an item that is not a live
    * stream, and a ringtone also needs a cellular radio. It then starts SetRingtoneService with
    * the item, folder and type, and each failed check shows a toast instead.
    */
   private void setRingtone(int position, int ringtoneType) {
      String state = Environment.getExternalStorageState();

      if (Environment.MEDIA_MOUNTED.equals(state)) {
         if (playlist != null) {
            AudioItem audioItem =
              (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
            if (audioItem != null) {
               if (audioItem.stream.isLive()) {
                  Toast.makeText(this,
                     getString(R.string.unable_to_set_live_stream,
                               ringtoneTypeLabel(ringtoneType)),
                     Toast.LENGTH_LONG).show();
               }
               else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                     Toast.LENGTH_LONG).show();
               }
               else {
                  // Start service to set ringtone.
                  //
                  Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                  setRingtoneIntent.putExtra(
                     "com.Velmerel.Velmerel.SetRingtoneService.AUDIO_ITEM", audioItem);
                  setRingtoneIntent.putExtra(
                     "com.Velmerel.Velmerel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  setRingtoneIntent.putExtra(
                     "com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(setRingtoneIntent);
               }
            }
            else {
               Toast.makeText(this,
                  R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this,
               R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage,
               ringtoneTypeLabel(ringtoneType)),
            Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Label for the three sound types used in the toasts; any other value throws.
    */
   private String ringtoneTypeLabel(int type) {
      switch (type) {
         case RingtoneManager.TYPE_ALARM: {
            return getString(R.string.alarm_sound);
         }
         case RingtoneManager.TYPE_NOTIFICATION: {
            return getString(R.string.notification_sound);
         }
         case RingtoneManager.TYPE_RINGTONE: {
            return getString(R.string.ringtone);
         }
         default: {
            throw new IllegalArgumentException("Invalid type: " + type);
         }
      }
   }

   /**
    * The text is stored in statusText even when the view is missing, so it is still saved and
    * restored.
    */
   private void setTrackTitle(String text) {
      statusText = text;
      if (titleView == null) {
         titleView = (TextView) findViewById(R.id.track_title);
      }

      if (titleView != null) {
         titleView.setText(text);
      }
   }

   /**
    * Publishes a playlist built from only the key, source, modes and class name as the manager's
    * current playlist, then starts an EXPAND with the four resource array ids and the file name.
    * The manager saves after expanding and reports PLAYLIST_EXPANDED.
    */
   private void expandPlaylist() {

      // Expand and load the playlist, using a builder for the Audio243393 project.

      Intent intent = new Intent("com.Velmerel.Velmerel.Audio243393.PlaylistManager.action.EXPAND",
                            null, getApplicationContext(), Audio243393_PlaylistManager.class);

      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.key = "Audio243393/playlist_723709_591227_243393";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = currentShuffleMode();
      builder.repeatMode = currentRepeatMode();
      builder.className = this.getClass().getName();
      Audio243393_PlaylistManager.setCurrentPlaylist(builder.build()); // The new playlist.

      intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID",
                      R.array.Audio243393_track_files);
      intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID",
                      R.array.Audio243393_track_titles);
      intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                      R.array.Audio243393_track_descriptions);
      intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                      R.array.Audio243393_track_types);
      intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243393_playlist.json");

      intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      // Start playlist manager service.

      startService(intent);

      startRefreshing(); // Start animating ActionBar.
   }

   /**
    * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
    * scroll position. With startupPending set it plays track 0 when the service is stopped, or
    * paused on another list, and clears the flag.
    */
   void refreshList() {
      if (recyclerView != null) {
         if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
               new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio243393));
         }
         else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(playlist);
            }
         }

         SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
         if (preferences != null) {
            int scrollPosition = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
               layoutManager.scrollToPosition(scrollPosition);
            }
         }

         if (startupPending && playlist != null && audioService != null) {
            boolean playingThisPlaylist =
               playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
               playTrack(0);
            }

            startupPending = false;
         }
      }
   }

   /**
    * The preference defaults to OFF's name, so the fallbacks apply only when the preferences
    * object is null. For example, a stored "ONE_TRACK" gives ONE_TRACK.
    */
   private Playlist.RepeatMode currentRepeatMode() {
      // Reads the saved repeat mode, falling back to the playlist or the audio service.

      Playlist.RepeatMode repeatMode = null;

      SharedPreferences preferences = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity",
                                                           Context.MODE_PRIVATE);
      if (preferences != null) {
         String repeatModeName =
            preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

         repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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
    * As with the repeat mode, the default stored name is SEQUENTIAL's, so the fallbacks apply only
    * without preferences.
    */
   private Playlist.ShuffleMode currentShuffleMode() {
      // Reads the saved shuffle mode, falling back to the playlist or the audio service.

      Playlist.ShuffleMode shuffleMode = null;

      SharedPreferences preferences =
         getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", Context.MODE_PRIVATE);

      if (preferences != null) {
         String playlistMode =
            preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

         shuffleMode = Playlist.ShuffleMode.valueOf(playlistMode);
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
    * Saves the first fully visible row, or 0 when none is, along with the playlist's player state
    * and current track index.
    */
   private void saveScrollState() {
      if (layoutManager != null) {
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION) index = 0;

         SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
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

   /**
    * The playlist to save travels through the manager's static current-playlist slot, the same
    * slot expandPlaylist fills and the receiver reads, so it must be set before the SAVE intent
    * starts.
    */
   private void savePlaylist() {
      Intent savePlaylistIntent = new Intent(
         "com.Velmerel.Velmerel.Audio243393.PlaylistManager.action.SAVE", null, Audio243393.this,
            Audio243393_PlaylistManager.class);

      savePlaylistIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME",
                                  "Audio243393_playlist.json");
      Audio243393_PlaylistManager.setCurrentPlaylist(this.playlist); // Playlist to save.
      startService(savePlaylistIntent);
   }

   /**
    * Finds the total-time view on first use; the text is dropped when the view does not exist.
    */
   private void setTotalTime(String maxText) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }

      if (totalTimeView != null) {
         totalTimeView.setText(maxText);
      }
   }

   /**
    * Takes the service from the binder's reference and syncs playlists: an empty service gets this
    * playlist, a service on the same list lends its own object (which carries the modes) to this
    * activity, and a service on another list is left alone. The indicators are then refreshed from
    * the saved modes.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override public void onServiceConnected(ComponentName className, IBinder binder) {
         audioService = (AudioService)
            ((ServiceBinder) binder).serviceReference.get();

         audioBound = true;

         updateSeekBar();

         // Paused playback stops the blinking time display.
         if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
               blinkTimer.stop();
            }
         }

         // Synchronize playlist with the audio service.

         if (playlist != null && audioService != null) {
            Playlist existingPlaylist = audioService.getPlaylist();

            if (existingPlaylist == null || existingPlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }
            else if (playlist.isSameAs(existingPlaylist)) {
               // Use the service playlist, which has shuffle and repeat modes.

               playlist = existingPlaylist;
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);

               PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(existingPlaylist);
               }
            }

            if (startupPending) {
               playTrack(0);
               startupPending = false;
            }
         }

         updateShuffleIndicator(currentShuffleMode());
         updateRepeatIndicator(currentRepeatMode());
      }

      // Only the flag is cleared; audioService keeps its old reference.
      @Override public void onServiceDisconnected(ComponentName className) {
         audioBound = false;
      }
   };

   /**
    * Selects this activity's cache file on the service, then starts a fresh status pass against
    * it.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override public void onServiceConnected(ComponentName className, IBinder binder) {
         cacheService = (AudioCacheService)
            ((ServiceBinder) binder).serviceReference.get();
         cacheBound = true;
         cacheService.selectCache("Audio243393_cache.dat");
         cacheStatusTask = new CacheStatusTask();
         cacheStatusTask.activity = Audio243393.this;
         cacheStatusTask.execute();
      }

      @Override public void onServiceDisconnected(ComponentName className) {
         cacheBound = false;
         cacheHandle = null;
      }
   };

   /**
    * Each tick shows or hides the current-time text and flips the phase, so the time blinks while
    * the timer runs.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override public void run() {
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
   }
   );

   /**
    * Updates the seek bar and time once a second and posts itself again only while the service is
    * playing; a null service or seek bar ends the chain. A position of -1 shows "0:00".
    */
   private Runnable seekUpdater = new Runnable() {
      @Override public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
               else {
                  seekBar.setProgress(position);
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
    * Finds the seek bar again on each call and enables it only when the service is on this
    * playlist; then sets its range to the track duration, shows the position and both times,
    * starts the one-second updater while playing, attaches the touch listener and updates the play
    * and pause buttons.
    */
   private void updateSeekBar() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);

      if (seekBar != null) {
         if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
               seekBar.setMax(audioService.getDuration());

               // A null title view means the title has not been set since playTrack or onStop, so
               // the service's now-playing text is shown.
               if (titleView == null) {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               int position = audioService.getPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
               else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }

               int duration = audioService.getDuration();
               // A duration of -1 shows "0:00" as the total time.
               if (duration != -1) {
                  setTotalTime(TimeFormatter.format(duration));
               }
               else {
                  setTotalTime("0:00");
               }

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(seekUpdater, 1000);
               }
            }
            else {
               seekBar.setProgress(0);
            }

            seekBar.
               setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener() {
               @Override public void onProgressChanged(SeekBar seekBar, int progress,
                                                       boolean fromTouch) {
                  // Only user drags seek, and only when the service is on this list; the time text
                  // follows the thumb either way.
                  if (fromTouch) {
                     if (audioService != null) {
                         if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                         }
                        setCurrentTime(TimeFormatter.format(progress));
                     }
                  }
               }

               @Override public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });

            updatePlayPauseButtons(audioService.isPlaying());

         }
         else {
            // Audio service not ready for this playlist.
            seekBar.setEnabled(false);
         }
      }
   }

   /**
    * With the menu item present the spinner starts now; otherwise the request is kept in
    * refreshSpinning for onCreateOptionsMenu.
    */
   private void startRefreshing() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         refreshSpinning = false;
      }
      else {
         refreshSpinning = true;
      }
   }

   /**
    * Collapses the spinner if it exists and clears any pending request, so a later menu build does
    * not start it.
    */
   void stopRefreshing() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }

      refreshSpinning = false;
   }

}
