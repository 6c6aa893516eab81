/*
 * Records the canvas's maximum bitmap width and height into the static fields of TextureLimits the
 * first time this layout draws on a hardware-accelerated canvas, then turns its own drawing back
 * off.
 */
package net.mivorio.dev622020.app687577;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout skips onDraw by default, so clearing this flag is what lets onDraw run and
		// read the canvas limits.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setWillNotDraw(false);
	}

	@Override 
	public void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	    // The maximum-bitmap getters need API 14. On a software canvas the shared limits are left
	    // as they were.
	    if (Build.VERSION.SDK_INT >= 14) {
	    	if (canvas.isHardwareAccelerated()) {
	    		TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
	    		TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
	    	}
	    }
	    // After the first draw pass, onDraw is no longer needed, so drawing is switched off again.
	    setWillNotDraw(true);
	}

}
