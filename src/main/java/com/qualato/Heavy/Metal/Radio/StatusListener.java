/*
 * Implemented by whoever sets AudioCacheMap.statusListener; it gets the entry's key and state.
 */
package com.qualato.Heavy.Metal.Radio;

/**
 * Told when an entry of an AudioCacheMap changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
