/*
 * Resolves attributes of a context's theme to colours and resource ids. All colour readers go
 * through readColor, which reads one attribute and recycles the array. Each public reader only
 * chooses the attribute and the colour returned when the theme gives none; getThemedContext
 * supplies a context whose theme these readers then see.
 */
package com.Velmerel.Velmerel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour a theme attribute (such as colorPrimary) resolves to, 0 if it has none. */
    static int getAttrColor(Context context, int attr) {
        // A default of 0 means an unset attribute and a colour of transparent black (also 0) read
        // the same.
        return readColor(context, attr, 0);
    }

    /** The resource id a theme attribute (such as toolbar_theme) refers to, 0 if it is not set. */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true flag resolves references, so an attribute that points at another resource
        // yields the final resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** A context that applies the given theme on top of the context's own. */
    static Context getThemedContext(Context context, int themeResId) {
        // A new wrapper is built on every call; nothing is cached between calls.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the (themed) context. */
    static int getTextColor(Context themed) {
        return readColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The secondary text colour of the (themed) context, or fallbackColor when it gives none. */
    static int getInactiveColor(Context themed, int fallbackColor) {
        return readColor(themed, android.R.attr.textColorSecondary, fallbackColor);
    }

    private static int readColor(Context context, int attr, int defaultColor) {
        // The array holds a single attribute, so index 0 below is that attribute.
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        try {
            return array.getColor(0, defaultColor);
        } finally {
            // Recycling in finally returns the array even when getColor throws.
            array.recycle();
        }
    }
}
