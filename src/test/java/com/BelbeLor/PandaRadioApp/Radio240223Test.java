/*
 * Drives the Radio240223 screen under Robolectric from a fresh start in every test. The tests
 * cover the first build and save of its two-station list, and playing, pausing with a blinking
 * time and stopping. They also cover stepping between stations and restarting play after a stop,
 * and setting shuffle and repeat with the control buttons and the options menu. The rest cover
 * opening on a track named in the intent, the Track info dialog with a server's stats or only the
 * basic info, sharing, refreshing, and reloading after a stop. The click helper taps a view and
 * then calls AppHost.settle, and prefs opens the shared preferences file where the modes are read.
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

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** Radio240223's jobs, each from the start. */
@RunWith(RobolectricTestRunner.class)
public class Radio240223Test {

    /**
     * A new controller and screen per test, because JUnit builds a new instance for each test
     * method.
     */
    private final ActivityController<Radio240223> controller = AppHost.launch(Radio240223.class);
    private final Radio240223 screen = controller.get();

    /**
     * Taps the view with this id and then calls AppHost.settle, so the next assert reads the state
     * after the tap.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        AppHost.settle();
    }

    /**
     * Opens the preferences file where PLAYLIST_MODE and REPEAT_MODE are read.
     */
    private SharedPreferences prefs() {
        return screen.getSharedPreferences("com.BelbeLor.PandaRadioApp.AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void opensWithItsStationsThroughItsManager() {
        assertEquals("Panda Folk", screen.getSupportActionBar().getTitle());
        assertEquals("Folk Circle", text(row(screen, 0), android.R.id.text1));
        assertEquals("Celtic Hearth", text(row(screen, 1), android.R.id.text1));
        // First start: LOAD found nothing, EXPAND built the list from the arrays and SAVE kept it.
        assertEquals(PlaylistStatus.SAVED, Radio240223_PlaylistManager.loadStatus(screen));
        assertTrue(new File(screen.getFilesDir(), "Radio240223_playlist.json").exists());
    }

    @Test
    public void playsARowPausesWithABlinkingTimeAndStops() {
        // Plays row 1 directly: the status shows its title and the pause button is shown.
        row(screen, 1).performClick();
        AppHost.settle();
        assertEquals("Celtic Hearth", status(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertNotEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));

        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // Moving the main looper on by 500 ms lets a blink run, so the visibility differs from the
        // value read before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(before, time.getVisibility());

        click(R.id.stop);
        assertEquals("No track", status(screen));
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
        // Read right after the stop: stopping leaves the time visible.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void stepsThroughItsStationsAndSetsShuffleAndRepeatWithTheControlButtons() {
        row(screen, 0).performClick();
        AppHost.settle();
        // From Folk Circle, next goes to Celtic Hearth and prev returns.
        click(R.id.next);
        assertEquals("Celtic Hearth", status(screen));
        click(R.id.prev);
        assertEquals("Folk Circle", status(screen));
        click(R.id.stop);
        // After a stop, play starts the station that was current, Folk Circle, and the pause
        // button is shown again.
        click(R.id.play);
        assertEquals("Folk Circle", status(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // The shuffle button toggles: the first tap turns shuffle on with a toast, and the second
        // sets SEQUENTIAL.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        // The repeat button goes from off to the current song, then to all songs.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        // From ONE_TRACK the next tap gives ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
    }

    @Test
    public void playsTheTrackItWasOpenedWith() {
        // AutoPlayTrack is a zero-based index, so 1 picks the second station, Celtic Hearth.
        Radio240223 opened = Robolectric.buildActivity(Radio240223.class,
                new Intent().putExtra("AutoPlayTrack", 1)).setup().get();
        AppHost.settle();
        assertEquals("Celtic Hearth", status(opened));
    }

    @Test
    public void showsAStationsStatsFromItsServer() {
        pickFromRowMenu(screen, 0, "Track info");
        View info = infoDialog();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Status: online"));
        // \R splits on any line break: the first line is the station's title and the last is the
        // song the server reported.
        String[] title = text(info, R.id.title_text).split("\\R");
        assertEquals("Folk Circle", title[0]);
        // Then the song the server is sending now.
        assertTrue(title[title.length - 1].length() > 0);
    }

    @Test
    public void showsTheBasicInfoOfAStationWhoseServerSentBadHtml() {
        // What the stats task reports for a server whose 7.html holds no stats: the screen's
        // handler keeps its url, and the screen asks that server no more.
        new Radio240223_StatsListener(screen, null).onError("http://localhost:18000/radio240223/1", -1);
        // No restart is needed: after the error report, this same screen shows only the list's
        // data for station 1.
        pickFromRowMenu(screen, 0, "Track info");
        View info = infoDialog();
        assertEquals("Folk Circle", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The description comes from the list, not from the server.
        assertEquals("Contemporary folk", text(info, R.id.description_text));
    }

    @Test
    public void sharesAStationFromItsRowAndTheOptionsMenu() {
        pickFromRowMenu(screen, 0, "Share");
        // getNextStartedActivity removes the intent it returns, so the next call sees only the
        // options menu's share.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Folk Circle http://localhost:18000/radio240223/1",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Playing row 1 makes Celtic Hearth current; the options menu shares it with its url
        // ending in /2.
        row(screen, 1).performClick();
        AppHost.settle();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Celtic Hearth http://localhost:18000/radio240223/2",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshesAndKeepsShuffleAndRepeatInItsPreferences() {
        File saved = new File(screen.getFilesDir(), "Radio240223_playlist.json");
        // Deleting the saved list means the refresh has to rebuild it and save it again.
        assertTrue(saved.delete());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        AppHost.settle();
        assertTrue(saved.exists());
        // The rebuilt list holds exactly the two stations.
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        // A refresh keeps the repeat mode that was set.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        // Repeat is set to all before the refresh, so the single tap after it reaches OFF only if
        // the refresh kept ALL_TRACKS.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        AppHost.settle();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
    }

    @Test
    public void comingBackAfterStopLoadsTheSavedList() {
        // Stops before listening, so only the load caused by coming back is counted.
        controller.pause().stop();
        AppHost.settle();
        List<String> loaded = AppHost.listen(screen, "com.BelbeLor.PandaRadioApp.Radio240223.PlaylistManager.broadcast.PLAYLIST_LOADED");
        controller.restart().start().resume();
        AppHost.settle();
        // Exactly one PLAYLIST_LOADED broadcast arrives, and row 1 shows the list again.
        assertEquals(1, loaded.size());
        assertEquals("Celtic Hearth", text(row(screen, 1), android.R.id.text1));
    }
}
