/*
 * Declares what callers can do with a track cache, each entry keyed by the track's address string:
 * look entries up, update their size, state and pin, start, cancel or delete downloads, and
 * request stored cache data. It declares operations only and holds no state.
 */
package com.qualato.Heavy.Metal.Radio;

import android.app.PendingIntent;

/**
 * What a cache of downloaded tracks offers its users; AudioCacheService implements it.
 */
public interface CacheTask {
    boolean hasItem(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);

    void setItemSize(String key, int size);

    void setItemState(String key, CacheItem.CacheState state);

    void setItemSizeAndState(String key, int size, CacheItem.CacheState state);

    void setItemPinned(String key, boolean isPinned);

    boolean download(String path, boolean overwrite, boolean autoPlay, PendingIntent startPendingIntent);

    boolean startDownload(String path);

    void requestLoad(String path);

    boolean deleteItem(String path);

    void cancelDownload(String key);
}
