/*
 * Gives every screen one start-up sequence. In onCreate the subclass sets its layout, then the
 * action bar is hidden when the screen wants no toolbar, and the up arrow shows when a parent is
 * reachable. In onPostCreate the theme's primary colour goes to onToolbarSwatchReady, and the ad
 * load is queued behind the first layout. The up arrow is handled here by finishing the screen.
 */
package com.BelbeLor.PandaRadioApp;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's content and title, shows the up button
 * when a parent screen can be reached, hands the toolbar's colour to the screen once its views
 * are made, and then lets it fill its ad slot.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called once the screen's views exist, with the toolbar's colour, and -1 for the colour of
     * the toolbar's text when the screen is to take it from its toolbar theme.
     */
    protected abstract void onToolbarSwatchReady(int setColor, int tunedColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is fetched, so the bar is configured after the
        // screen's views exist; a theme with no action bar gives null, and both steps are skipped.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue color = new TypedValue();
        // False when the theme has no colorPrimary, and then -1 is passed in place of a colour.
        boolean hasColor = getTheme().resolveAttribute(R.attr.colorPrimary, color, true);
        onToolbarSwatchReady(hasColor ? color.data : -1, -1);
        // Posting to the decor view runs the load after the work already queued on the main
        // thread, and the isFinishing check drops it for a screen closed in the meantime.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Fills the screen's ad slot once it is shown. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Ends a screen's onCreateOptionsMenu once it has filled the menu: the menu is shown. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen rather than starting a parent, so the screen below it in
        // the task comes back.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
