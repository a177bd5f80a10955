/*
 * Tests the track info dialog on every screen, reading its fields from the latest AlertDialog that
 * Robolectric recorded. The first test checks the tags of the first row and then the station
 * status of the "Live Station" row. The second test holds AsyncTask's serial executor with a latch
 * so the lookup is still pending when the activity is recreated. It then calls onCreateDialog and
 * onPrepareDialog for dialog 3 by reflection and waits for tags in a dialog owned by the new
 * activity.
 */
package com.Velmerel.Velmerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.os.AsyncTask;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Track info: the tags of an asset track (also after a rotation), the station status of a live stream. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Screens.all();
    }

    private final String screen;

    public TrackInfoTest(String screen) {
        this.screen = screen;
    }

    @Test
    public void showsTagsAndStationStatus() {
        Host host = new Host();
        Activity activity = Screens.open(host, screen).get();

        Screens.choose(activity, 0, R.string.audio_context_menu_track_info);
        // The wait is on the artist because the tags arrive only after the lookup has finished;
        // album and year are read once the artist shows.
        host.until("the tags show", () -> "Velmerel Sound Lab".equals(text(R.id.artist_text)));
        assertEquals("Placeholder Tones", text(R.id.album_text));
        assertEquals("2024", text(R.id.year_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it creates it; Android does on every show
        activity.removeDialog(2);

        int stream = Screens.titles(activity).indexOf("Live Station");
        Screens.choose(activity, stream, R.string.audio_context_menu_track_info);
        // text returns null while no matching dialog is showing, hence the null check before
        // contains.
        host.until("the station status shows", () -> text(R.id.shoutcast_text) != null && text(R.id.shoutcast_text).contains("online"));
        assertTrue(text(R.id.shoutcast_text).contains("Bitrate: 64 kbps"));
    }

    @Test
    public void restartsTheLookupAfterARotation() throws Exception {
        Host host = new Host();
        ActivityController<? extends Activity> controller = Screens.open(host, screen);
        // the lookup waits behind this task, so the rotation comes while it is pending
        CountDownLatch rotated = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so this blocked task holds back whatever is
        // queued after it until the latch opens.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                rotated.await();
            } catch (InterruptedException e) {
                // The interrupt flag is restored, because catching InterruptedException clears it.
                Thread.currentThread().interrupt();
            }
        });
        try {
            Screens.choose(controller.get(), 0, R.string.audio_context_menu_track_info);
            controller.recreate();
        } finally {
            // The latch is released in finally so the executor is freed even if choose or recreate
            // throws; otherwise later tasks would stay blocked.
            rotated.countDown();
        }
        // Android restores the managed progress dialog (3), which restarts the lookup; Robolectric keeps none
        Activity activity = controller.get();
        // Both methods are protected on Activity, so setAccessible is needed, and invoke still
        // dispatches to the screen's own overrides.
        Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class);
        Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class);
        create.setAccessible(true);
        prepare.setAccessible(true);
        // The dialog is created first and then prepared, the order Android uses when it restores a
        // managed dialog.
        prepare.invoke(activity, 3, create.invoke(activity, 3));
        // The owner check makes sure the tags show in the recreated activity's dialog and not in
        // one left over from before the rotation.
        host.until("the tags show", () -> ShadowDialog.getLatestDialog().getOwnerActivity() == activity
                && "Velmerel Sound Lab".equals(text(R.id.artist_text)));
    }

    /**
     * Returns null when the latest dialog is no AlertDialog, is not showing or lacks the view, so
     * callers can poll it safely before anything appears.
     */
    private static String text(int id) {
        Dialog latest = ShadowDialog.getLatestDialog();
        AlertDialog dialog = latest instanceof AlertDialog ? (AlertDialog) latest : null;
        TextView view = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }
}
