/*
 * A WebView that acts as a nested-scrolling child, passing vertical drags to a nested-scrolling
 * parent through NestedScrollingChildHelper. onTouchEvent starts a nested scroll on a down event.
 * On each move it offers the delta to the parent first, works out how much of the rest the
 * WebView's own scroll can take, and reports the remainder back. It stops on up, cancel or any
 * pointer change. lastY and nestedYOffset carry state across the events of one gesture, and the
 * copied event is shifted so the WebView sees coordinates that allow for the view's own movement
 * in the window.
 */
package net.mivorio.dev622020.app687577;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

	public static final String TAG = NestedScrollWebView.class.getSimpleName();

	/**
	 * Every NestedScrollingChild method delegates here, so the constructors create it before
	 * enabling nested scrolling.
	 */
	private NestedScrollingChildHelper helper;
	/**
	 * Last touch Y in view coordinates, corrected for any window offset the parent caused.
	 */
	private int lastY;
	/**
	 * Reusable out-arrays filled by the helper; index 1 holds the vertical value.
	 */
	private final int[] scrollOffset = new int[2];
	private final int[] scrollConsumed = new int[2];
	/**
	 * Total vertical shift of this view in the window during the current gesture. It is reset on
	 * each ACTION_DOWN.
	 */
	private int nestedYOffset;

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initNestedScrollHelper();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initNestedScrollHelper();
	}

	private void initNestedScrollHelper() {
		helper = new NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return helper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return helper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return helper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return helper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        // Type 0 is touch, matching the start and stop calls below.
        return helper.hasNestedScrollingParent(0);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return helper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	boolean returnValue = false;

    	// The copy takes the accumulated offsets, so the caller's event is not altered.
    	MotionEvent event2 = MotionEvent.obtain(event);

    	final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            nestedYOffset = 0;
        }

        // Read before any offset, so it is the raw position in the view.
        final int y = (int) event.getY();
        event2.offsetLocation(0, nestedYOffset);
        switch (action) {
        case MotionEvent.ACTION_DOWN: {
        	lastY = y;
            startNestedScroll(View.SCROLL_AXIS_VERTICAL);
            returnValue = super.onTouchEvent(event);
            break;
        }
        case MotionEvent.ACTION_MOVE: {
            // Example: the finger moves from 500 to 460, giving deltaY 40 (content scrolls up). If
            // the parent consumes 30, 10 is left.
            int deltaY = lastY - y;
            if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                deltaY -= scrollConsumed[1];
                event2.offsetLocation(0, scrollOffset[1]);
                nestedYOffset += scrollOffset[1];
            }

            // Scroll to follow the motion event
            final int oldY = getScrollY();
            // The view itself moved by scrollOffset[1], so the next event's y is compared against
            // the shifted position.
            lastY = y - scrollOffset[1];

            // Example: with oldY 5 and deltaY -20, newScrollY is 0, dyConsumed is -5 and
            // dyUnconsumed is -15 for the parent.
            final int newScrollY = Math.max(0, oldY + deltaY);
            final int dyConsumed = newScrollY - oldY;
            final int dyUnconsumed = deltaY - dyConsumed;

            if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                lastY -= scrollOffset[1];
                event2.offsetLocation(0, scrollOffset[1]);
                nestedYOffset += scrollOffset[1];
            }
            returnValue = super.onTouchEvent(event2);
            event2.recycle();
            break;
        }
        // A second pointer ends the nested scroll as well as up and cancel.
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_CANCEL:
        	stopNestedScroll();
        	returnValue = super.onTouchEvent(event);
            break;
		}
		return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        helper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return helper.startNestedScroll(axes, 0);
    }

    @Override
    public void stopNestedScroll() {
        helper.stopNestedScroll(0);
    }

}
