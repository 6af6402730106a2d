/*
 * Runs SetRingtoneService against the stub HTTP server and a fake MediaStore provider, and records
 * which local broadcast the service sends. setUp registers the provider under the "media"
 * authority, clears its rows and listens for the service's two result actions. setAsRingtone
 * starts the service with one item and idles every looper until it has answered. One test expects
 * a remote file to be fetched whole, inserted and made the default ringtone. The other expects a
 * live stream to be refused, with the default ringtone left unset.
 */
package net.WeltaFen.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String P = "net.example.quranmp3.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();

    /** The host's MediaStore: keeps the inserted rows and answers their MIME type. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static, so a test can read the rows the service inserted through the provider; setUp
         * clears it before each test.
         */
        static final Map<Long, ContentValues> rows = new HashMap<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids count up from 1 in insert order: the first row gets 1, and the returned URI ends
            // in /1.
            rows.put((long) rows.size() + 1, values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Looks the row up by the URI's trailing id; an unknown id gives null.
            ContentValues row = rows.get(ContentUris.parseId(uri));
            return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        MediaProvider.rows.clear();
        // "media" is the MediaStore authority, so inserts to MediaStore URIs land in this
        // provider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // Lets broadcasts that carry the default category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix, so the results read, e.g., "[RINGTONE_SET]".
                results.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    private void setAsRingtone(AudioItem item) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", (String) null);
        intent.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Idling every looper lets the work queued on the service's own thread run before the main
        // looper is drained.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();    //  the service's worker thread
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A remote track is downloaded, added to the MediaStore and becomes the default ringtone. */
    @Test
    public void trackBecomesDefaultRingtone() {
        setAsRingtone(new AudioItem(StubServer.BASE + "audio/112-al-ikhlas.wav", "Al-Ikhlas", "",
                AudioItem.TrackType.FILE));

        assertEquals("[RINGTONE_SET]", results.toString());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        ContentValues row = MediaProvider.rows.get(ContentUris.parseId(ringtone));
        assertEquals("Al-Ikhlas", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // A length equal to the served file shows that the whole body arrived, not just the first
        // half.
        assertEquals(new File("stubs/media/audio/112-al-ikhlas.wav").length(), file.length());
    }

    /** A live stream is refused and leaves the ringtone as it was. */
    @Test
    public void liveStreamGivesError() {
        setAsRingtone(new AudioItem(StubServer.BASE + "live/stream.wav", "Live", "", AudioItem.TrackType.LIVE));

        assertEquals("[ERROR]", results.toString());
        // Null because no ringtone was set in this test.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
