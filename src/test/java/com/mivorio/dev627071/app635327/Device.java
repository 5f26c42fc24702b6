package com.mivorio.dev627071.app635327;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.lang.reflect.Method;

/**
 * What a device does for the app and Robolectric does not: runs the services the app starts, and
 * hands the player's binder to the screens that bind it.
 */
final class Device {
    private final Application app;
    final AudioService audioService;
    final AudioCacheService cacheService;

    Device(Application app) {
        this.app = app;
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                new ServiceBinder<>(audioService));
    }

    /** Runs the started services, one intent after another, until none is left. */
    void run() throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class) {
                cacheService.onStartCommand(intent, 0, 1);
            } else {
                IntentService service = (IntentService) Robolectric.buildIntentService(type.asSubclass(IntentService.class))
                        .create().get();
                if (intent.getAction() != null && intent.getAction().endsWith(".CANCEL")) {
                    // a cancel acts at once, on the main thread
                    service.onStartCommand(intent, 0, 1);
                }
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
        }
    }
}
