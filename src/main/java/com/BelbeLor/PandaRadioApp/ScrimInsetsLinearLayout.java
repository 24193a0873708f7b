/*
 * Paints a scrim drawable over the window-inset bands of a LinearLayout. readAttributes loads the
 * drawable from XML, fitSystemWindows records the insets and turns drawing on, and draw paints
 * four edge bands over the children, so nothing appears until both a drawable and insets exist.
 */
package com.BelbeLor.PandaRadioApp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(android.graphics.Rect)}, i.e. the area
 * above UI chrome (status and navigation bars, overlay action bars, etc).
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrimDrawable;
    /**
     * Reused for all four bands on every frame, so draw allocates no Rect.
     */
    private Rect scrimBounds = new Rect();

    public interface InsetsCallback {
    }

    /**
     * Null until the first fitSystemWindows call; draw skips the scrim while it is null.
     */
    private Rect lastInsets;
    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (attributes == null) {
            return;
        }

        scrimDrawable = attributes.getDrawable(0);
        attributes.recycle();

        // Lets the framework skip this view's own drawing until fitSystemWindows turns it back on
        // when a scrim drawable exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Example: a 1080x1920 view with insets top 63, bottom 126, left and right 0 gets bands
        // (0,0,1080,63) and (0,1794,1080,1920), while both side bands have zero width; side bands
        // run only between the top and bottom bands, so corners are painted once.
        if (lastInsets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Shifts by the scroll offset so the bands stay on the visible edges rather than on
            // scrolled content; restoreToCount below undoes it.
            canvas.translate(getScrollX(), getScrollY());
            // Top.
            scrimBounds.set(0, 0, width, lastInsets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Bottom.
            scrimBounds.set(0, height - lastInsets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Left.
            scrimBounds.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Right.
            scrimBounds.set(width - lastInsets.right, lastInsets.top, width, height - lastInsets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps a copy so later changes to the passed Rect do not move the bands.
        lastInsets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        // Schedules a redraw on the next animation frame so the new bands appear.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true; // Consume insets.
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets the drawable invalidate this view when it changes, such as during an animation.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            // Stops the drawable calling back into a detached view.
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

}
