/*
 * Tells whether the device's active network is connected, and whether that network is Wi-Fi. Both
 * answers come from the ConnectivityManager of the application context.
 */
package net.WeltaFen.quranmp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The state of the network. */
final class ConnectivityUtils {
    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) AudioApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager counts as no network, so both checks then return false.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    static boolean isConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    static boolean isWifi() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
