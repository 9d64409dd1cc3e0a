/*
 * Saves a registered cache index as JSON in internal storage, off the main thread, and reports the
 * outcome with a local broadcast. The service runs in the foreground and shares its notification
 * with AudioCacheUpdater. That updater also calls write() directly.
 */
package com.qualato.Heavy.Metal.Radio;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file of the app's internal storage and
 * answers SAVED or ERROR with the same FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the cache's helper services, which are started as foreground services. */
    static Notification notification(Context context) {
        // Uses the channel id audio_cache and sets only a small icon; no title or text is given.
        return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start request, before the intent is queued for onHandleIntent. The
        // foreground notification goes away when IntentService stops the service after its last
        // request.
        startForeground(R.id.audio_cache_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.FILENAME");
        // A file name with no registered map answers ERROR without touching the file.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // write() is called only when a registered map was found.
        String result = map != null && write(this, fileName, map) ? "SAVED" : "ERROR";
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.qualato.Heavy.Metal.Radio.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.qualato.Heavy.Metal.Radio.extra.FILENAME", fileName));
    }

    static boolean write(Context context, String fileName, AudioCacheMap map) {
        try {
            // MODE_PRIVATE replaces the file's contents instead of appending to them.
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                // toJson holds the map's lock while the JSON is built, so setters on other threads
                // wait for it; the write itself runs without the lock.
                out.write(map.toJson().toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return true;
        } catch (IOException | JSONException e) {
            // Both I/O failures and JSON failures become false, which the caller reports as ERROR.
            return false;
        }
    }
}
