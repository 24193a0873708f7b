/*
 * Opens the url given to execute, passes its body stream to TrackInfo.read in the background and
 * delivers the result, or null, to the callback on the main thread.
 */
package com.BelbeLor.PandaRadioApp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads the tags of the audio file at an http url (execute(url)); only the tag's bytes are fetched. */
public class HttpTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public HttpTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // Only the first url is used.
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try (InputStream in = connection.getInputStream()) {
                return TrackInfo.read(in);
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                // Runs after the stream is closed, whether the read succeeded or not.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
