/*
 * Extends LinearLayout and, when constructed, reads a duration from the SlidingPanel styleable and
 * loads the R.anim.fade animation. SavedState writes a visibility int to a Parcel after the
 * superclass state and reads it back in the same order. animationListener sets the panel to GONE
 * when any animation it is attached to ends.
 */
package net.mivorio.dev622020.app687577;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300; // Overwritten in constructor from attr
    private boolean hidden = false;

    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Obtain attributes from attr
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Attribute index 0 of the styleable; if the attribute is absent, this keeps the same 300
        // default as the field.
        duration = a.getInt(0, 300);
        // The TypedArray must not be used after recycle, so every value is read before this.
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState {
        int visibility;

        private SavedState(Parcel in) {
            super(in);
            // The superclass state is read first, then visibility, matching the order
            // writeToParcel writes them.
            visibility = in.readInt();
        }

        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild SavedState instances from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {

            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }

        };
    }

    // Hides the panel once the animation has finished
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public void onAnimationStart(Animation a) {
        }

        public void onAnimationEnd(Animation a) {
            setVisibility(GONE);
        }

        public void onAnimationRepeat(Animation a) {
        }

    };
}
