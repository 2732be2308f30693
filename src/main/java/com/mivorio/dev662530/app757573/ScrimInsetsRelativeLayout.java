/*
 * A RelativeLayout that paints a scrim drawable over the window-inset margins around its children.
 * fitSystemWindows saves the insets and enables drawing when a scrim is present. draw then paints
 * the drawable after the children, in four edge strips sized from those insets. The drawable is
 * taken from the ScrimInsetsFrameLayout styleable and is bound to the view as its callback only
 * while the view is attached.
 */
package com.mivorio.dev662530.app757573;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable insetScrim;
    private Rect insets;
    private OnInsetsCallback insetsCallback;

    private Rect tempRect = new Rect();

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrim(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrim(context, attrs, defStyle);
    }

    private void initScrim(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a != null) {
            insetScrim = a.getDrawable(0);
            a.recycle();
            // Drawing stays disabled until fitSystemWindows provides insets, so no scrim is
            // painted earlier.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && insetScrim != null) {
            int sc = canvas.save();
            // Moving the canvas by the scroll offset keeps the strips on the visible edges rather
            // than on the scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempRect.set(0, 0, width, insets.top);
            insetScrim.setBounds(tempRect);
            insetScrim.draw(canvas);

            // Bottom
            tempRect.set(0, height - insets.bottom, width, height);
            insetScrim.setBounds(tempRect);
            insetScrim.draw(canvas);

            // Left
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            // The side strips run only between the top and bottom insets, so no corner is painted
            // twice. For example, a 1080x1920 view with insets top 63, bottom 126, left 0 and
            // right 0 gets a top strip of 0..63, a bottom strip of 1794..1920, and side strips of
            // zero width.
            insetScrim.setBounds(tempRect);
            insetScrim.draw(canvas);

            // Right
            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            insetScrim.setBounds(tempRect);
            insetScrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps a private copy so that later changes to the caller's Rect leave the strips
        // unchanged. Returning true reports the insets as consumed.
        this.insets = new Rect(insets);
        setWillNotDraw(insetScrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (insetScrim != null) {
            insetScrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (insetScrim != null) {
            insetScrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
        this.insetsCallback = onInsetsCallback;
    }

    public interface OnInsetsCallback {
    }
}
