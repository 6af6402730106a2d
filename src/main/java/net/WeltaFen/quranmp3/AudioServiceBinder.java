package net.WeltaFen.quranmp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service it is bound to. */
public class AudioServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public AudioServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
