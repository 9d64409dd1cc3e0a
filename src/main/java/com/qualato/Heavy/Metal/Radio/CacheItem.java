/*
 * A plain mutable record of one cached track. It holds the file name, pin flag, state and size,
 * all public, and they start as an empty name, false, NONE and 0. empty() only returns a fresh
 * instance with those defaults.
 */
package com.qualato.Heavy.Metal.Radio;

/**
 * One entry of an AudioCacheMap: the cached file of one track, keyed by the track's address.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** Name of the cached file inside the cache directory; empty when there is none. */
    public String fileName = "";

    /** True while the downloaded file is kept on the device. */
    public boolean pinned;

    public CacheState state = CacheState.NONE;

    public int size;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
