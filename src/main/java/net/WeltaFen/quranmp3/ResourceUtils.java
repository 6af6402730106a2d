package net.WeltaFen.quranmp3;

import android.content.Context;

/** The fallback title of a screen: the app's name. */
final class ResourceUtils {
    static int getTitleRes(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    static String getTitle(Context context, int titleRes) {
        return context.getString(titleRes > 0 ? titleRes : getTitleRes(context));
    }
}
