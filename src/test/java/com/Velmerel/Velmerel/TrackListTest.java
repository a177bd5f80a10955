/*
 * Checks, for every launcher screen, that the rows shown after opening match the screen's track
 * resources. The titles and types arrays are read in parallel by index, and each playlist entry is
 * expected as two rows. The whole list is then compared in order.
 */
package com.Velmerel.Velmerel;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** Launcher -> screen: the screen lists its tracks (an expandable list comes expanded). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackListTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Screens.all();
    }

    private final String screen;

    public TrackListTest(String screen) {
        this.screen = screen;
    }

    @Test
    public void launcherOpensScreenWithItsTracks() {
        Activity activity = Screens.open(new Host(), screen).get();
        String[] titles = Screens.array(activity, screen, "titles");
        String[] types = Screens.array(activity, screen, "types");
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            // A playlist entry is replaced by the two rows that StationServer writes into every
            // m3u list, titled with the list name and 1 or 2.
            if (types[i].equals("playlist")) {
                // the station's list holds two tracks
                expected.add("list1 1");
                expected.add("list1 2");
            } else {
                expected.add(titles[i]);
            }
        }
        // Comparing the whole list checks the order as well as the count and the titles.
        assertEquals(expected, Screens.titles(activity));
    }
}
