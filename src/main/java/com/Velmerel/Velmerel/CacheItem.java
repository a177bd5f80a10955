/*
 * Holds the mutable cache record for one track: its state, whether its file is present, its local
 * path and its size. A new item starts in NONE with an empty path and size 0.
 */
package com.Velmerel.Velmerel;

/**
 * One entry of the audio cache: the state of a track and its local copy.
 */
public class CacheItem
{
 public enum CacheState
 {
  NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED
 }

 public CacheState state = CacheState.NONE;
 // True while the downloaded file is in the cache.
 public boolean available;
 String filePath = "";
 int size;

 /**
  * Returns a neutral item, used when nothing is known about a uri.
  */
 public static CacheItem getEmptyItem()
 {
  return new CacheItem();
 }
}
