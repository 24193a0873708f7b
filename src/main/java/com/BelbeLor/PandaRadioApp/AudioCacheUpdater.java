/*
 * Runs in the foreground like the saver and handles one finished download per request, on its
 * worker thread.
 */
package com.BelbeLor.PandaRadioApp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (extra KEY, the source URI; PATH, its file) in the
 * cache file named by AUDIO_CACHE_FILENAME, which is not the one the cache service has open: in
 * its registered map if it has one, else in the map read from the file (a new one if there is no
 * file), and writes the file. Broadcasts SAVED or ERROR with the request's extras, so AUTOPLAY and
 * AUTOPLAY_INTENT come back with it.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.runInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.KEY");
        String action = "com.BelbeLor.PandaRadioApp.AudioCacheUpdater.broadcast.SAVED";
        try {
            // Updating the registered map in place keeps the in-memory copy and the file the same.
            AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setFilePath(key, intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.PATH"));
            map.setDownloaded(key, true);
            // The status is set last, so a status listener sees the path and the downloaded flag
            // already in place.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The whole map is written, replacing the file, even when only this one entry changed.
            map.write(this, filename);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            action = "com.BelbeLor.PandaRadioApp.AudioCacheUpdater.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
