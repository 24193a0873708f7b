/*
 * Drives the Radio240224 screen under Robolectric with one scenario per test, against stations
 * served from localhost port 18000. Each test acts on the screen through row clicks, row menus,
 * control buttons or options items, and calls AppHost.settle after each step. It then checks the
 * shown text, view visibility, the intent that was started, the saved playlist file or the shared
 * preferences. Tests that need another starting point build a second activity, either from a
 * saved-state bundle or from a playlist file written beforehand.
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

/** Radio240224's jobs, each from the start. */
@RunWith(RobolectricTestRunner.class)
public class Radio240224Test {

    /**
     * JUnit creates a new instance of the test class for each test method, so every test gets its
     * own screen launched by AppHost.launch.
     */
    private final ActivityController<Radio240224> controller = AppHost.launch(Radio240224.class);
    /**
     * Lifecycle steps such as pause, stop and restart go through controller, while views and menu
     * actions are reached through this activity.
     */
    private final Radio240224 screen = controller.get();

    @Test
    public void opensWithItsStationsThroughItsManager() {
        // The action bar carries the station group's name. Each row shows a station title in text1
        // and its description in text2.
        assertEquals("Panda Soul", screen.getSupportActionBar().getTitle());
        assertEquals("Soul Kitchen", text(row(screen, 0), android.R.id.text1));
        assertEquals("Motown sounds", text(row(screen, 1), android.R.id.text2));
        // First start: LOAD found nothing, EXPAND built the list from the arrays and SAVE kept it.
        assertEquals(PlaylistStatus.SAVED, Radio240224_PlaylistManager.readStatus(screen));
        // The list is saved in the app's files directory under the class name plus _playlist.json.
        // Later tests delete or overwrite this same file.
        assertTrue(new File(screen.getFilesDir(), "Radio240224_playlist.json").exists());
    }

