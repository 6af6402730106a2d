package net.WeltaFen.quranmp3;

import android.content.Context;

/** SKELETON: colours of the theme. */
final class ThemeUtils {
    static int getThemeResource(Context context, int attr) {
        return 0;
    }

    static int getThemeColor(Context context, int themeRes) {
        return 0;
    }

    static int getTextColorFor(int backgroundColor) {
        return 0;
    }

    static int getSecondaryColor(int toolbarColor, int primaryColor) {
        return 0;
    }

    static int getAttrColor(Context context, int attr) {
        return 0;
    }
}
