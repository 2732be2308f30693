/*
 * A FrameLayout that paints a scrim drawable over the window-inset margins around its children.
 * fitSystemWindows stores the insets and turns on drawing when a scrim is set. draw then paints
 * the drawable after the children, in four edge strips sized from those insets. The drawable comes
 * from the ScrimInsetsFrameLayout styleable and is tied to the view's invalidation only while the
 * view is attached.
 */
package com.mivorio.dev662530.app757573;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable insetScrim;
    private Rect insets;
    private OnInsetsCallback insetsCallback;

    private Rect tempRect = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrim(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrim(context, attrs, defStyle);
    }

    private void initScrim(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a != null) {
            insetScrim = a.getDrawable(0);
            a.recycle();
            // Self-drawing stays off until fitSystemWindows delivers insets, so no scrim work
            // happens before then.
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
            // Shifting by the scroll offset keeps the strips pinned to the visible edges instead
            // of letting them scroll with the content.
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
            // The side strips span only the space between the top and bottom insets, so the
            // corners are not painted twice. For example, with a 1080x1920 view and insets top 63,
            // bottom 126, left 0 and right 0, the top strip is 0..63, the bottom strip is
            // 1794..1920, and both side strips have zero width.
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
        // Keeps its own copy so that later changes to the caller's Rect do not alter the strips.
        // Returning true marks the insets as consumed here.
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
