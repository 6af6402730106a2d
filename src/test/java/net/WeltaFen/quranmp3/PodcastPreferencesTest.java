/*
 * Opens the preferences screen and checks the default play mode list preference. It starts at
 * Stream, both as the summary and as the value getDefaultPlayMode reads. After the value is set to
 * DOWNLOAD, the summary and the read-back value both follow.
 */
package net.WeltaFen.quranmp3;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    /** Choosing the default play mode stores it, shows it as the summary, and is read back. */
    @Test
    public void choosingDefaultPlayModeStoresAndShowsIt() {
        ActivityController<PodcastPreferences> controller =
                Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences activity = controller.get();
        // The fragment is found by the id of the container it is placed in.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference pref = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");

        assertEquals("Stream", pref.getSummary().toString());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // setValue stores the value directly, as choosing it in the dialog would, without opening
        // the dialog.
        pref.setValue("DOWNLOAD");

        assertEquals("Download and play", pref.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    }
}
