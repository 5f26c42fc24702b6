package com.mivorio.dev627071.app635327;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and resources of the current theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour an attribute of the context's theme holds. */
    static int getAttributeColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The resource an attribute of the context's theme refers to, or 0. */
    static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context createThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The colour the theme draws controls and their text in. */
    static int getControlColor(Context themed) {
        return getAttributeColor(themed, android.R.attr.textColorPrimary);
    }

    /** The theme's colour for inactive controls, or the fallback when it has none. */
    static int getInactiveControlColor(Context themed, int fallback) {
        TypedArray values = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
