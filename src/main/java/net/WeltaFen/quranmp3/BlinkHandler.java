package net.WeltaFen.quranmp3;

/** SKELETON: runs its task every half second on the main thread while started. */
class BlinkHandler {
    BlinkHandler(Runnable task) {
    }

    void start() {
    }

    void stop() {
    }
}
