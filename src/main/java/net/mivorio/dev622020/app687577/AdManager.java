/*
 * Lets the screens call the ad hooks without any ad appearing: loadBanner hides the container it
 * is given, and every other hook returns at once.
 */
package net.mivorio.dev622020.app687577;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it serves no ads. The screens' hooks stay in place and the
 * ad container is hidden.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            // GONE, unlike INVISIBLE, also gives the banner's space back to the layout.
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }

    public static void onActivityStopped(Activity activity) {
    }

    public static void updateInterstitialState() {
    }
}
