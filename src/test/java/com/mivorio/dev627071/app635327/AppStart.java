/*
 * Boots the application under Robolectric and then, if the manifest or the activity property
 * yields one, starts a single activity and records what it shows. The activity is set up while a
 * LocalServer listens and a Device holds the player and cache services. Device.run then works
 * through the service intents the startup queued, and the server closes. After that the decor view
 * is drawn into a bitmap saved as target/AppStart.png, and a recursive walk prints the texts in
 * every visible view.
 */
package com.mivorio.dev627071.app635327;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app the way the launcher does: `mvn -q test -Dtest=AppStart [-Dactivity=Class]`.
 * Boots the application, then the manifest's first launcher activity (or the one named), with the
 * device's services (Device) and the tracks' web server (LocalServer), writes a picture of its
 * window to target/AppStart.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // An empty property means the launcher activity. A name without a dot is taken as a class
        // in the app's package, so -Dactivity=Foo becomes the package name plus ".Foo". A fully
        // qualified name is used as given.
        String name = System.getProperty("activity", "");
        if (name.isEmpty()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
            // With no launcher entry the run ends after the application boot and reports success.
            if (found.isEmpty()) {
                System.out.println("The manifest has no launcher activity yet: the application alone was started.");
                return;
            }
            name = found.get(0).activityInfo.name;
        } else if (!name.contains(".")) {
            name = app.getPackageName() + "." + name;
        }
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        Activity activity;
        // The server and services are live during setup and device.run, so requests made by the
        // activity's startup or by the services it starts are answered. The server is closed
        // before the drawing starts.
        try (LocalServer server = new LocalServer()) {
            Device device = new Device(app);
            activity = Robolectric.buildActivity(type).setup().get();
            device.run();
        }
        System.out.println("Activity: " + name);

        View window = activity.getWindow().getDecorView();
        // A window that has not been laid out can measure 0 wide or high, and createBitmap rejects
        // a zero size, so each side is at least 1 pixel.
        Bitmap picture = Bitmap.createBitmap(Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File png = new File("target/AppStart.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window picture: " + png.getAbsolutePath());
        printTexts(window);
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with its whole subtree. A TextView with empty
        // text prints nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
