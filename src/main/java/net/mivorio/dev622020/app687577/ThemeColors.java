/*
 * Turns the app's label into text, either from its string resource id or from the package manager.
 */
package net.mivorio.dev622020.app687577;

import android.content.Context;

/**
 * The app's name, which the screens share when nothing is playing.
 */
public final class ThemeColors {
    private ThemeColors() {
    }

    /** The resource id of the app's label, 0 when the label is plain text. */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getDisplayName(Context context, int id) {
        // Any id of 0 or below, as for a plain-text label, falls back to loading the label through
        // the package manager.
        if (id > 0) {
            return context.getString(id);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
