/*
 * Checks Playlist and AudioItem on their own: building from arrays and resources with
 * PlaylistExpander, saving and reading back with PlaylistLoader, and moving through items by
 * repeat and shuffle mode. It also covers comparing lists and items and sending an item through a
 * Parcel. threeStations builds the shared list of three items, two streams and one file, with the
 * repeat mode each test needs.
 */
package com.BelbeLor.PandaRadioApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist threeStations(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("screen", "Stations");
        expander.repeatMode = repeatMode;
        return expander.expand(new String[] {"http://a/1", "http://a/2", "http://a/3"},
                new String[] {"One", "Two", "Three"}, new String[] {"d1", "d2", "d3"},
                new String[] {"stream", "stream", "file"}).build();
    }

    @Test
    public void expandedFromArraysSavedAndLoadedBackKeepsItemsModesAndSelection() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // withResources reads Radio240215's four arrays, the same ones that screen expands from.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context)
                .withResources(context, R.array.Radio240215_track_files, R.array.Radio240215_track_titles,
                        R.array.Radio240215_track_descriptions, R.array.Radio240215_track_types);
        expander.id = "Radio240215";
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist playlist = expander.build();
        // The selection is set after build, so a loaded index of 1 shows the saved file carries
        // it.
        playlist.setCurrentIndex(1);

        new Playlist.PlaylistLoader(playlist).save(context, "test_playlist.json");
        // A separate loader reads the file back, so the saving loader and the reading one share
        // only the file.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test_playlist.json");
        Playlist loaded = loader.readPlaylist(context);

        String[] files = context.getResources().getStringArray(R.array.Radio240215_track_files);
        assertEquals(files.length, loaded.size());
        for (int i = 0; i < files.length; i++) {
            assertTrue(loaded.getItem(i).isSameAs(playlist.getItem(i)));
            assertEquals(playlist.getItem(i).title, loaded.getItem(i).title);
        }
        assertTrue(loaded.getItem(files.length - 1).isDownloadable());
        assertFalse(loaded.getItem(0).isAsset());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(loaded.isSamePlaylist(playlist));
        // The loader's timestamp must be within a minute of now, because the file was written
        // moments before.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
    }

    @Test
    public void expandAddsOnlyNewFilesAndACancelledExpanderBuildsNothing() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("screen", "Stations");
        Playlist base = threeStations(Playlist.RepeatMode.OFF);
        // Giving the expander base's three items first makes expand merge into them.
        expander.files = base.files;
        expander.titles = base.titles;
        expander.descriptions = base.descriptions;
        expander.trackTypes = base.trackTypes;
        // The first new file is already among base's items and is skipped; the second is appended
        // at index 3, giving four items.
        Playlist expanded = expander.expand(new String[] {"http://a/3", "http://a/4"},
                new String[] {"Three", "Four"}, new String[] {"", ""}, new String[] {"stream", "stream"}).build();
        assertEquals(4, expanded.size());
        assertEquals(3, expanded.indexOf("http://a/4"));

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("screen", "Stations");
        cancelled.cancel();
        // A cancelled expander builds null even when it is given arrays.
        assertNull(cancelled.expand(base.files, base.titles, base.descriptions, base.trackTypes).build());
    }

    @Test
    public void advanceAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist off = threeStations(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        // With OFF, advancing from the last index returns false and keeps index 2; previous from
        // index 0 likewise fails and stays.
        assertFalse(off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());

        Playlist all = threeStations(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps in both directions, from 2 to 0 and back to 2.
        assertTrue(all.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        Playlist one = threeStations(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats only when a track ended and keeps index 1; a MANUAL advance moves on
        // to 2, and from the last item a MANUAL advance fails as with OFF.
        assertTrue(one.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());
        assertFalse(one.advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleVisitsEachItemOnce() {
        Playlist playlist = threeStations(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> visited = new HashSet<>();
        // With OFF, advance returns false once shuffle order runs out; landing on an index twice
        // would make add return false and fail the assertion.
        while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(visited.add(playlist.getCurrentIndex()));
        }
        // Three successful advances, each to a new index, reach all three items.
        assertEquals(3, visited.size());
    }

    @Test
    public void samenessOfPlaylistsAndItems() {
        Playlist playlist = threeStations(Playlist.RepeatMode.OFF);
        Playlist copy = threeStations(Playlist.RepeatMode.ALL_TRACKS);
        // isSamePlaylist holds for lists that differ only in repeat mode while isEqualTo does not;
        // changing the id ends the sameness.
        assertTrue(playlist.isSamePlaylist(copy));
        assertFalse(playlist.isEqualTo(copy));
        assertTrue(playlist.isEqualTo(playlist));
        copy.id = "other";
        assertFalse(playlist.isSamePlaylist(copy));

        // Items from two separately built lists with the same data count as the same.
        assertTrue(AudioItem.isSame(playlist.getItem(0), copy.getItem(0)));
        assertFalse(playlist.getItem(0).isSameAs(playlist.getItem(1)));
        assertFalse(AudioItem.isSame(null, playlist.getItem(0)));
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = threeStations(Playlist.RepeatMode.OFF).getItem(2);
        // The artist is set by hand so the round trip also covers a field that threeStations does
        // not fill.
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start of what writeToParcel wrote.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertTrue(copy.isSameAs(item));
        assertEquals(AudioItem.TrackType.FILE, copy.type);
        assertEquals("Three", copy.title);
        assertEquals("Artist", copy.artist);
    }
}
