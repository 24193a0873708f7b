/*
 * Takes a stream url through execute, asks the stream's server for its stats page in the
 * background and parses the comma-separated figures into StreamStats. Failures are never thrown:
 * doInBackground records a code in error and returns empty stats, and onPostExecute reports that
 * code before it passes on the stats.
 */
package com.BelbeLor.PandaRadioApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the stats of a live stream (execute(streamUrl)) from the SHOUTcast-style /7.html at the
 * stream's host and port, whose body is {@code current,status,peak,max,unique,bitrate,song title}.
 */
public class MetadataFetchTask extends TrackInfoTask<String, StreamStats> {
    /** The reply was not the stats line. */
    static final int ERROR_BAD_HTML = -1;
    /** No reply: the server could not be reached or the connection broke. */
    static final int ERROR_NO_REPLY = -2;
    /** The server answered with an http error status (it has no 7.html). */
    static final int ERROR_HTTP_STATUS = -3;

    /** Results arrive on the main thread. */
    public interface ResolveListener {
        /** The stats, or {@link StreamStats#empty()} when there are none (after onError). */
        void onResolved(StreamStats stats);

        /**
         * The stream at url gave no stats. Codes -1 and -3 mean its server does not serve them:
         * the screen remembers that url and asks no more.
         */
        void onError(String url, int error);
    }

    private final ResolveListener listener;
    /**
     * Set in the background and read in onPostExecute; error stays 0 on success.
     */
    private String url;
    private int error;

    public MetadataFetchTask(ResolveListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStats doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            // An absolute path keeps the scheme, host and port but replaces the path, so a stream
            // on port 8000 with the path /stream is asked for /7.html on port 8000.
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Any status other than 200 counts as the page being absent.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_HTTP_STATUS;
                return StreamStats.empty();
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            // The body is decoded as UTF-8 whatever charset the server names.
            StreamStats stats = parse(body.toString(StandardCharsets.UTF_8.name()));
            if (stats == null) {
                error = ERROR_BAD_HTML;
                return StreamStats.empty();
            }
            return stats;
        } catch (IOException e) {
            // Covers failures to connect, to read the status and to read the body.
            error = ERROR_NO_REPLY;
            return StreamStats.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamStats stats) {
        // onError comes first, so the listener can note the url before it gets the empty stats.
        if (error != 0) {
            listener.onError(url, error);
        }
        listener.onResolved(stats);
    }

    /** The stats in a 7.html body (tags around the line are dropped), or null if it has none. */
    private static StreamStats parse(String html) {
        // Tags are stripped and the split stops at seven parts, so commas inside the song title
        // stay: "<body>12,1,40,100,9,128,Artist, Live</body>" gives figures 12, 1, 40, 100, 9, 128
        // and title "Artist, Live".
        String[] parts = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (parts.length < 7) {
            return null;
        }
        int[] figures = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Any part among the first six that is not an integer, such as an empty one,
                // rejects the whole line.
                figures[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamStats(figures[0], figures[1], figures[2], figures[3], figures[4],
                figures[5], parts[6].trim());
    }
}
