/*
 * Declares the cache's listener type, through which its users learn of each item's state change.
 */
package com.BelbeLor.PandaRadioApp;

/** The audio cache as its users hold it; AudioCacheService implements it. */
public interface CacheHelper {

    /** Hears each change of a cached item's state. */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }
}
