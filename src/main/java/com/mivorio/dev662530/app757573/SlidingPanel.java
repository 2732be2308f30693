/*
 * A LinearLayout with a configurable duration and a fade animation loaded from resources. The
 * duration is read from the SlidingPanel styleable, with 300 as the default. The class also
 * defines a saved-state parcel that carries a visibility value, and an animation listener that
 * hides the panel with GONE when an animation ends.
 */
package com.mivorio.dev662530.app757573;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	private int duration = 300;
	private boolean	isAnimating = false;
	private Animation slideAnimation = null;
	
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		duration = a.getInt(0, 300);
        a.recycle();
        
        slideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	static class SavedState extends View.BaseSavedState {
		
		int savedVisibility;

		private SavedState(Parcel in) {
			super(in);
			// Fields are read back in the same order writeToParcel wrote them: the base state
			// first, then the visibility int.
			this.savedVisibility = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(this.savedVisibility);
		}

		// Required field that makes Parcelables from a Parcel
		public static final Parcelable.Creator<SavedState> CREATOR =
				new Parcelable.Creator<SavedState>() {
					public SavedState createFromParcel(Parcel in) {
						return new SavedState(in);
					}

					public SavedState[] newArray(int size) {
						return new SavedState[size];
					}
				};
	}

	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public final void onAnimationStart(Animation animation) {}

        public final void onAnimationRepeat(Animation animation) {}

        public final void onAnimationEnd(Animation animation) {
            // GONE is used rather than INVISIBLE, so the panel also stops taking up layout space.
            SlidingPanel.this.setVisibility(GONE);
        }
    };
    
}
