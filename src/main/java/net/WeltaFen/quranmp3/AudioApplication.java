package net.WeltaFen.quranmp3;

import android.app.Application;
import android.content.Context;

/** Keeps the application context for the static helpers (ConnectivityUtils, AudioCacheMap). */
public class AudioApplication extends Application {
    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
