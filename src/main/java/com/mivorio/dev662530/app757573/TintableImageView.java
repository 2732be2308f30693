/*
 * An ImageView that tints its drawable with a color filter taken from a ColorStateList and matched
 * to the view's current drawable state. The tint comes from the TintableImageView styleable at
 * construction or from setTint. When the list has per-state colors, the tint is reapplied whenever
 * the drawable state changes.
 */
package com.mivorio.dev662530.app757573;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tint;
    /**
     * SRC_IN keeps the drawable's alpha and replaces its color with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTint(context, attrs, defStyle);
    }

    private void applyTint() {
        if (tint != null) {
            // A state with no matching color falls back to 0, which is fully transparent.
            setColorFilter(tint.getColorForState(getDrawableState(),0), tintMode);
        }
    }

    private void initTint(Context context, AttributeSet attrs, int defStyle) {
        try {
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                // A resource id is tried first, so color-state-list resources are resolved through
                // AppCompatResources. An inline color or a missing attribute goes through
                // getColorStateList instead, which can leave tint null.
                int tintId = a.getResourceId(0, 0);
                if (tintId != 0) {
                    tint = AppCompatResources.getColorStateList(context, tintId);
                } else {
                    tint = a.getColorStateList(0);
                }
                a.recycle();

                applyTint();
            }
        } catch (Resources.NotFoundException e) {
            // leave the view untinted when the tint resource is missing
        }
    }

    public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode) {
        this.tint = tint;
        this.tintMode = tintMode;
        if (tint != null) {
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list has one color for every state, so the filter set earlier stays
        // correct.
        if (tint != null && tint.isStateful()) {
            applyTint();
        }
    }
}
