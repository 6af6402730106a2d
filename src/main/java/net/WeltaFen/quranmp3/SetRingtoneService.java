/*
 * Works through intents one at a time on the IntentService worker thread. Each intent names a
 * track, an optional asset folder and a sound type. The type picks a display name, a public
 * storage directory and a MediaStore flag column. A track that isn't live is copied into that
 * directory, registered in the MediaStore and set as the system default for the type. The outcome
 * is sent as a local broadcast, either RINGTONE_SET or ERROR with a message.
 */
package net.WeltaFen.quranmp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the system's ringtone, notification sound or alarm sound: copies it to the
 * public folder of that type, adds it to the MediaStore and sets it as the default.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefixes both the extra names read here and the broadcast actions sent, so senders and
     * receivers must use this same string.
     */
    private static final String PREFIX = "net.example.quranmp3.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // An intent with no type extra sets the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        String typeName;
        String directory;
        String column;
        // Any type other than alarm or notification takes the ringtone branch.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                directory = Environment.DIRECTORY_ALARMS;
                column = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            default:
                typeName = getString(R.string.ringtone);
                directory = Environment.DIRECTORY_RINGTONES;
                column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
        }

        // Live streams have no end to copy, so they are refused before any file is written.
        if (item != null && item.type.isLive()) {
            broadcastError(getString(R.string.unable_to_set_live_stream, typeName));
            return;
        }

        try {
            //  Copy the track where the system can play it
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // The file is named after the URI's last path segment, so an existing file of that
            // name in the directory is overwritten.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            InputStream in;
            // Asset paths are resolved under the folder when it is non-empty, so folder "a" and
            // uri "b.mp3" open "a/b.mp3". Remote items are read over the network, and anything
            // else as a local file path.
            if (item.isAsset()) {
                in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
            } else if (item.isRemote()) {
                in = new URL(item.uri).openStream();
            } else {
                in = new FileInputStream(Uri.parse(item.uri).getPath());
            }
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                // Copies in chunks of up to 8192 bytes, writing only the count each read returns.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // Both streams are closed even when the copy fails midway.
                in.close();
                if (out != null) {
                    out.close();
                }
            }

            //  Register it in the MediaStore, replacing an earlier entry of the same file
            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the file's extension.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
            values.put(column, true);
            // Clearing the music flag keeps the copy out of music listings.
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            // Deleting any row with the same path before inserting avoids duplicate entries when
            // the same track is set again.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            Uri ringtoneUri = getContentResolver().insert(contentUri, values);
            // A null insert result means no entry was made, so nothing is set as the default.
            if (ringtoneUri == null) {
                broadcastError(getString(R.string.unable_to_set_sound, typeName));
                return;
            }

            // Writing the default sound needs the WRITE_SETTINGS permission. A refusal throws, and
            // the catch below reports it.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
            LocalBroadcastManager.getInstance(this).sendBroadcast(AudioService.newBroadcast(PREFIX + "RINGTONE_SET"));
        } catch (Exception e) {
            broadcastError(getString(R.string.unable_to_set_sound, typeName));
        }
    }

    /**
     * Sends the message as a local ERROR broadcast under the service's prefix.
     */
    private void broadcastError(String message) {
        Intent intent = AudioService.newBroadcast(PREFIX + "ERROR");
        intent.putExtra("net.example.quranmp3.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
