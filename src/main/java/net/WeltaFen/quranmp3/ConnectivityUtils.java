package net.WeltaFen.quranmp3;

/** SKELETON: the state of the network. */
final class ConnectivityUtils {
    static boolean isConnected() {
        return true;
    }

    static boolean isWifi() {
        return true;
    }
}
