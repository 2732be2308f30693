package com.mivorio.dev662530.app757573;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that takes part in nested scrolling.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String simpleName = NestedScrollWebView.class.getSimpleName();

    /**
     * nestedOffset is the total shift applied by nested parents during the current gesture. It is
     * added to each event so coordinates stay in the view's starting frame.
     */
    private int nestedOffset;
    private int lastY;
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    private NestedScrollingChildHelper childHelper;

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initNestedScrolling();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initNestedScrolling();
    }

    public NestedScrollWebView(Context context) {
        super(context);
        initNestedScrolling();
    }


    private void initNestedScrolling() {
        childHelper = new NestedScrollingChildHelper(this);
        // childHelper must exist before this call, because setNestedScrollingEnabled forwards to
        // it.
        setNestedScrollingEnabled(true);
    }

    // This handles the behaviour we want to display in nested scrolling mode
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean returnValue = false;

        // Copy of the event that carries the nested scroll offsets
        final MotionEvent vtev = MotionEvent.obtain(ev);

        final int action = ev.getActionMasked();

        // Each new gesture starts with no nested shift.
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffset = 0;
        }

        // Integer truncation may impact progressive drag scrolling if taking finer grained
        // scrolls
        int y = (int) ev.getY();

        // Correct the touch event for nested scrolling
        ev.offsetLocation(0, nestedOffset);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // lastY keeps the raw, unshifted y that the next move is measured from.
                lastY = y;
                // Start up a nested scroll
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // distance moved since the last event
                int dyUpFirst = lastY - y;

                // Positive dy means the finger moved up: lastY 500 and y 470 give 30. Parents get
                // first claim on it.
                if (dispatchNestedPreScroll(0, dyUpFirst, scrollOffset, scrollConsumed)) {
                    // the nested scrolling parent has consumed some pixels, so we
                    // translate our y values
                    dyUpFirst -= scrollOffset[1];
                    vtev.offsetLocation(0, scrollConsumed[1]);
                    nestedOffset += scrollConsumed[1];
                }

                int oldY = getScrollY();

                // Adjust us to account for the nested scroll offset
                lastY = y - scrollConsumed[1];

                // scrollY cannot go below 0. With oldY 10 and dy -30 the new value is 0, and -20
                // is passed on as unconsumed.
                int newPotentialYupFailure = Math.max(0, oldY + dyUpFirst); // scrollY

                int unconsumedUpFirst = dyUpFirst - (newPotentialYupFailure - oldY);

                if (dispatchNestedScroll(0, newPotentialYupFailure-unconsumedUpFirst,
                        0, unconsumedUpFirst, scrollConsumed)) {
                    // the nested scrolling parent has moved us, so we
                    // translate our y values
                    lastY -= scrollConsumed[1];
                    vtev.offsetLocation(0, scrollConsumed[1]);
                    nestedOffset += scrollConsumed[1];
                }
                // Only move events are delivered shifted by what parents consumed. Other actions
                // get the original event.
                returnValue = super.onTouchEvent(vtev);
                vtev.recycle();
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger going down or up also ends the nested scroll.
                stopNestedScroll();
                returnValue = super.onTouchEvent(ev);
                break;
        }

        return returnValue;
    }

    // These pass the call to the child scrolling helper
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        // Only touch-driven nested scrolling is started here, not fling.
        return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
                offsetInWindow
        );
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
