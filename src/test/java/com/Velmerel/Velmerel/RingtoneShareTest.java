/*
 * Runs one test per launcher screen that drives the context menu of a screen opened through
 * Screens and a shared Host. It first picks the ringtone entry on the first row and answers the
 * permission request with a denial. Then it grants the storage permission and sets the ringtone,
 * notification and alarm sound in turn. Last, it shares the row titled "Remote Sample" and checks
 * the text of the started send intent. The denial has to come before the grant, or the refused
 * path would never be reached.
 */
package com.Velmerel.Velmerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import java.util.Collection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Set a track as ringtone, notification and alarm sound (not without permission); share a track. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneShareTest {
    /**
     * Each Object[] from Screens.all() holds one screen name, which JUnit passes to the
     * constructor and also uses as the test's display name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Screens.all();
    }

    private final String screen;

    public RingtoneShareTest(String screen) {
        this.screen = screen;
    }

    @Test
    public void setsSoundsWithPermissionAndShares() {
        Host host = new Host();
        Activity activity = Screens.open(host, screen).get();
        ShadowActivity shadow = shadowOf(activity);

        // storage permission refused: nothing is set
        Screens.choose(activity, 0, R.string.audio_context_menu_ringtone);
        // The ringtone choice is what asks for the permission, so the last request carries its
        // code and permissions, and they are passed back with a denial to the activity's own
        // result handler.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // The Host is pumped so that any work queued by the refused result runs before the
        // assertion.
        host.pump();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        // The grant is made on the application's shadow, so later permission checks by the
        // activity pass for the whole loop.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] menus = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // menus and types are paired by index: at i = 1 the notification entry is chosen and the
        // wait is on TYPE_NOTIFICATION.
        for (int i = 0; i < menus.length; i++) {
            int type = types[i];
            Screens.choose(activity, 0, menus[i]);
            host.until("sound type " + type + " is set",
                    () -> RingtoneManager.getActualDefaultRingtoneUri(activity, type) != null);
        }

        // indexOf gives -1 when no shown row has this title, and then choose cannot find a row to
        // long-press.
        int remote = Screens.titles(activity).indexOf("Remote Sample");
        Screens.choose(activity, remote, R.string.audio_context_menu_share);
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The text itself is the assertion message, so a failure shows what was actually shared.
        assertTrue(text, text.startsWith("Listening to Remote Sample"));
        // Port 8765 is the default port of StationServer.main.
        assertTrue(text, text.contains("http://localhost:8765/tracks/remote1.mp3"));
    }
}
