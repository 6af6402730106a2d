package net.WeltaFen.quranmp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not rebuilt here: it shows no ads, and whatever the
 * code hands it to run after an ad still runs.
 */
final class AdHelper {

    private AdHelper() {
    }

    /** Would fill the layout with content ads: it stays empty. */
    static void setupContentAds(Activity activity, LinearLayout layout) {
    }

    /** Would show an interstitial ad first: starts the activity at once. */
    static void load(Activity activity, ActivityStarter starter) {
        starter.start();
    }

    /** Would fetch new ads. */
    static void refresh() {
    }

    /** Would release the activity's ads. */
    static void onActivityStop(Activity activity) {
    }
}
