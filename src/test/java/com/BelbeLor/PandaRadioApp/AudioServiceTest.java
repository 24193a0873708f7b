/*
 * Exercises AudioService's play, pause, stop, next, previous, end-of-track and error handling
 * against Robolectric's shadow MediaPlayer. Results are read from the service's getters and from
 * the local broadcasts it sends. setUp registers media info for every url and records every
 * broadcast in order. It then creates the service, takes it back out of its binder and hands it
 * the playlist. Each test sends commands with send and advances the main looper's clock with
 * idleFor, so preparing, playing and track ends happen in simulated milliseconds, and states()
 * returns the whole sequence of state broadcasts so far.
 */
package com.BelbeLor.PandaRadioApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The third url is the one build() marks as a "file" track; the first two are streams.
     */
    private static final String[] FILES = {
            "http://localhost:18000/test/1", "http://localhost:18000/test/2", "http://localhost:18000/files/3.mp3"};
    /**
     * Simulated time the shadow player takes to prepare each url; a test must idle at least this
     * long before it can expect Playing.
     */
    private static final int PREPARE_MS = 100;
    /**
     * Simulated length of every track, so idling PREPARE_MS + TRACK_MS plays a track from the
     * start of preparing to its end.
     */
    private static final int TRACK_MS = 60000;

    private AudioService service;
    private Playlist playlist;
    /**
     * Every broadcast the service sends, in arrival order; the receiver in setUp fills it and
     * extras reads it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // The shadow player needs registered media info for a url before it can prepare it; each
        // url gets a 60000 ms track that takes 100 ms to prepare.
        for (String file : FILES) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file),
                    new ShadowMediaPlayer.MediaInfo(TRACK_MS, PREPARE_MS));
        }
        // One receiver for all five actions keeps their relative order in broadcasts.
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        // The test works on the service instance the binder refers to, so its getters show what
        // onStartCommand changed.
        service = (AudioService) ((ServiceBinder) created.onBind(new Intent())).serviceRef.get();
        playlist = build();
        service.setPlaylist(playlist);
    }

    /**
     * Three items titled One, Two and Three with empty descriptions; calling it again yields a
     * separate list that the last test expects AudioService to accept as the same one.
     */
    private static Playlist build() {
        return new Playlist.PlaylistExpander("id", "name").expand(FILES,
                new String[]{"One", "Two", "Three"}, new String[]{"", "", ""},
                new String[]{"stream", "stream", "file"}).build();
    }

    /**
     * Delivers one command as the system would start the service; a negative trackIndex leaves the
     * extra out, as pause, stop, next and prev do.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra("com.BelbeLor.PandaRadioApp.extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        // Idling for zero runs only the tasks already due, such as the broadcasts the command
        // posted, and lets no preparation time pass.
        idleFor(0);
    }

    private static void idleFor(int millis) {
        // Moves the main looper's clock forward and runs everything that falls due, which is how
        // the shadow player's prepare, completion and error callbacks fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                // String.valueOf turns an int position into text such as "2000" and a missing
                // extra into "null".
                values.add(String.valueOf(intent.getExtras().get(extra)));
            }
        }
        return values;
    }

    private List<String> states() {
        return extras(AudioService.BROADCAST_STATE_CHANGED, AudioService.EXTRA_STATE);
    }

    @Test
    public void playPreparesTheStationThenPlaysIt() {
        send(service.getPlayAction(), 1);
        assertTrue(service.isPreparing());
        assertEquals(Arrays.asList("Preparing"), states());

        // After the 100 ms preparation the shadow player reports prepared and the service starts
        // playing.
        idleFor(PREPARE_MS);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(Arrays.asList("Two"), extras(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED,
                AudioService.EXTRA_NOW_PLAYING_TEXT));
    }

    @Test
    public void pauseResumesOnPlayAndStopDropsTheTrack() {
        send(service.getPlayAction(), 0);
        // 100 ms of preparing plus 2000 ms of playback, so the pause broadcasts position 2000.
        idleFor(PREPARE_MS + 2000);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertEquals(Arrays.asList("2000"), extras(AudioService.BROADCAST_POSITION_CHANGED,
                AudioService.EXTRA_SEEK_POSITION));

        // PLAY of the paused item resumes it where it was, without preparing it again.
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
        assertEquals(2000, service.getPosition());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        assertEquals(-1, service.getPosition());
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void nextAndPrevMoveTheCurrentItem() {
        // No idling here, so the item is still preparing; next and prev move the current item
        // anyway.
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        send(service.getPrevAction(), -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());

        // While stopped they only move the selection.
        send(service.getStopAction(), -1);
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void theEndOfATrackAdvancesByTheRepeatMode() {
        // Index 2 is the last item; with the playlist's default repeat mode its end stops playback
        // instead of moving on.
        send(service.getPlayAction(), 2);
        idleFor(PREPARE_MS + TRACK_MS);
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        // ALL_TRACKS wraps from the last item to index 0, which is then preparing.
        idleFor(PREPARE_MS + TRACK_MS);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPreparing());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK restarts item 0 when it ends, so it is preparing again rather than moving to
        // item 1.
        idleFor(PREPARE_MS + TRACK_MS);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPreparing());
    }

    @Test
    public void aFailingSourceOrPlayerBroadcastsError() {
        // setDataSource throws for FILES[1], so the service stops at once and broadcasts an error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(FILES[1]), new IOException("refused"));
        send(service.getPlayAction(), 1);
        assertTrue(service.isStopped());

        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(TRACK_MS, PREPARE_MS);
        // Makes the shadow player report an error 500 ms into playback of FILES[2], after a
        // successful prepare.
        failing.scheduleErrorAtOffset(500, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILES[2]), failing);
        send(service.getPlayAction(), 2);
        idleFor(PREPARE_MS + 500);
        assertTrue(service.isStopped());
        // Each error message names the item's title.
        assertEquals(Arrays.asList("Cannot play Two", "Cannot play Three"),
                extras(AudioService.BROADCAST_ERROR, AudioService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void aLoadedCopyOfThePlayingListReplacesItWithThePlayingItemSelected() {
        send(service.getPlayAction(), 1);
        // A list with id "other" and the urls as titles is not the playing one, so
        // onPlaylistLoaded leaves the service's list in place.
        Playlist other = new Playlist.PlaylistExpander("other", "name").expand(FILES,
                FILES, FILES, FILES).build();
        AudioService.onPlaylistLoaded(other);
        assertSame(playlist, service.getPlaylist());

        Playlist copy = build();
        // A newly built copy of the playing list replaces it, and the playing item's index 1 is
        // selected in the copy.
        AudioService.onPlaylistExpanded(copy);
        assertSame(copy, service.getPlaylist());
        assertEquals(1, copy.getCurrentIndex());
    }
}
