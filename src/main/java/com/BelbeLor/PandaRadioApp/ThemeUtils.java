/*
 * Reads values from themes. resolveAttribute gets a resource id from a context's theme,
 * getThemeStyle wraps a context in another theme, and the colour getters read text colours from
 * such a wrapped context. A usual chain resolves the toolbar theme attribute, wraps the context in
 * that theme, and then reads its primary or secondary colour.
 */
package com.BelbeLor.PandaRadioApp;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads the colours the screens take from their theme and from the toolbar theme it names.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource that a theme attribute points at, or 0 when the theme does not set it. */
    public static int resolveAttribute(Context context, int attr) {
        // A one-element attribute array, so the value sits at index 0; the TypedArray is recycled
        // as soon as it has been read.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /** The context with the given theme laid over its own. */
    public static Context getThemeStyle(Context context, int themeResId) {
        // Makes a new wrapper on each call and leaves the given context unchanged.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of a themed context. */
    public static int getPrimaryColor(Context themed) {
        // Falls back to opaque black when the theme sets no primary text colour.
        return getColor(themed, android.R.attr.textColorPrimary, 0xFF000000);
    }

    /** The secondary text colour of a themed context, or the given colour when it has none. */
    public static int getSecondaryColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context themed, int attr, int fallback) {
        TypedArray values = themed.obtainStyledAttributes(new int[] {attr});
        // getColor also accepts a colour state list and returns its default colour.
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
