package net.WeltaFen.quranmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/** Colours of the theme. */
final class ThemeUtils {
    /** The resource a theme attribute names; 0 when unset. */
    static int getThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary colour of a theme (as the toolbar shows it); 0 when unset. */
    static int getThemeColor(Context context, int themeRes) {
        TypedArray values = context.obtainStyledAttributes(themeRes, new int[] {R.attr.colorPrimary});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** A text colour readable on the given background. */
    static int getTextColorFor(int backgroundColor) {
        return ColorUtils.calculateLuminance(backgroundColor | 0xFF000000) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The primary colour dimmed halfway towards the toolbar's, for indicators that are off. */
    static int getSecondaryColor(int toolbarColor, int primaryColor) {
        return ColorUtils.blendARGB(primaryColor, toolbarColor, 0.5f);
    }

    /** The colour a theme attribute holds; 0 when unset. */
    static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }
}
