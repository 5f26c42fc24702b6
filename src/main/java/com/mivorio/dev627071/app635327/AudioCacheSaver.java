package com.mivorio.dev627071.app635327;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map of the intent (extra AUDIO_CACHE) to the named file in the app's private
 * storage, and broadcasts AudioCacheSaver.broadcast.SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.mivorio.dev627071.app635327.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
        String result = "SAVED";
        Parcel parcel = Parcel.obtain();
        try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            map.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        } finally {
            parcel.recycle();
        }
        sendBroadcast(new Intent("com.mivorio.dev627071.app635327.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", fileName));
    }
}
