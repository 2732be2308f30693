package com.mivorio.dev662530.app757573;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Always reports focus, so TextView behaviour that needs focus, such as marquee scrolling, keeps
 * running without real focus.
 */
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // If we return true here then this view will
    // be marked as focused even though it isn't
    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // do nothing unless we're gaining focus
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // same as focus change -- only pass true
        // on to the super class if we're gaining focus
        if (focused)
            super.onWindowFocusChanged(focused);
    }
}
