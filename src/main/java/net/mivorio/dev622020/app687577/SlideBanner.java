/*
 * Shows a banner whose layout and setup come from a subclass. show() checks canShow, inflates the
 * layout from getLayoutId, passes the view to onViewInflated and adds it to the given ViewGroup.
 * For BOTTOM or TOP, if PanelUtils.ActivityChecks.isUsable passes, a Handler runs
 * StartAnimationTask after 20 seconds. That task starts a 500 ms slide off that edge, with a
 * RemoveViewOnEnd listener attached. Other positions leave the view where it is. The onAttach,
 * onDetach and onDismiss hooks are empty, and show() never calls them.
 */
package net.mivorio.dev622020.app687577;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * A banner layout that subclasses provide. It is inflated into a container
 * and, depending on its position, slid off screen after a delay.
 */
public abstract class SlideBanner {
    boolean shown = false;
    AnimationHost callback;
    private boolean dismissed = false;

    /**
     * show reads this before it checks canShow, so it is read even when nothing is inflated.
     */
    protected abstract int getLayoutId();

    /**
     * show ignores the returned boolean and adds the view either way.
     */
    protected abstract boolean onViewInflated(Activity activity, View view);

    /**
     * When this returns false, view stays null, nothing is added and show returns false.
     */
    protected abstract boolean canShow();

    protected void onAttach(Activity activity) {
    }

    protected void onDetach(Activity activity) {
    }

    protected void onDismiss(Activity activity) {
    }

    /**
     * Inflate and display this banner in the specified ViewGroup.
     */
    public boolean show(Activity activity, ViewGroup viewGroup, int position) {
        // Stays false unless a view was inflated and added, including when activity or viewGroup
        // is null.
        boolean result = false;

        if (activity != null && viewGroup != null) {
            LayoutInflater inflator = activity.getLayoutInflater();
            int layoutId = getLayoutId();
            View view = null;
            if (canShow() && inflator != null) {
                // The null parent means the root's layout attributes are not applied here, so
                // addView gives the view the group's default parameters.
                view = inflator.inflate(layoutId, null);
                if (view != null) {
                    onViewInflated(activity, view);
                }
            }
            if (view != null) {
                viewGroup.addView(view);
                switch (position) {
                    case PanelUtils.PanelPosition.BOTTOM:
                        if (PanelUtils.ActivityChecks.isUsable(activity)) {
                            // Time to start the timer for the animation to remove the view
                            Handler handler = new Handler();

                            final View viewToRemove = view;
                            // The Y delta goes from 0 to 1.0 of the view's own height, which moves
                            // it down by exactly its height and off the bottom.
                            final TranslateAnimation slideOffBottom = new TranslateAnimation(
                                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                    TranslateAnimation.RELATIVE_TO_SELF, 1.0f);

                            slideOffBottom.setDuration(500);
                            // A factor of 1.0 starts slowly and speeds up toward the end.
                            slideOffBottom.setInterpolator(new AccelerateInterpolator(1.0f));
                            slideOffBottom.setAnimationListener(new RemoveViewOnEnd(viewToRemove));
                            // The slide starts 20000 ms after show, and this case returns at once
                            // with the same true value as the normal path.
                            handler.postDelayed(new StartAnimationTask(viewToRemove, slideOffBottom), 20000);
                            return true;
                        }
                        break;
                    case PanelUtils.PanelPosition.TOP:
                        if (PanelUtils.ActivityChecks.isUsable(activity)) {
                            // Time to start the timer for the animation to remove the view
                            Handler handler = new Handler();

                            final View viewToRemove = view;
                            // The Y delta ends at -1.0 of its own height, so the view moves up by
                            // its height and off the top.
                            final TranslateAnimation slideOffTop = new TranslateAnimation(
                                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                    TranslateAnimation.RELATIVE_TO_SELF, -1.0f);

                            slideOffTop.setDuration(500);
                            slideOffTop.setInterpolator(new AccelerateInterpolator(1.0f));
                            slideOffTop.setAnimationListener(new RemoveViewOnEnd(viewToRemove));
                            handler.postDelayed(new StartAnimationTask(viewToRemove, slideOffTop), 20000);
                            // This break goes on to result = true, the same outcome as the BOTTOM
                            // return.
                            break;
                        }
                        break;
                    default:
                        // Do nothing in other cases
                }
                // This is also reached when the activity check fails or the position is neither
                // TOP nor BOTTOM, so the view stays shown.
                result = true;
            }
        }
        return result;
    }
}
