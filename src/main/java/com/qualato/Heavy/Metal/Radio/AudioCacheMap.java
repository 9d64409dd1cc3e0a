/*
 * Keeps per-track cache records (file name, pinned flag, state and size) in an access-ordered
 * LinkedHashMap. Every get or put moves a key to the most recent end, so eviction falls on the
 * entry touched longest ago. The setters create a record on first use and notify statusListener
 * only when a value actually changes. toJson and readJson define the file format used by
 * AudioCacheSaver and AudioCacheLoader, and mergeFrom folds one index into another. File paths are
 * built from the shared static directory.
 */
package com.qualato.Heavy.Metal.Radio;

import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache index, keyed by track address. Holds at most maxSize entries: adding one
 * more drops the least recently used entry and deletes its file. Every change of an entry is told to
 * statusListener; methods are synchronized because the saver reads the map on its worker thread.
 */
public class AudioCacheMap {

    public interface CacheListener {
        void onFileDeleted(String fileName, String path, boolean success);
    }

    /**
     * Has a limit of 0, so any entry put into it is evicted at once and the map always stays
     * empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Folder of the cached files, set by AudioCacheService when it is created. */
    static String directory = "";

    /**
     * Told about each file that eviction deletes; when it is null, files are still deleted, just
     * not reported.
     */
    public CacheListener cacheListener;
    /**
     * After each effective change made by the setters, it receives the key and the new state;
     * mergeFrom and readJson never call it.
     */
    public StatusListener statusListener;

    /**
     * Iterates from least to most recently used, which is also the order toJson writes and
     * readJson restores.
     */
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, CacheListener cacheListener) {
        this.cacheListener = cacheListener;
        // The third argument true selects access order, so removeEldestEntry drops the least
        // recently read or written entry.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put. Only a new key grows the size, so updates never evict. For
                // example, with maxSize 2 a third new key evicts the key touched longest ago.
                if (size() <= maxSize) {
                    return false;
                }
                String path = pathOf(eldest.getValue().fileName);
                // An entry with no file name, or whose file is already gone, is dropped without a
                // delete and without a listener call.
                if (path.length() > 0 && new File(path).exists()) {
                    boolean deleted = new File(path).delete();
                    // The first argument passed is the entry's key.
                    if (AudioCacheMap.this.cacheListener != null) {
                        AudioCacheMap.this.cacheListener.onFileDeleted(eldest.getKey(), path, deleted);
                    }
                }
                // The entry leaves the map even when deleting its file failed.
                return true;
            }
        };
    }

    /**
     * Stores a fresh CacheItem for an unknown key, and that put may evict another entry. Every
     * caller already holds this map's lock.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Only the state is sent, even when the change was to the file name, pin or size.
     */
    private void changed(String key, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, item.state);
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * An unpinned entry answers false whatever its state.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    /** The item of a key, or an empty item when the key has none. */
    public synchronized CacheItem getItem(String key) {
        // This get counts as an access and moves the key to the most recent end.
        CacheItem item = items.get(key);
        // The empty item is never stored, so reading an unknown key does not add it to the map.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public String getName(String key) {
        return getItem(key).fileName;
    }

    /** Path of the file of an entry; a name that is no key is taken as a file name in the directory. */
    public synchronized String getPath(String keyOrFileName) {
        CacheItem item = items.get(keyOrFileName);
        // For example, with directory /d, a key whose item has fileName a.mp3 gives /d/a.mp3, and
        // an unknown name b.mp3 gives /d/b.mp3.
        return pathOf(item != null ? item.fileName : keyOrFileName);
    }

    private static String pathOf(String fileName) {
        // An empty result means there is no file; removeEldestEntry checks for it before deleting.
        return fileName != null && fileName.length() > 0 ? new File(directory, fileName).getPath() : "";
    }

    public String getDirectory() {
        return directory;
    }

    /** A new file path in the directory for the key, keeping the extension of its address. */
    public String generatePath(String key) {
        // Gives an empty string when the address has no extension, and the generated name then has
        // no dot.
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        // The name is the key's hash in hex, an underscore, and the current milliseconds. For
        // example, hash 1f3a at time 1234 with extension mp3 gives 1f3a_1234.mp3.
        return new File(directory, Integer.toHexString(key.hashCode()) + "_" + System.currentTimeMillis()
                + (extension.length() > 0 ? "." + extension : "")).getPath();
    }

    public synchronized void setFilePath(String key, String path) {
        // Only the file name is stored; getPath later rebuilds the full path from directory.
        String name = new File(path).getName();
        CacheItem item = items.get(key);
        // A new key or a changed name updates the entry and notifies the listener; setting the
        // same name again does nothing.
        if (item == null || !name.equals(item.fileName)) {
            item = itemFor(key);
            item.fileName = name;
            changed(key, item);
        }
    }

    public synchronized void setPinned(String key, boolean pinned) {
        CacheItem item = items.get(key);
        if (item == null || item.pinned != pinned) {
            item = itemFor(key);
            item.pinned = pinned;
            changed(key, item);
        }
    }

    public synchronized void setSizeAndState(String key, int size, CacheItem.CacheState state) {
        CacheItem item = items.get(key);
        // Size and state are compared together, so a change to either sends one notification.
        if (item == null || item.size != size || item.state != state) {
            item = itemFor(key);
            item.size = size;
            item.state = state;
            changed(key, item);
        }
    }

    public synchronized void setSize(String key, int size) {
        // The lock is reentrant, so the read and the write form one step. For an unknown key, this
        // creates an entry carrying the empty item's state.
        setSizeAndState(key, size, getState(key));
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        // Like setSize, this creates the entry for an unknown key, taking its size from the empty
        // item.
        setSizeAndState(key, getItem(key).size, state);
    }

    /** Adds copies of the other map's entries whose keys this map does not hold. */
    public void mergeFrom(AudioCacheMap other) {
        // Holds the other map's lock for the whole walk and this map's lock for each entry in
        // turn.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                synchronized (this) {
                    // Keys already present keep their own values. Added entries are not reported
                    // to statusListener, and each insert may evict this map's least recently used
                    // entry and delete its file.
                    if (!items.containsKey(entry.getKey())) {
                        CacheItem item = itemFor(entry.getKey());
                        item.fileName = entry.getValue().fileName;
                        item.pinned = entry.getValue().pinned;
                        item.state = entry.getValue().state;
                        item.size = entry.getValue().size;
                    }
                }
            }
        }
    }

    /**
     * Writes one object per entry, least recently used first, with the state written as its enum
     * name. For example:
     * {"key":"k","fileName":"a.mp3","pinned":true,"state":"DOWNLOADED","size":1024}.
     */
    synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            array.put(new JSONObject().put("key", entry.getKey()).put("fileName", entry.getValue().fileName)
                    .put("pinned", entry.getValue().pinned).put("state", entry.getValue().state.name())
                    .put("size", entry.getValue().size));
        }
        return array;
    }

    synchronized void readJson(JSONArray array) throws JSONException {
        // Reading in array order restores the recency order, and a key repeated in the array keeps
        // its last values. A missing field throws JSONException, and the entries read before it
        // stay in the map.
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = itemFor(object.getString("key"));
            item.fileName = object.getString("fileName");
            item.pinned = object.getBoolean("pinned");
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.size = object.getInt("size");
        }
    }
}
