/*
 * Animation listener that hides a view when its animation ends, then takes it out of its parent on
 * a later pass of the UI message queue.
 */
package net.mivorio.dev622020.app687577;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;

/** Removes the view from its parent when the animation ends. */
final class RemoveViewOnEnd implements Animation.AnimationListener {
    private final View view;

    RemoveViewOnEnd(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Hidden at once, so the view is no longer drawn while the removal waits.
        view.setVisibility(View.GONE);
        final ViewParent parent = view.getParent();
        // A view with no parent fails this check and is only hidden.
        if (parent instanceof ViewGroup) {
            // Posted, as the parent may still be drawing its children when the animation ends.
            ((ViewGroup) parent).post(new Runnable() {
                @Override
                public void run() {
                    ((ViewGroup) parent).removeView(view);
                }
            });
        }
    }
}
