/*
 * Robolectric tests of AudioCacheService against a local HTTP server. A download stores the served
 * bytes and survives a new service reading the saved map; a delete removes the file and the state;
 * an unreachable address ends in ERROR; and an old cache file is merged and deleted. Each test
 * builds the service directly and sends it commands through onStartCommand. runStartedServices
 * then runs the IntentServices the app started and idles the main looper, so results are in place
 * before the asserts.
 */
package com.BelbeLor.PandaRadioApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The cache name used with selectCache; stop() passes it to registerCache with null after each
     * test.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * The bytes served at /a.mp3, compared byte for byte with the stored file.
     */
    private static final byte[] AUDIO = "ID3 a few bytes standing for audio".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;

    @Before
    public void serveAudio() throws Exception {
        // Port 0 on loopback picks a free port; tests build their URL from server.getAddress().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // Content-Length is exactly the byte count, and the exchange closes after the body is
        // written.
        server.createContext("/a.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // stop(0) ends the server at once, without waiting for open exchanges.
        server.stop(0);
        // Destroys only the service from the last start(), since each call to start() replaces
        // controller.
        controller.destroy();
        AudioCacheService.registerCache(CACHE, null);
    }

    @Test
    public void downloadStoresTheFileAndTheSavedMapLoadsBack() throws Exception {
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
        AudioCacheService service = start();
        service.selectCache(CACHE);
        // command runs onStartCommand and then the services it starts, so the download has
        // finished when it returns.
        command("DOWNLOAD", uri);

        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.fileName).toPath()));
        // Asked again for a file that it holds, it answers at once and leaves the foreground.
        command("DOWNLOAD", uri);
        assertTrue(shadowOf(service).isForegroundStopped());

        // A new service, with nothing registered, reads the map the saver wrote.
        controller.destroy();
        AudioCacheService.registerCache(CACHE, null);
        service = start();
        service.selectCache(CACHE);
        // Runs whatever selectCache started and idles the main looper before the checks.
        runStartedServices();
        assertTrue(service.isDownloaded(uri));
        // The same path as before, found through the saved map rather than by a new download.
        assertEquals(item.fileName, service.getFilePath(uri));
    }

    @Test
    public void deleteRemovesTheFileAndTheDownload() throws Exception {
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
        AudioCacheService service = start();
        command("DOWNLOAD", uri);
        // The path is known right after the download, and the file exists there.
        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());

        command("DELETE", uri);
        // The file is deleted by an AsyncTask, whose result comes back through the main looper.
        for (int i = 0; i < 500 && service.isDownloaded(uri); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After at most about 5 s (500 rounds of 10 ms, idling the looper each time), both the
        // file and the flag must be gone.
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));
        // The entry stays in the map and goes back to READY rather than being removed.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
    }

    @Test
    public void unreachableUrlEndsInError() throws Exception {
        int closedPort;
        // A loopback port bound and closed at once, so the download's connection is refused and
        // fails fast.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        String uri = "http://127.0.0.1:" + closedPort + "/a.mp3";
        AudioCacheService service = start();
        command("DOWNLOAD", uri);

        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
        assertFalse(service.isDownloaded(uri));
        // Even after an error the item has a file path, and no file exists at it.
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void mergeAndDeleteCacheTakesInAnOldCacheFileAndDeletesIt() throws Exception {
        String uri = "http://127.0.0.1/old.mp3";
        // An old cache file with one downloaded entry, written under the name the service is then
        // told to merge.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilePath(uri, "/music/old.mp3");
        old.setDownloaded(uri, true);
        old.write(app, "Radio240215_cache.dat");
        File oldFile = app.getFileStreamPath("Radio240215_cache.dat");

        AudioCacheService service = start();
        service.selectCache(CACHE);
        service.mergeAndDeleteCache("Radio240215_cache.dat");
        runStartedServices();
        // Polls up to 500 times, 10 ms apart, idling the looper each time, until the old file is
        // gone.
        for (int i = 0; i < 500 && oldFile.exists(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The merged entry keeps its downloaded flag.
        assertTrue(service.isDownloaded(uri));
        assertFalse(oldFile.exists());
    }

    private AudioCacheService start() {
        // Only onCreate runs here; commands arrive later through command().
        controller = Robolectric.buildService(AudioCacheService.class).create();
        return controller.get();
    }

    private void command(String action, String uri) {
        Intent intent = new Intent("com.BelbeLor.PandaRadioApp.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", uri);
        // Every command is sent with start id 1.
        controller.get().onStartCommand(intent, 0, 1);
        runStartedServices();
    }

    /** The host's part: runs each service the app started, then delivers the broadcasts. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        // Idles first, so the startService calls the command posted are made before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService takes each intent off the queue, so services started while one
        // runs are picked up by the same loop.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(next.getComponent().getClassName());
                // Each started intent gets a fresh instance that is created, handled on this
                // thread and destroyed, unlike AppHost's shared instances.
                Robolectric.buildIntentService(service, next).create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
