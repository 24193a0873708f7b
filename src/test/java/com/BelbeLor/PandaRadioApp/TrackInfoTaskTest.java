/*
 * Tests the background metadata tasks against a StreamServer started fresh on a free port for
 * every test: MetadataFetchTask for stats and its error codes, HttpTrackInfoTask and
 * AssetTrackInfoTask for ID3 tags, and cancellation. Each task is executed, awaited with get on
 * the test thread, and then the Robolectric main looper is idled so the result reaches the
 * listener. Results are collected in call order, so a test can compare the whole sequence of
 * callbacks.
 */
package com.BelbeLor.PandaRadioApp;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Holds the package file written by the asset test; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StreamServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so base is built from port() after start rather
        // than from a fixed number.
        server = new StreamServer(0).start();
        base = "http://localhost:" + server.port();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** What a stats task reports, in order: its stats, or "url error" for onError. */
    private static final class Reports implements MetadataFetchTask.ResolveListener {
        /**
         * Both callbacks append to one list, so a test sees every call and its order; an error -1
         * on url u is stored as "u -1".
         */
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onResolved(StreamStats stats) {
            calls.add(stats);
        }

        @Override
        public void onError(String url, int error) {
            calls.add(url + " " + error);
        }
    }

    /** Waits for the task's background work, then lets the main thread deliver its result. */
    private static void finish(TrackInfoTask<?, ?> task) throws Exception {
        task.get(10, SECONDS);
        // Without idling, a result posted to the main looper would stay queued, and the listener
        // would not yet have been called when the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Reports fetchStats(String url) throws Exception {
        Reports reports = new Reports();
        MetadataFetchTask task = new MetadataFetchTask(reports);
        task.execute(url);
        finish(task);
        return reports;
    }

    @Test
    public void streamStatsShowTheListenersTheServerHas() throws Exception {
        String station = base + "/radio240215/1";
        // Reading one byte keeps this connection counted as a listener while the stats are
        // fetched, so the server reports exactly one current, peak and unique listener.
        try (InputStream listening = new URL(station).openStream()) {
            listening.read();
            Reports reports = fetchStats(station);

            assertEquals(1, reports.calls.size());
            StreamStats stats = (StreamStats) reports.calls.get(0);
            assertEquals(Arrays.asList(1, 1, 1, StreamServer.MAX_LISTENERS, 1, StreamServer.BITRATE),
                    Arrays.asList(stats.currentListeners, stats.status, stats.peakListeners,
                            stats.maxListeners, stats.uniqueListeners, stats.bitrate));
            assertTrue(stats.getSongTitle().length() > 0);
        }
    }

    @Test
    public void aReplyThatIsNotTheStatsLineIsBadHtmlAndResolvesEmpty() throws Exception {
        // A one-element array lets the handler lambda see the status the test changes later.
        int[] status = {200};
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", exchange -> {
            byte[] page = "<html><body>Welcome to our station</body></html>".getBytes();
            exchange.sendResponseHeaders(status[0], page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        web.start();
        String station = "http://localhost:" + web.getAddress().getPort() + "/live";

        // A page instead of the line, an error status, no server: codes -1, -3, -2.
        assertEquals(Arrays.asList(station + " -1", StreamStats.empty()), fetchStats(station).calls);
        status[0] = 404;
        assertEquals(Arrays.asList(station + " -3", StreamStats.empty()), fetchStats(station).calls);
        web.stop(0);
        assertEquals(Arrays.asList(station + " -2", StreamStats.empty()), fetchStats(station).calls);
    }

    @Test
    public void tagsComeFromAnHttpFileAndFromAnAsset() throws Exception {
        String file = base + "/files/jazz-sample.mp3";
        List<TrackInfo> infos = new ArrayList<>();
        HttpTrackInfoTask http = new HttpTrackInfoTask(infos::add);
        http.execute(file);
        finish(http);

        // An asset is a stretch of the app's package: here the same file after 7 other bytes.
        File apk = folder.newFile();
        try (InputStream in = new URL(file).openStream(); FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[7]);
            in.transferTo(out);
        }
        AssetTrackInfoTask asset = new AssetTrackInfoTask(infos::add);
        // Offset 7 and length apk.length() - 7 select exactly the copied MP3, skipping the 7 zero
        // bytes written first.
        asset.execute(new AssetFileDescriptor(
                ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY), 7, apk.length() - 7));
        finish(asset);

        assertEquals(2, infos.size());
        for (TrackInfo info : infos) {
            // Both tasks must decode the same values the server's sample file was built from.
            assertEquals(Arrays.asList("Blue Porch Evening", "The Stand-in Trio", "Local Sessions", "2024"),
                    Arrays.asList(info.title, info.artist, info.album, info.year));
        }
    }

    @Test
    public void aCancelledTaskReportsNothing() throws Exception {
        Reports reports = new Reports();
        MetadataFetchTask task = new MetadataFetchTask(reports);
        task.execute(base + "/radio240215/1");
        task.get(10, SECONDS); // the stats are in and wait for the main thread
        // Cancelling after the background work has finished but before the looper runs checks that
        // the pending delivery is dropped, so neither listener method is called.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(reports.calls.isEmpty());
    }
}
