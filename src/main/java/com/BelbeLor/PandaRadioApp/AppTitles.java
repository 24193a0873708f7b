/*
 * Supplies the title that screens fall back on, which is always the app's label.
 */
package com.BelbeLor.PandaRadioApp;

import android.content.Context;

/**
 * The app's titles, which a screen names when it has nothing else to show or share.
 */
public final class AppTitles {

    private AppTitles() {
    }

    /** The index of the title a screen shows by default. */
    public static int getDefaultIndex(Context context) {
        return 0;
    }

    /** The title at an index; the app has one, its name. */
    public static String getTitle(Context context, int index) {
        // The index is not read; every index gives the label from the package manager.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
