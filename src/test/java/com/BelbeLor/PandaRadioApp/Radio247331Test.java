/*
 * Exercises the Radio247331 screen under Robolectric. It covers: saving the list on first start;
 * play and pause, with the time blinking while paused, stopping while the screen is away and
 * resuming on its return; the error shown for unreachable stations; a two-item options menu; track
 * info from a stats server and from a plain web page; sharing; refresh; and reloading after a
 * stop. Unlike its siblings, each test opens the activity itself through launch(), so a test can
 * first write its own saved list or start a local HttpServer and only then open the screen.
 * Actions go through the AppHost helpers, and AppHost.settle() is called after each before the
 * screen is read.
 */
package com.BelbeLor.PandaRadioApp;

import static com.BelbeLor.PandaRadioApp.AppHost.infoDialog;
import static com.BelbeLor.PandaRadioApp.AppHost.status;
import static com.BelbeLor.PandaRadioApp.AppHost.pickFromRowMenu;
import static com.BelbeLor.PandaRadioApp.AppHost.row;
import static com.BelbeLor.PandaRadioApp.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Radio247331's jobs, each from the start. */
@RunWith(RobolectricTestRunner.class)
public class Radio247331Test {

    /**
     * Set by launch() and null until a test calls it, so every test must call launch() before
     * touching the controller or the screen.
     */
    private ActivityController<Radio247331> controller;
    private Radio247331 screen;

    /**
     * Launching is deferred to each test so that a list file can be written before the activity
     * reads it.
     */
    private void launch() {
        controller = AppHost.launch(Radio247331.class);
        screen = controller.get();
    }

    @Test
    public void opensWithItsStationsThroughItsManager() {
        launch();
        assertEquals("Panda Chill", screen.getSupportActionBar().getTitle());
        assertEquals("Chill Out", text(row(screen, 0), android.R.id.text1));
        assertEquals("Ambient soundscapes", text(row(screen, 1), android.R.id.text2));
        // This screen's manager status is read with getStatus. First start must still leave the
        // list SAVED and the file present.
        assertEquals(PlaylistStatus.SAVED, Radio247331_PlaylistManager.getStatus(screen));
        assertTrue(new File(screen.getFilesDir(), "Radio247331_playlist.json").exists());
    }

