package net.WeltaFen.quranmp3;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/** Screen facts that the grid layout uses. */
final class DisplayUtils {

    /** Width in dp that one column of the requested span count aims at, on a phone. */
    private static final int REFERENCE_WIDTH_DP = 360;

    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(REFERENCE_WIDTH_DP * metrics.density);
    }
}
