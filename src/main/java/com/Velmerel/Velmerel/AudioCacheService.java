/*
 * Runs an Android service that owns an audio cache map and passes most CacheServiceHandle calls
 * through to it. Commands arrive as intents and are turned into work for separate downloader,
 * saver and loader services. Their results come back as package broadcasts, which three inner
 * receivers catch; the receivers update item states and re-broadcast them under AudioCache
 * actions. Each item status change goes out as a broadcast and also to the optional listener.
 * Switching caches runs in a fixed order: selectCache saves the loaded cache first, and the saver
 * receiver then loads the pending name.
 */
package com.Velmerel.Velmerel;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.Velmerel.Velmerel.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheServiceHandle 
{
/**
 * The map that the handle methods delegate to. A completed load replaces it entirely and onDestroy
 * sets it to null, so every delegate checks for null and returns a default instead.
 */
private CacheServiceHandle cache = new AudioCacheMap();

/**
 * Optional listener set through setListener; it receives each status change after the
 * STATUS_CHANGE broadcast for that change has been sent.
 */
private CacheListener listener;

 private FileDownloaderReceiver downloadReceiver;
 private AudioCacheSaverReceiver saveReceiver;
 private AudioCacheLoaderReceiver loadReceiver;
 
 /**
  * True from the moment the loader service is started until the loader broadcast for the same name
  * arrives.
  */
 private boolean loading;
 /**
  * True from the moment the saver service is started until the saver broadcast for the same name
  * arrives.
  */
 private boolean saving;
 /**
  * Name handed to the loader that is in flight, or empty when idle. loadCache refuses a repeat
  * request for this name, and the loader receiver ignores broadcasts for any other name.
  */
 private String loadingFileName;
 /**
  * Name handed to the saver that is in flight, or empty when idle; it plays the same role for
  * saveCache and the saver receiver.
  */
 private String savingFileName;
 /**
  * Name of the cache file that was last loaded successfully. It stays empty until a LOADED
  * broadcast arrives, so until then selectCache loads directly and onDestroy saves nothing.
  */
 private String loadedFileName = "";
 /**
  * Cache name waiting to be loaded once the current save finishes; an empty string means nothing
  * is queued.
  */
 private String pendingFileName = "";
 
 /**
  * Bound to the looper of the thread that constructs the service.
  */
 private final Handler handler = new Handler();
 
 
 @Override 
 public IBinder onBind(Intent intent) 
 {
  // Every bind gets a new binder built around this service instance.
  return new ServiceBinder<>(this);
 }

 @Override
 public boolean onUnbind(Intent intent) 
 {
  // Returning true makes the system call onRebind when clients bind again after all of them have
  // unbound.
  return true;
 }

 private void registerPackageReceiver(BroadcastReceiver receiver, IntentFilter filter)
 {
  // On Android 13 and later, a receiver registered at runtime must declare whether it is exported;
  // RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
   registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
  else
   registerReceiver(receiver, filter);
 }
 
 @Override
 public void onCreate() {
  
	 // Replaces a null map or the EMPTY_CACHE sentinel with a fresh map, so the delegates below
	 // always have a real map after creation.
	 if (cache == null || cache == AudioCacheMap.EMPTY_CACHE)
	 cache = new AudioCacheMap();
	 
	 // This wrapper must be attached to every map the service holds; the loader receiver attaches
	 // it again whenever it swaps in a loaded map.
	 cache.setListener(new CacheListener() {
		@Override
		public void onItemStatusChanged(String filePath, CacheState status) {
			broadcastStatusChange(filePath, status);
			if (listener != null)
				listener.onItemStatusChanged(filePath, status); 
		}
	 });
 
	 // Each receiver is registered at most once per instance; onDestroy clears these fields after
	 // unregistering them.
	 if (downloadReceiver == null)
	 {
	  // Setup FileDownloader broadcast receivers
	  IntentFilter downloadFilter = new IntentFilter("com.Velmerel.Velmerel.FileDownloader.broadcast.DOWNLOADED");
	  downloadFilter.addAction("com.Velmerel.Velmerel.FileDownloader.broadcast.DOWNLOADING");
	  downloadFilter.addAction("com.Velmerel.Velmerel.FileDownloader.broadcast.CANCELLED");
	  downloadFilter.addAction("com.Velmerel.Velmerel.FileDownloader.broadcast.ERROR");
	  downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
	  downloadReceiver = new FileDownloaderReceiver();
	  if (downloadReceiver != null)
	  registerPackageReceiver(downloadReceiver, downloadFilter);
	 }
	 
	 if (saveReceiver == null)
	 {
		  IntentFilter saveFilter = new IntentFilter("com.Velmerel.Velmerel.AudioCacheSaver.broadcast.SAVED");  
		  saveFilter.addAction("com.Velmerel.Velmerel.AudioCacheSaver.broadcast.CANCELLED");
		  saveFilter.addAction("com.Velmerel.Velmerel.AudioCacheSaver.broadcast.ERROR");
		  saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
		
		  saveReceiver = new AudioCacheSaverReceiver();
		  if (saveReceiver != null)
		  {
		  registerPackageReceiver(saveReceiver, saveFilter);
		  // Clearing savingFileName lets the first saveCache for any name go through.
		  saving = false;
		  savingFileName = "";
		  }
	 }
	 
	 if (loadReceiver == null)
	 {
		  IntentFilter loadFilter = new IntentFilter("com.Velmerel.Velmerel.AudioCacheLoader.broadcast.LOADED");  
		  loadFilter.addAction("com.Velmerel.Velmerel.AudioCacheLoader.broadcast.CANCELLED");
		  loadFilter.addAction("com.Velmerel.Velmerel.AudioCacheLoader.broadcast.ERROR");
		  loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
		
		  loadReceiver = new AudioCacheLoaderReceiver();
		  if (loadReceiver != null)
		  {
		  registerPackageReceiver(loadReceiver, loadFilter);
		  loading = false;
		  // Clearing loadingFileName lets the first loadCache for any name go through.
		  loadingFileName = "";
		  }
	 }
 }

 @Override
 public void onDestroy() 
 {
	  // The receivers are unregistered before the final save, so this instance never sees that
	  // save's outcome broadcast and never starts a pending load.
	  if (downloadReceiver != null)
	  {
	   unregisterReceiver(downloadReceiver);
	   downloadReceiver = null;
	  }
	  
	  if (saveReceiver != null)
	  {
	   unregisterReceiver(saveReceiver);
	   saveReceiver = null;
	   saving = false;
	   savingFileName = "";
	  }
	  
	  if (loadReceiver != null)
	  {
	   unregisterReceiver(loadReceiver);
	   loadReceiver = null;
	   loading = false;
	   loadingFileName = "";
	  }
	  
	  // Saves the loaded cache under its own name. It does nothing when nothing was loaded,
	  // because saveCache returns early on an empty name. It must also run before cache is set to
	  // null, since saveCache returns early on a null map.
	  saveCache(loadedFileName);
	  
	  // Detaches the wrapper so the map no longer triggers broadcasts from this service.
	  if (cache != null)
	  cache.setListener(null);
	  // From here on the delegates return their defaults: the empty item, an empty string, false,
	  // or CacheState.NONE.
	  cache = null;
 }
 
 @Override
 public int onStartCommand(Intent intent, int flags, int startId) 
 {
  String action = intent.getAction();
  String filePath; 
 
  // START only brings the service up; onCreate has already registered the receivers by the time
  // this runs.
  if (action.equals("com.Velmerel.Velmerel.AudioCache.action.START"))
  {
 
  }
  else
  if (action.equals("com.Velmerel.Velmerel.AudioCache.action.SAVE_CACHE"))
  {
	  filePath = intent.getStringExtra("com.Velmerel.Velmerel.extra.FILENAME");
	  // A missing or empty FILENAME falls back to the default file, so a SAVE_CACHE intent without
	  // the extra saves to com.Velmerel.Velmerel_cache.dat.
	  if (filePath == null || filePath.length() == 0)
	  filePath = "com.Velmerel.Velmerel_cache.dat";
	  saveCache(filePath);
  }
  else if (action.equals("com.Velmerel.Velmerel.AudioCache.action.LOAD_CACHE")) 
  {
	  filePath = intent.getStringExtra("com.Velmerel.Velmerel.extra.FILENAME");
	  // Same fallback as for saving: a LOAD_CACHE intent without a name reads
	  // com.Velmerel.Velmerel_cache.dat.
	  if (filePath == null || filePath.length() == 0)
	  filePath = "com.Velmerel.Velmerel_cache.dat";
	  loadCache(filePath);
  }	
  else if (action.equals("com.Velmerel.Velmerel.AudioCache.action.SET_ITEM")) 
  {  
  
  }
  else if (action.equals("com.Velmerel.Velmerel.AudioCache.action.DOWNLOAD"))
  {
   String uri = intent.getStringExtra("com.Velmerel.Velmerel.extra.FROM_URI");
   // Both flags default to false, which means a cached copy is reused and nothing plays
   // automatically.
   boolean overwrite = intent.getBooleanExtra("com.Velmerel.Velmerel.extra.OVERWRITE", false);
   boolean autoplay = intent.getBooleanExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", false);
   
   downloadItem(uri, overwrite, autoplay);

  }
  else if (action.equals("com.Velmerel.Velmerel.AudioCache.action.DELETE"))
  {
   String uri = intent.getStringExtra("com.Velmerel.Velmerel.extra.FROM_URI");

   deleteItem(uri);
   
  }

  // If the process is killed, the system does not restart the service until another explicit start
  // command arrives.
  return START_NOT_STICKY;

 }

 @Override
 public final CacheItem getItem(String fileUri)
 {
  return cache != null ? cache.getItem(fileUri) : CacheItem.getEmptyItem();
 }
 
 @Override
 public final String getCachePath()
 {
  return cache != null ? cache.getCachePath() : "";
 }

 @Override
 public final void setListener(CacheListener listener)
 {
  this.listener = listener;
 }
 
 @Override
 public final void setItemSize(String fileUri, int fileSize) 
 {
  if (cache != null)
  cache.setItemSize(fileUri, fileSize);
 }
 
 @Override
 public final void setItemSizeAndStatus(String fileUri, int fileSize, CacheState status) 
 {
  if (cache != null)
  cache.setItemSizeAndStatus(fileUri, fileSize, status);
 }

 @Override
 public final void setItemStatus(String fileUri, CacheState status)
 {
  if (cache != null)
  cache.setItemStatus(fileUri, status);
 }

 @Override
 public final void setItemPath(String fileUri, String filePath) 
 {
  if (cache != null)
  cache.setItemPath(fileUri, filePath);
 }

 @Override
 public final void setItemAvailable(String fileUri, boolean available) 
 {
  if (cache != null)
  cache.setItemAvailable(fileUri, available);
 }
 
 @Override
 public final boolean hasItem(String fileUri) 
 {
  return cache != null ? cache.hasItem(fileUri) : false;
 }

 @Override
 public final boolean isStored(String fileUri) {
	 return cache != null ? cache.isStored(fileUri) : false;
 }

 @Override
 public final CacheState getItemStatus(String fileUri) 
 {
  return cache != null ? cache.getItemStatus(fileUri) : CacheState.NONE;
 }

 @Override
 public final String getItemFilePath(String fileUri) 
 {
  return cache != null ? cache.getItemFilePath(fileUri) : "";
 }
 
 @Override
 public final String getItemName(String fileUri)
 {
  return cache != null ? cache.getItemName(fileUri) : "";
 }
 
 @Override 
 public final String assignItemPath(String fileUri)
 {
  return cache != null ? cache.assignItemPath(fileUri) : ""; 
 }
 
 /**
  * Returns true when the item is served from the cache or a download has been started. It returns
  * false when there is no map, the uri is empty, or the network is unavailable. The download's
  * outcome arrives later through FileDownloaderReceiver.
  */
 public final boolean downloadItem(String uri, boolean overwrite, boolean autoplay)
 {
  if (cache == null)
   return false;
  
  if (uri == null || uri.length() == 0)
   return false;
  
  // The shortcut applies only when all three hold: overwrite is off, the map reports the item as
  // stored, and the file really exists on disk. A stored entry whose file has gone falls through
  // to a new download.
  if (!overwrite && cache.isStored(uri))
  {
	   String filePath = cache.getItemFilePath(uri);
	 
	   File file = new File(filePath);
	   
	   if (file.exists())
	   {
	    // Setting READY also fires a STATUS_CHANGE broadcast through the wrapper listener.
	    cache.setItemStatus(uri, CacheState.READY);
	 
	    // Item is already in the cache
	    Intent intent = new Intent();
	    // The ALREADY_IN_CACHE broadcast carries the uri, the local path and the autoplay flag, so
	    // a receiver can play the file straight away.
	    intent.setAction("com.Velmerel.Velmerel.AudioCache.broadcast.ALREADY_IN_CACHE");
	    intent.setPackage(getPackageName());
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    
	    intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", uri);
	    intent.putExtra("com.Velmerel.Velmerel.extra.TO_PATH", filePath);
	    intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", autoplay);
	 
	    sendBroadcast(intent);  
	    
	    return true;
	   }  
  }
  
  // The network check comes after the cache check, so items that are already cached are still
  // served while offline.
  if (!NetworkState.isAvailable())
   return false; 
  
  // QUEUED is set before the downloader starts; the receiver later moves the item to DOWNLOADING,
  // DOWNLOADED, CANCELLED or ERROR.
  cache.setItemStatus(uri, CacheState.QUEUED);
  
  // Create directories if necessary.
  File path = new File(this.cache.getCachePath());
  // The result of mkdirs is ignored; if the directory already exists, mkdirs returns false and the
  // download goes ahead.
  path.mkdirs();
   
  // Change URI to a local path in the cache
   String filePath = cache.assignItemPath(uri);
   // The path is stored before the intent is built, so getItemFilePath returns it for the TO_PATH
   // extra.
   cache.setItemPath(uri, filePath);
  
  Intent intent = new Intent(this, FileDownloader.class);
  
  // Put the parameters in the intent
  // Path of the url to download
  intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", uri);
  // Path of the file in the cache
  intent.putExtra("com.Velmerel.Velmerel.extra.TO_PATH", this.cache.getItemFilePath(uri));
  // Audio files preferred.
  intent.putExtra("com.Velmerel.Velmerel.extra.ACCEPT_HEADER", "audio/*");
  // Play item after the download when user selects it.
  intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", autoplay);
  // Replace a cached version only when the caller asked for overwrite.
  intent.putExtra("com.Velmerel.Velmerel.extra.OVERWRITE", overwrite);
  // Abort the download if the url connects to a web page.
  ArrayList<String> unacceptableMIME = new ArrayList<String>();
  unacceptableMIME.add("text/html");
  // The downloader receives the list of MIME types it should refuse.
  intent.putStringArrayListExtra("com.Velmerel.Velmerel.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMIME);
  
  startService(intent);

  return true;  
 }
 
 public final void cancelDownload(String uri)
 {
  if (cache == null)
   return;
  
  if (uri == null || uri.length() == 0)
   return;
  
  // Only an item in the DOWNLOADING state gets a CANCEL command sent to the downloader; for an
  // item in any other state, the call sends nothing.
  CacheState itemStatus = cache.getItemStatus(uri);
  
  if (itemStatus == CacheState.QUEUED)
  {
   //TO-DO: Remove from the queue.
  }
  else if (itemStatus == CacheState.DOWNLOADING)
  {
   // This is an explicit CANCEL intent to FileDownloader; the uri extra selects which downloads to
   // stop.
   Intent intent = new Intent("com.Velmerel.Velmerel.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
   // Cancel downloads with this uri
   intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", uri);
   startService(intent);          
  }
 }

 /**
  * Returns true once a delete has been started or there is nothing on disk to remove. It returns
  * false when there is no map, the uri is empty, the network is unavailable, or the item is not
  * stored.
  */
 public final boolean deleteItem(final String uri)
 {
  if (cache == null)
   return false;
  
  if (uri == null || uri.length() == 0)
   return false;
  
  if (!NetworkState.isAvailable())
   return false; 

  if (!cache.isStored(uri))
   return false;
  
  final String path = cache.getItemFilePath(uri);
  
  // An empty path is treated as nothing to delete: the method returns true and leaves the item's
  // state as it was.
  if (path == null || path.length() == 0)
   return true;
  
  // Perform a file delete on a background thread.
  File file = new File(path);
  if (file.exists())
  {
	   // The callback runs after the background delete. On success it marks the item unavailable
	   // and READY and broadcasts DELETED; on failure it sends an ERROR broadcast with a formatted
	   // message.
	   DeleteItemTask deleteItemTask = new DeleteItemTask(
		 new DeleteItemTask.DeleteCallback()
		 {
		  @Override
		  public void onResult(boolean success)
		  {
			  if (success)
			  {
			   cache.setItemAvailable(uri, false);
			   cache.setItemStatus(uri, CacheState.READY);
			   
			   broadcastDeletion(uri, path);
			  }
			  else
			  {
			   broadcastOperationErrorAlert(uri, getString(R.string.unable_to_delete_file, path));
			  }
		  }
		 }
		);
	    
	   // The delete runs in the background, so the true returned below means the delete was
	   // accepted, not that it has finished.
	   deleteItemTask.execute(path);
  }
  else
  {
   // The file has already gone, so the state is updated the same way but no DELETED broadcast is
   // sent.
   cache.setItemAvailable(uri, false);
   cache.setItemStatus(uri, CacheState.READY);
  }
  
  return true; 
 }

 /**
  * Broadcasts an intent indicating loading of cache has completed.
  */
 void broadcastCacheLoaded(String fileName)
 {
  // Completion notification broadcast
  Intent intent = new Intent();
  intent.setAction("com.Velmerel.Velmerel.AudioCache.broadcast.LOADED");
  // setPackage limits delivery to receivers in this app; the broadcast methods below all do the
  // same.
  intent.setPackage(getPackageName());
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  intent.putExtra("com.Velmerel.Velmerel.extra.FILENAME", fileName);
 
  sendBroadcast(intent); 
 }
   
 /**
  * Broadcasts an intent indicating saving of cache has completed.
  */
 void broadcastCacheSaved(String fileName)
 {
  // Completion notification broadcast
  Intent intent = new Intent();
  intent.setAction("com.Velmerel.Velmerel.AudioCache.broadcast.SAVED");
  intent.setPackage(getPackageName());
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  intent.putExtra("com.Velmerel.Velmerel.extra.FILENAME", fileName);
 
  sendBroadcast(intent); 
 }
 
 /**
  * Broadcasts an intent indicating a status change to various item interested
 * in this info.
   */
 final void broadcastStatusChange(String uri, CacheState status)
 {
  Intent intent = new Intent();
  intent.setAction("com.Velmerel.Velmerel.AudioCache.broadcast.STATUS_CHANGE");
  intent.setPackage(getPackageName());
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  // The status is sent as its enum name, so a receiver can turn it back with CacheState.valueOf.
  intent.putExtra("com.Velmerel.Velmerel.extra.STATUS", status.name());
  intent.putExtra("com.Velmerel.Velmerel.extra.FILE", uri);
 
  sendBroadcast(intent);  
 }
 
 /**
  * Used for cancelled saves and cancelled loads alike; FILENAME holds the cache file name, not an
  * item uri.
  */
 final void broadcastCancelled(String filePath)
 {
  Intent intent = new Intent();
  intent.setAction("com.Velmerel.Velmerel.AudioCache.broadcast.CANCELLED");
  intent.setPackage(getPackageName());
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  intent.putExtra("com.Velmerel.Velmerel.extra.FILENAME", filePath);
 
  sendBroadcast(intent);  
 }
 
  void broadcastDeletion(String uri, String path)
  {
   // Deletion notification broadcast
   Intent intent = new Intent();
   intent.setAction("com.Velmerel.Velmerel.AudioCache.broadcast.DELETED");
   intent.setPackage(getPackageName());
   intent.addCategory(Intent.CATEGORY_DEFAULT);
   
   intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", uri);
   intent.putExtra("com.Velmerel.Velmerel.extra.TO_PATH", path);
   sendBroadcast(intent);  
  }
 
 /**
  * Broadcasts an intent indicating an error has occurred.
  */
 final void broadcastError()
 {
  Intent intent = new Intent();
  intent.setAction("com.Velmerel.Velmerel.AudioCache.broadcast.ERROR");
  intent.setPackage(getPackageName());
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  // An empty FILE extra marks a general error that is not tied to any item.
  intent.putExtra("com.Velmerel.Velmerel.extra.FILE", "");
  sendBroadcast(intent); 
 }
 
 /**
  * Broadcasts an intent indicating an error has occurred.
  */
 void broadcastOperationErrorAlert(String fileName, String errorMessage)
 {
	  Intent intent = new Intent();
	  intent.setAction("com.Velmerel.Velmerel.AudioCache.broadcast.ERROR");
	  intent.setPackage(getPackageName());
	  intent.addCategory(Intent.CATEGORY_DEFAULT);
	  // deleteItem passes the item uri as fileName, so FILE holds that uri while ERROR_MESSAGE
	  // carries the readable text.
	  intent.putExtra("com.Velmerel.Velmerel.extra.ERROR_MESSAGE", errorMessage);
	  intent.putExtra("com.Velmerel.Velmerel.extra.FILE", fileName);
	  sendBroadcast(intent); 
 }

 final void loadCache(String name)
 {
  // Does nothing when the name is empty, there is no map, or that same name is already loading. A
  // different name starts a second load and replaces loadingFileName. For example, after
  // loadCache("a") and then loadCache("b"), the LOADED broadcast for "a" is ignored.
  if (name == null || name.length() == 0 || cache == null || name.equals(loadingFileName))
  return;
  
  Intent intent = new Intent(this, AudioCacheLoader.class);
  intent.putExtra("com.Velmerel.Velmerel.extra.FILENAME", name);
  loading = true;
  loadingFileName = name;
  
  startService(intent);
  
  // Starting a load of the pending name fulfils the request, so the queue is cleared.
  if (name.equals(pendingFileName))
  pendingFileName = "";
 }
 
 private void saveCache(String name)
 {
  // Does nothing when the name is empty, there is no map, or that same name is already being
  // saved.
  if (name == null || name.length() == 0 || cache == null || name.equals(savingFileName))
  return;
  
  Intent intent = new Intent(this, AudioCacheSaver.class); 
  // The cast requires an AudioCacheMap, which is what onCreate creates and what the loader
  // receiver installs.
  intent.putExtra("com.Velmerel.Velmerel.extra.AUDIO_CACHE", (AudioCacheMap)cache);
  intent.putExtra("com.Velmerel.Velmerel.extra.FILENAME", name);
  
  saving = true;
  savingFileName = name;
  startService(intent);
 }
 
 /**
  * The name must not be null, because its length is read first. Suppose "a" is loaded and
  * selectCache("b") is called: "b" becomes pending, "a" is saved, and the saver receiver then
  * loads "b". Calling selectCache("a") instead only cancels a pending switch, and when nothing is
  * loaded yet the name is loaded at once.
  */
 public final void selectCache(String name)
 {
   if (name.length() <= 0)
    return;
   
   if (loadedFileName != null && loadedFileName.length() != 0)
   {
	   if (!name.equals(loadedFileName))
	   {
	    // Save the current cache first; the pending one is loaded once the save completes.
	    pendingFileName = name;
	    saveCache(loadedFileName);
	   }
	   else
	   {
	    // Abort any pending cache load
	    pendingFileName = "";
	   }
   }
   else
   loadCache(name);
 }
 
 /**
  * As an inner class, this receiver reads and updates the service's current map. Every branch
  * ignores broadcasts whose uri is empty or not known to the map.
  */
 public class FileDownloaderReceiver extends BroadcastReceiver 
 {
  public FileDownloaderReceiver()
  {

  }

  @Override
  public void onReceive(Context context, Intent intent) 
  {
   String action = intent.getAction();
   
   if ("com.Velmerel.Velmerel.FileDownloader.broadcast.DOWNLOADING".equals(action))
   {
	      String uri = intent.getStringExtra("com.Velmerel.Velmerel.extra.FROM_URI");
	      if (uri != null && uri.length() > 0 && cache.hasItem(uri))
	      {
	       String filePath = intent.getStringExtra("com.Velmerel.Velmerel.extra.TO_PATH"); 
	    
	       // Changing the status fires STATUS_CHANGE through the wrapper; the DOWNLOADING
	       // broadcast that follows adds the local path.
	       cache.setItemStatus(uri, CacheState.DOWNLOADING);
	      
	       // Download progress notification broadcast
	       Intent localIntent = new Intent();
	       localIntent.setAction("com.Velmerel.Velmerel.AudioCache.broadcast.DOWNLOADING");
	       localIntent.setPackage(getPackageName());
	       localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	       
	       localIntent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", uri);
	       localIntent.putExtra("com.Velmerel.Velmerel.extra.TO_PATH", filePath);
	    
	       sendBroadcast(localIntent);          
	      }   
   }
   
   if ("com.Velmerel.Velmerel.FileDownloader.broadcast.DOWNLOADED".equals(action))
   {
      String uri = intent.getStringExtra("com.Velmerel.Velmerel.extra.FROM_URI");
      if (uri != null && uri.length() > 0 && cache.hasItem(uri))
      {
       String filePath = intent.getStringExtra("com.Velmerel.Velmerel.extra.TO_PATH"); 
    
       // Availability is set before the status, so a listener reacting to DOWNLOADED already sees
       // the item as available.
       cache.setItemAvailable(uri, true);
       cache.setItemStatus(uri, CacheState.DOWNLOADED);
       
       // Play item after the download when user selects it.
       boolean autoplay = intent.getBooleanExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", false);
      
       // Completion notification broadcast
       Intent localIntent = new Intent();
       localIntent.setAction("com.Velmerel.Velmerel.AudioCache.broadcast.DOWNLOADED");
       localIntent.setPackage(getPackageName());
       localIntent.addCategory(Intent.CATEGORY_DEFAULT);
       
       // Item downloaded
       localIntent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", uri);
       localIntent.putExtra("com.Velmerel.Velmerel.extra.TO_PATH", filePath);
       localIntent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", autoplay);
    
       sendBroadcast(localIntent);          
      }
   }
   else
   if ("com.Velmerel.Velmerel.FileDownloader.broadcast.CANCELLED".equals(action))
   {
    String uri = intent.getStringExtra("com.Velmerel.Velmerel.extra.FROM_URI");
    if (uri != null && uri.length() > 0 && cache.hasItem(uri))
    {
     // A cancelled download only changes the item state; no AudioCache-level broadcast is sent for
     // it.
     cache.setItemStatus(uri, CacheState.CANCELLED);
    }
   }
   else
   if ("com.Velmerel.Velmerel.FileDownloader.broadcast.ERROR".equals(action))
   {
    String uri = intent.getStringExtra("com.Velmerel.Velmerel.extra.FROM_URI");
    if (uri != null && uri.length() > 0 && cache.hasItem(uri))
    {
     cache.setItemStatus(uri, CacheState.ERROR);
     
     // Error notification broadcast
     String errorMessage = intent.getStringExtra("com.Velmerel.Velmerel.extra.ERROR_MESSAGE");
     // When the downloader supplies a message, it is re-broadcast in the FILE extra; without one,
     // the general error broadcast is sent.
     if (errorMessage != null && errorMessage.length() > 0)
     {
      Intent localIntent = new Intent();
      localIntent.setAction("com.Velmerel.Velmerel.AudioCache.broadcast.ERROR");
      localIntent.setPackage(getPackageName());
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      localIntent.putExtra("com.Velmerel.Velmerel.extra.FILE", errorMessage);
      sendBroadcast(localIntent);
     }
     else
     broadcastError();
    }
   }
  }
  
 }

 /**
  * Each of the three outcomes ends the same way: it clears the save state and starts any pending
  * load, so a cache switch goes ahead even after a cancelled or failed save.
  */
 public class AudioCacheSaverReceiver extends BroadcastReceiver 
 {
  public AudioCacheSaverReceiver()
  {
   
  }

  @Override
  public void onReceive(Context context, Intent intent) 
  {
   String action = intent.getAction();

   if ("com.Velmerel.Velmerel.AudioCacheSaver.broadcast.SAVED".equals(action))
   {
    String filePath = intent.getStringExtra("com.Velmerel.Velmerel.extra.FILENAME");
    // Broadcasts for any name other than the save in flight are ignored.
    if (filePath != null && filePath.equals(savingFileName))
    {
     broadcastCacheSaved(filePath);
     saving = false;
     savingFileName = "";
     
     // This is the second half of selectCache: the cache that was queued behind the save is loaded
     // now.
     if (pendingFileName != null && pendingFileName.length() > 0)
     {
      loadCache(pendingFileName);
      pendingFileName = "";
     }
    }
   }
   else
   if ("com.Velmerel.Velmerel.AudioCacheSaver.broadcast.CANCELLED".equals(action))
   {
    String filePath = intent.getStringExtra("com.Velmerel.Velmerel.extra.FILENAME");
    if (filePath != null && filePath.equals(savingFileName))
    {
     broadcastCancelled(filePath);
     saving = false;
     savingFileName = "";
     
     if (pendingFileName != null && pendingFileName.length() > 0)
     {
      loadCache(pendingFileName);
      pendingFileName = "";
     }
    }
   }
   else
   if ("com.Velmerel.Velmerel.AudioCacheSaver.broadcast.ERROR".equals(action))
   {
    String filePath = intent.getStringExtra("com.Velmerel.Velmerel.extra.FILENAME");
    if (filePath != null && filePath.equals(savingFileName))
    {
     broadcastError();
     saving = false;
     savingFileName = "";
     
     if (pendingFileName != null && pendingFileName.length() > 0)
     {
      loadCache(pendingFileName);
      pendingFileName = "";
     }
    }
   }  
  }
  
 }
 
 /**
  * Applies loader results only when they match the name that is loading; a cancelled or failed
  * load leaves the current map and loadedFileName unchanged.
  */
 public class AudioCacheLoaderReceiver extends BroadcastReceiver 
 {
  public AudioCacheLoaderReceiver()
  {
   
  }

  @Override
  public void onReceive(Context context, Intent intent) 
  {
   String action = intent.getAction();

   if ("com.Velmerel.Velmerel.AudioCacheLoader.broadcast.LOADED".equals(action))
   {
    String filePath = intent.getStringExtra("com.Velmerel.Velmerel.extra.FILENAME");
    
    // Make sure this is the file we were loading
    if (filePath != null && filePath.equals(loadingFileName))
    {
     // Recording the name means later selectCache calls and onDestroy save this cache under the
     // same file.
     loadedFileName = filePath;
    	 
     // The map carried in the broadcast replaces the current one, so every delegate sees the
     // loaded entries from now on.
     cache = (AudioCacheMap) intent.getParcelableExtra("com.Velmerel.Velmerel.extra.AUDIO_CACHE");

     if (filePath.equals(pendingFileName))
     pendingFileName = "";
     
	 // The new map has none of this service's listener wiring, so the wrapper is attached again to
	 // keep status broadcasts and listener calls working.
	 cache.setListener(new CacheListener() {
			@Override
			public void onItemStatusChanged(String filePath, CacheState status) {
				broadcastStatusChange(filePath, status);
				if (listener != null)
					listener.onItemStatusChanged(filePath, status); 
			}
	 });
	 
     // The LOADED broadcast is sent after the map is installed, so a receiver that queries the
     // service sees the new contents.
     broadcastCacheLoaded(filePath);
     
     loading = false;
     loadingFileName = "";
    }
   }
   else
   if ("com.Velmerel.Velmerel.AudioCacheLoader.broadcast.CANCELLED".equals(action))
   {
    String filePath = intent.getStringExtra("com.Velmerel.Velmerel.extra.FILENAME");
    
    // Make sure this is the file we were loading
    if (filePath != null && filePath.equals(loadingFileName))
    {
     broadcastCancelled(filePath);
     
     loading = false;
     loadingFileName = "";
    }
   }
   else
   if ("com.Velmerel.Velmerel.AudioCacheLoader.broadcast.ERROR".equals(action))
   {
    String filePath = intent.getStringExtra("com.Velmerel.Velmerel.extra.FILENAME");
    
    // Make sure this is the file we were loading
    if (filePath != null && filePath.equals(loadingFileName))
    {
     broadcastError();
     loading = false;
     loadingFileName = "";
    }
   }  
  }
  
 }
 
}
