/*
 * Base activity for the playlist screens, which sets each screen up in a fixed order. onCreate
 * sets the layout, then hides the support action bar or shows its Up arrow. onPostCreate then
 * passes the theme's primary colour to onToolbarSwatchReady, unless the screen colours the window
 * itself. Up goes through getParentIntent, which takes the last name from getParentClassNamesArray
 * and returns an intent only if the package manager knows that activity; ParentChecker runs the
 * same test from outside. The hooks are read inside super.onCreate, so they must not depend on
 * state a subclass sets after that call.
 */
package com.Velmerel.Velmerel;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the playlist screens. It sets the content, the toolbar and its colours, and the Up
 * navigation to the parent screen named by getParentClassNamesArray.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached with Up: the nearest (last) class named by
     * its getParentClassNamesArray must be an activity of this app.
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /** The style names the look of the Up control; only "material" is used. */
        public boolean isReachable(Activity activity, String style) {
            // The style argument is never read; the answer is only whether a parent intent
            // resolves, so any activity that is not an AndromoActivity gives false.
            return getParentIntent(activity) != null;
        }
    }

    /** Type of the screen, for analytics. */
    protected abstract String getActivityTypeForAnalytics();

    /** Title (page path) of the screen, for analytics. */
    protected abstract String getActivityTitleForAnalytics();

    /** Whether the screen colours the window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screen's ancestors, the nearest last. */
    public abstract String[] getParentClassNamesArray();

    /** Whether the screen shows one item of a larger collection. */
    protected abstract boolean isDetailActivity();

    /**
     * Read in onCreate to show the Up arrow and again when Up is pressed; true with no resolvable
     * parent still shows the arrow, but no intent is returned.
     */
    protected abstract boolean isParentReachable();

    /**
     * False hides the support action bar, but the Up setting below is still applied to it.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the screen is created, with the toolbar's background colour and -1 for the
     * foreground, which the screen then takes from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /** Sets the layout of the screen. */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkState.init(this);
        // The screens look up their views right after super.onCreate, so the content is set here.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the screen's own onCreate, so its controls exist. The window colours are applied
        // unless the screen handles them itself.
        if (!getHandleCustomWindowColor()) {
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Ends the screens' menu set-up. tabs: whether the screen shows tabs (none of them do). */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tabs) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Up goes to the parent screen. */
    @Override
    public Intent getSupportParentActivityIntent() {
        // Both must hold, the screen allowing Up and the parent class resolving; otherwise null is
        // returned.
        return isParentReachable() ? getParentIntent(this) : null;
    }

    private static Intent getParentIntent(Activity activity) {
        if (!(activity instanceof AndromoActivity)) {
            return null;
        }
        String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
        if (parents == null || parents.length == 0) {
            return null;
        }
        // For {"x.A", "x.B"} the parent is x.B; the class is resolved in this app's package, taken
        // from the activity.
        ComponentName parent = new ComponentName(activity, parents[parents.length - 1]);
        try {
            // Only the lookup's success matters: an unregistered class throws
            // NameNotFoundException and yields null instead of an intent that could not start.
            activity.getPackageManager().getActivityInfo(parent, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return new Intent().setComponent(parent);
    }
}
