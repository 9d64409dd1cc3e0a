/*
 * Paints a drawable as a scrim over the window insets this frame layout receives, filling one band
 * along each edge. The drawable is read once at construction from the first attribute of its
 * styled attributes. Drawing stays switched off until fitSystemWindows stores the insets, so draw
 * paints bands only after the system has reported them. While the view is attached to a window,
 * the drawable uses it as its callback.
 */
package com.qualato.Heavy.Metal.Radio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(Rect)}, i.e. the
 * area below the status bar and above the navigation bar.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable scrimDrawable;
    private Rect lastInsets;
    private ScrimInsetsFrameLayout.OnInsetsCallback insetsCallback;
    private Rect tempBounds = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    /**
     * Both constructors end here. If no drawable attribute is set, the scrim field stays null and
     * nothing is ever painted.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);
        if (a == null)
            return;
        scrimDrawable = a.getDrawable(0);
        a.recycle();
        // Drawing stays off until insets arrive. fitSystemWindows turns it back on only when a
        // drawable was found.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (lastInsets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Offsetting by the scroll position keeps the bands at the visible edges instead of
            // moving them with scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            // draw top
            tempBounds.set(0, 0, width, lastInsets.top);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // draw bottom
            tempBounds.set(0, height - lastInsets.bottom, width, height);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // draw left
            tempBounds.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
            // The side bands run only between the top and bottom bands, so the corners are not
            // painted twice. For example, in a 1080x1920 view with a top inset of 63 and a bottom
            // inset of 126, the left band spans y from 63 to 1794.
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // draw right
            tempBounds.set(width - lastInsets.right, lastInsets.top, width, height - lastInsets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }

    }

	@Override
    protected boolean fitSystemWindows(Rect insets) {

        lastInsets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Returning true marks the insets as consumed by this layout.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null)
            scrimDrawable.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null)
            scrimDrawable.setCallback(null);
    }

    public void setOnInsetsCallback(ScrimInsetsFrameLayout.OnInsetsCallback onInsetsCallback) {
        this.insetsCallback = onInsetsCallback;
    }

    public interface OnInsetsCallback {
    }
}