    @Test
    public void playsARowPausesGoesBackAndStops() {
        launch();
        row(screen, 1).performClick();
        AppHost.settle();
        // Playing row 1 shows its title and the pause button, and the elapsed time is already off
        // 0:00.
        assertEquals("Ambient Space", status(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        String elapsed = text(screen.getWindow().getDecorView(), R.id.time_current);
        assertNotEquals("0:00", elapsed);
        // Two seconds of main-looper time must change the elapsed text, which shows the clock
        // advances while playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotEquals(elapsed, text(screen.getWindow().getDecorView(), R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        AppHost.settle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused the time view blinks, so its visibility flips within 500 ms.
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(before, time.getVisibility());
        // Prev still works while paused, stepping from row 1 to row 0.
        screen.findViewById(R.id.prev).performClick();
        AppHost.settle();
        assertEquals("Chill Out", status(screen));

        // Stop resets the status and the time to 0:00, and leaves the time view visible after the
        // blinking.
        screen.findViewById(R.id.stop).performClick();
        AppHost.settle();
        assertEquals("No track", status(screen));
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void leftWhilePausedStopsBlinkingAndBlinksAgainOnItsReturn() {
        launch();
        row(screen, 0).performClick();
        AppHost.settle();
        screen.findViewById(R.id.pause).performClick();
        AppHost.settle();
        View time = screen.findViewById(R.id.time_current);

        // With the screen paused and stopped, 500 ms of looper time must leave the time's
        // visibility unchanged, so the blinking does not run while the screen is away.
        controller.pause().stop();
        AppHost.settle();
        int left = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(left, time.getVisibility());

        // Back in the foreground with the track still paused, the blinking starts again and the
        // visibility flips within 500 ms.
        controller.restart().start().resume();
        AppHost.settle();
        int back = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(back, time.getVisibility());
    }

    @Test
    public void showsTheServicesErrorForAStationThatCannotBeReached() throws Exception {
        launch();
        // AppHost reopens the screen with its stations unreachable, given the list file's name.
        // Playing row 0 must then put "Cannot play" and the title in the status line.
        AppHost.reopenWithStationsUnreachable(controller, "Radio247331_playlist.json");
        row(screen, 0).performClick();
        AppHost.settle();
        assertEquals("Cannot play Chill Out", status(screen));
    }

    @Test
    public void itsOptionsMenuOffersOnlyRefreshAndShare() {
        launch();
        // The menu has exactly two items, Refresh and Share, so this screen offers no shuffle or
        // repeat entries.
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertEquals(2, menu.size());
        assertTrue(menu.findItem(R.id.refresh) != null && menu.findItem(R.id.share) != null);
    }

    @Test
    public void showsAStationsStatsFromItsServer() {
        launch();
        // Row 0's server has stats, so the dialog shows the title and a status line beginning
        // "Status: online".
        pickFromRowMenu(screen, 0, "Track info");
        View info = infoDialog();
        assertTrue(text(info, R.id.title_text).startsWith("Chill Out"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Status: online"));
    }

    @Test
    public void aServerWithoutStatsGivesTheFailureToastThenTheBasicInfo() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress() when the
        // station url is built. The server answers every path with a plain HTML page instead of
        // stream stats.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            byte[] page = "<html><body>Not a stream server</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        web.start();
        try {
            // A saved list whose one station is on that server, written as the manager writes it.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio247331.class.getName(), "Chill");
            // The list has one stream station pointing at /live on that server. It is saved before
            // launch(), so the screen loads this list instead of building one from its arrays.
            Playlist saved = expander.expand(new String[] {"http://127.0.0.1:" + web.getAddress().getPort() + "/live"},
                    new String[] {"Web Page"}, new String[] {"Not a station"}, new String[] {"stream"}).build();
            // The application context is used because no activity exists yet.
            new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), "Radio247331_playlist.json");
            launch();

            // The first Track info fails to read stats from the page and shows the failure toast.
            // The second shows the basic dialog with the title and no stats line, so the order of
            // these two picks matters.
            pickFromRowMenu(screen, 0, "Track info");
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

            pickFromRowMenu(screen, 0, "Track info");
            View info = infoDialog();
            assertEquals("Web Page", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        } finally {
            // stop(0) closes the server at once, whether or not the assertions passed.
            web.stop(0);
        }
    }

    @Test
    public void sharesAStationFromItsRowAndTheOptionsMenu() {
        launch();
        // A row's Share text is "Listening to" followed by the title and the station url. The menu
        // Share below then uses the playing station, row 0.
        pickFromRowMenu(screen, 1, "Share");
        assertEquals("Listening to Ambient Space http://localhost:18000/radio247331/2",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        row(screen, 0).performClick();
        AppHost.settle();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Chill Out http://localhost:18000/radio247331/1",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshRebuildsTheListFromItsArrays() {
        launch();
        // After the saved list is deleted, Refresh must rebuild it from the arrays and save it
        // again.
        File saved = new File(screen.getFilesDir(), "Radio247331_playlist.json");
        assertTrue(saved.delete());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        AppHost.settle();
        assertTrue(saved.exists());
        assertEquals("Chill Out", text(row(screen, 0), android.R.id.text1));
    }

    @Test
    public void comingBackAfterStopLoadsTheSavedList() {
        launch();
        controller.pause().stop();
        AppHost.settle();
        // The receiver is registered by hand after the stop, for the manager's loaded action with
        // the default category. It counts only the load on return, and exactly one is expected.
        final List<String> loaded = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.example.streamapp.Radio247331.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded.add(intent.getAction());
            }
        }, filter);
        controller.restart().start().resume();
        AppHost.settle();
        assertEquals(1, loaded.size());
        // Row 1 keeps its title after the return, so the reloaded list is the saved one.
        assertEquals("Ambient Space", text(row(screen, 1), android.R.id.text1));
    }
}
