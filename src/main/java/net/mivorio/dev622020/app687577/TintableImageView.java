/*
 * Tints its drawable by setting a colour filter picked from a ColorStateList for the current
 * drawable state. Both constructors read the tint from attribute index 0 of the TintableImageView
 * styleable and apply it. A resource reference there is preferred; otherwise an inline colour list
 * is used. drawableStateChanged reapplies stateful tints so the colour follows the view's state.
 * setImageTint replaces the tint and mode at runtime.
 */
package net.mivorio.dev622020.app687577;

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
     * SRC_IN is the default mode; a loaded attribute never changes it, and only setImageTint does.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        loadTintAttributes(context, attrs, defStyle);
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyle) {
        try {
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs,
                        R.styleable.TintableImageView, defStyle, 0);
                // 0 means the attribute holds no resource reference.
                int resourceId = a.getResourceId(0, 0);

                if (resourceId != 0) {
                    // A reference is resolved through AppCompatResources; otherwise the attribute
                    // is read directly and may give a null tint.
                    tint = AppCompatResources.getColorStateList(context, resourceId);
                } else {
                    tint = a.getColorStateList(0);
                }
                a.recycle();

                applyTint();
            }
        } catch (Resources.NotFoundException notFound) {
            // No usable tint resource, so the colour of the image is left unchanged.
        }
    }

    /**
     * Sets the tint and mode, or clears the colour filter if the tint is null.
     *
     * @param tint     the tint colours, or null for none
     * @param tintMode the blending mode for the tint
     */
    public final void setImageTint(ColorStateList tint, PorterDuff.Mode tintMode) {
        this.tint = tint;
        this.tintMode = tintMode;

        if (this.tint != null) {
            // If the list has no colour for the current state, 0 is used as the filter colour.
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            // The mode is still stored when the tint is null, so a later tint reuses it.
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A tint without states gives the same colour in every state, so no update is needed.
        if (tint != null && tint.isStateful()) {
            applyTint();
        }
    }

    private void applyTint() {
        // With a null tint, any existing filter is left as it is, unlike setImageTint, which
        // clears it.
        if (tint != null) {
            setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
        }
    }
}
