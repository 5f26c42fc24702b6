/*
 * Runs on the IntentService worker. It takes the FILENAME extra, reads the whole file into memory,
 * rebuilds an AudioCacheMap from the bytes through a Parcel and broadcasts it. The byte layout is
 * the one AudioCacheSaver produces with writeToParcel and marshall. Every result, whether LOADED
 * or ERROR, carries the file name back.
 */
package com.mivorio.dev627071.app635327;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map from the named file in the app's private storage and broadcasts
 * AudioCacheLoader.broadcast.LOADED with it (extra AUDIO_CACHE) and the FILENAME, or ERROR. A file
 * not written yet holds an empty cache.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Prefix of the extra keys; AudioCacheSaver uses the same string, so both services read and
     * write the same keys.
     */
    private static final String EXTRA = "com.mivorio.dev627071.app635327.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        Intent result = new Intent("com.mivorio.dev627071.app635327.AudioCacheLoader.broadcast.LOADED");
        // Taken from the pool and recycled in finally on every path.
        Parcel parcel = Parcel.obtain();
        try (InputStream in = openFileInput(fileName)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read signals end of stream with -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
            // unmarshall leaves the position at the end of the data, so it is reset to 0 before
            // CREATOR reads the entry count.
            parcel.setDataPosition(0);
            result.putExtra(EXTRA + "AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
        } catch (FileNotFoundException e) {
            // A file that does not exist yet is not an error: it is broadcast as LOADED with an
            // empty map.
            result.putExtra(EXTRA + "AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // The action of the same intent is switched to ERROR, and no AUDIO_CACHE extra is
            // added.
            result.setAction("com.mivorio.dev627071.app635327.AudioCacheLoader.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        // FILENAME is added on every path, so a receiver can match the result to the file it asked
        // for.
        sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", fileName));
    }
}
