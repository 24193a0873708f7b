/*
 * Runs on the IntentService's worker thread, one request at a time, and reports the outcome of
 * each load to local receivers.
 */
package com.BelbeLor.PandaRadioApp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map kept in the file named by extra FILENAME and registers it with
 * AudioCacheService under that name. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.FILENAME");
        String action = "com.BelbeLor.PandaRadioApp.AudioCacheLoader.broadcast.LOADED";
        try {
            // FileNotFoundException must be caught before IOException, its superclass, so a
            // missing file reports FILE_NOT_FOUND rather than ERROR; IllegalArgumentException
            // comes from an unknown state name in the file.
            AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            action = "com.BelbeLor.PandaRadioApp.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            action = "com.BelbeLor.PandaRadioApp.AudioCacheLoader.broadcast.ERROR";
        }
        // All request extras are copied back so a receiver can tell which file and which merge
        // flag the result is for.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
