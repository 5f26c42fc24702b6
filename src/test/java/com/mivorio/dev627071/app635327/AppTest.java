package com.mivorio.dev627071.app635327;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void theManifestStartsMivorioApplication() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
    }

    @Test
    public void preferencesFragmentShowsInAnActivity() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MivorioPreferencesFragment fragment = new MivorioPreferencesFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.isResumed());
        assertTrue(fragment.getListView().isShown());
    }

    @Test
    public void glideModulePrefersFullQualityBitmaps() {
        f_2 options = new f_2();
        new GlideConfiguration().a(options);
        assertSame(DecodeFormat.PREFER_ARGB_8888, options.g);
    }
}
