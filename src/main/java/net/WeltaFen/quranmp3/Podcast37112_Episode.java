package net.WeltaFen.quranmp3;

import android.app.Activity;

/** SKELETON: to be written. */
public class Podcast37112_Episode extends Activity {
}
