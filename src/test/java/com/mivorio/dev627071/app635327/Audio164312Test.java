package com.mivorio.dev627071.app635327;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Audio164312, started by intent, is Audio164311's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio164312Test {

    @Test
    public void itShowsAndPlaysTheDrumList() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Audio164312.class);
        try (ScreenHarness<Audio164312> on = new ScreenHarness<>(Audio164312.class, true, intent)) {
            assertEquals(List.of("Drum", "Whistle", "Drum (download)", "Drum Radio"), on.rows());
            on.tap(1);
            assertTrue(on.device.audioService.isPlaying());
            assertEquals("Whistle", on.text(R.id.track_title));
        }
    }
}
