/*
 * Groups int constants for a panel's screen position (TOP is 0, BOTTOM is 1) and a check that an
 * activity can still take UI work.
 */
package net.mivorio.dev622020.app687577;

import android.app.Activity;

/** Where a panel sits on the screen, and whether an activity can still show one. */
public final class PanelUtils {
    private PanelUtils() {
    }

    public static final class PanelPosition {
        public static final int TOP = 0;
        public static final int BOTTOM = 1;

        private PanelPosition() {
        }
    }

    public static final class ActivityChecks {
        private ActivityChecks() {
        }

        /** True while the activity is neither finishing nor destroyed. */
        public static boolean isUsable(Activity activity) {
            // A null activity gives false instead of throwing; Activity.isDestroyed needs API 17
            // or later.
            return activity != null && !activity.isFinishing() && !activity.isDestroyed();
        }
    }
}
