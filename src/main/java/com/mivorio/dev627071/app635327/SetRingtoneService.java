/*
 * Handles each request on IntentService's worker thread, one at a time. It opens the track as an
 * app asset, a web URL or a local file, copies its bytes into shared storage under the folder for
 * the sound type, and records it in MediaStore flagged as that type only. It then makes the new
 * entry the system default for that type. Android Q and later write through an entry MediaStore
 * creates from a relative path; earlier versions write the file directly and then insert a row
 * pointing at it.
 */
package com.mivorio.dev627071.app635327;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound (RINGTONE_TYPE, RingtoneManager's
 * types): copies it to the public folder of that kind as that kind of sound in MediaStore, makes it
 * the default and broadcasts SetRingtoneService.RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of the extra keys and of the result actions, so the broadcast action is PREFIX plus
     * RINGTONE_SET or ERROR.
     */
    private static final String PREFIX = "com.mivorio.dev627071.app635327.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type counts as a ringtone. TYPE_NOTIFICATION and TYPE_ALARM pick their own
        // folders, and any other value picks the ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String kind = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // For example, an item uri of "sounds/bell.mp3" gives "bell.mp3", which names the copy and
        // drives the MIME guess.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String result = "RINGTONE_SET";
        // Asset uris are relative to the folder extra when it is non-empty. The input stream is
        // closed after the copy, whichever branch opened it.
        try (InputStream track = item.isAsset()
                ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                : item.hasShareableUrl() ? new URL(item.uri).openStream() : new FileInputStream(item.uri)) {
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Guessed from the file name's extension alone, so an unknown extension gives null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri sound;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore places the file in the kind's public folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, kind);
                sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // The bytes go into the entry MediaStore has just created under RELATIVE_PATH.
                try (OutputStream out = resolver.openOutputStream(sound)) {
                    copy(track, out);
                }
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(kind);
                directory.mkdirs();
                File copy = new File(directory, name);
                try (OutputStream out = new FileOutputStream(copy)) {
                    copy(track, out);
                }
                values.put(MediaStore.MediaColumns.DATA, copy.getPath());
                // The row is inserted only after the file is fully written, with DATA pointing at
                // it.
                sound = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(copy.getPath()), values);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The item and type are echoed back so that a receiver can match the result to its
        // request.
        sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "AUDIO_ITEM", item).putExtra(PREFIX + "RINGTONE_TYPE", type));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // The loop stops when read returns 0 or -1.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
