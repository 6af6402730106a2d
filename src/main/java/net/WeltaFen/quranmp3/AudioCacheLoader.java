package net.WeltaFen.quranmp3;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON: to be written. */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
