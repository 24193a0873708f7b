/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * folder and type extras, copy writes the bytes into the public folder for that type, and then the
 * media store row for the file is replaced and set as the default. Any IOException or
 * RuntimeException along the way swaps the RINGTONE_SET intent for ERROR, so each intent ends in
 * exactly one local broadcast.
 */
package com.BelbeLor.PandaRadioApp;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it (an asset from the
 * playlist's folder, or a file from its url) into the matching folder of the external storage,
 * adds it to the media store and makes it the default sound of that type. Broadcasts RINGTONE_SET,
 * or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Shared prefix of every extra and action name, so they cannot clash with other components'
     * names.
     */
    private static final String PREFIX = "com.BelbeLor.PandaRadioApp.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to TYPE_RINGTONE; any type other than alarm or notification is
        // copied into the ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Assumes success; the catch replaces it with the error intent.
        Intent result = new Intent(BROADCAST_RINGTONE_SET);
        try {
            // A missing item extra throws NullPointerException inside copy, and the catch turns it
            // into an ERROR broadcast.
            File file = copy(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is always audio/mpeg, whatever the file holds.
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // For the three known types exactly one flag is true; for any other type all three are
            // false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // Any row already pointing at this path is removed first, so setting the same track
            // again leaves only the row inserted next.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            Uri uri = getContentResolver().insert(contentUri, values);
            // A refused insert takes the same error path as a failed copy.
            if (uri == null) {
                throw new IOException("Cannot add " + file + " to the media store");
            }
            // A SecurityException thrown here is a RuntimeException, so it is reported as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // e.toString() gives the class and the message, e.g. "java.io.IOException: Cannot
            // make" followed by the folder.
            result = new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        // A local broadcast only: only receivers registered with LocalBroadcastManager in this
        // process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Picks the public folder by type and creates it when absent. The file is named after the last
     * segment of item.uri, and the source is streamed into it, overwriting any file of that name.
     */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // When the folder neither exists nor can be made, the copy stops with an IOException.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot make " + dir);
        }
        // For example, an item.uri of "songs/a.mp3" gives a file named a.mp3 in the chosen folder.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        // Assets are looked up under the playlist folder: folder "music" with uri "a.mp3" opens
        // music/a.mp3, and a null or empty folder opens the uri as given.
        String assetPath = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
        // Both streams are closed when the block ends, also when reading or writing throws.
        try (InputStream in = item.isAsset() ? getAssets().open(assetPath) : new URL(item.uri).openStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 only at the end of the stream, and only the n bytes just read are
            // written.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }
}
