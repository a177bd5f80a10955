/*
 * Runs the player screen flow on every screen. Tapping the first row plays it through the shared
 * AudioService, then the pause, play, next and prev buttons each change the service's state,
 * checked through Host.until. It ends by setting repeat and shuffle from the options menu,
 * recreating the screen and reading the checked state back from the prepared menu.
 */
package com.Velmerel.Velmerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import java.util.Collection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Tap a track: it plays through AudioService; the controls pause, resume, skip and go back. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Screens.all();
    }

    private final String screen;

    public PlaybackTest(String screen) {
        this.screen = screen;
    }

    @Test
    public void playsPausesSkipsAndKeepsModes() {
        Host host = new Host();
        ActivityController<? extends Activity> controller = Screens.open(host, screen);
        Activity activity = controller.get();
        String first = Screens.titles(activity).get(0);

        // The first list child is the track whose title was read above.
        Screens.list(activity).getChildAt(0).performClick();
        host.until("the first track plays", () -> host.audio.isPlaying());
        assertEquals(first, host.audio.getCurrentItem().title);
        host.until("the title shows", () -> first.equals(text(activity, R.id.track_title)));
        assertEquals(View.VISIBLE, Screens.list(activity).getChildAt(0).findViewById(R.id.playing).getVisibility());
        // The 3000 ms duration from Host's media info provider formats as "0:03".
        assertEquals("0:03", text(activity, R.id.time_total));

        activity.findViewById(R.id.pause).performClick();
        host.until("paused", () -> host.audio.isPaused());
        activity.findViewById(R.id.play).performClick();
        host.until("resumed", () -> host.audio.isPlaying());

        activity.findViewById(R.id.next).performClick();
        host.until("the next track plays", () -> host.audio.getPlaylist().getCurrentIndex() == 1 && host.audio.isPlaying());
        activity.findViewById(R.id.prev).performClick();
        // After prev, only the index is awaited, not playback.
        host.until("back to the first track", () -> host.audio.getPlaylist().getCurrentIndex() == 0);

        // modes chosen in the menu are kept across a restart of the screen
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        // Only the repeat mode is awaited here; shuffle is checked after the restart, through the
        // menu.
        host.until("modes reach the service", () -> host.audio.getRepeatMode() == Playlist.RepeatMode.ALL_TRACKS);
        controller.pause().stop().destroy();
        Activity again = Screens.open(host, screen).get();
        Menu menu = shadowOf(again).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so the checked states reflect the restored modes.
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    /**
     * Returns null when the view is missing, so a condition like first.equals(text) stays false
     * instead of throwing.
     */
    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }
}
