/*
 * Loads a saved cache index in the background and makes it available through AudioCacheService.
 * onHandleIntent checks that the file exists, parses it with read(), registers the map, and
 * broadcasts the outcome locally. The separate results let a requester tell a missing file from an
 * unreadable one. AudioCacheUpdater also calls read() directly when no map is registered.
 */
package com.qualato.Heavy.Metal.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache index FILENAME from the app's internal storage, registers it with
 * AudioCacheService under that name and answers LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.FILENAME");
        // Starts as FILE_NOT_FOUND and is moved to ERROR as soon as the file exists, so only a
        // successful parse reaches LOADED.
        String result = "FILE_NOT_FOUND";
        if (getFileStreamPath(fileName).exists()) {
            AudioCacheMap map = read(this, fileName);
            result = "ERROR";
            if (map != null) {
                AudioCacheService.registerCacheMap(fileName, map);
                result = "LOADED";
            }
        }
        // The result becomes the action suffix, for example
        // com.qualato.Heavy.Metal.Radio.AudioCacheLoader.broadcast.LOADED.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.qualato.Heavy.Metal.Radio.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent.getExtras()));
    }

    /** The map saved in the file, or null when it cannot be read. */
    static AudioCacheMap read(Context context, String fileName) {
        try {
            File file = context.getFileStreamPath(fileName);
            // The buffer size is the file length cast to int; if the file shrinks before it is
            // read, readFully throws EOFException and null is returned.
            byte[] bytes = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(bytes);
            } finally {
                in.close();
            }
            // The map gets the default size limit and no cache listener. Entries beyond that limit
            // are evicted while reading, starting with the earliest in the file.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.readJson(new JSONArray(new String(bytes, "UTF-8")));
            return map;
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
