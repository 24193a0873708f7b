/*
 * Drives the Radio247294 screen under Robolectric with one scenario per test, against stations
 * served from localhost port 18000. Each test uses a screen freshly launched for it, or builds
 * another activity from a saved-state bundle, an intent extra or a playlist file written first.
 * Actions go through row clicks, row menus, control buttons and options items, with AppHost.settle
 * called before each check. The checks read the status, view visibility, the elapsed-time text,
 * started intents, the playlist file and the shared preferences.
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

/** Radio247294's jobs, each from the start. */
@RunWith(RobolectricTestRunner.class)
public class Radio247294Test {

    /**
     * JUnit creates a new instance of the test class for each test method, so each test starts
     * with its own launched screen and controller.
     */
    private final ActivityController<Radio247294> controller = AppHost.launch(Radio247294.class);
    private final Radio247294 screen = controller.get();

    /**
     * Reads the elapsed-time text from the window's whole view tree; the playback tests compare it
     * with 0:00.
     */
    private String time() {
        return text(screen.getWindow().getDecorView(), R.id.time_current);
    }

    @Test
    public void opensWithItsStationsThroughItsManager() {
        // The action bar title is the group's name. The rows show station titles in text1 and
        // descriptions in text2.
        assertEquals("Panda Talk", screen.getSupportActionBar().getTitle());
        assertEquals("Talk Back", text(row(screen, 0), android.R.id.text1));
        assertEquals("Readings and interviews", text(row(screen, 1), android.R.id.text2));
        // First start: LOAD found nothing, EXPAND built the list from the arrays and SAVE kept it.
        assertEquals(PlaylistStatus.SAVED, Radio247294_PlaylistManager.readStatus(screen));
        // The saved list is the class name plus _playlist.json in the files directory. Other tests
        // delete it or overwrite it with their own list.
        assertTrue(new File(screen.getFilesDir(), "Radio247294_playlist.json").exists());
    }

