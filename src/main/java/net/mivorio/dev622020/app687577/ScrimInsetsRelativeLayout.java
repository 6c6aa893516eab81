/*
 * Draws a scrim drawable over the four window-inset edges of a relative layout. fitSystemWindows
 * saves the insets, enables drawing if a scrim exists and posts an invalidate; draw then paints
 * top, bottom, left and right bands above the children. The drawable's callback is attached to
 * this view only while it is in a window.
 */
package net.mivorio.dev622020.app687577;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A {@link android.widget.RelativeLayout} that draws a scrim drawable over the system window
 * insets it receives in fitSystemWindows.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrim;
    private Rect scrimBounds = new Rect();
    private ScrimInsetsRelativeLayout.RelativeInsetsCallback callback;
    /**
     * Null until the first fitSystemWindows call; draw paints nothing before then.
     */
    private Rect insets;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    /**
     * Uses index 0 of the ScrimInsetsFrameLayout styleable for the scrim and leaves drawing off
     * until insets arrive.
     */
    private void readAttributes(Context context,  AttributeSet attrs, int defStyle) {
        final TypedArray array =
                context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (array == null) {
            return;
        }
        scrim  = array.getDrawable(0);
        array.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The bands are painted after the children so they appear above them.
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if ((insets != null) && (scrim != null)) {
            int sc = canvas.save();
            // Adding back the scroll offset pins the bands to the visible area.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            scrimBounds.set(0,0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // Side bands stop at the top and bottom bands. For example, height 600 with top 30 and
            // bottom 60 gives sides from 30 to 540.
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A private copy, so later changes to the argument do not affect it.
        this.insets = new Rect(insets);
        // With no scrim there is nothing to draw, so drawing stays disabled.
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets at this view.
        return true;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // The drawable can invalidate this view while attached; onDetachedFromWindow removes
            // that link.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(RelativeInsetsCallback callback) {
        this.callback = callback;
    }

    public interface RelativeInsetsCallback {
    }
}
