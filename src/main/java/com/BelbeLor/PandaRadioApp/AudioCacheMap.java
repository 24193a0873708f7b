/*
 * Tracks cached audio per source URI, in insertion order, and persists it as a JSON object keyed
 * by URI, each value holding state, downloaded, fileName and progress. The setters create an entry
 * on first use through itemFor, so writing any field starts tracking a URI. The getters, given an
 * untracked URI, return an empty item without storing it. Status changes go out to the status
 * listener, and mergeFrom folds a second map in, deleting a duplicate download file outside the
 * lock.
 */
package com.BelbeLor.PandaRadioApp;

import android.content.Context;
import android.os.Environment;
import android.util.AtomicFile;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: source URI -> item (state, file path, progress, downloaded flag). The service
 * keeps one per cache file name; AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater read and
 * write it in that app-private file as JSON. Methods are synchronized: the screens' sync tasks
 * and the cache services' worker threads use a map beside the main thread.
 */
public class AudioCacheMap {

    /** Told when a merge deletes a file that a duplicate entry of one URI had. */
    public interface DeleteListener {
        void onDeleted(String fromPath, String toPath, boolean success);
    }

    /**
     * One instance shared by every user of EMPTY, so anything written to it is seen by all of
     * them.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both listeners are volatile because they are read without the lock, in setStatus and in the
     * delete task's callback.
     */
    volatile DeleteListener deleteListener;
    volatile CacheHelper.StatusListener statusListener;

    /**
     * Guarded by this map's monitor; the LinkedHashMap keeps the JSON file in the order URIs were
     * first tracked.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The downloads' folder, in the app's own part of external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getPath();
    }

    /** A path in the directory for the URI's file: its name, prefixed by the URI's hash. */
    public String createFilePath(String uri) {
        // %08x pads the hash to eight hex digits, so a hash of 255 gives 000000ff_ followed by the
        // guessed name, and two URIs whose guessed names clash still get different paths unless
        // their hashes also match.
        final String name = String.format("%08x_%s", uri.hashCode(), URLUtil.guessFileName(uri, null, null));
        return new File(getDirectory(), name).getPath();
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        final CacheItem item = items.get(uri);
        // The empty item is not stored, so reading never starts tracking a URI.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    public synchronized boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    /**
     * The path of the URI's file. The screens also pass an item's fileName here, which is already
     * a path: a key that is not tracked is returned as it is.
     */
    public synchronized String getFilePath(String uri) {
        final CacheItem item = items.get(uri);
        return (item != null) ? item.fileName : uri;
    }

    public synchronized void setFilePath(String uri, String path) {
        itemFor(uri).fileName = path;
    }

    public synchronized void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        itemFor(uri).downloaded = downloaded;
    }

    public void setStatus(String uri, CacheItem.CacheState status) {
        // The lock covers only the check and the write; the listener is called after the lock is
        // released, and not at all when the state is unchanged.
        synchronized (this) {
            final CacheItem item = itemFor(uri);
            if (item.state == status) return;
            item.state = status;
        }
        final CacheHelper.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(uri, status);
    }

    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) items.put(uri, item = CacheItem.empty());
        return item;
    }

    /**
     * Takes in the other map's entries. Where both track a URI, a downloaded entry wins over one
     * that is not; if both are downloaded to different files, this map's file is kept and the
     * other's is deleted and reported to the delete listener.
     */
    public void mergeFrom(AudioCacheMap other) {
        final Map<String, CacheItem> theirs;
        // The other map is copied under its own lock, and that lock is released before this one is
        // taken, so one thread never holds both monitors at once.
        synchronized (other) {
            theirs = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
            final String uri = entry.getKey();
            final CacheItem their = entry.getValue();
            final CacheItem mine;
            synchronized (this) {
                mine = items.get(uri);
                // Example: if mine is not downloaded and theirs is, theirs replaces mine. If
                // neither is downloaded, or only mine is, mine stays and nothing is deleted.
                if (mine == null || (!mine.downloaded && their.downloaded)) {
                    items.put(uri, their);
                    continue;
                }
            }
            // This check runs outside the lock, on the entry read inside it; the other map's file
            // is deleted in the background, and the listener is told the URI, the deleted path and
            // the result.
            if (mine.downloaded && their.downloaded && !mine.fileName.equals(their.fileName)) {
                final String path = their.fileName;
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onComplete(boolean deleted) {
                        final DeleteListener listener = deleteListener;
                        if (listener != null) listener.onDeleted(uri, path, deleted);
                    }
                }).execute(path);
            }
        }
    }

    /** Reads the map kept in the app-private file; FileNotFoundException if there is none. */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // AtomicFile reads the completed file, or restores it from its backup if a write was left
        // unfinished. A missing key raises JSONException, and an unknown state name raises
        // IllegalArgumentException from valueOf.
        final JSONObject json = new JSONObject(new String(
                new AtomicFile(context.getFileStreamPath(filename)).readFully(), StandardCharsets.UTF_8));
        final AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            final String uri = uris.next();
            final JSONObject entry = json.getJSONObject(uri);
            final CacheItem item = CacheItem.empty();
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.downloaded = entry.getBoolean("downloaded");
            item.fileName = entry.getString("fileName");
            item.progress = entry.getInt("progress");
            map.items.put(uri, item);
        }
        return map;
    }

    /** Writes the map to the app-private file, replacing it whole. */
    synchronized void write(Context context, String filename) throws IOException, JSONException {
        final JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("state", item.state.name())
                    .put("downloaded", item.downloaded)
                    .put("fileName", item.fileName)
                    .put("progress", item.progress));
        }
        // The previous content is kept as a backup while the new one is written; finishWrite drops
        // the backup and failWrite restores it, so a reader sees either the old map or the whole
        // new one.
        final AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        final FileOutputStream out = file.startWrite();
        try {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            // The error is rethrown after failWrite so the caller still reports it.
            throw e;
        }
    }
}
