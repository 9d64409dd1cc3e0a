/*
 * Runs an Android service that keeps a cache of downloaded audio files, described by an
 * AudioCacheMap held in `cache`, and hands the real work to other services by intent:
 * FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and write cache files,
 * and AudioCacheUpdater records downloads that belong to caches other than the current one.
 * Callers reach it through the CacheTask methods, a bound ServiceBinder, or start intents handled
 * in onStartCommand. Replies come back as local broadcasts caught by four inner receivers
 * registered in onCreate; these update the cache and re-broadcast status to the app. A static
 * registry keyed by cache file name passes maps to and from the loader and saver. A count of
 * active downloads keeps one foreground progress notification up and saves the cache once it drops
 * to zero, and unsaved changes are detected by comparing lastChangeTime with lastSaveTime.
 */
package com.qualato.Heavy.Metal.Radio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheTask {

    /**
     * Static, so it is shared by every instance in the process and outlives the service. It is
     * created lazily by registerCacheMap and keyed by cache file name; getCacheMap returns null
     * until it exists.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null; //ConcurrentHashMap

    /**
     * Downloads and cancels send this name as AUDIO_CACHE_FILENAME, and FileDownloaderReceiver
     * compares the name in each reply against it to decide whether the reply belongs to the
     * current cache.
     */
    private String currentFileName = "";           // name of the current cache file
    private String pendingFileName = "";           // cache file to load once saving has finished

    /**
     * Also used as a guard: saveCache will not start a second save for the name held here. It is
     * cleared to "" when the saver reports saved, cancelled or error, and on create and destroy.
     */
    private String savingFileName;          // name of the file currently being saved
    /**
     * loadFile skips a request for the name held here. It is cleared when the loader reports a
     * normal load of the current file, or a not-found, cancel or error reply for this name.
     */
    private String loadingFileName;         // name of the file currently being loaded

    /**
     * Both start at zero, so hasUnsavedChanges is false until a status change or load stamps
     * lastChangeTime. lastSaveTime moves only when the saver reports SAVED for savingFileName.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Source URIs of downloads this service is waiting on. The set is set to null whenever it
     * empties, so every use checks for null first. In the replies, removing a key from it goes
     * with a call to countDownActiveDownload.
     */
    private Set<String> pendingDownloads;

    private AudioCacheSaverReceiver saverReceiver;   // broadcast receiver to listen for "cache saved" messages
    private AudioCacheLoaderReceiver loaderReceiver;  // broadcast receiver to listen for "cache loaded" messages
    private AudioCacheUpdaterReceiver updaterReceiver; // broadcast receiver to listen for cache updated messages

    /**
     * @param notification to display while downloading
     */
    private void startForegroundNotification(Notification notification) {
        // Every download call that gets past the pending check raises the count. All downloads
        // share the one notification id, so each call replaces the same foreground notification
        // rather than adding a new one.
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Counts one download as ended, or as not started. Clamped at zero. Once no download is
     * active, the cache is saved if changed and the foreground notification is removed.
     */
    private void countDownActiveDownload() {
        activeDownloadCount--;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            // The save runs only when the last active download ends, so a batch of downloads leads
            // to one save of the cache file.
            saveCacheIfChanged();
            // The true argument also removes the notification, so the progress display disappears
            // together with the foreground state.
            stopForeground(true);
        }
    }

    private void addPendingDownload(String path) {
        // Created again here after the receivers have set it to null on emptying it.
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(path);
    }

    final boolean isPending(String path) {
        // A null path or a missing set both give false, so callers need no checks of their own.
        return pendingDownloads != null && path != null && pendingDownloads.contains(path);
    }

    /**
     * Counts calls to download that are still open. It drops when download returns false, when it
     * finds the file already cached, or when a DOWNLOADED, CANCELLED or ERROR reply arrives for
     * the current cache or a pending key.
     */
    private int activeDownloadCount;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. The progress handler sets new text and progress on this same
        // builder, so later notifications carry over whatever was set last. The channel id
        // "audio_cache" matches the channel created in onCreate on Android O and later.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)).setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true).setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Registers a cached map corresponding to a file name
     * @param fileName of the cache file
     * @param map contains the cache; if null, clears the map from the registration
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        // Null or empty names are ignored, so the registry never holds an empty key.
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            // A null map means unregister. This is how a merged-away file is dropped after
            // loading.
            if (map != null) {
                cacheMaps.put(fileName, map);
            }
            else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns the cache data structure associated with a file name or null if not found
     * @param fileName of the cache file
     * @return cache map
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        // Returns null for a null or empty name, or before any map has been registered, as well as
        // for an unknown name.
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    static int getDefaultCacheSize() {
        // Passed as the first constructor argument of every AudioCacheMap this service creates.
        return 1024;
    }
    
    /**
     * Records in the private "AudioCacheService" preferences, under "notfound_" plus the file
     * name, that this cache file should not be loaded again. requestLoad reads the flag and skips
     * flagged names. apply() writes in the background, so the call does not wait for disk.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the name and then starts AudioCacheSaver as a foreground service
     * with only the name; the saver has to find the map through that registration. A request for
     * the name already being saved is dropped. A different name replaces savingFileName, so only
     * the newest save's reply is matched. Example: saving "a", then "a" again is ignored; then "b"
     * sets savingFileName to "b", and a later SAVED for "a" no longer matches.
     */
    private void saveCache(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, cacheMap);
            saveIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FILENAME", fileName);
            savingFileName = fileName;
            android.support.v4.content.ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * If no map is registered under the name, a fresh empty map with this service's listeners
     * becomes current right away, is registered, and the file is loaded. When the loader later
     * reports LOADED for the current name, this method runs again with merge=true and now finds
     * the registered map. In that case it adopts the registered map and, if asked, copies in items
     * from the map it replaces.
     */
    private void setCurrentFile(String newCurrentFileName, boolean merge) {
        AudioCacheMap newCacheMap = getCacheMap(newCurrentFileName);
        if (newCacheMap == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
            cache.statusListener = broadcastListener;
            registerCacheMap(newCurrentFileName, cache);
            // Load cache first
            loadFile(newCurrentFileName);
        } else {
            // Listeners are attached on every adoption, so changes to the adopted map reach this
            // service's broadcasts whoever created it.
            newCacheMap.cacheListener = cacheListener;
            newCacheMap.statusListener = broadcastListener;
            // switchToFile passes false when leaving one named file for another, so one file's
            // items do not spill into the other. True is passed when no file was current yet, and
            // after a load of the current file, so items added in the meantime survive.
            if (merge && cache != null && newCacheMap != cache) {
                // Preserve old cached items that are missing from the registered cache
                newCacheMap.mergeFrom(cache);
            }
            // Make this cache the current one
            cache = newCacheMap;
        }

        // Set only after the map is in place. When a load was started above, this name lets the
        // LOADED reply be matched as the current file.
        currentFileName = newCurrentFileName;
    }

    private void saveCacheIfChanged() {
        // Saves under currentFileName. While that name is empty, saveCache does nothing, so the
        // unnamed startup cache is never written.
        if (hasUnsavedChanges()) {
            long currentTimeMillis = System.currentTimeMillis();
            // Save current cache
            saveCache(currentFileName, cache);
        }
    }
    
    /**
     * Ignores an empty name and a switch to the file that is already current. The first switch out
     * of the unnamed startup cache adopts the new file with merge. Otherwise the current map is
     * registered and saved under its old name before the new one is made current without merge.
     * Example: current "a", switch to "b": "a" is saved, then "b" is adopted if registered or else
     * loaded into a fresh map.
     */
    public final void switchToFile(String newFileName) {
        if (newFileName.length() > 0) {
            // With no cache (after onDestroy), the new file is set up directly, without any save.
            if (cache != null) {
                if (newFileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentFile(newFileName, true);
                    return;
                }
                // Keep the current cache registered and save it before switching
                registerCacheMap(currentFileName, cache);
                saveCacheFile(currentFileName);
            }
            setCurrentFile(newFileName, false);
        }
    }

    /**
     * Null, empty, or the name already being loaded are skipped; loadingFileName keeps the name
     * until the loader replies. No MERGE_AND_DELETE extra is sent, so the reply takes the
     * normal-load branch of AudioCacheLoaderReceiver.
     */
    final void loadFile(String path) {
        if (path != null) {
            if (path.length() > 0 && !path.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FILENAME", path);
                loadingFileName = path;
                startService(intent);
                if (path.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * This and the item accessors below only delegate to the current map; with no cache they
     * return false or "", or do nothing.
     */
    @Override
    public final boolean hasItem(String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    @Override
    public final boolean isItemCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    @Override
    public final String getItemPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    /**
     * Returns "" when there is no cache, like getItemPath.
     */
    public final String getItemName(String key) {
        if (cache != null) {
            return cache.getName(key);
        }
        return "";
    }

    @Override
    public final void setItemSize(String key, int size) {
        if (cache != null) {
            cache.setSize(key, size);
        }
    }

    @Override
    public final void setItemState(String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    @Override
    public final void setItemSizeAndState(String key, int size, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setSizeAndState(key, size, state);
        }
    }

    @Override
    public final void setItemPinned(String key, boolean isPinned) {
        if (cache != null) {
            cache.setPinned(key, isPinned);
        }
    }

    /**
     * Returns true when the key is already pending, when the file is already cached and present on
     * disk, or when a download was started. It returns false with no cache, an empty path, or when
     * NetworkState does not allow downloads. Every call that gets past the pending check raises
     * activeDownloadCount, and each path either lowers it again here or leaves it raised until a
     * downloader reply for the key.
     */
    @Override
    public final boolean download(String path, boolean overwrite, boolean autoPlay, PendingIntent startPendingIntent) {
        // A repeated request returns before the count is raised, so one download is counted once.
        if (isPending(path)) {
            return true;
        }
        // Touch notification so that we count down later
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        // The notification and count above are touched before these checks, and the count is
        // lowered again when this call returns false or finds the file already cached.
        if (cache != null && path != null && path.length() > 0) {
            // With overwrite set, the cached check is skipped and the file is fetched again. A
            // cached item whose file has gone missing also falls through to a new download.
            if (!overwrite && cache.isCached(path)) {
                // Check file exists
                String filePath = cache.getPath(path);
                if (new File(filePath).exists()) {
                    // The item is reset to READY and the existing path is broadcast; the
                    // count-down balances the increment made above.
                    cache.setState(path, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(path, filePath);
                    countDownActiveDownload();
                    return true;
                }
            }
            // We are online
            if (NetworkState.isDownloadAllowed()) {
                // Mark in queue
                cache.setState(path, CacheItem.CacheState.QUEUED);

                // Ensure cache directory exists
                File cacheDirectory = new File(cache.getDirectory());
                // The return value of mkdirs is not checked; it is false when the directory
                // already exists.
                cacheDirectory.mkdirs();

                // Generate new file path for downloading the file
                String cachePath = cache.generatePath(path);
                cache.setFilePath(path, cachePath);

                // Start intent service to download
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", path);
                downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TO_PATH", cache.getPath(path));
                downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", autoPlay);
                // Carries the current file name so replies can still be matched to this cache
                // after a switch to another file.
                downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TIMESTAMP", System.currentTimeMillis());
                if (startPendingIntent != null) {
                    downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT", startPendingIntent);
                }
                // The overwrite argument only decides whether the cached check above is skipped;
                // the downloader is always sent false here.
                downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.OVERWRITE", false);
                // Passed as a list of MIME types the downloader should not accept; only text/html
                // is listed.
                ArrayList<String> notAcceptable = new ArrayList<>();
                notAcceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.qualato.Heavy.Metal.Radio.extra.UNACCEPTABLE_MIME_TYPES", notAcceptable);
                startService(downloadIntent);
                // Marked pending after the service starts. The count stays raised until a
                // DOWNLOADED, CANCELLED or ERROR reply for this key lowers it.
                addPendingDownload(path);
                return true;
            }
        }
        // Balances the increment made above for every request that did not start a download.
        countDownActiveDownload();
        return false;
    }

    @Override
    public final boolean startDownload(String path) {
        // A plain download: no overwrite, no autoplay and no pending intent.
        return download(path, false, false, null);
    }
    
    @Override
    public final void requestLoad(String path) {
        if (path.length() > 0) {
            boolean isNotFound = false;
            if (path.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    isNotFound = sharedPreferences.getBoolean("notfound_" + path, false);
                }
            }
            if (!isNotFound && !path.equals(currentFileName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FILENAME", path);
                loadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    @Override
    public final boolean deleteItem(final String path) {
        if (cache != null && path != null && path.length() > 0) {
            // We are online
            if (NetworkState.isDownloadAllowed()) {
                if (cache.isCached(path)) {
                    // Check file exists
                    final String filePath = cache.getPath(path);
                    if (filePath != null && filePath.length() > 0) {
                        if (new File(filePath).exists()) {
                            // Delete file asynchronously
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onDeleteResult(boolean result) {
                                    if (result) {
                                        cache.setPinned(path, false);
                                        cache.setState(path, CacheItem.CacheState.READY);
                                        broadcastDeleted(path, filePath);
                                    }
                                    else {
                                        broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            }).execute(filePath);
                        }
                        else {
                            // When the file is already gone, the item is reset the same way as
                            // after a deletion, but no DELETED broadcast is sent.
                            cache.setPinned(path, false);
                            cache.setState(path, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING items are cancelled. The CANCEL intent carries the key, a
        // timestamp and the current file name, like the download intent, so the downloader's reply
        // can be matched to this cache.
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = cache.getState(key);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", key);
                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
                // Do not set to cancelled; instead wait for cancelled message from the service
            }
        }
    }

    public final String getCacheDirectory() {
        // Returns "" when the service has no cache, such as after onDestroy.
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    public final CacheItem getItem(String key) {
        // Returns CacheItem.empty() rather than null when there is no cache, so callers need no
        // null check.
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Broadcast an already in cache message
     * @param fromURI URI of the audio file
     * @param toPath Local file path
     */
    private void broadcastAlreadyInCache(String fromURI, String toPath) {
        // All broadcasts go through LocalBroadcastManager, so only receivers in this app's process
        // get them.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        // Every filter registered in onCreate adds CATEGORY_DEFAULT, and intent matching requires
        // each category on the intent to be in the filter, so this category has to stay in step
        // with those filters.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", fromURI);
        broadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromURI, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", fromURI);
        broadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromURI, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", fromURI);
        broadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the given string as the FILENAME extra of a LOADED broadcast. The loader receiver
     * calls it with the name of the file that was just loaded or merged.
     */
    final void broadcastLoaded(String json) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.qualato.Heavy.Metal.Radio.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FILENAME", json);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * A bare error with an empty FILE extra and no message. It is used when the saver or loader
     * reports an error, and for downloader errors that carry no message.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Unlike broadcastError, this carries both the file and a readable message, and is used for
     * failed deletions.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FILE", file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * Sends the given string as the FILENAME extra of this service's CANCELLED broadcast.
     */
    final void broadcastCancelled(String json) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FILENAME", json);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Example: a status change at time 1000 after a save at 900 gives true; a later SAVED reply at
     * 1100 makes it false again.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Handles the saver's SAVED, CANCELLED and ERROR replies, and acts only on a reply whose file
     * name equals savingFileName. All three clear savingFileName so a later save of the same name
     * can start, then load pendingFileName if one is set. Only SAVED moves lastSaveTime, so after
     * a cancel or error the changes still count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.qualato.Heavy.Metal.Radio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String received = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.FILENAME");
                if (received != null && received.equals(savingFileName)) {
                    // Any change stamped before this moment now counts as saved.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FILENAME", received);
                    // Passes the saver's result on to the app as this service's own SAVED
                    // broadcast, with the file name.
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // Load pending file
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        // Clear pending queue
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.qualato.Heavy.Metal.Radio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String received = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.FILENAME");
                if (received != null && received.equals(savingFileName)) {
                    // No longer saving
                    broadcastCancelled(received);
                    savingFileName = "";
                    // Load pending file
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        // Clear pending queue
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.qualato.Heavy.Metal.Radio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String received = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.FILENAME");
                if (received != null && received.equals(savingFileName)) {
                    broadcastError();
                    // No longer saving
                    savingFileName = "";
                    // Load pending file
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        // Clear pending queue
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's replies. The MERGE_AND_DELETE extra separates loads started by
     * requestLoad, which merge another file into the current cache and delete it, from loads
     * started by loadFile, which fill the current file's map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.qualato.Heavy.Metal.Radio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.qualato.Heavy.Metal.Radio.extra.MERGE_AND_DELETE", false);
                // Example: current "a", requestLoad("b") loads "b" into a registered map. Here the
                // "b" map takes in the items of "a" that it lacks, becomes the current cache, and
                // is registered under "a". The "b" file is deleted, flagged as not found and
                // dropped from the registry.
                if (mergeAndDelete) {
                    boolean changed = false;
                    if (fileName != null) {
                        // The current file is never merged into itself; its LOADED reply in merge
                        // mode does nothing.
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap newCacheMap = getCacheMap(fileName);
                            if (newCacheMap != null) {
                                if (newCacheMap != null) {
                                    // Preserve old cached items that are missing from the loaded cache
                                    newCacheMap.cacheListener = cacheListener;
                                    newCacheMap.statusListener = broadcastListener;
                                    if (newCacheMap != cache && cache != null) {
                                        newCacheMap.mergeFrom(cache);
                                    }
                                    // Make this cache the current one
                                    cache = newCacheMap;
                                    // Re-register current cache
                                    AudioCacheService.registerCacheMap(currentFileName, cache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion runs in the background and its
                                // result is ignored.
                                File file = getFileStreamPath(fileName);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

                                        @Override
                                        public void onDeleteResult(boolean result) {

                                        }
                                    }).execute(filePath);
                                }
                                // The flag keeps requestLoad from loading this name again, even if
                                // the file survives the deletion.
                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                changed = true;
                            }
                        }
                    }
                    // Stamping the change time marks the merged cache as unsaved, so the next save
                    // writes it.
                    if (changed) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                }
                else {
                    // Only a load of the current file is applied; a reply for a file the service
                    // has already left is ignored.
                    if (fileName != null && fileName.length() > 0 && fileName.equals(currentFileName)) {
                        // With merge=true, the registered loaded map is adopted and any items
                        // added to the placeholder map since the switch are kept.
                        setCurrentFile(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        // Marked as changed so that the merged result is saved later.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }

                }
            }
            else if ("com.qualato.Heavy.Metal.Radio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // In merge mode, a missing file is just flagged so requestLoad stops asking for
                // it. In normal mode, an error is broadcast only when the reply names the file
                // being loaded, and the placeholder cache stays current.
                String fileName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.qualato.Heavy.Metal.Radio.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if (fileName != null) {
                        if (fileName.equals(loadingFileName)) {
                            broadcastError();
                            // No longer loading
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.qualato.Heavy.Metal.Radio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load in progress can be cancelled; the cancel is passed on under this
                // service's CANCELLED action.
                String received = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.FILENAME");
                if (received != null && received.equals(loadingFileName)) {
                    // No longer loading
                    broadcastCancelled(received);
                    loadingFileName = "";
                }
            }
            else if ("com.qualato.Heavy.Metal.Radio.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                // Errors of merge-mode loads are dropped without setting the not-found flag, so
                // requestLoad may ask for that file again.
                boolean mergeAndDelete = intent.getBooleanExtra("com.qualato.Heavy.Metal.Radio.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    String fileNameReceived = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.FILENAME");
                    if (fileNameReceived != null) {
                        if (fileNameReceived.equals(loadingFileName)) {
                            broadcastError();
                            // No longer loading
                            loadingFileName = "";
                        }
                    }
                }

            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that belong to a cache other than the current one. SAVED runs autoplay and always broadcasts
     * DOWNLOADED. CANCELLED and ERROR send nothing. In all three cases a pending key is removed
     * and the active count lowered.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.qualato.Heavy.Metal.Radio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.PATH");
                    // Autoplay
                    if (intent.getBooleanExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false)) {
                        // send() throws CanceledException when the pending intent is no longer
                        // valid; it is ignored, so playback just does not start.
                        PendingIntent startIntent = (PendingIntent) intent.getParcelableExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT");
                        if (startIntent != null) {
                            try {
                                startIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // Set to null when empty, as in the other handlers; addPendingDownload
                            // creates it again when needed.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        countDownActiveDownload();
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.qualato.Heavy.Metal.Radio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        countDownActiveDownload();
                    }
                }
            }
            else if ("com.qualato.Heavy.Metal.Radio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        countDownActiveDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. A reply counts as the current cache's when its
     * AUDIO_CACHE_FILENAME equals currentFileName. Replies for other caches are still applied to
     * the current map when it contains the key. Each reply updates the item state and broadcasts,
     * and DOWNLOADED, CANCELLED and ERROR also end the pending entry and the active count.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started under "a", then the service switched to "b". The
            // DOWNLOADED reply names "a", so this is false: "b" is updated only if it holds the
            // key, and the updater is asked to record the download in "a".
            boolean isCurrentCache = false;
            if (filename != null && filename.equals(currentFileName)) {
                isCurrentCache = true;
            }
            if ("com.qualato.Heavy.Metal.Radio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Only handle downloads of the current cache or of items it contains
                    if (isCurrentCache || cache.contains(key)) {
                        String path = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.TO_PATH");
                        cache.setState(key, CacheItem.CacheState.DOWNLOADING);
                        // Added to pending here as well, so later replies for the key are matched
                        // by isPending.
                        addPendingDownload(key);
                        broadcastManager.sendBroadcast(new Intent(BROADCAST_DOWNLOADING)
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", key)
                                .putExtra("com.qualato.Heavy.Metal.Radio.extra.TO_PATH", path));
                    }
                }
            }
            else if ("com.qualato.Heavy.Metal.Radio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || cache.contains(key)) {
                        String path = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.TO_PATH");
                        // A finished download is pinned and marked DOWNLOADED; deleteItem removes
                        // the pin again.
                        cache.setPinned(key, true);
                        cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false)) {
                            PendingIntent startIntent = (PendingIntent) intent.getParcelableExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT");
                            if (startIntent != null) {
                                try {
                                    startIntent.send();
                                } catch (PendingIntent.CanceledException e) { }
                            }
                        }
                        // Checked before the key is removed from the pending downloads
                        boolean countDown = isCurrentCache || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (countDown) {
                            countDownActiveDownload();
                        }
                    }
                    // Items of other caches are updated through the updater service
                    if (!isCurrentCache) {
                        String path = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.TO_PATH");
                        if (filename !=  null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent setDownloadedIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // Copies every extra from the downloader's reply, such as the
                                // autoplay flag and intent, before setting the file name, key and
                                // path.
                                setDownloadedIntent.putExtras(intent.getExtras());
                            }
                            setDownloadedIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUDIO_CACHE_FILENAME", filename);
                            setDownloadedIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.KEY", key);
                            setDownloadedIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PATH", path);
                            // Started as a foreground service, the same way as the saver.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                        }
                    }
                }
            }
            else if ("com.qualato.Heavy.Metal.Radio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Only handle downloads of the current cache or of items it contains
                    if (isCurrentCache || cache.contains(key)) {
                        // Missing extras count as 0.
                        long progressBytes = intent.getLongExtra("com.qualato.Heavy.Metal.Radio.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.qualato.Heavy.Metal.Radio.extra.TOTAL_BYTES", 0);

                        // Update notification
                        String path = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.TO_PATH");
                        // Only the last path segment is shown, for example "songs/track.mp3" gives
                        // "track.mp3".
                        String filteredPath = path != null ? getFileName(path) : "";
                        // The byte counts are cast to int for setProgress, with total as the
                        // maximum and a determinate bar.
                        Notification notification = getNotificationBuilder().setContentText(filteredPath)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // Reuses the foreground notification's id, so this updates the one
                        // existing notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.qualato.Heavy.Metal.Radio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Only handle downloads of the current cache or of items it contains
                    if (isCurrentCache || cache.contains(key)) {
                        // The item is marked cancelled; the pending entry and the count are
                        // cleared only for the current cache or a key this service is waiting on.
                        cache.setState(key, CacheItem.CacheState.CANCELLED);
                        if (isCurrentCache || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            countDownActiveDownload();
                        }
                    }
                }
            }
            else if ("com.qualato.Heavy.Metal.Radio.FileDownloader.broadcast.ERROR".equals(action)) {
                // For errors, FROM_URI is the item's key. A message from the downloader is sent on
                // as the FILE extra; without one, the generic error goes out.
                String fileNameReceived = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI");
                if (fileNameReceived != null && fileNameReceived.length() > 0) {
                    // Only handle downloads of the current cache or of items it contains
                    if (isCurrentCache || cache.contains(fileNameReceived)) {
                        cache.setState(fileNameReceived, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FILE", message);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentCache || isPending(fileNameReceived)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fileNameReceived);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            countDownActiveDownload();
                        }
                    }
                }
            }
        }
    }

    // Returns the last segment of a path
    private static String getFileName(String path) {
        // Looks for '/' first and falls back to '\\' only when there is none. Example:
        // "dir\\a.mp3" gives "a.mp3", and a name with neither separator is returned as it is.
        if (path == null) {
            return "";
        }
        int position = path.lastIndexOf('/');
        if (position < 0) {
            position = path.lastIndexOf('\\');
        }
        return (position < 0) ? path : path.substring(position + 1);
    }

    // Cache saving logic
    private void saveCacheFile(String filename) {
        // Saves the current map under the given name, which can differ from currentFileName when
        // ACTION_SAVE_CACHE names a file; saveCache then registers the current map under that
        // other name as well.
        saveCache(filename, cache);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Passes deletion results reported by the cache map on as DELETED broadcasts, or as error
     * broadcasts with a readable message. It is declared before `cache` because field initializers
     * run in source order, so it is already set when the map below is built.
     */
    private AudioCacheMap.CacheListener cacheListener = new AudioCacheMap.CacheListener() {
        @Override
        public void onFileDeleted(String fileName, String path, boolean success) {
            if (success) {
                broadcastDeleted(fileName, path);
            }
            else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The default map exists as soon as the object is built. broadcastListener is initialized
     * after it, so the map gets its status listener only in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);

    /**
     * Every status change stamps lastChangeTime, which makes the cache count as unsaved. It then
     * broadcasts STATUS_CHANGE with the state name and the key, and passes the change on to
     * statusListener when one is set.
     */
    private StatusListener broadcastListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            // Broadcast update
            Intent intent = new Intent();
            intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.STATUS", state.name());
            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    private StatusListener statusListener;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Assigned in onCreate; every send and every receiver registration in this class goes through
     * it.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        // Static, so every AudioCacheMap shares the "audio_cache" folder under the app's private
        // files directory.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id matches the one used by getNotificationBuilder. Low importance,
            // hidden on the lock screen, with no badge, lights or vibration, so progress updates
            // stay quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Create new cache
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
        }
        // Attached here because the field initializer order leaves the startup map without this
        // listener.
        cache.statusListener = broadcastListener;

        // Register to receive file downloading status updates
        if (downloaderReceiver == null) {
            IntentFilter commandFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.FileDownloader.broadcast.DOWNLOADED");
            commandFilter.addAction("com.qualato.Heavy.Metal.Radio.FileDownloader.broadcast.DOWNLOADING");
            commandFilter.addAction("com.qualato.Heavy.Metal.Radio.FileDownloader.broadcast.PROGRESS");
            commandFilter.addAction("com.qualato.Heavy.Metal.Radio.FileDownloader.broadcast.CANCELLED");
            commandFilter.addAction("com.qualato.Heavy.Metal.Radio.FileDownloader.broadcast.ERROR");
            commandFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, commandFilter);
            }
        }

        // Register to receive cache saving update status
        if (saverReceiver == null) {
            IntentFilter commandFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.AudioCacheSaver.broadcast.SAVED");
            commandFilter.addAction("com.qualato.Heavy.Metal.Radio.AudioCacheSaver.broadcast.CANCELLED");
            commandFilter.addAction("com.qualato.Heavy.Metal.Radio.AudioCacheSaver.broadcast.ERROR");
            commandFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, commandFilter);
                // Starts with no save in progress, so the first saveCache for any name can go
                // ahead.
                savingFileName = "";
            }
        }

        // Register to receive cache loading update status
        if (loaderReceiver == null) {
            IntentFilter commandFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.AudioCacheLoader.broadcast.LOADED");
            commandFilter.addAction("com.qualato.Heavy.Metal.Radio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            commandFilter.addAction("com.qualato.Heavy.Metal.Radio.AudioCacheLoader.broadcast.CANCELLED");
            commandFilter.addAction("com.qualato.Heavy.Metal.Radio.AudioCacheLoader.broadcast.ERROR");
            commandFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, commandFilter);
                // Starts with no load in progress, so the first loadFile for any name can go
                // ahead.
                loadingFileName = "";
            }
        }

        // Register to receive cache updater status
        if (updaterReceiver == null) {
            IntentFilter commandFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.AudioCacheUpdater.broadcast.SAVED");
            commandFilter.addAction("com.qualato.Heavy.Metal.Radio.AudioCacheUpdater.broadcast.CANCELLED");
            commandFilter.addAction("com.qualato.Heavy.Metal.Radio.AudioCacheUpdater.broadcast.ERROR");
            commandFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, commandFilter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are removed before the final save below, so this instance never sees the reply
        // to that save.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save cache
        saveCacheIfChanged();

        if (cache != null) {
            // Listeners are detached so that the map, which may stay in the static registry, no
            // longer calls into this destroyed service.
            cache.statusListener = null;
            cache.cacheListener = null;
        }
        // From here on, the accessors return their empty defaults and download returns false.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action. SAVE_CACHE and LOAD_CACHE fall back to currentFileName
     * when no FILENAME is given. DOWNLOAD and DELETE read the source URI and options and call
     * download or deleteItem. START and SET_ITEM only keep the service started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(AudioCacheService.ACTION_START)) {
            // Nothing to do
        }
        else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean onlyIfCacheChanged = intent.getBooleanExtra("com.qualato.Heavy.Metal.Radio.extra.ONLY_IF_CHANGED", false);
            // Example: with ONLY_IF_CHANGED set, lastChangeTime 500 and lastSaveTime 700, nothing
            // is saved; without the flag, the save always starts, unless that name is already
            // being saved.
            if (!onlyIfCacheChanged || hasUnsavedChanges()) {
                saveCacheFile(filename);
            }
        }
        else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadFile(filename);
        }
        else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
            // Nothing to do
        }
        else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            String path = (String)intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI");
            boolean override = intent.getBooleanExtra("com.qualato.Heavy.Metal.Radio.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
            PendingIntent startIntent = (PendingIntent) intent.getParcelableExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT");
            download(path, override, autoPlay, startIntent);
        }
        else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            String path = (String)intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI");
            deleteItem(path);
        }
        return 2; // START_NOT_STICKY
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;   // true: onRebind is called when clients bind again
    }

    /**
     * Start actions handled by onStartCommand.
     */
    public final static String ACTION_SAVE_CACHE = "com.qualato.Heavy.Metal.Radio.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_LOAD_CACHE = "com.qualato.Heavy.Metal.Radio.AudioCache.action.LOAD_CACHE";
    public final static String ACTION_START = "com.qualato.Heavy.Metal.Radio.AudioCache.action.START";
    public final static String ACTION_SET_ITEM = "com.qualato.Heavy.Metal.Radio.AudioCache.action.SET_ITEM";
    public final static String ACTION_DOWNLOAD = "com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD";
    public final static String ACTION_DELETE = "com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE";

    /**
     * Actions of the local broadcasts this service sends to the rest of the app.
     */
    public final static String BROADCAST_DOWNLOADING = "com.qualato.Heavy.Metal.Radio.AudioCache.broadcast.DOWNLOADING";
    public final static String BROADCAST_DOWNLOADED = "com.qualato.Heavy.Metal.Radio.AudioCache.broadcast.DOWNLOADED";
    public final static String BROADCAST_ERROR = "com.qualato.Heavy.Metal.Radio.AudioCache.broadcast.ERROR";
    public final static String BROADCAST_CANCELLED = "com.qualato.Heavy.Metal.Radio.AudioCache.broadcast.CANCELLED";
    public final static String BROADCAST_SAVED = "com.qualato.Heavy.Metal.Radio.AudioCache.broadcast.SAVED";
    public final static String BROADCAST_DELETED = "com.qualato.Heavy.Metal.Radio.AudioCache.broadcast.DELETED";
    public final static String BROADCAST_ALREADY_IN_CACHE = "com.qualato.Heavy.Metal.Radio.AudioCache.broadcast.ALREADY_IN_CACHE";
    public final static String BROADCAST_STATUS_CHANGE = "com.qualato.Heavy.Metal.Radio.AudioCache.broadcast.STATUS_CHANGE";
}