    @Test
    public void playsARowStepsBackPausesWithABlinkingTimeResumesAndStops() {
        // Starting row 1 rather than row 0 lets prev step back to row 0 on its own, without a next
        // first.
        row(screen, 1).performClick();
        AppHost.settle();
        assertEquals("Book Hour", status(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertNotEquals("0:00", time());

        screen.findViewById(R.id.prev).performClick();
        AppHost.settle();
        assertEquals("Talk Back", status(screen));

        // While paused the play button is shown. Advancing the main looper clock 500 ms must
        // change the time view's visibility, which is how the blink is seen.
        screen.findViewById(R.id.pause).performClick();
        AppHost.settle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(before, time.getVisibility());

        // Play resumes the track: the pause button returns and the time view ends visible, so the
        // blink stops on resume.
        screen.findViewById(R.id.play).performClick();
        AppHost.settle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, time.getVisibility());

        // Stop clears the status to No track, resets the time to 0:00 and shows the play button
        // again.
        screen.findViewById(R.id.stop).performClick();
        AppHost.settle();
        assertEquals("No track", status(screen));
        assertEquals("0:00", time());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playsTheTrackItWasOpenedWithOnceNotAgainWhenRecreated() {
        // The AutoPlayTrack extra of 1 makes the screen start row 1's station as it opens, before
        // any click.
        ActivityController<Radio247294> opened = Robolectric.buildActivity(Radio247294.class,
                new Intent().putExtra("AutoPlayTrack", 1)).setup();
        AppHost.settle();
        assertEquals("Book Hour", status(opened.get()));
        opened.get().findViewById(R.id.stop).performClick();
        AppHost.settle();

        // After stop, recreating the activity redelivers the same intent, yet the status stays No
        // track. The extra is therefore acted on only once, not on each recreation.
        opened.recreate();
        AppHost.settle();
        assertEquals("No track", status(opened.get()));
    }

    @Test
    public void showsAStationsStatsFromItsServer() {
        // Track info opens a dialog filled from the station's server. Its stats line begins with
        // Status: online, its title begins with the station name, and its description is the
        // station's text.
        pickFromRowMenu(screen, 0, "Track info");
        View info = infoDialog();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Status: online"));
        assertTrue(text(info, R.id.title_text).startsWith("Talk Back"));
        assertEquals("Phone-in talk", text(info, R.id.description_text));
    }

    @Test
    public void showsTheBasicInfoOfAStationWhoseServerSentBadHtml() {
        // The screen remembers such a server's url across a restart.
        Bundle saved = new Bundle();
        // This bundle goes to setup as saved state, marking row 1's url. That row's dialog then
        // shows its title but hides the stats view.
        saved.putString("LastBad7Html", "http://localhost:18000/radio247294/2");
        Radio247294 restored = Robolectric.buildActivity(Radio247294.class).setup(saved).get();
        AppHost.settle();
        pickFromRowMenu(restored, 1, "Track info");
        View info = infoDialog();
        assertEquals("Book Hour", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void showsTheTagsOfAFileInItsList() throws Exception {
        // The expander takes the screen's class name and the group name. expand receives parallel
        // arrays of url, title, description and type, one entry each, and build is then called on
        // the same expander.
        Playlist.PlaylistExpander files = new Playlist.PlaylistExpander(Radio247294.class.getName(), "Panda Talk");
        files.expand(new String[] {"http://localhost:18000/files/jazz-sample.mp3"},
                new String[] {"Jazz sample"}, new String[] {"A short file"}, new String[] {"file"});
        // Saving under the screen's own file name before building a second activity makes that
        // activity load this one-row list, so row 0 is the file.
        new Playlist.PlaylistLoader(files.build()).save(screen, "Radio247294_playlist.json");
        Radio247294 withFile = Robolectric.buildActivity(Radio247294.class).setup().get();
        AppHost.settle();
        pickFromRowMenu(withFile, 0, "Track info");
        View info = infoDialog();
        assertEquals("Jazz sample", text(info, R.id.title_text));
        // Artist, album and year are not among the expanded values, so these come from the tags of
        // the file itself.
        assertEquals("The Stand-in Trio", text(info, R.id.artist_text));
        assertEquals("Local Sessions", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
    }

    @Test
    public void sharesAStationFromItsRowAndTheOptionsMenu() {
        // The row menu's Share starts an ACTION_SEND whose text is Listening to, followed by the
        // title and then the stream url.
        pickFromRowMenu(screen, 0, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Talk Back http://localhost:18000/radio247294/1",
                share.getStringExtra(Intent.EXTRA_TEXT));

        row(screen, 1).performClick();
        AppHost.settle();
        // The options menu's Share names the row last started, which is row 1.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Book Hour http://localhost:18000/radio247294/2",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshesAndKeepsShuffleAndRepeatInItsPreferences() {
        File saved = new File(screen.getFilesDir(), "Radio247294_playlist.json");
        // The file is deleted first so the refresh has to write it again and rebuild both rows.
        assertTrue(saved.delete());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        AppHost.settle();
        assertTrue(saved.exists());
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        // The modes are read back from this preferences file after each step.
        SharedPreferences prefs = screen.getSharedPreferences(
                "com.ExampleStudio.PandaRadioApp.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        // The controls' buttons: repeat goes on from all tracks to off, and shuffle turns on from
        // the sequential order.
        screen.findViewById(R.id.indicator_repeat).performClick();
        // From ALL_TRACKS a single repeat click gives OFF.
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        // shuffle_mode_off first puts the mode at SEQUENTIAL, so the next shuffle click has a
        // known starting point and gives SHUFFLE.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // A refresh keeps the repeat mode that was set.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        AppHost.settle();
        // After ALL_TRACKS and a refresh, one click gives OFF, the step seen from ALL_TRACKS
        // above, so the refresh kept the mode.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void comingBackAfterStopLoadsTheSavedList() {
        controller.pause().stop();
        AppHost.settle();
        // The listener is registered after stop, so only broadcasts sent while the screen comes
        // back are counted.
        List<String> loaded = AppHost.listen(screen, "com.BelbeLor.PandaRadioApp.Radio247294.PlaylistManager.broadcast.PLAYLIST_LOADED");
        controller.restart().start().resume();
        AppHost.settle();
        // A single PLAYLIST_LOADED broadcast arrives and row 1 still holds its station, so
        // returning reloads the saved list once.
        assertEquals(1, loaded.size());
        assertEquals("Book Hour", text(row(screen, 1), android.R.id.text1));
    }
}
