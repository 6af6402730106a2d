package net.WeltaFen.quranmp3;

import android.app.Activity;
import android.content.Intent;

/** Starts an activity later, once whatever comes first (such as an ad) is done. */
class ActivityStarter {
    private final Activity activity;
    private final Intent intent;

    ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    void start() {
        activity.startActivity(intent);
    }
}
