/*
 * Robolectric tests that run the Radio240217 screen from a fresh launch through playing, pausing
 * and stopping, moving between its two stations, stats and share dialogs, refreshing and lifecycle
 * restarts. Actions go through rows, buttons, row menus and options items. Results are read from
 * the status line, dialogs, started intents, the playlist file and the shared preferences.
 * AppHost.settle runs after each action that plays or refreshes, and the blinking time is checked
 * by moving the main looper's clock forward. Unlike the other screens' tests, these also check
 * that the play button alone starts a station and that the playing row stays bold across a
 * refresh.
 */
package com.BelbeLor.PandaRadioApp;

import static com.BelbeLor.PandaRadioApp.AppHost.infoDialog;
import static com.BelbeLor.PandaRadioApp.AppHost.status;
import static com.BelbeLor.PandaRadioApp.AppHost.text;
import static com.BelbeLor.PandaRadioApp.AppHost.row;
import static com.BelbeLor.PandaRadioApp.AppHost.pickFromRowMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** Radio240217's jobs, each from the start. */
@RunWith(RobolectricTestRunner.class)
public class Radio240217Test {

    /**
     * Each test gets its own instance, so each starts from its own launch of the screen.
     */
    private final ActivityController<Radio240217> controller = AppHost.launch(Radio240217.class);
    private final Radio240217 screen = controller.get();

    @Test
    public void opensWithItsStationsThroughItsManager() {
        assertEquals("Panda Classic", screen.getSupportActionBar().getTitle());
        assertEquals("Baroque Hall", text(row(screen, 0), android.R.id.text1));
        assertEquals("Orchestral works", text(row(screen, 1), android.R.id.text2));
        // First start: LOAD found nothing, EXPAND built the list from the arrays and SAVE kept it.
        assertEquals(PlaylistStatus.SAVED, Radio240217_PlaylistManager.getStatus(screen));
        assertTrue(new File(screen.getFilesDir(), "Radio240217_playlist.json").exists());
    }

    @Test
    public void playsARowPausesWithABlinkingTimeAndStops() {
        row(screen, 1).performClick();
        AppHost.settle();
        assertEquals("Symphony Live", status(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // While playing, the elapsed time is no longer zero.
        assertNotEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        AppHost.settle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // Half a second on the paused clock must change the time view's visibility, which shows
        // the blink.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(before, time.getVisibility());

        screen.findViewById(R.id.stop).performClick();
        AppHost.settle();
        assertEquals("No track", status(screen));
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
        // After stop the time reads zero and is visible again, even if the blink had hidden it.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void playAndItsNeighbourButtonsMoveThroughTheStations() {
        // Play with no row chosen starts the first station, row 0.
        screen.findViewById(R.id.play).performClick();
        AppHost.settle();
        assertEquals("Baroque Hall", status(screen));
        // Next goes from row 0 to row 1, and previous goes back.
        screen.findViewById(R.id.next).performClick();
        AppHost.settle();
        assertEquals("Symphony Live", status(screen));
        screen.findViewById(R.id.prev).performClick();
        AppHost.settle();
        assertEquals("Baroque Hall", status(screen));
    }

    @Test
    public void showsAStationsStatsFromItsServer() {
        // The server for row 0 answers, so the stats text begins with its online status.
        pickFromRowMenu(screen, 0, "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertTrue(text(info.getWindow().getDecorView(), R.id.shoutcast_text).startsWith("Status: online"));
        assertTrue(text(info.getWindow().getDecorView(), R.id.title_text).startsWith("Baroque Hall"));
    }

    @Test
    public void showsTheBasicInfoOfAStationWhoseServerSentBadHtml() {
        // The screen remembers such a server's url across a restart.
        Bundle saved = new Bundle();
        saved.putString("LastBad7Html", "http://localhost:18000/radio240217/2");
        // The bundle marks row 1's server as one that sent bad html, as if the screen had been
        // restored.
        Radio240217 restored = Robolectric.buildActivity(Radio240217.class).setup(saved).get();
        AppHost.settle();
        pickFromRowMenu(restored, 1, "Track info");
        View info = infoDialog();
        assertEquals("Symphony Live", text(info, R.id.title_text));
        assertEquals("Orchestral works", text(info, R.id.description_text));
        // Title and description still come from the playlist, while the stats text is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void sharesAStationFromItsRowAndTheOptionsMenu() {
        pickFromRowMenu(screen, 0, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is "Listening to", the title, a space, then the station's address.
        assertEquals("Listening to Baroque Hall http://localhost:18000/radio240217/1",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // The options-menu share acts on the playing station, so row 1 is started first.
        row(screen, 1).performClick();
        AppHost.settle();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Symphony Live http://localhost:18000/radio240217/2",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshesAndKeepsShuffleAndRepeatInItsPreferences() {
        // Row 1 plays during the refresh, so the bold check below can see the selection carried
        // over.
        row(screen, 1).performClick();
        AppHost.settle();
        File saved = new File(screen.getFilesDir(), "Radio240217_playlist.json");
        // With the file gone, only the refresh can make it exist again.
        assertTrue(saved.delete());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        AppHost.settle();
        assertTrue(saved.exists());
        // Two stations come back, as many as this screen opened with.
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // The station that plays stays selected (bold) in the refreshed list.
        TextView playing = row(screen, 1).findViewById(android.R.id.text1);
        // The row's title typeface is read from its text1 view.
        assertEquals(Typeface.BOLD, playing.getTypeface().getStyle());

        SharedPreferences prefs = screen.getSharedPreferences(
                "com.SampleStudio.PandaRadioApp.AudioActivity", Context.MODE_PRIVATE);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        // Options items and the controls both write PLAYLIST_MODE and REPEAT_MODE in the same
        // preferences file.
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        // The buttons beside the controls set the same preferences.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        // A refresh keeps the repeat mode that was set.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        AppHost.settle();
        // Because the repeat button takes all tracks to off, reading OFF shows that the refresh
        // left the mode at all tracks.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void comingBackAfterStopLoadsTheSavedList() {
        controller.pause().stop();
        AppHost.settle();
        // Listening starts after stop, so only what happens during restart, start and resume is
        // counted.
        List<String> loaded = AppHost.listen(screen, "com.SampleStudio.PandaRadioApp.Radio240217.PlaylistManager.broadcast.PLAYLIST_LOADED");
        controller.restart().start().resume();
        AppHost.settle();
        assertEquals(1, loaded.size());
        // The second row still holds its station after the list is read back.
        assertEquals("Symphony Live", text(row(screen, 1), android.R.id.text1));
    }
}
