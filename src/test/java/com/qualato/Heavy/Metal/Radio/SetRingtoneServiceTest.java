/*
 * Runs SetRingtoneService's onHandleIntent directly on the test thread, passing an AudioItem, a
 * folder and a ringtone type as extras, and collects the local broadcasts it sends back. A file
 * served by a local HttpServer should become the default alarm sound with the same bytes. A live
 * stream should instead be answered with the ERROR action.
 */
package com.qualato.Heavy.Metal.Radio;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** SetRingtoneService started with the intent the screens build. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Broadcasts in arrival order; each test reads the first one.
     */
    private final List<Intent> answers = new ArrayList<>();

    private void start(AudioItem item, int type) {
        Application app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
        // An intent matches only if the filter holds all of the intent's categories, so adding
        // DEFAULT lets broadcasts match with or without it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", "");
        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", type);
        // Calling onHandleIntent directly runs the whole job before start returns, instead of on
        // the IntentService worker thread.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper; idling it puts the broadcasts
        // into answers before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTrackBecomesTheAlarmSound() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The declared length 5 is exactly the byte count of "ID3 x".
                exchange.sendResponseHeaders(200, 5);
                exchange.getResponseBody().write("ID3 x".getBytes());
                exchange.close();
            }
        });
        server.start();
        try {
            start(new AudioItem("Bell", "http://127.0.0.1:" + server.getAddress().getPort() + "/bell.mp3", "", AudioItem.Type.FILE), RingtoneManager.TYPE_ALARM);
        } finally {
            // Stopping the server is safe at this point because start returns only after the
            // download has finished.
            server.stop(0);
        }
        assertEquals("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET", answers.get(0).getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_ALARM);
        // The success broadcast carries the new sound's URI, which must equal the system's default
        // alarm URI for TYPE_ALARM.
        assertEquals(answers.get(0).getStringExtra("com.qualato.Heavy.Metal.Radio.extra.URI"), sound.toString());
        // Reads the installed sound back through the content resolver; a first line of "ID3 x"
        // shows the served bytes were copied whole.
        Scanner copy = new Scanner(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(sound));
        assertEquals("ID3 x", copy.nextLine());
        copy.close();
    }

    @Test
    public void aLiveStreamIsRefused() {
        start(new AudioItem("Live", "http://127.0.0.1:8765/stream", "", AudioItem.Type.STREAM), RingtoneManager.TYPE_RINGTONE);
        // A STREAM item is refused, and the service answers with the ERROR action.
        assertEquals("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR", answers.get(0).getAction());
    }
}
