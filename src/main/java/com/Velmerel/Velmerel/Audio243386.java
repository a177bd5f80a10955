/*
 * Runs one audio playlist screen. It builds the playlist from resource arrays, or asks the
 * playlist manager service to load or expand it. It shows the list in a RecyclerView through
 * PlaylistAdapter and sends play, pause, stop, previous and next requests to AudioService as
 * intents. From onStart to onStop it binds AudioService and AudioCacheService and registers three
 * broadcast receivers; their callbacks keep the shared playlist, seek bar, title text, play/pause
 * buttons and per-item cache states in step. Shuffle and repeat modes live in one shared
 * preferences file and are copied into both the activity's playlist and the service's playlist. A
 * per-track context menu sets ringtones after permission checks, shares text, manages downloads
 * and opens a track info dialog fed by background tasks.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio243386 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

   private static boolean enabledFlag = true;

   /**
    * Static, so every instance of this activity shares one checker; isParentReachable is its only
    * user here.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio243386_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   /**
    * Lowercases the literal type and appends a suffix, so the result is "audio_event".
    */
   private static String getEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   @Override
   protected boolean isToolbarEnabled() { return true; }

   @Override
   protected boolean getHandleCustomWindowColor() { return false; }

   @Override
   protected boolean isDetailActivity() { return false; }

   /**
    * Last text given to setTitleText, even when no title view exists. It is saved as "StatusText"
    * and compared with the no_track string, so a Stopped state blanks only a real track title.
    */
   private String statusText;

   /**
    * Vibrant swatch colour from onToolbarSwatchReady, painted as the music controls background.
    */
   private int toolbarColor;

   /**
    * Keys in the activity-private preferences under which savePlaybackState writes the playlist's
    * player state name and current index.
    */
   private static final String PLAYER_STATE = "playerState";

   private static final String CURRENT_TRACK = "currentTrack";

   /**
    * -1 until onCreate resolves it with ColorResolver; the share actions pass it back to
    * ColorResolver to fill a fallback message.
    */
   int themeIndex = -1;

   /**
    * Set from the binder in playerConnection and cleared only in onDestroy. Most controls test it
    * for null before sending intents, because the bind completes some time after onStart.
    */
   private AudioService audioService;

   /**
    * True between onServiceConnected and onStop, or until the system reports a disconnect.
    */
   private boolean serviceBound = false;

   /**
    * Set whenever a bind is requested so onStart does not bind twice while a connection is still
    * pending; onStop clears it together with serviceBound.
    */
   private boolean serviceBinding = false;

   /**
    * Reference taken from the cache binder; the context menu falls back to intents to
    * AudioCacheService when this is null.
    */
   private AudioCacheService cacheService;

   /**
    * Guards both the bind in onStart and the unbind in onStop, so each happens at most once per
    * start/stop cycle.
    */
   private boolean cacheBound;

   /**
    * Each receiver is created and registered in onStart and unregistered and nulled in onStop; the
    * null checks keep onStart from registering a second copy.
    */
   private AudioServiceReceiver audioReceiver;

   private SetRingtoneReceiver setRingtoneReceiver;

   private PlaylistManagerReceiver playlistReceiver;

   /**
    * Background pass that reconciles cache states. A new one starts on every cache service
    * connection, and onStop cancels it.
    */
   private CacheStateTask cacheTask;

   /**
    * Ringtone request code (1, 2 or 3) kept while a permission dialog or the write-settings screen
    * is open; -1 means nothing is pending.
    */
   private int pendingRingtoneType = -1;

   /**
    * Track index paired with pendingRingtoneType. Every completion, denial and cancel path resets
    * both to -1 together.
    */
   private int pendingTrackIndex = -1;

   /**
    * Refreshed in onStart from PodcastPreferences.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * Created on first use by showToast and reused, so later messages change the text of one Toast
    * object instead of creating new ones.
    */
   private Toast toast = null;

   /**
    * Accent tint for active controls; applyThemeColors overwrites this starting value before the
    * indicators use it.
    */
   private int highlightColor = 0xDFFFFFFF;

   /**
    * Tint for the inactive shuffle and repeat indicators, derived from highlightColor in
    * applyThemeColors.
    */
   private int normalColor = 0xDFFFFFFF;

   /**
    * Feature switches for the context menu entries; each is checked both when the menu is built
    * and again when its item is handled.
    */
   private boolean ringtoneEnabled = true;

   private boolean notificationEnabled = true;

   private boolean alarmEnabled = true;

   private boolean shareEnabled = true;

   /**
    * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
    */
   private boolean shareActionEnabled = true;

   /**
    * Read and then inverted on every blinker tick, so ticks alternate between showing and hiding
    * the current time.
    */
   private boolean blinkOn = false;

   /**
    * Created while the activity is constructed, so posted runnables run on the thread that built
    * the activity. showTrackInfo and the dialog 3 failure paths post through it.
    */
   private final Handler handler = new Handler();

   /**
    * Rotation of the default display captured in onCreate.
    */
   private int displayRotation = -1;

   /**
    * Built in the constructor; updateSeekBar first posts it, and it then reposts itself while
    * audio plays.
    */
   private Runnable progressUpdater;

   /**
    * Built in the constructor; the state handlers start it on Paused and stop it on Playing,
    * Stopped and Preparing.
    */
   private BlinkTimer blinker;

   /**
    * Content of track info dialog 2, inflated once in onCreateDialog. onPrepareDialog fills it,
    * and onSaveInstanceState reads its scroll offset.
    */
   private View trackInfoView;

   /**
    * Play and pause buttons are looked up lazily and cached; updatePlayPauseButtons shows exactly
    * one of them.
    */
   private ImageButton playButton;

   private ImageButton pauseButton;

   /**
    * Re-found by updateSeekBar on every call and nulled in onStop, so a recreated layout never
    * keeps a stale bar.
    */
   private SeekBar seekBar;

   private TextView currentTimeView;

   private TextView totalTimeView;

   /**
    * Nulled after a track is started and in onStop. updateSeekBar replaces the title with the
    * service's text only while this is null, and setTitleText looks it up again.
    */
   private TextView titleView;

   /* package */ int trackInfoScrollY;

   /* package */ String trackInfoTitle;

   /* package */ String trackInfoAlbum;

   /* package */ String trackInfoArtist;

   /* package */ String trackInfoYear;

   /* package */ String trackInfoShoutcast;

   /* package */ String trackInfoDescription;

   /* package */ AudioItem gettingTrackItem;

   /* package */ TrackInfoTask trackInfoTask;

   /* package */ volatile String lastBadHtml;

   /**
    * Result of Playlist.isExpandable for the track resource arrays. When true, the playlist is
    * loaded, expanded and saved through the playlist manager instead of being built in place, and
    * the refresh action is offered.
    */
   private boolean playlistExpandable;

   /**
    * When set, the first service connection or adapter setup starts track 0. onCreate resets it to
    * false.
    */
   private boolean pendingRefresh;

   /**
    * Set when a non-configuration instance is retained and cleared again in onPause.
    */
   private boolean retainingInstance;

   protected RecyclerView recyclerView;

   protected LinearLayoutManager layoutManager;

   /**
    * Refresh entry of the options menu; its action view is expanded while the playlist is
    * expanding. It is null before the menu exists or when the menu has no refresh item.
    */
   private MenuItem refreshMenuItem;

   /**
    * Remembers a refresh animation asked for before the menu existed; onCreateOptionsMenu replays
    * it once refreshMenuItem is set.
    */
   private boolean startProgressWhenReady;

   /**
    * Whether the options menu keeps the refresh item; saved as "NeedRefreshAction" across
    * recreation.
    */
   private boolean needRefreshAction;

   /* package */ boolean showingTrackInfo;

   private Playlist playlist;

   /**
    * Cleared when the cache service disconnects.
    */
   private CacheServiceHandle pendingLoad;

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }


   /**
    * Both runnables are created here so they exist before any lifecycle callback posts them. Each
    * one checks its views for null, because they can run after onStop has released them.
    */
   public Audio243386()
   {

      // Copies the service position to the seek bar and time label. A position of -1 shows "0:00".
      // It reposts itself a second later only while the service is playing, so pausing or stopping
      // ends the loop by itself.
      progressUpdater = new Runnable()
      {
         @Override
         public void run()
         {
            if (audioService != null)
            {
               if (seekBar != null)
               {
                  int position = audioService.getPosition();
                  if (position != -1)
                  {
                     seekBar.setProgress(position);
                     setCurrentTimeText(TimeFormatter.format(position));
                  }
                  else
                  {
                     seekBar.setProgress(position);
                     setCurrentTimeText("0:00");
                  }
                  if (audioService.isPlaying())
                  {
                     // Posting through the seek bar ties the next tick to that view's message
                     // queue.
                     seekBar.postDelayed(this, 1000);
                  }
               }
            }
         }
      };

      // Each tick shows or hides the current time according to blinkOn and then flips it, so the
      // label flashes at the rhythm BlinkTimer sets.
      blinker = new BlinkTimer(new Runnable()
      {
         @Override
         public void run()
         {
            if (currentTimeView != null)
            {
               if (blinkOn)
               {
                  currentTimeView.setVisibility(View.VISIBLE);
               }
               else
               {
                  currentTimeView.setVisibility(View.INVISIBLE);
               }
               blinkOn = !blinkOn;
            }
         }
      });
   }

   /**
    * Receives the AudioService binder and aligns the service with this screen: it refreshes the
    * seek bar, starts blinking if playback is paused, shares or installs the playlist and redraws
    * the mode indicators.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder)
      {
         ServiceBinder serviceBinder = (ServiceBinder) binder;
         // ServiceBinder holds a reference to its service; the cast assumes this connection is
         // bound only to AudioService, as onStart and playTrackAt do.
         audioService = (AudioService) serviceBinder.serviceReference.get();
         serviceBound = true;

         // Update the screen.
         updateSeekBar();

         // Blink the time while paused.
         if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
         {
            // Paused playback flashes the time label until a Playing, Stopped or Preparing
            // broadcast stops the blinker.
            if (blinker != null)
            {
               blinker.start();
            }
         }

         // Set up service playlist.
         if (playlist != null && audioService != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            // An empty service takes this playlist without autoplay. A service holding a playlist
            // that isSameAs reports as matching becomes the shared source: the activity switches
            // to the service's instance and points the adapter at it, so both sides then change
            // one object.
            if (servicePlaylist == null || servicePlaylist.size() == 0)
            {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }
            else if (playlist.isSameAs(servicePlaylist))
            {
               playlist = servicePlaylist;
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);

               // Update recycler.
               PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.setPlaylist(servicePlaylist);
               }
            }

            // Start playing if needed.
            if (pendingRefresh)
            {
               // playTrackAt needs the adapter and the bound service, both present at this point,
               // to start playback.
               playTrackAt(0);
               pendingRefresh = false;
            }
         }

         // The indicators are redrawn from the stored modes once the service is available.
         updateShuffleIndicator(loadShuffleMode());
         updateRepeatIndicator(loadRepeatMode());

      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         // Only the flag is cleared; audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder)
      {
         ServiceBinder serviceBinder = (ServiceBinder) binder;
         // Same binder pattern as playerConnection, here holding AudioCacheService.
         cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
         cacheBound = true;
         // Points the cache service at this activity's own cache file before the state task
         // queries it.
         cacheService.selectCache("Audio243386_cache.dat");
         // A fresh task for each connection, since an AsyncTask can be executed only once; the
         // activity field must be set before execute because doInBackground reads everything
         // through it.
         cacheTask = new CacheStateTask();
         cacheTask.activity = Audio243386.this;
         cacheTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         cacheBound = false;
         // Drops any pending load along with the connection.
         pendingLoad = null;
      }
   };

   /**
    * Mirrors AudioService broadcasts into the controls. Every action is ignored unless the service
    * holds this activity's playlist, so playback of another screen's list never changes these
    * views.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (isPlaylistPlaying())
         {
            if ("com.Velmerel.Velmerel.broadcast.STATE_CHANGED".equals(action))
            {
               String stateName = intent.getStringExtra("com.Velmerel.Velmerel.extra.STATE");
               intent.getIntExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
               // A broadcast with a missing or unknown state name is ignored.
               AudioService.PlaybackState state = AudioService.PlaybackState.of(stateName);
               // PlaybackState.of returns null for a missing or unknown name, and the method
               // returns before touching any view.
               if (state == null)
               {
                  return;
               }
               switch (state)
               {
                  case Playing:
                  {
                     // Entering Playing resynchronises duration and position and restarts the
                     // once-a-second updater through updateSeekBar.
                     updateSeekBar();
                     updatePlayPauseButtons(true);
                     if (blinker != null && currentTimeView != null)
                     {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                  }
                  break;

                  case Paused:
                     updatePlayPauseButtons(false);
                     if (blinker != null)
                     {
                        blinker.start();
                     }
                     break;

                  case Stopped:
                     // The seek bar is looked up again here because onStop nulls the field and
                     // this broadcast can arrive before updateSeekBar runs.
                     if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                     if (seekBar != null)
                     {
                        seekBar.setProgress(0);
                     }
                     setCurrentTimeText("0:00");
                     updatePlayPauseButtons(false);
                     if (blinker != null && currentTimeView != null)
                     {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     // A title that already reads no_track is left alone; any other title is
                     // blanked when playback stops.
                     if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     {
                        setTitleText("");
                     }
                     break;

                  case Preparing:
                     // A new track is being prepared: the service's now-playing text becomes the
                     // title, and the time display resets to zero until position broadcasts
                     // arrive.
                     if (audioService != null)
                     {
                        setTitleText(audioService.getNowPlayingText());
                     }
                     updatePlayPauseButtons(true);
                     if (blinker != null && currentTimeView != null)
                     {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     if (seekBar != null)
                     {
                        seekBar.setProgress(0);
                     }
                     setCurrentTimeText("0:00");
                     break;

                  default:
                     break;
               }

               // Every handled state change redraws all rows so the adapter can re-render playing
               // and cached indicators.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else if ("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED".equals(action))
            {
               if (seekBar != null)
               {
                  // A missing extra yields position 0, which moves the bar to the start.
                  int seekPosition = intent.getIntExtra("com.Velmerel.Velmerel.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(seekPosition);
                  setCurrentTimeText(TimeFormatter.format(seekPosition));
               }
            }
            else if ("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
               String newText = intent.getStringExtra("com.Velmerel.Velmerel.extra.NOW_PLAYING_TEXT");
               // An empty text falls back to no_track. A non-empty text is blanked instead when
               // the service is stopped and the current title is something other than no_track;
               // for example, a late text for a stopped track clears a title that still names that
               // track.
               if (newText == null || newText.length() == 0)
               {
                  newText = getString(R.string.no_track);
               }
               else
               {
                  if (audioService != null)
                  {
                     if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                           statusText != null &&
                           !statusText.equals(getString(R.string.no_track)))
                     {
                        newText = "";
                     }
                  }
               }
               setTitleText(newText);
            }
            else if (!"com.Velmerel.Velmerel.broadcast.TRACK_CHANGED".equals(action)
                  && "com.Velmerel.Velmerel.broadcast.ERROR".equals(action))
            {
               // An ERROR broadcast with a message shows it in the title line; without a message
               // the title stays as it was.
               String message = intent.getStringExtra("com.Velmerel.Velmerel.extra.ERROR_MESSAGE");
               if (message != null)
               {
                  setTitleText(message);
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Handles replies from the playlist manager service. LOADED and EXPANDED install the manager's
    * current playlist, NOT_LOADED falls back to expanding from resources, and an ERROR with
    * ERROR_EXPANDING stops the refresh spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.Velmerel.Velmerel.Audio243386.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Evaluated before the playlist field is replaced, so it compares against the old
            // list. The service adopts the loaded list only if it has none or is still on the
            // previous version of this playlist.
            boolean playOnLoad = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

            // The modes come from preferences rather than from the loaded data, so the user's
            // current shuffle and repeat settings override whatever was stored with the list.
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();

            // The manager passes the loaded list back through its static current-playlist slot,
            // not through the intent.
            Playlist loadedPlaylist = Audio243386_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Set or reset playlist
               resetServicePlaylist(playlist);

               // Creates the adapter on the first load and otherwise swaps in the new list, then
               // restores the saved scroll row.
               setupAdapter();

               updateShuffleIndicator(loadShuffleMode());
               updateRepeatIndicator(loadRepeatMode());

               // Saves straight away so the stored copy carries the modes just applied.
               savePlaylist();

               if (playOnLoad)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               // Reset progress bar.
               updateSeekBar();

               // Ensure blinking if needed.
               if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
               {
                  if (blinker != null)
                  {
                     blinker.start();
                  }
               }
            }
         }
         else if ("com.Velmerel.Velmerel.Audio243386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No saved list could be loaded, so the list is rebuilt from the resource arrays; the
            // reply comes back as PLAYLIST_EXPANDED or ERROR.
            expandPlaylist();
         }
         else if ("com.Velmerel.Velmerel.Audio243386.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same rule as the load case: the service follows the expanded list only if it has no
            // playlist or still holds the old version of this one.
            boolean playOnExpand = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

            Playlist.RepeatMode repeatMode = loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();

            Playlist expandedPlaylist = Audio243386_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null)
            {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Set or reset playlist
               resetServicePlaylist(playlist);

               setupAdapter();

               updateShuffleIndicator(loadShuffleMode());
               updateRepeatIndicator(loadRepeatMode());

               if (playOnExpand)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            // Runs even when the manager returned no playlist, so an EXPANDED broadcast always
            // ends the spinner.
            stopRefreshAnimation();
         }
         else if ("com.Velmerel.Velmerel.Audio243386.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
            // Quietly acknowledge.
         }
         else if ("com.Velmerel.Velmerel.Audio243386.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusName = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS");
            if (statusName != null)
            {
               // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
               // constant.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status)
               {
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
    * Reconciles each playlist item's cache entry off the main thread and returns whether any entry
    * was written; onPostExecute then redraws the list. It reaches the playlist and both services
    * through the activity field, which the cache connection sets before execute.
    */
   final class CacheStateTask extends AsyncTask
   {
      Audio243386 activity;

      @Override
      protected Object doInBackground(Object[] params)
      {
         boolean changed;

         // Without a playlist or a bound cache service there is nothing to reconcile, and the
         // result is false.
         if (activity.playlist != null && activity.cacheService != null)
         {
            // Queued downloads are started only when NetworkState allows downloading at this
            // moment.
            boolean prefetchEnabled = NetworkState.isDownloadAllowed();

            if (activity.audioService != null)
            {
               // Playback states can be attributed to rows only when the service holds this same
               // playlist; otherwise each item is compared with an empty item, which matches no
               // row.
               boolean serviceHasAudio = activity.playlist.isSameAs(activity.audioService.getPlaylist());

               // AudioItem.empty() stands in when the service plays another playlist, so
               // isSameAs always has an item to compare.
               AudioItem serviceItem = serviceHasAudio ? activity.audioService.getCurrentItem() : AudioItem.empty();

               // The loop stops early once onStop cancels the task, checking before each item.
               int n = activity.playlist.size();
               changed = false;
               for (int i = 0; i < n && !isCancelled(); ++i)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     String uri = item.uri;
                     boolean matchesServiceItem = item.isSameAs(serviceItem);

                     if (activity.cacheService.hasItem(uri))
                     {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);

                        // Mark the item unavailable unless its file exists.
                        if (cacheItem.available && !activity.hasCachedFile(uri))
                        {
                           // An entry marked available whose file no longer exists in the cache is
                           // flagged unavailable, so the row stops offering it as cached.
                           activity.cacheService.setItemAvailable(uri, false);
                           changed = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // A QUEUED entry starts downloading only for a cacheable, non-live item; a
                        // live stream stays queued.
                        if (prefetchEnabled && (cacheState == CacheItem.CacheState.QUEUED))
                        {
                           if (item.isCacheable() && !item.stream.isLive())
                           {
                              activity.cacheService.downloadItem(item.uri, false, false);
                           }
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING ||
                              cacheState == CacheItem.CacheState.STREAMING))
                        {
                           // A PLAYING or STREAMING entry that is not the service's current item
                           // is reset to STOPPED, so only one row can look active.
                           if (!serviceHasAudio || !matchesServiceItem)
                           {
                              activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                              changed = true;
                           }
                        }
                     }

                     // The service's current item takes its state from the service: STREAMING or
                     // PLAYING while playing, PAUSED while paused. A stopped service leaves the
                     // entry as it was. These writes happen even when the stored state already
                     // matched, so a playing item makes every pass report a change.
                     if (serviceHasAudio && matchesServiceItem)
                     {
                        // We're playing this item. Set the cache state based on the service state.
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                           {
                              activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                              changed = true;
                           }
                           else
                           {
                              activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        }
                        else if (activity.audioService.isPaused())
                        {
                           activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }

            // Doesn't have the service, so we don't know any playback states.
            // Just check for available caches.
            else
            {
               // With no audio service only file availability can be checked; playback states are
               // left untouched.
               int n = activity.playlist.size();
               changed = false;
               for (int i = 0; i < n && !isCancelled(); ++i)
               {
                  AudioItem item = activity.playlist.getItem(i);

                  if (item != null)
                  {
                     String uri = item.uri;

                     if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).available
                           && !activity.hasCachedFile(uri))
                     {
                        activity.cacheService.setItemAvailable(uri, false);
                        changed = true;
                     }
                  }
               }
            }
         }
         else
         {
            if (activity.playlist != null)
            {
               AudioCacheService service = activity.cacheService;
            }
            changed = false;
         }

         return new Boolean(changed);
      }

      @Override
      protected void onCancelled()
      {
      }

      @Override
      protected void onPostExecute(Object result)
      {
         Boolean changed = (Boolean) result;
         // A cancelled task, such as one stopped by onStop, never redraws the list, and a false
         // result skips the redraw as well.
         if (!isCancelled() && changed && activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (!"com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            "com.Velmerel.Velmerel.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Row clicks from PlaylistAdapter arrive here.
    */
   @Override
   public void onItemClick(int index)
   {
      // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
      if (index >= 0)
      {
         playTrackAt(index);

         getEventName();
         getActivityTitleForAnalytics();
      }
   }

   /**
    * Moves the playlist selection, hands the whole playlist to the service and starts it at index
    * through a play intent. The item comes from the adapter, so with no adapter or a null item
    * nothing plays, although the selection has already moved.
    */
   private void playTrackAt(int index)
   {
      // User selected a new track. Update playlist selection.
      if (playlist != null)
      {
         playlist.setCurrentIndex(index);
      }

      // Refresh to get the currently selected item.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
      if (item != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);

         // Start playing through the audio service.
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", index);
         startService(intent);
         // Nulled so the next updateSeekBar looks the title view up again and replaces the text
         // with the service's now-playing text.
         titleView = null;

         // Bind if not yet bound.
         if (!serviceBound)
         {
            // Binding with the same play intent makes the connection callback run updateSeekBar
            // once the service is reachable.
            serviceBinding = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
         }

         // Otherwise, start progress now.
         else
         {
            // Already bound, so the controls can be refreshed at once.
            updateSeekBar();
         }
      }
   }

   /**
    * Inflates the controls, wires every button to onClick, sets up the list, restores saved dialog
    * and flag state, and then gets the playlist: either from the manager, with the result arriving
    * by broadcast, or by building it here from resource arrays.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Audio243386_activity_title);

      // Set up player controls.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         // NO_ID keeps the id declared in the inflated layout instead of replacing it, so later
         // lookups by that id still work.
         stub.setInflatedId(ViewStub.NO_ID);

         View stubView = stub.inflate();
         if (stubView == null)
         {
            stub.setVisibility(View.GONE);
         }
      }

      // The lazy lookup pattern is shared with updatePlayPauseButtons, which also fills these
      // fields.
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      // Wire up indicators.
      ImageButton indicatorButton = (ImageButton) findViewById(R.id.prev);
      if (indicatorButton != null)
      {
         indicatorButton.setOnClickListener(this);
      }

      indicatorButton = (ImageButton) findViewById(R.id.next);
      if (indicatorButton != null)
      {
         indicatorButton.setOnClickListener(this);
      }

      indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (indicatorButton != null)
      {
         indicatorButton.setOnClickListener(this);
      }

      indicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (indicatorButton != null)
      {
         indicatorButton.setOnClickListener(this);
      }

      // Create the list view.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Resolved once per instance; the share fallbacks pass the index back to ColorResolver.
      if (themeIndex == -1)
      {
         themeIndex = ColorResolver.resolve(this);
      }

      boolean restoringInstance = savedInstanceState != null;
      boolean dialogUp = false;
      if (restoringInstance)
      {
         // The keys read here must match those written in onSaveInstanceState, including the
         // spelling "LastBad7Html".
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
         // Any track info dialog that was open or being fetched counts as up; this later forces a
         // fresh playlist load with max age 0.
         dialogUp = gettingTrackItem != null || showingTrackInfo;

         // Restore track info dialog info.
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         // A missing key, which happens when the dialog was not showing at save time, restores
         // scroll position 0.
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // Re-applying the saved title keeps the text visible before the service connects.
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            setTitleText(statusText);
         }

         // Replayed by onCreateOptionsMenu if an expansion spinner was wanted before recreation.
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

         // Restore the flag indicating whether we can ever expand the playlist.
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // Cleared on every creation, so only code that sets it later can trigger the automatic start
      // at track 0.
      pendingRefresh = false;

      // If the playlist manager isn't busy with the playlist, load or build it here
      if (!Audio243386_PlaylistManager.isLoadingOrExpanding(this))
      {
         // See if we have any local files.
         playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio243386_track_types,
               R.array.Audio243386_track_files);
         // Expandable lists go through the manager: needRefreshAction shows the refresh item, and
         // the loaded list arrives later through PlaylistManagerReceiver.
         if (playlistExpandable)
         {
            needRefreshAction = true;
            // A saved playlist up to 86400000 ms (24 hours) old is accepted normally, but max age
            // 0 is sent while a track info dialog is being restored.
            long maxAge = !showingTrackInfo && !dialogUp ? 86400000L : 0L;
            loadPlaylist(maxAge);
         }
         else
         {
            // Build and set the playlist.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            // The same key is used in expandPlaylist, so a built list and an expanded list refer
            // to the same playlist.
            builder.key = "Audio243386/playlist_723709_591227_243386";
            Playlist.PlaylistBuilder tracksBuilder = builder
                  .withResources(this,
                        R.array.Audio243386_track_files,
                        R.array.Audio243386_track_titles,
                        R.array.Audio243386_track_descriptions,
                        R.array.Audio243386_track_types);
            // The remaining builder fields match those expandPlaylist sets, with the modes read
            // from preferences.
            tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            tracksBuilder.shuffleMode = loadShuffleMode();
            tracksBuilder.repeatMode = loadRepeatMode();
            tracksBuilder.className = getClass().getName();
            // Built synchronously here, so the adapter can show the list straight away.
            playlist = tracksBuilder.build();
            setupAdapter();
         }
      }
      else
      {
         // Set the flag indicating whether we can ever expand the playlist.
         if (savedInstanceState == null)
         {
            // On a fresh start the manager is already busy, so only the expandable flag is
            // computed; a restored bundle already carried it.
            boolean localTracks = Playlist.isExpandable(this,
                  R.array.Audio243386_track_types,
                  R.array.Audio243386_track_files);
            needRefreshAction = playlistExpandable = localTracks;
         }

         // Restarts the spinner for an expansion still running from an earlier instance.
         if (Audio243386_PlaylistManager.isExpanding(this))
         {
            startRefreshAnimation();
         }
      }

      // Make the system volume controls control the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Attach the banner ad.
      AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // Records the current rotation of the default display.
      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display defaultDisplay = wm.getDefaultDisplay();
      if (defaultDisplay != null)
      {
         displayRotation = defaultDisplay.getRotation();
      }

      // -1 means no text colour has been given yet, so the accent comes from the toolbar theme.
      applyThemeColors(-1);
   }

   /**
    * Called with the palette result for the toolbar; -1 means that colour was not found.
    */
   @Override
   protected void onToolbarSwatchReady(int vibrant, int textColor)
   {
      // Without a vibrant colour the controls keep their background, but the text colour is still
      // applied below.
      if (vibrant != -1)
      {
         toolbarColor = vibrant;

         // Apply background to music controls.
         LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
         if (controls != null)
         {
            controls.setBackgroundColor(toolbarColor);
         }
      }

      applyThemeColors(textColor);
   }

   /**
    * Computes the accent and an inactive colour, then tints play, pause, previous, next, the title
    * and both time labels with the accent, and the shuffle and repeat icons with the inactive
    * colour. The indicator tints are replaced later by updateShuffleIndicator and
    * updateRepeatIndicator for modes that are on.
    */
   private void applyThemeColors(int textColor)
   {
      // Use the given text color as the accent.
      // Without one, use the toolbar theme's primary.
      if (textColor == -1)
      {
         int otherThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         // 0 means the theme has no toolbar_theme attribute; highlightColor then keeps its
         // previous value.
         if (otherThemeResId != 0)
         {
            highlightColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, otherThemeResId));
         }
      }
      else
      {
         highlightColor = textColor;
      }

      // Color for the inactive indicators, tinted by the toolbar theme if there is one.
      int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      // Without a toolbar theme the inactive colour equals the accent.
      normalColor = highlightColor;
      if (themeResId != 0)
      {
         normalColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), highlightColor);
      }

      // Set the accent color for the play and pause buttons.
      ImageView playView = (ImageView) findViewById(R.id.play);
      if (playView != null)
      {
         playView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseView = (ImageView) findViewById(R.id.pause);
      if (pauseView != null)
      {
         pauseView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
      }

      // Set the accent color for the track title and current time.
      TextView titleView = (TextView) findViewById(R.id.track_title);
      if (titleView != null)
      {
         titleView.setTextColor(highlightColor);
      }
      TextView currentView = (TextView) findViewById(R.id.time_current);
      if (currentView != null)
      {
         currentView.setTextColor(highlightColor);
      }

      // Set the accent color for the "Prev" and "Next" buttons.
      ImageView prevView = (ImageView) findViewById(R.id.prev);
      if (prevView != null)
      {
         prevView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView nextView = (ImageView) findViewById(R.id.next);
      if (nextView != null)
      {
         nextView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
      }

      // Color the shuffle and repeat icons.
      ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleView != null)
      {
         shuffleView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatView != null)
      {
         repeatView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      }

      // Set the accent color for the total time.
      TextView totalView = (TextView) findViewById(R.id.time_total);
      if (totalView != null)
      {
         totalView.setTextColor(highlightColor);
      }
   }

   /**
    * Hands the playlist to the manager through its static current-playlist slot and then starts
    * the SAVE action naming the JSON file. The slot has to be set before startService because the
    * intent carries only the file name.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.Velmerel.Velmerel.Audio243386.PlaylistManager.action.SAVE", null, this, Audio243386_PlaylistManager.class);
      intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243386_playlist.json");

      Playlist theList = playlist;
      Audio243386_PlaylistManager.setCurrentPlaylist(theList);

      startService(intent);
   }

   /**
    * Starts the manager's LOAD action for the JSON file with the given maximum age in
    * milliseconds; PlaylistManagerReceiver handles the LOADED and NOT_LOADED replies.
    */
   private void loadPlaylist(long maxAgeMillis)
   {
      Intent intent = new Intent("com.Velmerel.Velmerel.Audio243386.PlaylistManager.action.LOAD", null, this, Audio243386_PlaylistManager.class);
      intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243386_playlist.json");
      intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

      startService(intent);
   }

   /**
    * Seeds the manager's slot with a playlist built without the track resources, but with the key,
    * source, modes and class name. It passes the four resource array ids so the manager can fill
    * that list, asks for a save afterwards, and starts the refresh spinner. The intent is built on
    * the application context.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.Velmerel.Velmerel.Audio243386.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio243386_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.key = "Audio243386/playlist_723709_591227_243386";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = loadShuffleMode();
      builder.repeatMode = loadRepeatMode();
      builder.className = getClass().getName();
      // Must precede startService for the same reason as in savePlaylist: the list itself travels
      // through the static slot.
      Audio243386_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243386_track_files);
      intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243386_track_titles);
      intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243386_track_descriptions);
      intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243386_track_types);
      intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", "Audio243386_playlist.json");
      intent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);

      startRefreshAnimation();
   }

   /**
    * Creates the adapter once and afterwards only swaps its playlist, so the RecyclerView keeps
    * its adapter. It then scrolls to the row savePlaybackState stored as listIndex (0 if none)
    * and, when a refresh is pending, may start track 0.
    */
   void setupAdapter()
   {
      if (recyclerView != null)
      {
         if (recyclerView.getAdapter() == null)
         {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                  this,
                  this,
                  playlist,
                  R.layout.audio_list_row_audio243386));
         }
         else
         {
            // Update stuff that may have changed.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.setPlaylist(playlist);
            }
         }

         // getPreferences is private to this activity, unlike the shared "AudioActivity" file that
         // holds the modes.
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            // Restore the previous scroll index.
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
               layoutManager.scrollToPosition(scrollIndex);
            }
         }

         if (pendingRefresh && playlist != null && audioService != null)
         {
            // Attempt to pick up where user left off.
            boolean sameIds = playlist.isSameAs(audioService.getPlaylist());
            // Starts over only if the service is stopped, or is paused on a different playlist; a
            // paused copy of this playlist is left ready to resume.
            if (audioService.isStopped() || (audioService.isPaused() && !sameIds))
            {
               playTrackAt(0);
            }

            pendingRefresh = false;
         }
      }
   }

   /**
    * Gives the service newPlaylist and carries over its playback position. When the service
    * already holds a matching but different instance, the service's current track is found in the
    * new list and selected there. A service playing an unrelated list keeps it untouched.
    */
   private void resetServicePlaylist(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.validate();
            // Compares against the playlist field, which both callers set to newPlaylist just
            // before the call; when the two are reported equal the index search is skipped.
            if (!servicePlaylist.isEqualTo((Object) playlist))
            {
               // A different, unrelated playlist in the service makes the method return without
               // calling setPlaylist.
               if (!servicePlaylist.isSameAs(newPlaylist))
               {
                  return;
               }

               // Find the service's current item in the new playlist.
               int index = servicePlaylist.getCurrentIndex();
               // The service's own index is trusted only if it points at the item the service
               // reports as current. Otherwise the item is looked up in newPlaylist, first by
               // indexOf and then by uri; for example, index 3 in the old list whose item now sits
               // at 5 ends up as 5.
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();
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
               // -1, or any index outside newPlaylist, leaves that list's current index unchanged.
               if (newPlaylist.isValidIndex(index))
               {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // Copying the service's state lets savePlaybackState store the real player state with
            // the list.
            newPlaylist.playerState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   private boolean isPlaylistPlaying()
   {
      // True whenever the service holds a playlist matching this one, even if it is paused or
      // stopped. It gates the broadcast receiver, the seek bar and the previous/next routing.
      boolean playlistPlaying = audioService != null &&
            playlist != null && playlist.isSameAs(audioService.getPlaylist());
      return playlistPlaying;
   }


   /**
    * Reads PLAYLIST_MODE from the shared "AudioActivity" preferences, defaulting to SEQUENTIAL.
    * Enum.valueOf never returns null and throws on an unknown stored name, so the fallback chain
    * below runs only when prefs is null.
    */
   private Playlist.ShuffleMode loadShuffleMode()
   {
      Playlist.ShuffleMode shuffleMode = null;

      SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", MODE_PRIVATE);
      if (prefs != null)
      {
         String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
      }
      if (shuffleMode == null)
      {
         // Default to playlist's setting.
         if (playlist != null)
         {
            shuffleMode = playlist.shuffleMode;
         }

         // Failing that, get it from the service.
         else if (audioService != null)
         {
            shuffleMode = audioService.getShuffleMode();
         }
         else
         {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   /**
    * SHUFFLE keeps the current drawable and takes the accent colour. SEQUENTIAL and any other mode
    * reset to the shuffle icon in the inactive colour.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode)
   {
      ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffle != null)
      {
         switch (mode)
         {
            case SEQUENTIAL:
               shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
               break;

            case SHUFFLE:
               shuffle.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Applies the mode to the activity's playlist and to the service's playlist, redraws the
    * indicator, stores PLAYLIST_MODE and shows the toast if one is given.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
   {
      // Set playlist.
      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;
         // Turning SHUFFLE on reshuffles the activity's list each time; SEQUENTIAL only changes
         // the flag and keeps the current order.
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }

      // Set service's playlist.
      Playlist servicePlaylist = null;
      if (audioService != null)
      {
         servicePlaylist = audioService.getPlaylist();
      }
      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = shuffleMode;
         // If the service's list already has the order produced above, for example because both
         // sides share one instance, it is not shuffled again, so both lists stay in the same
         // order.
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            // Don't reshuffle if it's the same playlist.
            if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
            {
               servicePlaylist.shuffle();
            }
         }
      }

      updateShuffleIndicator(shuffleMode);

      SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor prefsEdit = prefs.edit();
         if (prefsEdit != null)
         {
            prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
            // commit writes synchronously, so the next loadShuffleMode call, such as from
            // onPrepareOptionsMenu, reads the new mode.
            prefsEdit.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0)
      {
         showToast(toastMessage);
      }
   }

   /**
    * Same pattern as loadShuffleMode: REPEAT_MODE defaults to OFF, and the playlist or service
    * fallback runs only when prefs is null.
    */
   private Playlist.RepeatMode loadRepeatMode()
   {
      Playlist.RepeatMode repeatMode = null;

      SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", MODE_PRIVATE);
      if (prefs != null)
      {
         String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
      }
      if (repeatMode == null)
      {
         // Default to playlist's setting.
         if (playlist != null)
         {
            repeatMode = playlist.repeatMode;
         }

         // Failing that, get it from the service.
         else if (audioService != null)
         {
            repeatMode = audioService.getRepeatMode();
         }
         else
         {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   /**
    * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF both use the plain repeat icon,
    * so only the tint tells them apart: accent for ALL_TRACKS, inactive for OFF.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode)
   {
      ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeat != null)
      {
         switch (mode)
         {
            case OFF:
               repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
               break;

            case ONE_TRACK:
               repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeat.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
               break;

            case ALL_TRACKS:
               repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               // This call replaces the filter set on the line above, so the accent is the tint
               // that stays.
               repeat.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Unlike shuffle, repeat goes to the service through its setter rather than by editing the
    * service's playlist, and then onto the activity's list and into preferences.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }

      updateRepeatIndicator(repeatMode);

      SharedPreferences prefs = getSharedPreferences("com.Velmerel.Velmerel.AudioActivity", MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor prefsEdit = prefs.edit();
         if (prefsEdit != null)
         {
            prefsEdit.putString("REPEAT_MODE", repeatMode.name());
            prefsEdit.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0)
      {
         showToast(toastMessage);
      }
   }

   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
         DialogInterface.OnCancelListener cancelListener)
   {
      // Both buttons share one listener, which tells them apart by which; cancelListener handles
      // the dialog being cancelled without pressing either button.
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Records the request first, so onRequestPermissionsResult can finish it from
    * pendingTrackIndex. If storage write permission is already granted, the sound is set at once
    * and the pending pair is cleared.
    */
   private void ensureStoragePermissionAndSet(int requestCode, int trackIndex)
   {
      pendingRingtoneType = requestCode;
      pendingTrackIndex = trackIndex;
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
      {
         // When the system asks for a rationale, the dialog's OK button requests the permission
         // using pendingRingtoneType as the request code; Cancel or dismissal drops the pending
         // request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
         {
            showPermissionDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        switch (which)
                        {
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Audio243386.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                              break;

                           case DialogInterface.BUTTON_NEGATIVE:
                           default:
                              pendingRingtoneType = -1;
                              pendingTrackIndex = -1;
                              break;
                        }
                     }
                  },
                  new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public void onCancel(DialogInterface dialog)
                     {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                     }
                  });
         }
         else
         {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         }
      }
      else
      {
         // Request codes 1, 2 and 3 map to ringtone, notification and alarm.
         switch (requestCode)
         {
            case 1:
               setRingtoneForItem(trackIndex, 1);
               break;

            case 2:
               setRingtoneForItem(trackIndex, 2);
               break;

            case 3:
               // Request code 3 becomes type 4, which ringtoneTypeName names as the alarm sound.
               setRingtoneForItem(trackIndex, 4);
               break;

            default:
               break;
         }
         pendingRingtoneType = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * OK opens the system write-settings screen for this package with request code 50.
    * onActivityResult then checks canWriteSettings and continues into the storage permission step
    * with the stored pair.
    */
   private void showSettingsPermissionDialog(int requestCode, int trackIndex)
   {
      pendingRingtoneType = requestCode;
      pendingTrackIndex = trackIndex;
      showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                     {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.Velmerel.Velmerel"));
                        startActivityForResult(intent, 50);
                     }
                     break;

                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            },
            new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  pendingRingtoneType = -1;
                  pendingTrackIndex = -1;
               }
            });
   }

   /**
    * Checks, in order: external storage mounted, a playlist, a valid index, not a live stream, and
    * telephony when the type is 1. Only then does it start SetRingtoneService with the item, the
    * playlist folder and the type. Each failed check shows a long toast instead.
    */
   private void setRingtoneForItem(int trackIndex, int ringtoneType)
   {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         if (playlist != null)
         {
            AudioItem item;
            // An out-of-range index, such as a stale pendingTrackIndex of -1, yields null and the
            // could-not-get-item toast.
            if (playlist.isValidIndex(trackIndex))
            {
               item = playlist.getItem(trackIndex);
            }
            else
            {
               item = null;
            }

            if (item != null)
            {
               if (item.stream.isLive())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
               }
               else if (!hasTelephony() && ringtoneType == 1)
               {
                  // Type 1 needs telephony; notification and alarm sounds do not.
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
               else
               {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(intent);
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
               Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Only 1, 2 and 4 are valid; any other value throws IllegalArgumentException, so request code 3
    * must be mapped to 4 before it gets here.
    */
   private String ringtoneTypeName(int ringtoneType)
   {
      String name;
      switch (ringtoneType)
      {
         case 1:
            name = getString(R.string.ringtone);
            break;

         case 2:
            name = getString(R.string.notification_sound);
            break;

         case 4:
            name = getString(R.string.alarm_sound);
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return name;
   }

   /**
    * False for a missing cache service or a null or empty uri; otherwise true only if a file
    * exists at the path the cache service gives for uri.
    */
   private boolean hasCachedFile(String uri)
   {
      return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getItemFilePath(uri)).exists();
   }

   /**
    * True for a non-null uri other than lastBadHtml; a null uri gives false.
    */
   private boolean differsFromLastBadHtml(String uri)
   {
      return uri != null && !uri.equals(lastBadHtml);
   }

   /**
    * Fills the dialog 2 fields for item. Artist, album and year are always emptied, so
    * onPrepareDialog hides those sections, and the description comes from the item.
    */
   private void fillTrackInfo(AudioItem item, ShoutcastInfo metadata)
   {
      // Metadata is compared with ShoutcastInfo.empty() by identity. Only that exact instance
      // counts as "no metadata".
      if (metadata != null && metadata != ShoutcastInfo.empty())
      {
         String lineSeparator = System.getProperty("line.separator");
         // With a song title, it is placed under the item title after a blank line; for example,
         // title "Show" with song "Tune" becomes "Show", an empty line, then "Tune".
         if (metadata.getSongTitle().length() > 0)
         {
            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
         }
         else
         {
            trackInfoTitle = item.title;
         }
         // One line each for online status, current and unique listeners, peak, maximum and
         // bitrate, joined by the platform line separator.
         trackInfoShoutcast = new StringBuilder()
               .append(metadata.online != 0 ? getString(R.string.metadata_status_online)
                     : getString(R.string.metadata_status_offline)).append(lineSeparator)
               .append(getString(R.string.metadata_current_listeners,
                     Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
               .append(getString(R.string.metadata_peak_listeners,
                     Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
               .append(getString(R.string.metadata_max_listeners,
                     Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
               .append(getString(R.string.metadata_bitrate,
                     Integer.valueOf(metadata.bitrate))).toString();
      }
      else
      {
         // Without metadata the Shoutcast text is empty, which hides that section of the dialog.
         trackInfoTitle = item.title;
         trackInfoShoutcast = "";
      }
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * Called with the result of a fetch. It clears the fetch state at once, then on the handler's
    * thread removes progress dialog 3, fills the fields, scrolls back to the top and shows info
    * dialog 2.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata)
   {
      trackInfoTask = null;
      gettingTrackItem = null;
      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               // Removing rather than dismissing makes the next showDialog(3) build a fresh
               // progress dialog.
               removeDialog(3);
               fillTrackInfo(item, metadata);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               differsFromLastBadHtml(item.uri);
            }
         });
      }
   }

   /**
    * Builds the item title followed by its non-empty album, artist and year in parentheses, joined
    * by ", ", and then the uri for remote items; the result is wrapped in listening_to. For
    * example, title "Intro", album "Live", artist "Ann" gives "Intro (Live, Ann)". A titleless
    * item uses its uri, and a null item gives an empty title.
    */
   private String buildNowPlayingText(AudioItem item)
   {
      String title;
      if (item != null)
      {
         title = item.title;
         if (title != null && title.length() > 0)
         {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean albumOk = album != null && album.length() > 0;
            boolean artistOk = artist != null && artist.length() > 0;
            boolean yearOk = year != null && year.length() > 0;
            if (albumOk || artistOk || yearOk)
            {
               title += " (";

               if (albumOk)
               {
                  title += album;
                  if (artistOk)
                  {
                     title += ", " + artist;
                  }
                  if (yearOk)
                  {
                     title += ", " + year;
                  }
               }
               else
               {
                  if (artistOk)
                  {
                     title += artist;
                     if (yearOk)
                     {
                        title += ", " + year;
                     }
                  }
                  else
                  {
                     if (yearOk)
                     {
                        title += year;
                     }
                  }
               }

               title += ")";
            }

            if (item.isRemote())
            {
               if (title.length() > 0)
               {
                  title += " ";
               }
               title += item.uri;
            }
         }
         else
         {
            if (item.uri != null && item.uri.length() > 0)
            {
               title = item.uri;
            }
            else
            {
               title = "";
            }
         }
      }
      else
      {
         title = "";
      }

      String text = getString(R.string.listening_to, title);

      return text;
   }

   /**
    * Finds the view on first use and caches it; does nothing when the layout has no time_current
    * view.
    */
   private void setCurrentTimeText(String text)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(text);
      }
   }

   private void setTotalTimeText(String text)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(text);
      }
   }

   /**
    * statusText is updated even when no title view is found, so saved state and the Stopped check
    * still see the latest text.
    */
   private void setTitleText(String text)
   {
      statusText = text;
      if (titleView == null)
      {
         titleView = (TextView) findViewById(R.id.track_title);
      }

      if (titleView != null)
      {
         titleView.setText(text);
      }
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Empty or null messages show nothing.
    */
   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Binds both services and registers the three receivers; onStop undoes each step, so all of
    * them exist only while the activity is started.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      // Update player type.
      playerType = PodcastPreferences.getPlayerType(this);

      // Bind to the audio service.
      if (!serviceBound && !serviceBinding)
      {
         // The START intent with player type 0 both identifies the service and is reused by
         // BIND_AUTO_CREATE to create it if needed.
         serviceBinding = true;
         Intent intent = new Intent("com.Velmerel.Velmerel.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
         bindService(intent, playerConnection, BIND_AUTO_CREATE);
      }
      if (!cacheBound)
      {
         // Once connected, cacheConnection selects this screen's cache and starts a
         // CacheStateTask.
         bindService(new Intent("com.Velmerel.Velmerel.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
      }

      // Subscribes to state, position, now-playing text, track change and error broadcasts.
      if (audioReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.Velmerel.Velmerel.broadcast.STATE_CHANGED");
         filter.addAction("com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.Velmerel.Velmerel.broadcast.POSITION_CHANGED");
         filter.addAction("com.Velmerel.Velmerel.broadcast.TRACK_CHANGED");
         filter.addAction("com.Velmerel.Velmerel.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null)
         {
            registerReceiver(audioReceiver, filter);
         }
      }

      if (setRingtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.Velmerel.Velmerel.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
         {
            registerReceiver(setRingtoneReceiver, filter);
         }
      }


      if (playlistReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.Velmerel.Velmerel.Audio243386.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.Velmerel.Velmerel.Audio243386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.Velmerel.Velmerel.Audio243386.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.Velmerel.Velmerel.Audio243386.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.Velmerel.Velmerel.Audio243386.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            registerReceiver(playlistReceiver, filter);
         }
      }

      // Runs before the service connects too; with no service it only disables the seek bar, and
      // the connection callback calls it again.
      updateSeekBar();
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   /**
    * Handles toolbar and overflow actions. The shuffle items leave active false, so they also
    * reach the superclass; repeat items count as handled only when a playlist exists.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean active = false;

      int itemId = item.getItemId();
      switch (itemId)
      {
         case R.id.refresh:
            // Stores the scroll row and player state before the list is rebuilt, so setupAdapter
            // can restore the row afterwards.
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            active = true;
            break;

         case R.id.share:
         {
            String message = "";

            // Prefers what the service is playing: its now-playing text, unless that is the
            // no_track placeholder, plus the uri for a remote item. Without a track it falls back
            // to the playlist's current item.
            if (audioService != null && audioService.hasTrack())
            {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
               {
                  message = getString(R.string.listening_to, title);
               }

               AudioItem item1 = audioService.getCurrentItem();
               if (item1 != null && item1.isRemote())
               {
                  if (message.length() > 0)
                  {
                     message += " ";
                  }
                  message += item1.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               AudioItem item1 = playlist.getCurrentItem();
               message = buildNowPlayingText(item1);
            }

            // An empty message falls back to listening_to filled from ColorResolver.resolve with
            // themeIndex.
            if (message.length() == 0)
            {
               message = getString(R.string.listening_to, ColorResolver.resolve(this, themeIndex));
            }

            Intent intent;
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);

            startActivity(intent);

            active = true;
         }
         break;

         // Stopping goes through the service's stop action; with no service nothing is sent, but
         // the item still counts as handled.
         case R.id.stop:
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            active = true;
            break;

         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            active = true;
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               active = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               active = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               active = true;
            }
            break;

         default:
            break;
      }

      // Items not handled above, and the shuffle items, go on to the superclass.
      return active || super.onOptionsItemSelected(item);
   }

   /**
    * Releases everything onStart acquired, in order: saves an expandable playlist, cancels the
    * cache task, unbinds both services, unregisters the receivers, stops blinking and drops view
    * references that must be looked up again.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      // Expandable lists are saved through the manager when the screen stops, unless it reports a
      // save or an expansion already in progress.
      if (playlistExpandable && !Audio243386_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylist();
      }

      // Be kind to the CPU.
      if (cacheTask != null)
      {
         // cancel(true) may interrupt the background thread; the loop also checks isCancelled
         // before each item, and onPostExecute skips the redraw.
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // Release media player.
      if (serviceBound)
      {
         // Both flags are cleared, so the next onStart binds again.
         unbindService(playerConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      if (audioReceiver != null)
      {
         unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if (setRingtoneReceiver != null)
      {
         unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if (playlistReceiver != null)
      {
         unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // Leaves the time label visible, so a blink stopped mid-cycle cannot leave it hidden.
      if (blinker != null)
      {
         blinker.stop();
         if (currentTimeView != null)
         {
            currentTimeView.setVisibility(View.VISIBLE);
         }
      }

      // AudioService can outlive these views.
      titleView = null;
      // onStart's updateSeekBar and the Stopped handler look the bar up again.
      seekBar = null;

      stopRefreshAnimation();
   }



   /**
    * Stores the first fully visible row, or 0 when none is, as listIndex for setupAdapter, plus
    * the playlist's player state name and current index, in the activity-private preferences.
    * Nothing is written if there is no layout manager.
    */
   private void savePlaybackState()
   {
      // Save the scroll position.
      if (layoutManager != null)
      {
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION)
         {
            index = 0;
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null)
            {
               prefsEdit.putInt("listIndex", index);

               if (playlist != null)
               {
                  prefsEdit.putString(PLAYER_STATE, playlist.playerState.name());
                  prefsEdit.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
               }

               prefsEdit.commit();
            }
         }
      }
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      savePlaybackState();
      // Cleared here and set again only if the system retains a non-configuration instance.
      retainingInstance = false;
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // The flag is set before delegating; the returned object comes entirely from the superclass.
      this.retainingInstance = true;
      Object data = super.onRetainCustomNonConfigurationInstance();
      return data;
   }

   /**
    * Writes the keys onCreate reads back.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      // Left out when no fetch is running, so onCreate restores null.
      if (gettingTrackItem != null)
      {
         outState.putParcelable("GettingTrackInfo", gettingTrackItem);
      }

      outState.putString("LastBad7Html", lastBadHtml);

      // Save whether the track info dialog is showing.
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // Save the track info dialog info.
      if (showingTrackInfo && trackInfoView != null)
      {
         // The scroll offset is read only while dialog 2 is showing; otherwise the key is absent
         // and onCreate restores 0.
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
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

      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

      outState.putBoolean("NeedRefreshAction", needRefreshAction);

      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onUserLeaveHint()
   {

   }

   /**
    * Finishes a ringtone request after the storage permission prompt; request codes 1, 2 and 3 map
    * to types 1, 2 and 4 as in ensureStoragePermissionAndSet.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
         {
            // An empty result array, which a cancelled request produces, counts as a denial.
            if (grantResults.length > 0 &&
                  grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtoneForItem(pendingTrackIndex, 1);
            }
         }
         break;

         case 2:
         {
            if (grantResults.length > 0 &&
                  grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtoneForItem(pendingTrackIndex, 2);
            }
         }
         break;

         case 3:
         {
            if (grantResults.length > 0 &&
                  grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtoneForItem(pendingTrackIndex, 4);
            }
         }
         break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // Cleared for every request code, including those handed to the superclass.
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Refreshes an expandable list when the activity returns from being stopped: an EXPANDED status
    * re-expands from resources, and SAVED reloads with a 24-hour maximum age. Any other status
    * keeps the current list.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         AdManager.resume();

         PlaylistStatus playlistStatus = Audio243386_PlaylistManager.readStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }

         else if (playlistStatus == PlaylistStatus.SAVED)
         {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Returning from the write settings screen.
      if (requestCode == 50)
      {
         // The ringtone flow continues only if write-settings access was granted and both pending
         // values are still set; otherwise they are reset.
         if (canWriteSettings())
         {
            if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
            {
               ensureStoragePermissionAndSet(pendingRingtoneType, pendingTrackIndex);
            }
         }
         else
         {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   private boolean canWriteSettings()
   {
      boolean canWriteSettings = true;
      // Below API level M there is no runtime write-settings grant, so the result stays true.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         canWriteSettings = Settings.System.canWrite(this);
      }
      return canWriteSettings;
   }

   /**
    * Phone type PHONE_TYPE_NONE counts as no telephony. Without a TelephonyManager, telephony is
    * assumed.
    */
   private boolean hasTelephony()
   {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager != null)
      {
         boolean result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
         return result;
      }

      return true;
   }

   /**
    * Expands the refresh item's action view, or defers the request until onCreateOptionsMenu
    * provides the item.
    */
   private void startRefreshAnimation()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      }
      else
      {
         // The menu isn't ready yet; start once it is.
         startProgressWhenReady = true;
      }
   }

   /**
    * Collapses the action view if the menu exists and always cancels a deferred start.
    */
   void stopRefreshAnimation()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      startProgressWhenReady = false;
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      if (trackInfoTask != null)
      {
         // A running track info fetch is cancelled so its listener does not act on a destroyed
         // activity.
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      gettingTrackItem = null;

      // Dropped last; the connection itself was already released in onStop.
      audioService = null;
   }

   /**
    * Managed dialogs: this runs once per id until removeDialog, while onPrepareDialog runs on
    * every showDialog. Dialog 2 is the track info view and dialog 3 the spinner shown while track
    * info is fetched.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;
      switch (id)
      {
         case 2:
            // Inflated once and kept in trackInfoView, so onPrepareDialog and onSaveInstanceState
            // reach the same views.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialogInterface, int which)
               {
                  // Both OK and cancel clear showingTrackInfo, so a dismissed dialog is not
                  // restored after recreation.
                  showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialogInterface)
               {
                  showingTrackInfo = false;
               }
            }).create();
            break;

         case 3:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            // Indeterminate, since the fetch reports no progress.
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialogInterface)
               {
                  // Cancelling the spinner also cancels the fetch and removes the dialog, so the
                  // next request builds a fresh one.
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     gettingTrackItem = null;
                     removeDialog(3);
                  }
               }
            });
         }
         break;

         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   /**
    * Dialog 2: each section (artist, album, year, Shoutcast, description) shows its heading,
    * divider and text only when its field is non-empty. Dialog 3: starts the fetch that suits
    * gettingTrackItem, which ends in showTrackInfo or a fallback runnable.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      if (id == 2)
      {
         if (showingTrackInfo && trackInfoView != null)
         {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
               // An empty or null title shows the track_has_no_title string.
               if (trackInfoTitle != null && trackInfoTitle.length() > 0)
               {
                  titleText.setText(trackInfoTitle);
               }
               else
               {
                  titleText.setText(getString(R.string.track_has_no_title));
               }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (artistHeading != null)
               {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null)
               {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null)
               {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeading != null)
               {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null)
               {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistText != null)
               {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (albumHeading != null)
               {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null)
               {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumText != null)
               {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (albumHeading != null)
               {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null)
               {
                  albumLine.setVisibility(View.GONE);
               }
               if (albumText != null)
               {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (yearHeading != null)
               {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null)
               {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearText != null)
               {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (yearHeading != null)
               {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null)
               {
                  yearLine.setVisibility(View.GONE);
               }
               if (yearText != null)
               {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (shoutcastHeading != null)
               {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null)
               {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null)
               {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (shoutcastHeading != null)
               {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null)
               {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcastText != null)
               {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (descriptionHeading != null)
               {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null)
               {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null)
               {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);

                  // Restore the saved scroll position.
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  // The scroll is restored only when a description is shown; it is posted so it
                  // runs after the dialog's layout pass.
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
               if (descriptionHeading != null)
               {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null)
               {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (descriptionText != null)
               {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == 3)
      {
         final AudioItem trackItem = gettingTrackItem;
         if (trackItem != null)
         {
            // Live streams get server metadata; a uri equal to lastBadHtml skips the fetch and
            // shows the dialog with empty metadata.
            if (trackItem.stream.isLive())
            {
               if (differsFromLastBadHtml(trackItem.uri))
               {
                  gettingTrackItem = trackItem;
                  MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio243386MetadataListener(this, trackItem));
                  trackInfoTask = shoutcastTask;
                  shoutcastTask.execute(new String[]{trackItem.uri});
               }
               else
               {
                  showTrackInfo(trackItem, ShoutcastInfo.empty());
               }
            }
            else
            {
               gettingTrackItem = trackItem;
               TrackInfoListener tagListener = new Audio243386TrackInfoListener(this, trackItem);
               // Asset tracks are opened from the APK assets; other tracks are read from their uri
               // by FileInfoTask.
               if (trackItem.isAsset())
               {
                  AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                  trackInfoTask = assetTask;
                  try
                  {
                     String fileName = trackItem.uri;
                     String folder = playlist != null ? playlist.folder : null;
                     // For example, folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; a null or
                     // empty folder opens "a.mp3".
                     String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                     assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  }
                  catch (IOException e)
                  {
                     e.printStackTrace();
                     // A failed open clears the fetch state and posts the fallback runnable with
                     // trackItem.
                     trackInfoTask = null;
                     gettingTrackItem = null;
                     if (handler != null)
                     {
                        handler.post(new Audio243386TrackInfoFallback(this, trackItem));
                     }
                  }
               }
               else
               {
                  FileInfoTask streamTask = new FileInfoTask(tagListener);
                  trackInfoTask = streamTask;
                  streamTask.execute(new String[]{trackItem.uri});
               }
            }
         }
         else if (handler != null)
         {
            // Dialog 3 was prepared without an item, so the error runnable is posted instead of
            // starting a fetch.
            handler.post(new Audio243386TrackInfoError(this));
         }
      }
   }

   /**
    * Pins or removes the share item, and keeps the refresh item only when needRefreshAction is
    * set. A spinner requested before the menu existed starts here, because refreshMenuItem is now
    * available.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareActionEnabled)
      {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady)
         {
            startRefreshAnimation();
         }
      }
      else
      {
         refreshMenuItem = null;
         // refreshMenuItem is nulled too, so startRefreshAnimation only defers from now on.
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
    * is about to show.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null)
      {
         SubMenu submenu = item.getSubMenu();
         if (submenu != null)
         {
            int id = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                  ? R.id.shuffle_mode_off
                  : R.id.shuffle_mode_on;

            MenuItem subItem = submenu.findItem(id);
            if (subItem != null)
            {
               subItem.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if (item != null)
      {
         SubMenu submenu = item.getSubMenu();
         if (submenu != null)
         {
            Playlist.RepeatMode mode = loadRepeatMode();
            int id;

            switch (mode)
            {
               case ALL_TRACKS:
                  id = R.id.repeat_mode_all;
                  break;

               case ONE_TRACK:
                  id = R.id.repeat_mode_single;
                  break;

               case OFF:
               default:
                  id = R.id.repeat_mode_off;
                  break;
            }

            MenuItem subItem = submenu.findItem(id);
            if (subItem != null)
            {
               subItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }


   private void updateSeekBar()
   {
      // Looked up on every call because onStop nulls the field and the layout may be new.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         // The bar is enabled only while the service holds this playlist; otherwise it is disabled
         // and keeps its value.
         if (audioService != null && isPlaylistPlaying())
         {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
               // Update maximum seek position.
               seekBar.setMax(audioService.getDuration());

               if (titleView == null)
               {
                  String trackTitle = audioService.getNowPlayingText();
                  setTitleText(trackTitle);
               }

               // A position of -1 shows the bar at 0 with "0:00"; the total time falls back to
               // "0:00" the same way.
               int position = audioService.getPosition();
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }

               int duration = audioService.getDuration();
               if (duration != -1)
               {
                  setTotalTimeText(TimeFormatter.format(duration));
               }
               else
               {
                  setTotalTimeText("0:00");
               }

               // Starts the once-a-second updater only while playing; the updater stops reposting
               // on its own when playback stops.
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }

            // Set up the seek bar.
            SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  // Only user drags seek; the updater's setProgress calls report fromUser false
                  // and so never feed back into seekTo.
                  if (fromUser && audioService != null)
                  {
                     if (isPlaylistPlaying())
                     {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar)
               {
                  // No implementation.
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar)
               {
                  // No implementation.
               }
            };
            seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

            // audioService is non-null here because this branch requires it.
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            seekBar.setEnabled(false);
         }
      }
   }

   private void updatePlayPauseButtons(boolean playing)
   {
      // Show "Pause" while this playlist is playing, "Play" otherwise.
      boolean playlistPlaying = playing && isPlaylistPlaying();
      // Lazy lookup shared with onCreate; missing buttons are skipped.
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (playlistPlaying)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         if (playlistPlaying)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Routes the control buttons to AudioService intents, and the indicators to the mode setters.
    */
   @Override
   public void onClick(View v)
   {
      if (v != null)
      {
         int id = v.getId();
         if (id == R.id.play)
         {
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

               // Start or resume the player at the playlist's current track.
               int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
               // Plays the playlist's current index; a null playlist sends index 0.
               intent.putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.Velmerel.Velmerel.extra.PLAYER_TYPE", 0);
               startService(intent);

               getEventName();
               getActivityTitleForAnalytics();
            }
         }

         else if (id == R.id.pause)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }

         else if (id == R.id.stop)
         {
            // Is there anything to stop?
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }

         else if (id == R.id.prev)
         {
            // While the service holds this playlist, previous and next go to the service.
            // Otherwise they only move the local selection and redraw the rows, without starting
            // playback.
            if (isPlaylistPlaying())
            {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }

         else if (id == R.id.next)
         {
            if (isPlaylistPlaying())
            {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }

         else if (id == R.id.indicator_shuffle)
         {
            // Toggles: SEQUENTIAL turns SHUFFLE on, and any other mode turns it off, each with a
            // toast.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            switch (shuffleMode)
            {
               case SEQUENTIAL:
                  setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                  break;

               default:
                  setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                  break;
            }
         }

         else if (id == R.id.indicator_repeat)
         {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode)
            {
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
    * Every entry's item id is the track index and its group id selects the action in
    * onContextItemSelected: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 12
    * download, 13 cancel download, 19 delete.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, int selectedIndex)
   {
      if (playlist != null && playlist.isValidIndex(selectedIndex))
      {
         AudioItem item = playlist.getItem(selectedIndex);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            menu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry also requires telephony, matching the check in setRingtoneForItem.
         if (ringtoneEnabled && hasTelephony())
         {
            menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
         }

         if (notificationEnabled)
         {
            menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
         }

         if (alarmEnabled)
         {
            menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (shareEnabled)
         {
            menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
         }

         // Downloads apply to remote tracks that are not live streams.
         if (item != null && item.isCacheable() && !item.stream.isLive())
         {
            menu.add(12, selectedIndex, 0, R.string.audio_context_menu_download);
            menu.add(13, selectedIndex, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, selectedIndex, 0, R.string.audio_context_menu_delete);
         }
      }
   }

   /**
    * The item id carries the track index set in onCreateContextMenu, and the group id picks the
    * action.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      boolean result;

      int itemId = item.getItemId();
      // NO_POSITION means there is no track index, so the superclass handles the item.
      if (itemId != RecyclerView.NO_POSITION)
      {
         switch (item.getGroupId())
         {
            case 1:
               if (ringtoneEnabled)
               {
                  // Write-settings access is checked first and storage permission second; either
                  // step can pause the flow in a dialog, with the pending pair kept for later.
                  if (canWriteSettings())
                  {
                     ensureStoragePermissionAndSet(1, itemId);
                  }
                  else
                  {
                     showSettingsPermissionDialog(1, itemId);
                  }
               }
               break;

            case 2:
               if (notificationEnabled)
               {
                  if (canWriteSettings())
                  {
                     ensureStoragePermissionAndSet(2, itemId);
                  }
                  else
                  {
                     showSettingsPermissionDialog(2, itemId);
                  }
               }
               break;

            case 3:
               if (alarmEnabled)
               {
                  if (canWriteSettings())
                  {
                     ensureStoragePermissionAndSet(3, itemId);
                  }
                  else
                  {
                     showSettingsPermissionDialog(3, itemId);
                  }
               }
               break;

            case 4:
               if (shareEnabled)
               {
                  Intent intent = null;
                  if (playlist != null)
                  {
                     AudioItem audioItem = playlist.getItem(itemId);
                     if (audioItem != null)
                     {
                        String message = buildNowPlayingText(audioItem);
                        // buildNowPlayingText wraps its result in listening_to, and this fallback
                        // applies only when that result is empty.
                        if (message.length() == 0)
                        {
                           message = getString(R.string.listening_to, ColorResolver.resolve(this, themeIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (intent != null)
                  {
                     startActivity(intent);
                  }
               }
               break;

            case 6:
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(itemId);
                  if (audioItem != null)
                  {
                     audioItem.stream.isLive();
                     // Dialog 3's onPrepareDialog starts the fetch for this item, and the progress
                     // dialog stays up until showTrackInfo removes it.
                     gettingTrackItem = audioItem;
                     showDialog(3);
                  }
               }
               break;

            case 11:
            {
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(itemId);
                  if (audioItem != null)
                  {
                     if (audioItem.isCacheable() && !audioItem.stream.isLive())
                     {
                        if (cacheService != null)
                        {
                           // Downloads with autoplay; group 12 below is the same but without
                           // autoplay.
                           cacheService.downloadItem(audioItem.uri, false, true);
                        }

                        // Without a bound service, start the download through an intent.
                        else
                        {
                           // Without a bound cache service, the same request goes to
                           // AudioCacheService as a DOWNLOAD intent carrying the uri and autoplay
                           // flag.
                           Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", audioItem.uri);
                           intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", true);
                           startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                     }
                  }
               }
            }
            break;

            case 12:
            {
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(itemId);
                  if (audioItem != null)
                  {
                     if (audioItem.isCacheable() && !audioItem.stream.isLive())
                     {
                        if (cacheService != null)
                        {
                           cacheService.downloadItem(audioItem.uri, false, false);
                        }

                        // Without a bound service, start the download through an intent.
                        else
                        {
                           Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", audioItem.uri);
                           intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", false);
                           startService(intent);
                        }
                     }
                  }
               }
            }
            break;

            case 13:
            {
               // Cancelling needs a bound cache service; with none, nothing happens.
               if (playlist != null && cacheService != null)
               {
                  AudioItem audioItem = playlist.getItem(itemId);
                  if (audioItem != null)
                  {
                     cacheService.cancelDownload(audioItem.uri);
                  }
               }
            }
            break;

            // Groups 14 and 15 both play the chosen track.
            case 14:
               playTrackAt(itemId);

               getEventName();
               getActivityTitleForAnalytics();
               break;

            case 15:
               playTrackAt(itemId);

               getEventName();
               getActivityTitleForAnalytics();
               break;

            case 16:
            {
               if (audioService != null && playlist != null)
               {
                  boolean sameIds = playlist.isSameAs(audioService.getPlaylist());
                  boolean seekOk = false;
                  if (sameIds)
                  {
                     // Pausing, and stopping in group 17, act only when the chosen row is the
                     // service's current track in this same playlist.
                     seekOk = playlist.isCurrentIndex(itemId);
                  }

                  if (seekOk)
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
            }
            break;

            case 17:
            {
               if (audioService != null && playlist != null)
               {
                  boolean sameIds = playlist.isSameAs(audioService.getPlaylist());
                  boolean seekOk = false;
                  if (sameIds)
                  {
                     seekOk = playlist.isCurrentIndex(itemId);
                  }

                  if (seekOk)
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
            }
            break;

            case 18:
            {
               if (audioService != null && playlist != null)
               {
                  boolean needListUpdate;

                  // For the service's current track, playback first seeks back to 0. In every case
                  // the cache item size for the row's uri is set to 0 when a cache service is
                  // bound, and the rows are redrawn whenever something was done.
                  if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);

                     if (cacheService != null)
                     {
                        cacheService.setItemSize(playlist.getUri(itemId), 0);
                     }
                     needListUpdate = true;
                  }
                  else if (cacheService != null)
                  {
                     cacheService.setItemSize(playlist.getUri(itemId), 0);
                     needListUpdate = true;
                  }
                  else
                  {
                     needListUpdate = false;
                  }

                  if (needListUpdate)
                  {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                     {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
            }
            break;

            case 19:
            {
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(itemId);
                  if (audioItem != null)
                  {
                     if (cacheService != null)
                     {
                        cacheService.deleteItem(audioItem.uri);
                     }

                     // Without a bound service, request the delete through an intent.
                     else
                     {
                        // Without a bound cache service, the delete is sent as an intent carrying
                        // the uri.
                        Intent intent = new Intent("com.Velmerel.Velmerel.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                     }
                  }
               }
            }
            break;

            default:
               return super.onContextItemSelected(item);
         }
         // Any handled group counts as consumed, even when its action was skipped, for example a
         // disabled feature.
         result = true;
      }
      else
      {
         result = super.onContextItemSelected(item);
      }

      return result;
   }
}