    @Test
    public void playsARowMovesOnPausesWithABlinkingTimeAndStops() {
        // Clicking row 0 starts its station. The status then names it, the pause button shows, and
        // the elapsed time has already moved past 0:00.
        row(screen, 0).performClick();
        AppHost.settle();
        assertEquals("Soul Kitchen", status(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertNotEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));

        // next goes from row 0 to row 1 and prev comes back, so stepping follows the order of the
        // rows.
        screen.findViewById(R.id.next).performClick();
        AppHost.settle();
        assertEquals("Motor City", status(screen));
        screen.findViewById(R.id.prev).performClick();
        AppHost.settle();
        assertEquals("Soul Kitchen", status(screen));

        screen.findViewById(R.id.pause).performClick();
        AppHost.settle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // Advancing the main looper's clock by 500 ms while paused must change the time view's
        // visibility; this is how the blink is detected. If the visibility stayed the same, the
        // assertion fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(before, time.getVisibility());

        // Stop clears the status to No track and resets the time to 0:00. It also leaves the time
        // view visible, even if the blink had just hidden it.
        screen.findViewById(R.id.stop).performClick();
        AppHost.settle();
        assertEquals("No track", status(screen));
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void showsAStationsStatsFromItsServer() {
        // The row menu's Track info opens a dialog filled from the station's server. The stats
        // line begins with Status: online, the title begins with the station name, and the
        // description is the station's own text.
        pickFromRowMenu(screen, 0, "Track info");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(text(infoDialog(), R.id.shoutcast_text).startsWith("Status: online"));
        assertTrue(text(infoDialog(), R.id.title_text).startsWith("Soul Kitchen"));
        assertEquals("Soul and rhythm and blues", text(infoDialog(), R.id.description_text));
    }

    @Test
    public void showsTheBasicInfoOfAStationWhoseServerSentBadHtml() {
        // The screen remembers such a server's url across a restart.
        Bundle saved = new Bundle();
        // Giving this bundle to setup hands the new activity saved state in which row 1's url is
        // marked. That row's dialog then shows only the title and hides the server stats view.
        saved.putString("LastBad7Html", "http://localhost:18000/radio240224/2");
        Radio240224 restored = Robolectric.buildActivity(Radio240224.class).setup(saved).get();
        AppHost.settle();
        pickFromRowMenu(restored, 1, "Track info");
        assertEquals("Motor City", text(infoDialog(), R.id.title_text));
        assertEquals(View.GONE, infoDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void showsTheTagsOfAFileInItsSavedList() throws Exception {
        // A saved list that holds a recorded file: the screen loads it when it opens.
        Playlist list = new Playlist.PlaylistExpander(Radio240224.class.getName(), null).expand(
                new String[] {"http://localhost:18000/files/jazz-sample.mp3"},
                new String[] {"Soul Sample"}, new String[] {"A recorded track"},
                new String[] {"file"}).build();
        // Writing the one-file list under the screen's own file name before the second activity
        // starts makes that activity load it instead of building its stations. Row 0 is therefore
        // the file.
        new Playlist.PlaylistLoader(list).save(screen, "Radio240224_playlist.json");
        Radio240224 reopened = Robolectric.buildActivity(Radio240224.class).setup().get();
        AppHost.settle();
        pickFromRowMenu(reopened, 0, "Track info");
        // The expanded arrays hold no artist, album or year, so these three values come from the
        // tags of the file itself.
        assertEquals("Soul Sample", text(infoDialog(), R.id.title_text));
        assertEquals("The Stand-in Trio", text(infoDialog(), R.id.artist_text));
        assertEquals("Local Sessions", text(infoDialog(), R.id.album_text));
        assertEquals("2024", text(infoDialog(), R.id.year_text));
    }

    @Test
    public void sharesAStationFromItsRowAndTheOptionsMenu() {
        // Share from the row menu starts an ACTION_SEND whose text is Listening to, followed by
        // the title and then the stream url.
        pickFromRowMenu(screen, 0, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Soul Kitchen http://localhost:18000/radio240224/1",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Share in the options menu names the row that was started last, which is row 1 here.
        row(screen, 1).performClick();
        AppHost.settle();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Motor City http://localhost:18000/radio240224/2",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshesAndKeepsShuffleAndRepeatInItsPreferences() {
        File saved = new File(screen.getFilesDir(), "Radio240224_playlist.json");
        // Deleting the file first lets the test show that refresh writes it again and rebuilds
        // both rows.
        assertTrue(saved.delete());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        AppHost.settle();
        assertTrue(saved.exists());
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        SharedPreferences prefs = screen.getSharedPreferences(
                "com.BelbeLor.PandaRadioApp.AudioActivity", Context.MODE_PRIVATE);
        // The menu items set the modes directly, and the preferences file is read after each step
        // to see what the screen stored.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        // The controls' buttons go on from the current modes: shuffle turns off, repeat goes off.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        // Starting from SHUFFLE and ALL_TRACKS, one click on each indicator gives SEQUENTIAL and
        // OFF.
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        // A refresh keeps the repeat mode that was set.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        // After repeat is set to ALL_TRACKS and the list refreshed, a single repeat click lands on
        // OFF. That is the same step seen above from ALL_TRACKS, so the refresh kept the mode.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        AppHost.settle();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void comingBackAfterStopLoadsTheSavedList() {
        controller.pause().stop();
        AppHost.settle();
        // The listener is registered only after stop, so any broadcast it counts comes from the
        // restart, start and resume that follow.
        List<String> loaded = AppHost.listen(screen, "com.ExampleStudio.PandaRadioApp.Radio240224.PlaylistManager.broadcast.PLAYLIST_LOADED");
        controller.restart().start().resume();
        AppHost.settle();
        // Exactly one PLAYLIST_LOADED broadcast arrives and row 1 still shows its station, so
        // returning reloads the saved list once.
        assertEquals(1, loaded.size());
        assertEquals("Motor City", text(row(screen, 1), android.R.id.text1));
    }
}
