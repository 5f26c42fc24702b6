package com.mivorio.dev627071.app635327;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A screen started from its launcher entry on a device (Device) with the tracks' web server, and
 * what a listener does on it: tap rows, press buttons, pick menu and context menu items.
 */
final class ScreenHarness<T extends Activity> implements AutoCloseable {
    /** The launcher's audio screens, by name. */
    static final List<Object[]> SCREENS = List.of(new Object[] {"Audio164310", Audio164310.class},
            new Object[] {"Audio164311", Audio164311.class}, new Object[] {"Audio164312", Audio164312.class},
            new Object[] {"Audio164313", Audio164313.class},
            new Object[] {"Audio164314", Audio164314.class});

    final Application app = RuntimeEnvironment.getApplication();
    /** The screen's name, which its resources begin with (Audio164311's for Audio164312, its second name). */
    final String name;
    final LocalServer server;
    final Device device;
    final ActivityController<T> controller;
    T screen;

    ScreenHarness(Class<T> type) throws Exception {
        this(type, true);
    }

    /** online: whether the tracks' web server answers. */
    ScreenHarness(Class<T> type, boolean online) throws Exception {
        // each track plays for five seconds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
        name = (type == Audio164312.class ? Audio164311.class : type).getSimpleName();
        server = online ? new LocalServer() : null;
        device = new Device(app);
        controller = Robolectric.buildActivity(type, launcherEntry(type)).setup();
        screen = controller.get();
        run();
    }

    /** The intent of the screen's launcher entry. */
    static Intent launcherEntry(Class<? extends Activity> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent entry = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(type.getName())) {
                entry = new Intent(launcher).setClassName(app, info.activityInfo.name);
            }
        }
        assertTrue(type.getSimpleName() + " is a launcher entry", entry != null);
        return entry;
    }

    /** The screen's track array: files, titles, descriptions or types. */
    String[] array(String part) {
        return app.getResources().getStringArray(
                app.getResources().getIdentifier(name + "_track_" + part, "array", app.getPackageName()));
    }

    boolean expandable() {
        return Arrays.asList(array("types")).contains("playlist");
    }

    /** The screen is made anew, as on a turn of the device. */
    void recreate() throws Exception {
        screen = controller.recreate().get();
        run();
    }

    /** Runs what the app started and lets the main thread catch up. */
    void run() throws Exception {
        device.run();
        idle(50);
    }

    void idle(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.setItemAnimator(null);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    List<String> rows() {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return rows;
    }

    View row(int position) {
        RecyclerView list = list();
        RecyclerView.ViewHolder holder = list.getAdapter() == null ? null : list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    void tap(int position) throws Exception {
        row(position).performClick();
        run();
    }

    void press(int id) throws Exception {
        screen.findViewById(id).performClick();
        run();
    }

    void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        run();
    }

    /** The item of the given group in a row's context menu, or null. */
    MenuItem contextItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        View row = row(position);
        if (row != null) {
            row.createContextMenu(menu);
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getGroupId() == group) {
                    return menu.getItem(i);
                }
            }
        }
        return null;
    }

    /** Long-presses a row and picks the item of the given group from its context menu. */
    boolean contextMenu(int position, int group) throws Exception {
        MenuItem item = contextItem(position, group);
        if (item != null) {
            screen.onContextItemSelected(item);
            run();
        }
        return item != null;
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Override
    public void close() {
        if (server != null) {
            server.close();
        }
        ShadowMediaPlayer.resetStaticState();
    }
}
