/*
 * Declares the operations on the audio cache. It has lookups by uri for an item and its state,
 * path and name, setters that change one or more fields of an item, path assignment inside the
 * cache directory, and a single listener slot for status changes.
 */
package com.Velmerel.Velmerel;

import com.Velmerel.Velmerel.CacheItem.CacheState;

/**
 * Access to the audio cache, keyed by the remote uri of a track.
 */
public interface CacheServiceHandle
{
 CacheItem getItem(String fileUri);
 // Directory holding the downloaded files.
 String getCachePath();
 void setListener(CacheListener listener);
 void setItemSize(String fileUri, int fileSize);
 void setItemSizeAndStatus(String fileUri, int fileSize, CacheState status);
 void setItemStatus(String fileUri, CacheState status);
 void setItemPath(String fileUri, String filePath);
 void setItemAvailable(String fileUri, boolean available);
 boolean hasItem(String fileUri);
 // Known and its file downloaded.
 boolean isStored(String fileUri);
 CacheState getItemStatus(String fileUri);
 String getItemFilePath(String fileUri);
 String getItemName(String fileUri);
 // Local path in the cache directory for a uri.
 String assignItemPath(String fileUri);
}
