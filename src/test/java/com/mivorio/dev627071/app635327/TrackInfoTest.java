/*
 * Opens a row's context menu on each of the five screens and checks the track info dialog and the
 * setting of ringtone, notification and alarm sounds. AsyncTasks are run inline and asset file
 * descriptors are mapped to "asset@" keys before each launch, so that metadata added in a test
 * reaches the app's lookup. The local server supplies the live stream's status page, and closing
 * it shows what happens when the station cannot be reached. Setting a sound needs storage
 * permission and mounted external storage, which allowSettingSounds provides.
 */
package com.mivorio.dev627071.app635327;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.util.List;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Track info and set-as-sound from a row's context menu, on each audio screen from its launcher
 * entry. Row 0 is an asset track, row 3 live radio.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Group ids of the items in a row's context menu, followed by the row positions of the asset
     * track and the live radio track.
     */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6;
    private static final int ASSET = 0, RADIO = 3;

    private final Class<? extends Activity> type;
    private ScreenHarness<? extends Activity> on;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return ScreenHarness.SCREENS;
    }

    public TrackInfoTest(String name, Class<? extends Activity> type) {
        this.type = type;
    }

    @Before
    public void launch() throws Exception {
        // Runs AsyncTasks on the calling thread, so each lookup has finished before the assertions
        // that follow it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Turns each file descriptor into the key "asset@" plus its offset, so that metadata
        // registered under the same key in a test matches the asset the app opens.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        on = new ScreenHarness<>(type);
    }

    private String asset() {
        // A path relative to the working directory, used to read the asset's bytes from the source
        // tree for comparison.
        return "src/main/assets/" + on.name + "/" + on.array("files")[ASSET];
    }

    @After
    public void close() {
        on.close();
    }

    private String info(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // Gives null for a hidden field, so assertNull means the dialog does not show that line.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void anAssetTrackShowsItsTags() throws Exception {
        try (AssetFileDescriptor bell = on.app.getAssets().openFd(on.name + "/" + on.array("files")[ASSET])) {
            // Builds the same "asset@offset" key the transform produces when the app opens this
            // asset.
            DataSource source = DataSource.toDataSource("asset@" + bell.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sound Board");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        }
        on.contextMenu(ASSET, TRACK_INFO);
        assertEquals(on.array("titles")[ASSET], info(R.id.title_text));
        assertEquals("Mivorio", info(R.id.artist_text));
        assertEquals("Sound Board", info(R.id.album_text));
        assertEquals("2016", info(R.id.year_text));
        assertNull(info(R.id.shoutcast_text));
        assertEquals(on.array("descriptions")[ASSET], info(R.id.description_text));
    }

    @Test
    public void aLiveStreamShowsItsStationFromTheStatusPage() throws Exception {
        on.contextMenu(RADIO, TRACK_INFO);
        String nl = System.getProperty("line.separator");
        // The title is followed by two line breaks and the now-playing text taken from the
        // station's status page, and the station field lists listeners and bitrate.
        assertEquals(on.array("titles")[RADIO] + nl + nl + "Mivorio - Night Song", info(R.id.title_text));
        String station = info(R.id.shoutcast_text);
        assertTrue(station, station.contains("5 listeners (4 unique)") && station.contains("128 kbit/s"));
    }

    @Test
    public void aStreamThatCannotAnswerIsRememberedAndShownAtOnceNextTime() throws Exception {
        // With the server closed, the first lookup fails and shows no station information.
        on.server.close();
        on.contextMenu(RADIO, TRACK_INFO);
        assertNull(info(R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();
        try (LocalServer again = new LocalServer()) {
            on.contextMenu(RADIO, TRACK_INFO);
            // The new server gets no status page request, so the earlier failure was remembered
            // and the dialog opened without asking again.
            assertEquals(0, again.hits("7.html"));
            assertEquals(on.array("titles")[RADIO], info(R.id.title_text));
            assertNull(info(R.id.shoutcast_text));
        }
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTitleAndDescription() throws Exception {
        on.tap(ASSET);
        // Points the playing list's asset item at a file that does not exist, after which the
        // dialog shows only the title and description, with the artist hidden.
        on.device.audioService.getPlaylist().getItem(ASSET).uri = "missing.wav";
        on.contextMenu(ASSET, TRACK_INFO);
        assertEquals(on.array("titles")[ASSET], info(R.id.title_text));
        assertNull(info(R.id.artist_text));
    }

    @Test
    public void cancellingTheProgressStopsTheLookup() throws Exception {
        // reset brings back the paused AsyncTask behaviour, so the lookup stays pending while its
        // progress dialog is cancelled; half a second later no newer dialog has replaced it.
        ShadowPausedAsyncTask.reset();
        on.screen.onContextItemSelected(on.contextItem(RADIO, TRACK_INFO));
        Dialog progress = ShadowDialog.getLatestDialog();
        shadowOf(progress).getOnCancelListener().onCancel(progress);
        on.idle(500);
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    private void allowSettingSounds() {
        // Both the permission and mounted external storage are needed before a sound can be set.
        shadowOf(on.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void eachKindOfSoundIsSetAfterGranting() throws Exception {
        allowSettingSounds();
        int[][] kinds = {{RINGTONE, RingtoneManager.TYPE_RINGTONE}, {NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION},
                {ALARM, RingtoneManager.TYPE_ALARM}};
        byte[] track = Files.readAllBytes(Paths.get(asset()));
        for (int[] kind : kinds) {
            // For each kind, the default sound's content has to equal the asset's bytes, and a
            // RINGTONE_SET broadcast has to be among those sent.
            assertTrue(on.contextMenu(ASSET, kind[0]));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(on.app, kind[1]);
            try (InputStream in = on.app.getContentResolver().openInputStream(sound)) {
                assertArrayEquals(track, in.readAllBytes());
            }
        }
        assertTrue(shadowOf(on.app).getBroadcastIntents().stream().anyMatch(
                intent -> intent.getAction().endsWith("SetRingtoneService.RINGTONE_SET")));
    }

    @Test
    public void aLiveStreamIsRefusedWithItsToast() throws Exception {
        allowSettingSounds();
        // A live stream cannot become a sound: the toast names the kind of sound and the default
        // notification stays unset.
        on.contextMenu(RADIO, NOTIFICATION);
        assertEquals(on.app.getString(R.string.unable_to_set_live_stream, on.app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(on.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aDeviceWithoutAPhoneOffersNoRingtone() throws Exception {
        TelephonyManager phone = (TelephonyManager) on.app.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone on the device, the ringtone item is missing from the context menu while
        // sharing is still offered.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(on.contextMenu(ASSET, RINGTONE));
        assertTrue(on.contextMenu(ASSET, SHARE));
    }

    @Test
    public void aRefusedPermissionSetsNothing() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        on.contextMenu(ASSET, ALARM);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(on.screen).getLastRequestedPermission().requestedPermissions[0]);
        // -1 is PackageManager.PERMISSION_DENIED, so the refused storage permission for the alarm
        // request leaves the default alarm unset.
        on.screen.onRequestPermissionsResult(ALARM, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {-1});
        on.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(on.app, RingtoneManager.TYPE_ALARM));
    }
}
