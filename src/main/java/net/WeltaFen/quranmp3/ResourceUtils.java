package net.WeltaFen.quranmp3;

import android.content.Context;

/** SKELETON: the fallback title of a screen. */
final class ResourceUtils {
    static int getTitleRes(Context context) {
        return 0;
    }

    static String getTitle(Context context, int titleRes) {
        return "";
    }
}
