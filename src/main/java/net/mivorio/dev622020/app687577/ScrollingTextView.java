/*
 * A TextView that always claims to be focused and forwards only focus gains to TextView, so text
 * whose scrolling depends on focus keeps moving while other views hold focus.
 */
package net.mivorio.dev622020.app687577;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	// Always reports focus so the text keeps scrolling.
	@Override
	public boolean isFocused() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		// Loss of focus is not passed on, so TextView never handles losing focus here.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		// Loss of window focus is dropped in the same way.
		if (focused) {
			super.onWindowFocusChanged(focused);
		}
	}
}
