/*
 * Handles each sound request on the IntentService worker thread. onHandleIntent reads the item,
 * folder and type, setSound copies the audio into a new media-store entry and makes that entry the
 * default for the type, and the outcome is broadcast locally. The reply starts as an ERROR intent
 * and is switched to RINGTONE_SET only after setSound returns. Any IOException or RuntimeException
 * therefore leaves the error action, with the exception's text as the message.
 */
package com.qualato.Heavy.Metal.Radio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track (an asset, or a file fetched from its address) through the media store to the
 * ringtone, notification or alarm folder and makes it the default sound of that type. Answers
 * RINGTONE_SET (with URI, the sound's content address) or ERROR (with ERROR_MESSAGE), each with the
 * request's extras. A live stream is refused.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER");
        // A request without a type extra is treated as a ringtone.
        int type = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // All of the request's extras are copied onto the reply, so a receiver can tell which item
        // and type an answer belongs to.
        Intent result = new Intent("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR").addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent.getExtras());
        if (item.type.isLiveStream()) {
            result.putExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE", getString(R.string.live_stream_not_a_sound));
        } else {
            try {
                // The action changes only after setSound has returned and its URI has been added,
                // so a throw anywhere in setSound leaves the ERROR action in place.
                result.putExtra("com.qualato.Heavy.Metal.Radio.extra.URI", setSound(item, folder, type).toString());
                result.setAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
            } catch (IOException | RuntimeException e) {
                result.putExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE", e.toString());
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, including an unknown value, goes to the
        // ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the last path segment of the item's URI; for example, "tracks/song.mp3"
        // gives "song.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        // Asset items are opened from the app's assets under the playlist folder, and every other
        // item is opened as a download from its URI.
        InputStream in = item.isAsset() ? getAssets().open(item.assetPath(folder))
                : DownloadHelper.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // For each of the three known types exactly one flag is true. For any other type value all
        // three flags are false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // From Android 10 the media store places the file itself; before, the app writes it.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            file.getParentFile().mkdirs();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        // The entry is inserted before any bytes are written. On API 29 and later, the returned
        // URI is where the data is written.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The input stream is already open at this point, so it is closed before the failure is
        // thrown.
        if (uri == null) {
            in.close();
            throw new IOException("The media store did not take " + name);
        }
        // On API 29 and later the bytes go through the content resolver into the entry's own file.
        // Below that, they go straight to the path stored in DATA.
        OutputStream out = Build.VERSION.SDK_INT >= 29 ? getContentResolver().openOutputStream(uri) : new FileOutputStream(file);
        try {
            // Copies in 8192-byte chunks until read returns -1. The finally block closes both
            // streams even when a write throws.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            in.close();
        }
        // The entry becomes the default for the chosen type only after the copy has finished
        // without an exception.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }
}
