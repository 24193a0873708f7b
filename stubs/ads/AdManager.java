/*
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads and leaves each
 * screen's ad slot empty. It is built into the app from stubs/ads.
 */
package com.BelbeLor.PandaRadioApp;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Fills a screen's ad slot: with no ad service, the slot stays empty and takes no room. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Called when a screen comes back: there is no ad session to resume. */
    public static void resume() {
    }
}
