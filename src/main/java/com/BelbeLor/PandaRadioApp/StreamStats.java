/*
 * Immutable figures parsed from a stream server's status line, with one shared empty instance for
 * "no stats".
 */
package com.BelbeLor.PandaRadioApp;

/**
 * A stream server's figures, as its SHOUTcast-style /7.html reports them:
 * {@code current,status,peak,max,unique,bitrate,song title}.
 */
public final class StreamStats {
    /**
     * All counts zero, so status 0 marks it off air, with an empty title.
     */
    private static final StreamStats EMPTY = new StreamStats(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Nonzero while the server is on air. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    /**
     * Arguments follow the order of the server's comma-separated line: for example
     * 12,1,40,100,30,128,Song gives 12 current listeners, on air, peak 40, max 100, 30 unique, 128
     * kbit/s and title "Song".
     */
    StreamStats(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance that stands for "no stats"; callers compare against it with ==. */
    public static StreamStats empty() {
        return EMPTY;
    }

    /** The title of what the server is sending now; "" when it names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
