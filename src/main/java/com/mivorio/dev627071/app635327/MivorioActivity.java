package com.mivorio.dev627071.app635327;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's content, its toolbar, and Up navigation to a parent
 * screen that this app has.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Finds the parent screen that Up leads to: the first of the screen's parent class names that
     * this app declares.
     */
    public static class NavigationHelper {

        /**
         * Whether Up can lead from the screen, drawn in the given look, to a parent. Every look
         * shares the same parents here.
         */
        public boolean canNavigateToParent(Activity activity, String look) {
            return parentOf(activity) != null;
        }

        static ComponentName parentOf(Activity activity) {
            if (activity instanceof MivorioActivity) {
                for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                    ComponentName parent = new ComponentName(activity, name);
                    try {
                        activity.getPackageManager().getActivityInfo(parent, 0);
                        return parent;
                    } catch (PackageManager.NameNotFoundException e) {
                        // not part of this app
                    }
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Once the screen has built its views, the toolbar takes the theme's primary colour. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            int toolbarColor = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
            findViewById(R.id.toolbar).setBackgroundColor(toolbarColor);
            onToolbarSwatchReady(toolbarColor, -1);
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called once the toolbar's colours are known: its background and the colour to draw on it,
     * -1 for none (the toolbar theme's own).
     */
    protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor) {
    }

    /** Shows the menu the screen has filled, unless it is empty. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean empty) {
        return super.onCreateOptionsMenu(menu) && !empty;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ComponentName parent = NavigationHelper.parentOf(this);
        if (item.getItemId() == android.R.id.home && parent != null) {
            startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Whether the screen colours the window itself. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The kind of screen, as analytics names it. */
    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /** Whether the screen shows one item in detail. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    /** The class names of the screens Up may lead to, first found first. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }
}
