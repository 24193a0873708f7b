/*
 * Downloads a file over HTTP in steps a caller runs in order. openConnection connects with
 * timeouts and optional headers. hasUnacceptableType lets the caller refuse a response by its
 * content type before any body is read. saveToFile streams the body to disk, reports progress and
 * lets the callback stop it; it always disconnects, so it is the last call on a connection.
 */
package com.BelbeLor.PandaRadioApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/** The HTTP side of FileDownloader: opening the connection, checking its type, saving its body. */
public final class DownloadHelper {

    /** Hears how far a save has got; its answer to onProgress stops the save when true. */
    public interface ProgressCallback {
        boolean onProgress(long bytesRead);

        /** Bytes to read between two onProgress calls. */
        int getUpdateThreshold();

        /** The body's length, 0 when the server does not tell it; set before the first read. */
        void setTotalBytes(long length);
    }

    private DownloadHelper() { }

    /** Opens and connects an http(s) GET, sending the Accept and User-Agent headers when given. */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        final URLConnection connection = new URL(url).openConnection();
        // A non-http url fails here, before any timeout or header is set.
        if (!(connection instanceof HttpURLConnection)) throw new IOException("Not an http url: " + url);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (accept != null) connection.setRequestProperty("Accept", accept);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        // Connecting here means a refused or timed-out connection surfaces as this method's
        // IOException.
        connection.connect();
        return (HttpURLConnection) connection;
    }

    /** True when the response's content type (without parameters) is one of the given types. */
    public static boolean hasUnacceptableType(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();
        // A response that gives no type is accepted.
        if (type == null) return false;
        // Parameters are dropped and case is ignored: "audio/mpeg; charset=x" is compared as
        // "audio/mpeg".
        type = type.split(";", 2)[0].trim();
        for (String unacceptable : types) {
            if (unacceptable.equalsIgnoreCase(type)) return true;
        }
        return false;
    }

    /**
     * Copies the response body into the file through a ".part" file beside it, which takes the
     * file's name only once the body is complete, so a broken or stopped download leaves no file.
     * An HTTP error status throws, as getInputStream does.
     */
    public static void saveToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        final File part = new File(file.getPath() + ".part");
        try {
            // getContentLengthLong gives -1 for an unknown length, and that becomes 0.
            callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            final int threshold = callback.getUpdateThreshold();
            long total = 0, reported = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[65536];
                for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    // Reports once at least threshold bytes have arrived since the last report.
                    // With a threshold of 100000 and reads that fill the 65536-byte buffer, the
                    // first report comes at 131072 bytes. A tail smaller than the threshold is
                    // never reported, and a threshold of 0 reports every read.
                    if (total - reported >= threshold) {
                        reported = total;
                        stopped = callback.onProgress(total);
                    }
                }
            }
            // A stopped save returns normally and leaves no file; the caller knows it stopped from
            // its own callback's answer.
            if (!stopped && !part.renameTo(file)) throw new IOException("Cannot write " + file);
        } finally {
            // After a successful rename no part file remains, so this delete matters only after a
            // failure or a stop.
            part.delete();
            connection.disconnect();
        }
    }
}
