/*
 * Holds one cache entry as mutable public fields that its holders read and set directly.
 */
package com.BelbeLor.PandaRadioApp;

/**
 * One entry of the audio cache: the state of a source URI, the path of its file and whether that
 * file has been downloaded.
 */
public class CacheItem {

    /** Download states, and the playing states the screens show for an item. */
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING }

    public CacheState state = CacheState.NONE;
    /**
     * Kept apart from state, whose values also cover the playing states.
     */
    public boolean downloaded;
    /** The full path of the item's file in the cache directory, or "" before one is chosen. */
    public String fileName = "";
    public int progress;

    /** A new item that tracks nothing: NONE, not downloaded, no file. */
    public static CacheItem empty() {
        // A new object on each call, so one holder's changes never reach another's.
        return new CacheItem();
    }
}
