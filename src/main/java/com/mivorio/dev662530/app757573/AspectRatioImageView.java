/*
 * Measures an ImageView so its content keeps the drawable's intrinsic aspect ratio. The
 * constructor reads a layout-mode bit mask, an ancestor id and two ratios once from styled
 * attributes. onMeasure then works out the space left after padding, optionally shrinks it to a
 * fraction of a matching ancestor's size, and replaces one or both measure specs with EXACTLY
 * sizes derived from the drawable. With no drawable, no usable intrinsic size, or neither mode bit
 * set, measuring falls back to ImageView's own.
 */
package com.mivorio.dev662530.app757573;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that sizes its contents to maintain the aspect ratio of the image displayed, optionally limited
 * by a fraction of an ancestor's width and/or height.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray arr =
                context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 of the mode enables matchWidth and bit 2 enables matchHeight, so 3 enables both
        // and 0 leaves plain ImageView measuring.
        int layoutMode = arr.getInt(0, 0);
        matchWidth = (layoutMode & 1) == 1;
        matchHeight = ((layoutMode & 2) == 2);
        // -1 means no ancestor is configured, and onMeasure then skips the ancestor search.
        parentId = arr.getResourceId(2, -1);
        // Both ratios default to 1, and with both at 1 the ancestor limit is skipped even when an
        // id is set.
        widthRatio = arr.getFloat(3, 1);
        heightRatio = arr.getFloat(1, 1);
        arr.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        // Available content size excludes padding, and the padding is added back when the final
        // EXACTLY specs are built.
        double hAvail = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double vAvail = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        if ((parentId != -1) &&
                ((widthRatio != 1) || (heightRatio != 1))) {
            // Find the ancestor with the configured id and limit the available size by its layout params
            View parent = (getParent() instanceof View) ? (View) getParent() : null;
            // Walks up through View parents only, and stops at the first ancestor whose id matches
            // or when a non-View parent ends the chain.
            while (parent != null) {
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        double pW;
                        double pH;
                        // A positive layout width is an explicit pixel size, while MATCH_PARENT,
                        // WRAP_CONTENT and 0 fall back to the ancestor's last measured width.
                        // Example: width 1000, ratio 0.5 and padding 20 give a limit of 480.
                        if (lp.width > 0) {
                            pW = (lp.width * widthRatio) - hPadding;
                        } else {
                            pW = (parent.getMeasuredWidth() * widthRatio) - hPadding;
                        }
                        if (lp.height > 0) {
                            pH = (lp.height * heightRatio) - vPadding;
                        } else {
                            pH = (parent.getMeasuredHeight() * heightRatio) - vPadding;
                        }

                        // The limits can only shrink the available space, and a limit of zero or
                        // less is ignored.
                        if ((pH > 0) && (vAvail > pH)) {
                            vAvail = pH;
                        }
                        if ((pW > 0) && (hAvail > pW)) {
                            hAvail = pW;
                        }
                    }
                    break;
                }
                parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null;
            }
        }

        Drawable drawable = getDrawable();

        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        double w;
        double h;

        if (matchWidth && matchHeight) {
            w = drawable.getIntrinsicWidth();
            h = drawable.getIntrinsicHeight();
            if ((w <= 0) || (h <= 0)) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // Set to the greatest amount that will fit within available h/w
            double scale = Math.min(Math.abs(hAvail / w), Math.abs(vAvail / h));
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) ((w * scale) + 0.5) + hPadding, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) ((h * scale) + 0.5) + vPadding, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }  else if (matchWidth) {
            w = drawable.getIntrinsicWidth();
            if (w <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            h = drawable.getIntrinsicHeight();
            // Only the height spec is replaced and the width spec passes through unchanged.
            // Example: a 200x100 drawable with 300 available gives 100*300/200 = 150, plus
            // vertical padding.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    (int) (((h * hAvail) / w) + 0.5) + vPadding,
                    MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;

        } else if (matchHeight) {
            h = drawable.getIntrinsicHeight();
            if (h <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            w = drawable.getIntrinsicWidth();
            // Mirrors the width case: width is intrinsic width times available height divided by
            // intrinsic height, plus horizontal padding.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                    (int) (((w * vAvail) / h) + 0.5) + hPadding,
                    MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
