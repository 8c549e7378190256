package com.belvotor.lagupadiband;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour a theme attribute names, or 0 when the theme lacks it.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.resourceId != 0 && value.type < TypedValue.TYPE_FIRST_COLOR_INT) {
            return context.getResources().getColor(value.resourceId, context.getTheme());
        }
        return value.data;
    }

    /**
     * The resource id a theme attribute points at, such as a style, or 0 when the theme lacks it.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The primary and secondary text colours of a style, in that order.
     */
    static TypedArray obtainStyle(Context context, int styleId) {
        return context.obtainStyledAttributes(styleId, new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
    }

    static int getTextColor(TypedArray style) {
        return style.getColor(0, 0xFF000000);
    }

    static int getSecondaryTextColor(TypedArray style, int defaultColor) {
        int color = style.getColor(1, defaultColor);
        style.recycle();
        return color;
    }
}
