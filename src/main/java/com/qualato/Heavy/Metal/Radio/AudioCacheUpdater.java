/*
 * Records a finished download in a cache index and saves it, as one foreground background job. The
 * map comes from the registry first, so a live map stays the one that gets written. Failing that,
 * it comes from the saved file, and then from a new map. After the update the map is written with
 * AudioCacheSaver.write and the outcome is broadcast locally.
 */
package com.qualato.Heavy.Metal.Radio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache index AUDIO_CACHE_FILENAME (the
 * registered map, else the file, else a new index), saves that file and answers SAVED or ERROR with
 * the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.KEY");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map == null) {
            map = AudioCacheLoader.read(this, fileName);
        }
        // A map made here is never registered with AudioCacheService; only the file receives it.
        if (map == null) {
            map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        }
        // Path first, then pin, then state. Each setter that changes a value notifies the map's
        // statusListener, so listeners on a registered map can see up to three updates.
        map.setFilePath(key, intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.PATH"));
        map.setPinned(key, true);
        map.setState(key, CacheItem.CacheState.DOWNLOADED);
        String result = AudioCacheSaver.write(this, fileName, map) ? "SAVED" : "ERROR";
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.qualato.Heavy.Metal.Radio.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent.getExtras()));
    }
}
