package net.WeltaFen.quranmp3;

/** Resources that the views take from the libraries. */
final class AppResources {

    static final class ScrimInsetsStyleable {
        static final int[] ScrimInsetsFrameLayout = android.support.design.R.styleable.ScrimInsetsFrameLayout;
    }
}
