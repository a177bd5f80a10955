/*
 * Shows one list row per entry of SCREENS, labelled with the string resource named after the entry
 * plus "_activity_title". Tapping a row starts the activity class of that name within the app's
 * package.
 */
package com.Velmerel.Velmerel;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Launcher: lists the screens by title and opens the one tapped.
 */
public class MainActivity extends ListActivity {

    static final String[] SCREENS = {
        "Audio243295", "Audio243299", "Audio243300", "Audio243305", "Audio243306", "Audio243308",
        "Audio243309", "Audio243385", "Audio243386", "Audio243388", "Audio243390", "Audio243391",
        "Audio243393", "Audio243396", "Audio243397", "Audio243403", "Audio243414", "Audio243421",
        "Audio243431", "Audio243439", "Audio243832", "Audio243833", "Audio243835", "Audio243837",
        "Audio243839", "Audio243841", "Audio243842", "Audio243843", "Audio243845"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[SCREENS.length];
        for (int i = 0; i < SCREENS.length; i++) {
            // getIdentifier returns 0 for a missing resource and getString(0) then throws, so
            // every entry needs its title string.
            titles[i] = getString(getResources().getIdentifier(SCREENS[i] + "_activity_title", "string", getPackageName()));
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // position indexes SCREENS directly because titles were built in the same order, so row 0
        // opens getPackageName() + ".Audio243295".
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
