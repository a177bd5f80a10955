/*
 * Runs playlist work as a queued background service: LOAD reads a playlist file and checks its
 * age, EXPAND rebuilds the current playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so static helpers can report progress without a service instance. Results go out as
 * broadcasts that carry the filename, the playlist id or the status name. The static current
 * playlist links the steps: LOAD and EXPAND replace it, and EXPAND and SAVE read it. CANCEL is
 * handled in onStartCommand, so it can reach work that is already running on the worker thread.
 */
package com.Velmerel.Velmerel;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio243388_PlaylistManager
  extends IntentService
{
  /**
   * Static, so the playlist stays visible to other code in the process after this service instance
   * is destroyed; only a successful LOAD or EXPAND, or setCurrentPlaylist, replaces it.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onHandleIntent writes it on the worker thread while onStartCommand and
   * onDestroy read it on the main thread to cancel it.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * Set only by a CANCEL intent in onStartCommand; LOAD checks it after loading, and EXPAND checks
   * it before building.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last status written by setStatus; broadcasts read it to fill the STATUS
   * extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio243388_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Audio243388_PlaylistManager");
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.playlistLoader = new Playlist.PlaylistLoader();
    if (this.playlistLoader != null) {
      try
      {
        long now = System.currentTimeMillis();
        this.playlistLoader.load(this, filename);
        // If the loader was cancelled, no status is set here, so the one set before the
        // call remains.
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasFailed()))
        {
          // Uses the time taken before the load, so time spent reading the file does not count
          // toward the age.
          long age = now - this.playlistLoader.timestamp;
          // a negative age means the stored timestamp lies in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = this.playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (this.playlistLoader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
    // The preference file and key match those written by setStatus, so this reads whatever status
    // any instance stored last.
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.Velmerel.Velmerel.Audio243388.PlaylistManager", 0);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      // Only setStatus writes this key, and it stores status.name(), so Enum.valueOf gets a valid
      // constant name.
      storedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return storedStatus;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist, or a null or empty filename, skips saving and falls through to ERROR_SAVING
    // plus an error broadcast.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader == null) {
        return;
      }
      try
      {
        this.playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.Velmerel.Velmerel.Audio243388.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename);
        // The success path returns here, so the ERROR_SAVING lines below run only after invalid
        // input or an IOException.
        sendBroadcast(savedIntent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences("com.Velmerel.Velmerel.Audio243388.PlaylistManager", 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so a static helper that calls getStoredStatus right after
        // this sees the new value.
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.Velmerel.Velmerel.Audio243388.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    // Callers set the failure status before calling, so this extra tells receivers why the step
    // failed.
    errorIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      errorIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(errorIntent);
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    // Reads the stored status rather than a field, so it works without a running service and
    // reports the last state any instance wrote.
    return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
    return (storedStatus == PlaylistStatus.LOADING) || (storedStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
    return (storedStatus == PlaylistStatus.SAVING) || (storedStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    // A loader that is saving is left alone, so a write already in progress is not marked
    // cancelled when the service stops.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning()))) {
      this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning()))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    boolean saveAfterExpanding = false;
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.Velmerel.Velmerel.Audio243388.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME");
      // Defaults to one day when the intent does not set a maximum age.
      long maxAgeMillis = intent.getLongExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      // Cancellation wins over the result, so a playlist that loaded successfully is still
      // dropped; the expander check can see an expander left from an earlier EXPAND on this
      // instance.
      if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null)
      {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.Velmerel.Velmerel.Audio243388.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadedIntent.addCategory("android.intent.category.DEFAULT");
        // The static playlist is replaced before the broadcast is sent, so receivers can read it
        // through getCurrentPlaylist.
        currentPlaylist = playlist;
        loadedIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(loadedIntent);
      }
      else
      {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.Velmerel.Velmerel.Audio243388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        // The status was set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, so
        // receivers can tell why nothing was loaded.
        notLoadedIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(notLoadedIntent);
      }
    }
    else if ("com.Velmerel.Velmerel.Audio243388.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Takes a local copy so that later writes to the static field do not change the source while
      // it is expanded.
      Playlist source = currentPlaylist;
      if (source == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = source.id;
      int filesResId = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME");
      // A null filename also passes this test, since an empty string never equals null;
      // savePlaylist then rejects it with ERROR_SAVING.
      if ((!"".equals(filename)) && (intent.getBooleanExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = true;
      }
      Playlist playlist = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, source.id);
        return;
      }
      else
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.playlistExpander = new Playlist.PlaylistBuilder(source.id, source.title);
          if (this.playlistExpander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistBuilder expander = this.playlistExpander;
            // The new playlist keeps the source's id, title, description, comment, author and
            // source; only its tracks come from the resource arrays.
            expander.description = source.description;
            expander.comment = source.comment;
            expander.author = source.author;
            expander.source = source.source;
            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // Checked after build, so a CANCEL that arrives during expansion drops the built playlist
      // and reports CANCELLED_EXPANDING.
      if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
      }
      else if (playlist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        Intent expandedIntent = new Intent();
        expandedIntent.setAction("com.Velmerel.Velmerel.Audio243388.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        expandedIntent.addCategory("android.intent.category.DEFAULT");
        currentPlaylist = playlist;
        expandedIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        sendBroadcast(expandedIntent);
        if (saveAfterExpanding) {
          // Runs after the EXPANDED broadcast, so receivers see the expansion before the status
          // moves on to SAVING and then SAVED or ERROR_SAVING.
          savePlaylist(playlist, filename);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    }
    else if ("com.Velmerel.Velmerel.Audio243388.PlaylistManager.action.SAVE".equals(action))
    {
      // Status becomes SAVING even if savePlaylist then rejects a missing playlist or filename and
      // changes it to ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME"));
    }
    else if ("com.Velmerel.Velmerel.Audio243388.PlaylistManager.action.CANCEL".equals(action))
    {
      // cancelling is handled in onStartCommand
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.Velmerel.Velmerel.Audio243388.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null) {
        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
    }
    // The CANCEL intent is still passed on and queued, and it does nothing when onHandleIntent
    // reaches it.
    return super.onStartCommand(intent, flags, startId);
  }
}
