/*
 * Provides test helpers that reach the app's screens through the launcher and read back what they
 * show under Robolectric. all() and expandable() give the parameterized tests the screen names
 * taken from MainActivity.SCREENS. open() clicks a launcher row, starts the activity that this
 * click asks for, and waits until rows appear. list() lays the RecyclerView out at a fixed size so
 * that titles() and choose() find child rows, and array() reads a screen's track resources by
 * name.
 */
package com.Velmerel.Velmerel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import com.android.internal.view.menu.ContextMenuBuilder;
import android.widget.TextView;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Opens screens the way a user does, from the launcher, and reads what they show. */
final class Screens {
    /** Every screen the launcher lists (or those named by -Dscreens=...). */
    static Collection<Object[]> all() {
        List<Object[]> screens = new ArrayList<>();
        // The empty default means no filter, and -Dscreens=a,b keeps only the screens named a and
        // b.
        String only = System.getProperty("screens", "");
        for (String s : MainActivity.SCREENS) {
            // Names are matched exactly, so a space after a comma keeps that name from matching.
            if (only.isEmpty() || Arrays.asList(only.split(",")).contains(s)) {
                screens.add(new Object[] {s});
            }
        }
        return screens;
    }

    /** The screens whose track list names a remote list for their PlaylistManager to expand. */
    static Collection<Object[]> expandable() {
        List<Object[]> screens = new ArrayList<>();
        try {
            // The resource is read as source text, with the path taken relative to the working
            // directory, so the tests must run from the module folder.
            String tracks = new String(Files.readAllBytes(Paths.get("src/main/res/values/tracks.xml")), "UTF-8");
            for (Object[] s : all()) {
                // Takes the text between the opening tag of the screen's _track_types array and
                // its closing tag; a screen without that array makes [1] throw
                // ArrayIndexOutOfBoundsException.
                String types = tracks.split("name=\"" + s[0] + "_track_types\">")[1].split("</string-array>")[0];
                if (types.contains("<item>playlist</item>")) {
                    screens.add(s);
                }
            }
        } catch (IOException e) {
            // The IOException is turned into an AssertionError, so the parameters method declares
            // no checked exception and the test run fails.
            throw new AssertionError(e);
        }
        return screens;
    }

    /** Taps the screen's entry in the launcher and starts the activity that it opens. */
    static ActivityController<? extends Activity> open(Host host, String screen) {
        // Each call builds a fresh launcher, so earlier opens leave nothing behind in it.
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = launcher.get().getListView();
        // The row position is the index in SCREENS, which works only while the launcher lists
        // SCREENS in the same order.
        int position = Arrays.asList(MainActivity.SCREENS).indexOf(screen);
        list.performItemClick(null, position, position);
        // The intent that the click started names the screen's activity class, which is loaded by
        // name so that any Activity subclass can be returned.
        Intent started = shadowOf(launcher.get()).getNextStartedActivity();
        try {
            Class<? extends Activity> c = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            // The activity is built with the started intent, so it receives the intent's extras as
            // it would on a device.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, started).setup();
            // The wait ends once at least one title shows, and then the controller is handed to
            // the caller.
            host.until(screen + " lists its tracks", () -> !titles(controller.get()).isEmpty());
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static RecyclerView list(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The fixed 480 by 2000 measure and layout make the RecyclerView create its child rows;
        // rows that do not fit in 2000 pixels are never children and so stay unseen by titles and
        // choose.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        return recycler;
    }

    /** The titles in the rows on screen. */
    static List<String> titles(Activity activity) {
        RecyclerView recycler = list(activity);
        List<String> titles = new ArrayList<>();
        // Child index i is the i-th row laid out, which is what the row argument of choose also
        // counts.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** Long-presses a row and picks the context menu entry with the given title, as a user does. */
    static void choose(Activity activity, int row, int titleRes) {
        // The row fills this menu through createContextMenu, as a long-press would, and the first
        // entry whose title matches is passed straight to onContextItemSelected.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list(activity).getChildAt(row).createContextMenu(menu);
        String title = activity.getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals is used because menu titles are CharSequences and need not be Strings.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu entry " + title + " on row " + row);
    }

    static String[] array(Activity activity, String screen, String name) {
        // For screen "X" and name "titles" this looks up the array X_track_titles; a missing array
        // gives id 0, and getStringArray(0) throws.
        int id = activity.getResources().getIdentifier(screen + "_track_" + name, "array", activity.getPackageName());
        return activity.getResources().getStringArray(id);
    }
}
