/*
 * Persists a map already registered in memory; it never reads the file, so a name with no
 * registered map ends in ERROR.
 */
package com.BelbeLor.PandaRadioApp;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered with AudioCacheService under extra FILENAME to that file.
 * Broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The cache service starts the saver and the updater with startForegroundService, so each
     * shows a notification (on the cache service's channel) while it runs.
     */
    static void runInForeground(Service service) {
        // Called from onCreate, before any request is handled, so the foreground notification is
        // up as soon as the service starts.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
        String action = "com.BelbeLor.PandaRadioApp.AudioCacheSaver.broadcast.SAVED";
        try {
            // A missing map is turned into an IOException so it takes the same ERROR path as a
            // failed write.
            if (map == null) throw new IOException("No cache map registered as " + filename);
            map.write(this, filename);
        } catch (IOException | JSONException e) {
            action = "com.BelbeLor.PandaRadioApp.AudioCacheSaver.broadcast.ERROR";
        }
        // Unlike the loader and the updater, the saver copies only FILENAME into the result, not
        // the request's other extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.BelbeLor.PandaRadioApp.extra.FILENAME", filename));
    }
}
