package com.mivorio.dev627071.app635327;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Track info and set-as-sound from a row's context menu, on Audio164310 from its launcher entry.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6;
    private static final int BELL = 0, RADIO = 3;

    private ScreenHarness<Audio164310> on;

    @Before
    public void launch() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        on = new ScreenHarness<>(Audio164310.class);
    }

    @After
    public void close() {
        on.close();
    }

    private String info(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void anAssetTrackShowsItsTags() throws Exception {
        try (AssetFileDescriptor bell = on.app.getAssets().openFd("Audio164310/bell.wav")) {
            DataSource source = DataSource.toDataSource("asset@" + bell.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sound Board");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        }
        on.contextMenu(BELL, TRACK_INFO);
        assertEquals("Bell", info(R.id.title_text));
        assertEquals("Mivorio", info(R.id.artist_text));
        assertEquals("Sound Board", info(R.id.album_text));
        assertEquals("2016", info(R.id.year_text));
        assertNull(info(R.id.shoutcast_text));
        assertEquals("A small bell", info(R.id.description_text));
    }

    @Test
    public void aLiveStreamShowsItsStationFromTheStatusPage() throws Exception {
        on.contextMenu(RADIO, TRACK_INFO);
        String nl = System.getProperty("line.separator");
        assertEquals("Mivorio Radio" + nl + nl + "Mivorio - Night Song", info(R.id.title_text));
        String station = info(R.id.shoutcast_text);
        assertTrue(station, station.contains("5 listeners (4 unique)") && station.contains("128 kbit/s"));
    }

    @Test
    public void aStreamThatCannotAnswerIsRememberedAndShownAtOnceNextTime() throws Exception {
        on.server.close();
        on.contextMenu(RADIO, TRACK_INFO);
        assertEquals("http://127.0.0.1:8627/live/Audio164310", on.screen.lastBadHtml);
        assertNull(info(R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();
        on.contextMenu(RADIO, TRACK_INFO);
        assertNull(on.screen.trackInfoTask);
        assertEquals("Mivorio Radio", info(R.id.title_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTitleAndDescription() throws Exception {
        on.tap(BELL);
        on.device.audioService.getPlaylist().getItem(BELL).uri = "missing.wav";
        on.contextMenu(BELL, TRACK_INFO);
        assertEquals("Bell", info(R.id.title_text));
        assertNull(info(R.id.artist_text));
    }

    @Test
    public void cancellingTheProgressStopsTheLookup() throws Exception {
        ShadowPausedAsyncTask.reset();
        on.screen.onContextItemSelected(on.contextItem(RADIO, TRACK_INFO));
        Dialog progress = ShadowDialog.getLatestDialog();
        shadowOf(progress).getOnCancelListener().onCancel(progress);
        on.idle(500);
        assertFalse(on.screen.showingTrackInfo);
        assertNull(on.screen.pendingTrackItem);
    }

    private void allowSettingSounds() {
        shadowOf(on.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void eachKindOfSoundIsSetAfterGranting() throws Exception {
        allowSettingSounds();
        int[][] kinds = {{RINGTONE, RingtoneManager.TYPE_RINGTONE}, {NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION},
                {ALARM, RingtoneManager.TYPE_ALARM}};
        byte[] bell = Files.readAllBytes(Paths.get("src/main/assets/Audio164310/bell.wav"));
        for (int[] kind : kinds) {
            assertTrue(on.contextMenu(BELL, kind[0]));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(on.app, kind[1]);
            try (InputStream in = on.app.getContentResolver().openInputStream(sound)) {
                assertArrayEquals(bell, in.readAllBytes());
            }
        }
        assertTrue(shadowOf(on.app).getBroadcastIntents().stream().anyMatch(
                intent -> intent.getAction().endsWith("SetRingtoneService.RINGTONE_SET")));
    }

    @Test
    public void aLiveStreamIsRefusedWithItsToast() throws Exception {
        allowSettingSounds();
        on.contextMenu(RADIO, NOTIFICATION);
        assertEquals(on.app.getString(R.string.unable_to_set_live_stream, on.app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(on.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aDeviceWithoutAPhoneOffersNoRingtone() throws Exception {
        TelephonyManager phone = (TelephonyManager) on.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(on.contextMenu(BELL, RINGTONE));
        assertTrue(on.contextMenu(BELL, SHARE));
    }

    @Test
    public void aRefusedPermissionSetsNothing() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        on.contextMenu(BELL, ALARM);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(on.screen).getLastRequestedPermission().requestedPermissions[0]);
        on.screen.onRequestPermissionsResult(ALARM, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {-1});
        on.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(on.app, RingtoneManager.TYPE_ALARM));
    }
}
