/*
 * Defers View.startAnimation: the view and the animation are fixed at construction, and the
 * animation starts only when something calls run().
 */
package net.mivorio.dev622020.app687577;

import android.view.View;
import android.view.animation.Animation;

/** Starts the animation on the view when run. */
final class StartAnimationTask implements Runnable {
    private final View view;
    private final Animation animation;

    StartAnimationTask(View view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void run() {
        view.startAnimation(animation);
    }
}
