/*
 * Keeps per-uri cache state (status, availability, file path and size) in a hash map guarded by
 * the object's monitor. Setters create missing items through obtainItem, readers fall back to
 * defaults without adding anything, and a status change is reported to the listener after the lock
 * is released. The whole map is written to and read from a Parcel, which is the form
 * AudioCacheSaver stores and AudioCacheLoader reads back.
 */
package com.Velmerel.Velmerel;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.Velmerel.Velmerel.CacheItem.CacheState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per remote uri. Setting anything on an unknown uri adds an item.
 * The activities' sync tasks use it from a background thread, so access is synchronized.
 */
public class AudioCacheMap implements CacheServiceHandle, Parcelable
{
 // Shared placeholder for "no cache"; never written to.
 public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

 private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

 // Not parcelled; the owner sets it again after a load.
 private CacheListener listener;

 public AudioCacheMap()
 {
 }

 /**
  * Callers hold the lock; an unknown uri gets a fresh CacheItem stored under it.
  */
 private CacheItem obtainItem(String fileUri)
 {
  CacheItem item = items.get(fileUri);
  if (item == null)
  {
   item = new CacheItem();
   items.put(fileUri, item);
  }
  return item;
 }

 private void notifyStatus(String fileUri, CacheState status, boolean changed)
 {
  // Reading the field once means the null check and the call use the same listener.
  CacheListener l = listener;
  if (changed && l != null)
   l.onItemStatusChanged(fileUri, status);
 }

 @Override
 public synchronized CacheItem getItem(String fileUri)
 {
  CacheItem item = items.get(fileUri);
  // An unknown uri yields the shared empty item and is not added to the map.
  return item != null ? item : CacheItem.getEmptyItem();
 }

 @Override
 public String getCachePath()
 {
  // Android points java.io.tmpdir at the app's cache directory.
  return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
 }

 @Override
 public void setListener(CacheListener listener)
 {
  this.listener = listener;
 }

 @Override
 public synchronized void setItemSize(String fileUri, int fileSize)
 {
  obtainItem(fileUri).size = fileSize;
 }

 /**
  * Size and status are set under two separate locks; only the status step can notify.
  */
 @Override
 public void setItemSizeAndStatus(String fileUri, int fileSize, CacheState status)
 {
  setItemSize(fileUri, fileSize);
  setItemStatus(fileUri, status);
 }

 @Override
 public void setItemStatus(String fileUri, CacheState status)
 {
  boolean changed;
  synchronized (this)
  {
   CacheItem item = obtainItem(fileUri);
   // Setting the same status twice notifies only the first time.
   changed = item.state != status;
   item.state = status;
  }
  // Called outside the synchronized block, so the listener runs without holding this map's
  // monitor.
  notifyStatus(fileUri, status, changed);
 }

 @Override
 public synchronized void setItemPath(String fileUri, String filePath)
 {
  obtainItem(fileUri).filePath = filePath;
 }

 @Override
 public synchronized void setItemAvailable(String fileUri, boolean available)
 {
  obtainItem(fileUri).available = available;
 }

 @Override
 public synchronized boolean hasItem(String fileUri)
 {
  // True for any uri a setter has touched, even if it is not available.
  return items.containsKey(fileUri);
 }

 @Override
 public synchronized boolean isStored(String fileUri)
 {
  CacheItem item = items.get(fileUri);
  return item != null && item.available;
 }

 @Override
 public synchronized CacheState getItemStatus(String fileUri)
 {
  CacheItem item = items.get(fileUri);
  return item != null ? item.state : CacheState.NONE;
 }

 @Override
 public synchronized String getItemFilePath(String fileUri)
 {
  CacheItem item = items.get(fileUri);
  return item != null ? item.filePath : "";
 }

 @Override
 public synchronized String getItemName(String fileUri)
 {
  // The name of the item's file in the cache.
  CacheItem item = items.get(fileUri);
  // For filePath "dir/x_song.mp3" this gives "x_song.mp3"; an unknown uri gives "".
  return item != null && item.filePath.length() > 0 ? new File(item.filePath).getName() : "";
 }

 @Override
 public String assignItemPath(String fileUri)
 {
  // The uri's hash keeps files of equal names from different places apart; the name keeps the
  // extension.
  String name = Uri.parse(fileUri).getLastPathSegment();
  // A uri with no path segments, such as one ending at the host, gives a null segment, and the
  // name then ends in "_".
  if (name == null)
   name = "";
  return new File(getCachePath(), Integer.toHexString(fileUri.hashCode()) + "_" + name).getPath();
 }

 @Override
 public int describeContents()
 {
  return 0;
 }

 @Override
 public synchronized void writeToParcel(Parcel dest, int flags)
 {
  // Layout: the item count, then for each item its uri, status name, availability as 1 or 0, file
  // path and size. createFromParcel reads them back in the same order.
  dest.writeInt(items.size());
  for (Map.Entry<String, CacheItem> entry : items.entrySet())
  {
   CacheItem item = entry.getValue();
   dest.writeString(entry.getKey());
   dest.writeString(item.state.name());
   dest.writeInt(item.available ? 1 : 0);
   dest.writeString(item.filePath);
   dest.writeInt(item.size);
  }
 }

 public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
 {
  @Override
  public AudioCacheMap createFromParcel(Parcel source)
  {
   AudioCacheMap map = new AudioCacheMap();
   int count = source.readInt();
   for (int i = 0; i < count; ++i)
   {
    CacheItem item = new CacheItem();
    String uri = source.readString();
    // valueOf throws IllegalArgumentException on an unknown status name, which AudioCacheLoader
    // catches as a RuntimeException.
    item.state = CacheState.valueOf(source.readString());
    item.available = source.readInt() != 0;
    item.filePath = source.readString();
    item.size = source.readInt();
    map.items.put(uri, item);
   }
   return map;
  }

  @Override
  public AudioCacheMap[] newArray(int size)
  {
   return new AudioCacheMap[size];
  }
 };
}
