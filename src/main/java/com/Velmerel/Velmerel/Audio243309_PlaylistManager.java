/*
 * Background IntentService that loads, expands and saves playlists when it receives LOAD, EXPAND,
 * SAVE and CANCEL intents. It hands its results to other components through the static
 * currentPlaylist and through broadcasts. Each step records a PlaylistStatus both in a volatile
 * field and in shared preferences under "STATUS", so the static helpers can report progress from
 * any ContextWrapper. LOAD reads a file and rejects it when it is older than a maximum age. EXPAND
 * rebuilds the current playlist from string-array resources and can chain a save. CANCEL is acted
 * on in onStartCommand, so it can stop work that is already running.
 */
package com.Velmerel.Velmerel;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio243309_PlaylistManager extends IntentService
{
  /**
   * Shared by all instances. It is set just before the LOADED and EXPANDED broadcasts, and EXPAND
   * and SAVE read it as their input.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Written by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * so the field is volatile to keep the write visible.
   */
  private volatile boolean cancelled = false;
  /**
   * Mirrors the last setStatus call. It supplies the STATUS extra of the NOT_LOADED and ERROR
   * broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Kept in a field rather than a local so that CANCEL and onDestroy can reach a load or save that
   * is in progress.
   */
  private volatile Playlist.PlaylistLoader playlistLoader = null;
  /**
   * Kept in a field so that CANCEL and onDestroy can cancel an expansion partway through
   * addTracks.
   */
  private volatile Playlist.PlaylistBuilder playlistExpander = null;

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Reads the persisted status, falling back to UNKNOWN when none has been stored. Only setStatus
   * writes the key, always with an enum name, so valueOf finds a match.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.Velmerel.Velmerel.Audio243309.PlaylistManager", 0);
    if ((preferences != null) && (preferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    // EXPANDING counts as loading here and also as saving in isSaving, since an expansion may end
    // in a save.
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  public Audio243309_PlaylistManager()
  {
    super("Audio243309_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // IntentService runs onHandleIntent for one intent at a time on its worker. CANCEL is
    // therefore handled here on arrival, not when its turn in the queue comes after the job it is
    // meant to stop.
    if ((intent != null) && ("com.Velmerel.Velmerel.Audio243309.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
    }
    // The CANCEL intent is still queued, and onHandleIntent ignores it when it runs.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is writing a file is not cancelled while the status is SAVING, so an
    // interrupted save does not mark the file operation as cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isRunning()) || (this.playlistLoader.isPending())))
      this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    boolean saveAfterExpanding = false;
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.Velmerel.Velmerel.Audio243309.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is persisted first, so isLoading reports true for the whole load, including the
        // checks on the extras.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME");
        // Defaults to 86400000 ms, which is 24 hours.
        long maxAge = intent.getLongExtra("com.Velmerel.Velmerel.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAge);
          // Cancellation from any of three sources (the flag, the loader or the builder) turns the
          // result into CANCELLED_LOADING, even when a playlist was read.
          if ((!this.cancelled) && ((this.playlistLoader == null) || (!this.playlistLoader.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.Velmerel.Velmerel.Audio243309.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // Set before the broadcast, so receivers that read getCurrentPlaylist see the new
                // playlist.
                setCurrentPlaylist(playlist);
                loadedIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(loadedIntent);
              }
            }
            else
            {
              // loadPlaylist has already set the reason, such as STALE, NOT_FOUND or
              // ERROR_LOADING, and the broadcast carries it as the STATUS extra.
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction("com.Velmerel.Velmerel.Audio243309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoadedIntent.addCategory("android.intent.category.DEFAULT");
              notLoadedIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS", this.status.name());
              notLoadedIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", fileName);
              sendBroadcast(notLoadedIntent);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
        }
        else
        {
          // A null or empty file name is reported as ERROR_LOADING without any attempt to read a
          // file.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      }
      else if ("com.Velmerel.Velmerel.Audio243309.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // A local copy keeps the source fixed for the whole expansion, even if setCurrentPlaylist
        // is called meanwhile.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          // The caller supplies four array resource ids, and the four arrays are passed together
          // to addTracks.
          int filesResId = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.Velmerel.Velmerel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME");
          // A save is chained only when the caller asks for it and the file name is not empty.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.Velmerel.Velmerel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist;
          // A cancel that arrived before the expansion started ends the job at once, and no
          // builder is created.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String)null, sourcePlaylist.id);
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The builder copies the source's id, title, lastModified, source, description and
              // extra, so only the tracks come from the resources.
              this.playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
              if (this.playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistBuilder builder = this.playlistExpander;
                builder.lastModified = sourcePlaylist.lastModified;
                builder.source = sourcePlaylist.source;
                builder.description = sourcePlaylist.description;
                builder.extra = sourcePlaylist.extra;
                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // The builder's own cancel flag takes priority over a finished build, so a cancelled
          // expansion never replaces currentPlaylist.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String)null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.Velmerel.Velmerel.Audio243309.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              // Set before the broadcast for the same reason as after a load.
              setCurrentPlaylist(expandedPlaylist);
              expandedIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast(expandedIntent);
            }
            // Runs after the EXPANDED broadcast. The status then moves from EXPANDED through
            // SAVING to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, fileName);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError((String)null, playlistId);
          }
        }
        else
        {
          // With no current playlist, the error broadcast carries neither a file name nor a
          // playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String)null, (String)null);
        }
      }
      else if ("com.Velmerel.Velmerel.Audio243309.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // savePlaylist reports ERROR_SAVING when currentPlaylist is null or the file name is null
        // or empty.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.Velmerel.Velmerel.Audio243309.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Returns a playlist only when the load was neither cancelled nor failed and the file is fresh
   * enough, setting FRESH, STALE, ERROR_LOADING or NOT_FOUND on the way. A cancelled load that did
   * not fail sets no status, so the status stays LOADING and the caller's cancellation check
   * reports it.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    Playlist playlist = null;
    this.playlistLoader = new Playlist.PlaylistLoader();
    if (this.playlistLoader != null)
    {
      try
      {
        // The clock is read before loading, so the age is measured from when the load started.
        long now = System.currentTimeMillis();
        this.playlistLoader.load(this, fileName);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasFailed()))
        {
          long age = now - this.playlistLoader.timestamp;
          // A maxAge of zero or less turns the check off, and a timestamp in the future counts as
          // stale. For example, with maxAge 86400000 and a file saved 25 hours earlier, age is
          // 90000000, which is over the limit, so the status becomes STALE and the method returns
          // null.
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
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

  /**
   * Invalid input and IOException both fall through to ERROR_SAVING and an error broadcast. Only a
   * successful save returns early.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replacing playlistLoader lets onDestroy see this writer, and onDestroy skips it while the
      // status is SAVING.
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader == null)
        return;
      try
      {
        this.playlistLoader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.Velmerel.Velmerel.Audio243309.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(savedIntent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Updates the field and the shared preferences together. commit writes synchronously, so
   * getStatus in any component sees the new value once this returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.Velmerel.Velmerel.Audio243309.PlaylistManager", 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra is always present, while the file name and playlist id are added only when
   * they are non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.Velmerel.Velmerel.Audio243309.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      errorIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      errorIntent.putExtra("com.Velmerel.Velmerel.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(errorIntent);
  }
}
