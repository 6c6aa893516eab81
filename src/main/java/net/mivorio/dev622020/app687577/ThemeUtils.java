/*
 * Reads colours from themes. resolveAttr finds the style an attribute names, and getThemeStyle
 * wraps a context in that style. getColor and getAccentColor then read one colour from the wrapped
 * context through color().
 */
package net.mivorio.dev622020.app687577;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours for controls drawn on the toolbar's colour, taken from the toolbar's theme (R.attr.toolbar_theme).
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The style resource a theme attribute points to, or 0 when the theme has none. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs set to true follows references, so the id returned is the final resource,
        // not an intermediate attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the style applied over its theme. */
    public static Context getThemeStyle(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The themed text colour. */
    public static int getColor(Context themed) {
        // Falls back to opaque black when the theme sets no primary text colour.
        return color(themed, android.R.attr.textColorPrimary, 0xff000000);
    }

    /** The themed accent colour, or the given colour when the theme has none. */
    public static int getAccentColor(Context themed, int defaultColor) {
        return color(themed, R.attr.colorAccent, defaultColor);
    }

    private static int color(Context themed, int attr, int defaultColor) {
        // The attribute array has one element, so the colour sits at index 0; recycle returns the
        // TypedArray for reuse and must come after the read.
        TypedArray a = themed.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }
}
