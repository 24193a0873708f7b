/*
 * Robolectric tests that drive the Radio240215 screen the way a user would, through rows, the
 * play, pause and stop controls, row menus and options items. Each test then reads the status
 * line, dialogs, started intents, the saved playlist file and the shared preferences. JUnit makes
 * a new test instance for each test method, so the two fields give every test a freshly launched
 * screen. AppHost.settle follows each action that starts playback or a refresh before anything is
 * read. Timed behaviour is checked by moving the main looper's clock forward with idleFor.
 */
package com.BelbeLor.PandaRadioApp;

import static com.BelbeLor.PandaRadioApp.AppHost.infoDialog;
import static com.BelbeLor.PandaRadioApp.AppHost.status;
import static com.BelbeLor.PandaRadioApp.AppHost.pickFromRowMenu;
import static com.BelbeLor.PandaRadioApp.AppHost.row;
import static com.BelbeLor.PandaRadioApp.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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

import java.io.File;
import java.time.Duration;
import java.util.List;

/** Radio240215's jobs, each from the start. */
@RunWith(RobolectricTestRunner.class)
public class Radio240215Test {

    /**
     * The controller is kept so a test can run later lifecycle steps, such as stop and restart, on
     * the same screen the next field holds.
     */
    private final ActivityController<Radio240215> controller = AppHost.launch(Radio240215.class);
    private final Radio240215 screen = controller.get();

    @Test
    public void opensWithItsStationsThroughItsManager() {
        assertEquals("Panda Jazz", screen.getSupportActionBar().getTitle());
        assertEquals("Jazz Central", text(row(screen, 0), android.R.id.text1));
        assertEquals("Jazz Sample", text(row(screen, 2), android.R.id.text1));
        // First start: LOAD found nothing, EXPAND built the list from the arrays and SAVE kept it.
        assertEquals(PlaylistStatus.SAVED, Radio240215_PlaylistManager.readStatus(screen));
        assertTrue(new File(screen.getFilesDir(), "Radio240215_playlist.json").exists());
    }

    @Test
    public void playsARowPausesWithABlinkingTimeAndStops() {
        // Row indices start at zero, so row 1 is the second station, and its title becomes the
        // status text.
        row(screen, 1).performClick();
        AppHost.settle();
        assertEquals("Bebop Hour", status(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Once a station plays, the elapsed time has moved off its zero text.
        assertNotEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        AppHost.settle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // Half a second on the paused clock must leave the time view with a different visibility
        // than before, which is how the blink shows up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(before, time.getVisibility());

        screen.findViewById(R.id.stop).performClick();
        AppHost.settle();
        assertEquals("No track", status(screen));
        // Stop puts the time back to zero.
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
        // The time view stays visible after stop, whatever phase the blink was in when stop was
        // pressed.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void playsAFileToItsEndByTheRepeatMode() {
        // With repeat off, the end of the file has no next track to move to.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        row(screen, 2).performClick();
        AppHost.settle();
        // Six seconds on the looper clock lets the file in row 2 reach its end, after which
        // nothing plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("No track", status(screen));

        // With repeat over all tracks, the end of row 2, the last of three rows, wraps round to
        // row 0, so the status shows the first station.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        row(screen, 2).performClick();
        AppHost.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("Jazz Central", status(screen));
    }

    @Test
    public void showsTheServicesErrorForAStationThatCannotBeReached() throws Exception {
        AppHost.reopenWithStationsUnreachable(controller, "Radio240215_playlist.json");
        row(screen, 0).performClick();
        AppHost.settle();
        // The status names the station that failed, after the text "Cannot play".
        assertEquals("Cannot play Jazz Central", status(screen));
    }

    @Test
    public void showsAStationsStatsFromItsServer() {
        // pickFromRowMenu opens row 0's menu and picks the item by its visible text.
        pickFromRowMenu(screen, 0, "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertTrue(text(info.getWindow().getDecorView(), R.id.shoutcast_text).startsWith("Status: online"));
        assertTrue(text(info.getWindow().getDecorView(), R.id.title_text).startsWith("Jazz Central"));
        // Every dialog shown during the request is checked, so the progress dialog must be closed
        // once the stats arrive.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse("a progress dialog is left showing", shown instanceof ProgressDialog && shown.isShowing());
        }

        // button1 is the dialog's positive button; after closing it, asking about row 1 must show
        // that station rather than the previous one.
        info.findViewById(android.R.id.button1).performClick();
        pickFromRowMenu(screen, 1, "Track info");
        assertTrue(text(infoDialog(), R.id.title_text).startsWith("Bebop Hour"));
    }

    @Test
    public void showsTheBasicInfoOfAStationWhoseServerSentBadHtml() {
        // The screen remembers such a server's url across a restart.
        Bundle saved = new Bundle();
        // The key goes in as saved instance state, so the new screen starts as if row 0's server
        // had already sent a bad reply.
        saved.putString("LastBad7Html", "http://localhost:18000/radio240215/1");
        ActivityController<Radio240215> restored = Robolectric.buildActivity(Radio240215.class).setup(saved);
        AppHost.settle();
        pickFromRowMenu(restored.get(), 0, "Track info");
        View info = infoDialog();
        assertEquals("Jazz Central", text(info, R.id.title_text));
        // For such a server the dialog keeps the title and hides the stats text.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void sharesAStationFromItsRowAndTheOptionsMenu() {
        pickFromRowMenu(screen, 0, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Jazz Central"));

        // The options-menu share works on the station that is playing, so row 2 is started first.
        row(screen, 2).performClick();
        AppHost.settle();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        share = shadowOf(screen).getNextStartedActivity();
        // The shared text is "Listening to", the title, a space, then the stream's address.
        assertEquals("Listening to Jazz Sample http://localhost:18000/files/jazz-sample.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshesAndKeepsShuffleAndRepeatInItsPreferences() {
        File saved = new File(screen.getFilesDir(), "Radio240215_playlist.json");
        // Deleting the saved list first means the exists check below can only pass if the refresh
        // wrote the list again.
        assertTrue(saved.delete());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        AppHost.settle();
        assertTrue(saved.exists());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        SharedPreferences prefs = screen.getSharedPreferences(
                "com.ExampleVendor.PandaRadioApp.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        // A refresh keeps the repeat mode that was set.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        AppHost.settle();
        // The repeat button moves all tracks to off, so reading OFF proves the refresh left the
        // mode at all tracks.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void comingBackAfterStopLoadsTheSavedList() {
        controller.pause().stop();
        AppHost.settle();
        // The listener starts after stop and before restart, so it counts only broadcasts made on
        // the way back; a count of one means the list was loaded once.
        List<String> loaded = AppHost.listen(screen, "com.SampleStudio.PandaRadioApp.Radio240215.PlaylistManager.broadcast.PLAYLIST_LOADED");
        controller.restart().start().resume();
        AppHost.settle();
        assertEquals(1, loaded.size());
        assertEquals("Bebop Hour", text(row(screen, 1), android.R.id.text1));
    }

    @Test
    public void playsTheTrackItWasOpenedWith() {
        Radio240215 opened = Robolectric.buildActivity(Radio240215.class,
                new Intent().putExtra("AutoPlayTrack", 1)).setup().get();
        AppHost.settle();
        assertEquals("Bebop Hour", status(opened));
    }
}
