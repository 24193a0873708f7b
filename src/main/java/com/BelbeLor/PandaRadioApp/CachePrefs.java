/*
 * Answers, with constants, whether the cache may be used and whether queued downloads resume.
 */
package com.BelbeLor.PandaRadioApp;

/** The app's audio cache settings, fixed when the app is built. */
public final class CachePrefs {

    /**
     * Private, because the class holds only static settings.
     */
    private CachePrefs() { }

    /** Audio files may be downloaded into the cache and played from there. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Downloads left queued are started again when a screen syncs its list with the cache. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
