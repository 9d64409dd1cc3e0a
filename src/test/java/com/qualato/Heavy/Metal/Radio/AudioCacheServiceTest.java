/*
 * Tests the offline cache against a local HTTP server that answers every path with the same short
 * body, typed as HTML for .html paths and as MP3 audio otherwise. The service starts further
 * services for its work; runStartedServices drains them on the test thread, so each test can make
 * a request and then check the cache state, the file on disk and the saved index. The last two
 * tests drive AudioCacheMap alone: least-recently-used eviction with its file deletion, and status
 * reports only on change.
 */
package com.qualato.Heavy.Metal.Radio;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Offline copies: the DOWNLOAD intent the screens build, and the cache's rules. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Sent for every request; the download test compares the saved file with it byte for byte.
     */
    private static final byte[] TRACK = "ID3 a short track".getBytes();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port; base is built from the one it picked.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The path decides the content type, so page.html arrives as a page and track.mp3
                // as audio, with the same bytes.
                boolean html = exchange.getRequestURI().getPath().endsWith(".html");
                exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
                exchange.sendResponseHeaders(200, TRACK.length);
                OutputStream out = exchange.getResponseBody();
                out.write(TRACK);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Registers the index file name before each test; the download test registers it again
        // before a new service reads the saved index.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the services the code under test started (each request on this thread), then the main looper. */
    private static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // The class comes from the intent's component, so every started service is run, not
            // only AudioCacheService.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = Robolectric.buildService(type, intent).create().get();
            // onHandleIntent is invoked directly through reflection, so the work runs now on this
            // thread, and any service it starts is picked up by the loop.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
            // Lets what the service posted to the main looper run before the next intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The DOWNLOAD intent a screen builds, with FROM_URI as the address and AUTOPLAY false.
     */
    private static Intent downloadIntent(String uri) {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null,
                RuntimeEnvironment.getApplication(), AudioCacheService.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", uri);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
        return intent;
    }

    @Test
    public void downloadIntentFetchesTheTrackAndTheIndexIsSavedAndLoadedAgain() throws Exception {
        String uri = base + "track.mp3";
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // Loading the index starts a service, so it is drained before the download is requested.
        controller.get().switchToFile("audio_cache.dat");
        runStartedServices();
        controller.withIntent(downloadIntent(uri)).startCommand(0, 1);
        runStartedServices();

        CacheItem item = controller.get().getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // A finished download comes out pinned.
        assertTrue(item.pinned);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(controller.get().getItemPath(item.fileName)).toPath()));
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("audio_cache.dat").exists());
        controller.destroy();

        // A new service on the same index file: hasItem stays false until the load it started has
        // run, then the item is back as DOWNLOADED.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
        again.switchToFile("audio_cache.dat");
        assertFalse(again.hasItem(uri));
        runStartedServices();
        assertEquals(CacheItem.CacheState.DOWNLOADED, again.getItem(uri).state);
        assertTrue(again.isItemCached(uri));
        // Asked again, the copy on disk is reported and the download notification goes again.
        assertTrue(again.startDownload(uri));
        assertTrue(shadowOf(again).isForegroundStopped());
    }

    @Test
    public void anHtmlPageIsNotKeptAsATrack() throws Exception {
        String uri = base + "page.html";
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Called directly instead of through an intent; the HTML content type leaves the item in
        // ERROR with no file at its path.
        service.startDownload(uri);
        runStartedServices();
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void aFullCacheDropsItsLeastRecentlyUsedEntryAndItsFile() throws Exception {
        // The map writes its files under this static directory, so it is set before generatePath.
        AudioCacheMap.directory = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        final List<String> deleted = new ArrayList<>();
        // Capacity 2: a and b fill it, and reading a makes b the least recently used, so c pushes
        // out b, which had no file, and no deletion is reported. d then pushes out a, whose file
        // is deleted and reported.
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.CacheListener() {
            @Override
            public void onFileDeleted(String fileName, String path, boolean success) {
                deleted.add(fileName + (success ? " deleted" : " kept"));
            }
        });
        map.setFilePath("a", map.generatePath("a"));
        assertTrue(new File(map.getPath("a")).createNewFile());
        map.setState("b", CacheItem.CacheState.QUEUED);
        map.getItem("a");
        map.setState("c", CacheItem.CacheState.QUEUED);
        assertFalse(map.contains("b"));
        assertTrue(deleted.isEmpty());
        map.setState("d", CacheItem.CacheState.QUEUED);
        assertFalse(map.contains("a"));
        assertEquals("[a deleted]", deleted.toString());
    }

    @Test
    public void onlyRealChangesAreReported() {
        final List<String> changes = new ArrayList<>();
        // Capacity 10 and no cache listener; only status reports are watched.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.statusListener = new StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.CacheState state) {
                changes.add(key + " " + state);
            }
        };
        map.setState("a", CacheItem.CacheState.PLAYING);
        map.setState("a", CacheItem.CacheState.PLAYING);
        map.setPinned("a", false);
        map.setPinned("a", true);
        // Four calls allow just two reports, both carrying PLAYING, so a call that leaves an entry
        // as it was reports nothing.
        assertEquals("[a PLAYING, a PLAYING]", changes.toString());
    }
}
