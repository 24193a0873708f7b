/*
 * Checks the app's resources without starting any screen. The main audio layout must inflate with
 * its custom view classes and take the controls layout in its stub. Every radio screen's four
 * string arrays must exist and be equally long.
 */
package com.BelbeLor.PandaRadioApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void audioMainInflatesWithItsCustomViewsAndControls() {
        // Wrapping the application in AppTheme gives the inflater a theme, so theme-dependent
        // attributes in the layout can resolve.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        View root = LayoutInflater.from(context).inflate(R.layout.audio_main, null);

        assertTrue(root instanceof ScrimInsetsRelativeLayout);
        assertTrue(root.findViewById(R.id.recycler) instanceof DetachingRecyclerView);
        assertTrue(root.findViewById(R.id.contentAdLayout) instanceof LinearLayout);

        // The screens fill the stub with the controls and keep the controls' own root id.
        ViewStub stub = root.findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.radio_controls);
        // With NO_ID the inflated view keeps the id of radio_controls' root, so the lookup below
        // must find the controls under music_controls, the stub's own id.
        stub.setInflatedId(View.NO_ID);
        stub.inflate();
        assertTrue(root.findViewById(R.id.music_controls) instanceof ScrimInsetsLinearLayout);
        assertTrue(root.findViewById(R.id.track_title) instanceof ScrollingTextView);
    }

    @Test
    public void eachScreensFourArraysListTheSameStations() {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        // Each number names one screen's arrays. Every screen needs at least two stations, and its
        // titles, descriptions and types must each have as many entries as its files.
        String[] screens = {"240215", "240216", "240217", "240218", "240219", "240220", "240221",
                "240222", "240223", "240224", "247294", "247309", "247331"};
        for (String screen : screens) {
            int stations = res.getStringArray(arrayId(context, screen, "files")).length;
            assertTrue(screen, stations >= 2);
            for (String part : new String[] {"titles", "descriptions", "types"}) {
                assertEquals(screen + " " + part, stations,
                        res.getStringArray(arrayId(context, screen, part)).length);
            }
        }
    }

    /**
     * Builds the array name at run time; for example, screen "247294" with part "files" gives
     * Radio247294_track_files. An unknown name yields 0, and getStringArray(0) then throws, which
     * fails the test.
     */
    private static int arrayId(Context context, String screen, String part) {
        return context.getResources().getIdentifier(
                "Radio" + screen + "_track_" + part, "array", context.getPackageName());
    }
}
