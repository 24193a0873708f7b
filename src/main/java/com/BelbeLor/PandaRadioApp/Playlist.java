/*
 * Keeps a station list as four parallel string arrays, from which createItems builds the AudioItem
 * list that every index method works on. advance and previous move the selection, in list order or
 * in a shuffled order built when needed. PlaylistExpander merges a screen's arrays and builds a
 * Playlist by copying its public fields, and PlaylistLoader writes those same fields to a JSON
 * file and reads them back. Both go through savedFields, so a new public instance field is copied
 * and saved too, and its type must be one fromJson can restore: String, String[], int or an enum.
 */
package com.BelbeLor.PandaRadioApp;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of stations: its tracks (the four string arrays of its resources), the
 * selection, the shuffle and repeat modes, and the descriptive fields its manager carries over
 * when the list is expanded. Its public fields are what {@link PlaylistLoader} saves.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** Why the selection moves on: a user's request, or the end of the track that played. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * The identity isSamePlaylist compares; a null id never matches.
     */
    public String id;
    public String name;
    /** The folder that asset tracks are read from, relative to the assets. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** The selected track, -1 for none. */
    public int currentIndex = -1;

    /**
     * Parallel arrays by index: files decides the track count, and where titles, descriptions or
     * trackTypes is shorter, the missing entries become "".
     */
    public String[] files = new String[0];
    public String[] titles = new String[0];
    public String[] descriptions = new String[0];
    public String[] trackTypes = new String[0];

    public String description;
    public String creator;
    public String comment;
    public String annotation;
    public String info;
    public String category;
    public String genre;
    public String language;
    public String location;
    public String source;
    public String coverImage;
    /** The playback position in the current track, in milliseconds. */
    public int position;
    public String header;
    public String metadata;
    public String settings;
    public String options;
    public String extensions;
    public String prefix;
    public String suffix;

    /**
     * Private, so savedFields skips it; build and fromJson rebuild it with createItems once the
     * arrays are set.
     */
    private transient List<AudioItem> items = new ArrayList<>();
    /** The shuffled play order, as indexes into the items. */
    private transient List<Integer> shuffleOrder;
    private static final Random random = new Random();

    /** Makes the items from the track arrays; called once the arrays are set. */
    void createItems() {
        // Replaces the list instead of clearing it and drops the shuffle order, which no longer
        // fits the new items. currentIndex is left as it is, so callers check it again with
        // setCurrentIndex.
        items = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(files[i], textAt(titles, i), textAt(descriptions, i),
                    AudioItem.TrackType.fromName(textAt(trackTypes, i))));
        }
        shuffleOrder = null;
    }

    private static String textAt(String[] texts, int index) {
        return index < texts.length ? texts[index] : "";
    }

    /**
     * Whether a screen's arrays hold tracks, so that its list is built by expanding them: each
     * file has its type.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] files = resources.getStringArray(filesResId);
        // No files, or a track types array of another length, means the arrays are not expanded.
        return files.length > 0 && resources.getStringArray(trackTypesResId).length == files.length;
    }

    /** Calling it loads and initialises the class before a screen compares playlists. */
    public static void ensureLoaded() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The key a track is known by elsewhere (the cache): its uri, or null for a bad index. */
    public String getItemKey(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** Whether there is a track at that index that can be played: it has a file. */
    public boolean isAvailable(int index) {
        // A track with an empty uri is listed but cannot be played.
        return isValidIndex(index) && items.get(index).uri.length() > 0;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any index outside the items, including every index before createItems, sets the
        // selection to -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // Without the -1 check, a failed lookup such as indexOf's -1 would match when nothing is
        // selected.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins; isSameAs decides what counts as a match.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact uri match, returning the first index that has the uri.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same object. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** The same playlist, as another copy of it, or an expanded one, may hold it: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists without ids are never the same, even when they are one object.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Moves the selection on. At the end of a track, a playlist that repeats one track stays on
     * it. At the end of the list (or of the shuffled order), it starts again only when it
     * repeats all tracks. Returns false when the selection did not move on.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // A repeated track keeps its index and still returns true, so the same track stays
        // selected; a manual skip, or no selection, falls through to the normal move.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            List<Integer> order = getShuffleOrder();
            // With no selection, indexOf gives -1 and next is 0, the first track of the shuffled
            // order.
            int next = order.indexOf(currentIndex) + 1;
            if (next >= order.size()) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                // Repeating all tracks reshuffles for the next round, so each round has a new
                // order.
                shuffleOrder = null;
                order = getShuffleOrder();
                next = 0;
            }
            currentIndex = order.get(next);
            return true;
        }
        // Example without shuffle and with 3 items: index 1 moves to 2, and index 2 moves to 0
        // only with ALL_TRACKS; otherwise advance returns false and the index stays 2. No
        // selection (-1) moves to 0.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Moves the selection back, in the shuffled order when shuffling. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = shuffleMode == ShuffleMode.SHUFFLE ? getShuffleOrder() : null;
        // The selected track's place in the play order; no selection gives -1, which, like the
        // first place, goes to the last track only when all tracks repeat.
        int position = order != null ? order.indexOf(currentIndex) : currentIndex;
        if (position > 0) {
            // Without shuffle, index 2 goes to 1; with the order [2, 0, 1] and index 0, the place
            // is 1 and the selection goes to 2.
            currentIndex = order != null ? order.get(position - 1) : position - 1;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order != null ? order.get(order.size() - 1) : items.size() - 1;
            return true;
        }
        return false;
    }

    private List<Integer> getShuffleOrder() {
        // Rebuilt when absent or when the item count has changed, so it always holds every index
        // exactly once.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                shuffleOrder.add(i);
            }
            Collections.shuffle(shuffleOrder, random);
        }
        return shuffleOrder;
    }

    /** The fields that describe a playlist: those that are copied and saved. */
    private static List<Field> savedFields() {
        List<Field> fields = new ArrayList<>();
        // Uses getDeclaredFields of Playlist only, so fields declared in subclasses such as
        // PlaylistExpander are never copied or saved.
        for (Field field : Playlist.class.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            // Public instance fields only; private state such as items and the static random is
            // skipped.
            if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers)) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Builds a Playlist from a screen's four string arrays (given directly or as resource ids),
     * adding them to the tracks it starts from, and carrying the fields its caller sets.
     */
    public static class PlaylistExpander extends Playlist {

        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Volatile so that cancel can come from another thread; expand checks it before each file,
         * and build returns null once it is CANCELLED.
         */
        private volatile State state = State.PENDING;

        /** An expander for a screen's new list: its caller sets the id and the modes. */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            // Reads the four arrays in the order files, titles, descriptions, types; each id must
            // name a string array.
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /** Adds each file that the list does not hold yet, with its title, description and type. */
        public PlaylistExpander expand(String[] addFiles, String[] addTitles, String[] addDescriptions,
                                       String[] addTrackTypes) {
            // A cancelled expander keeps its arrays as they were.
            if (state == State.CANCELLED) {
                return this;
            }
            state = State.RUNNING;
            // Copies into growable lists, because arrays have a fixed size; the list's own tracks
            // come first, then the new ones in the given order.
            List<String> allFiles = new ArrayList<>(Arrays.asList(files));
            List<String> allTitles = new ArrayList<>(Arrays.asList(titles));
            List<String> allDescriptions = new ArrayList<>(Arrays.asList(descriptions));
            List<String> allTypes = new ArrayList<>(Arrays.asList(trackTypes));
            for (int i = 0; i < addFiles.length && state != State.CANCELLED; i++) {
                // Duplicates are judged by file only, and a file already present keeps its old
                // title, description and type: existing [a, b] plus [b, c] gives [a, b, c].
                if (!allFiles.contains(addFiles[i])) {
                    allFiles.add(addFiles[i]);
                    allTitles.add(textAt(addTitles, i));
                    allDescriptions.add(textAt(addDescriptions, i));
                    allTypes.add(textAt(addTrackTypes, i));
                }
            }
            // Written even when cancelled during the loop, so the arrays may then hold only part
            // of the additions.
            files = allFiles.toArray(new String[0]);
            titles = allTitles.toArray(new String[0]);
            descriptions = allDescriptions.toArray(new String[0]);
            trackTypes = allTypes.toArray(new String[0]);
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
            return this;
        }

        /** The playlist with the expander's tracks and fields, or null once cancelled. */
        public Playlist build() {
            if (state == State.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            try {
                for (Field field : savedFields()) {
                    // Copies each public field by reference, so the arrays are shared with the
                    // expander until its next expand replaces them.
                    field.set(playlist, field.get(this));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            // Items are made only after the arrays are set, and the selection is checked against
            // them afterwards, so an index beyond the tracks becomes -1.
            playlist.createItems();
            playlist.setCurrentIndex(currentIndex);
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Saves a Playlist as JSON in the app's files directory under a given name, and reads it back
     * with the time it was saved.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread can set CANCELLED to stop a load between reads.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Null until load succeeds, unless the constructor was given a playlist.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // Reads the whole file into memory before parsing; the cancel check runs between reads
            // of up to 8192 bytes.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                if (state == LoaderState.CANCELLED) {
                    // A cancelled load keeps the earlier playlist and timestamp and throws
                    // nothing.
                    return;
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without a timestamp or a playlist fails with a JSONException.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                state = LoaderState.DONE;
            } catch (JSONException | ReflectiveOperationException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** The playlist that load read, or the one this loader was given. */
        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                // Taken before writing, so timestamp is set even when the write then fails.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("playlist", toJson(playlist));
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.DONE;
            } catch (JSONException | IllegalAccessException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException, IllegalAccessException {
            JSONObject json = new JSONObject();
            for (Field field : savedFields()) {
                Object value = field.get(playlist);
                // Arrays become JSON arrays and enums become their names; null fields are not
                // written, because JSONObject.put with null removes the key.
                if (value instanceof String[]) {
                    value = new JSONArray(Arrays.asList((String[]) value));
                } else if (value instanceof Enum) {
                    value = ((Enum<?>) value).name();
                }
                json.put(field.getName(), value);
            }
            return json;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static Playlist fromJson(JSONObject json) throws JSONException, ReflectiveOperationException {
            Playlist playlist = new Playlist();
            for (Field field : savedFields()) {
                // Keys missing from the file, such as those of null fields, leave the new
                // playlist's defaults.
                if (!json.has(field.getName())) {
                    continue;
                }
                Class<?> type = field.getType();
                // The field's declared type picks the reader, so only String[], enums, int and
                // String can be restored.
                if (type == String[].class) {
                    JSONArray array = json.getJSONArray(field.getName());
                    String[] values = new String[array.length()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = array.getString(i);
                    }
                    field.set(playlist, values);
                } else if (type.isEnum()) {
                    field.set(playlist, Enum.valueOf((Class<Enum>) type, json.getString(field.getName())));
                } else if (type == int.class) {
                    field.setInt(playlist, json.getInt(field.getName()));
                } else {
                    field.set(playlist, json.getString(field.getName()));
                }
            }
            // currentIndex was read as a plain field; it is kept aside and checked again once
            // createItems has built the items.
            int selected = playlist.currentIndex;
            playlist.createItems();
            playlist.setCurrentIndex(selected);
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
