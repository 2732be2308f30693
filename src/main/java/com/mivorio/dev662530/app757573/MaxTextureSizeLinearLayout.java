package com.mivorio.dev662530.app757573;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that records the maximum bitmap size of its hardware accelerated canvas.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {
	
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Drawing is enabled so onDraw runs at least once.
		setWillNotDraw(false); // force an onDraw
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false); // force an onDraw
	}

	@Override
	public void onDraw(Canvas canvas) {
	    super.onDraw(canvas); 
	    
	    // Only the first draw records limits, because setWillNotDraw(true) then stops further
	    // calls. If that canvas is not hardware accelerated, TextureLimits keeps its earlier
	    // values.
	    if (Build.VERSION.SDK_INT >= 14)  {
	    	if(canvas.isHardwareAccelerated()) {
				// This call only works on hardware accelerated canvases.
				TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
				TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
			}
	    }
	    
	    // Turn off further onDraw calls to keep performance
	    setWillNotDraw(true);
	}
}
