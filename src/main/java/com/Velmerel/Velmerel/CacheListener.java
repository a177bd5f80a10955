/*
 * Callback interface through which the cache reports each item's new state.
 */
package com.Velmerel.Velmerel;

import com.Velmerel.Velmerel.CacheItem.CacheState;

/**
 * Told of every status change of a cache item (by its uri).
 */
public interface CacheListener
{
 void onItemStatusChanged(String filePath, CacheState status);
}
