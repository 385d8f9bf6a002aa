/*
 * Drives the event entry screen against the API server that ApiTest starts for each test. The
 * tests cover the launcher intent and version label, a known code opening ScannerActivity with the
 * event stored in DataManager, and the camera permission and the manufacturer choosing between
 * ScannerActivity and ZebraActivity. They also cover blank and unknown codes, which end in a
 * snackbar with the button shown again.
 */
package es.lannerio.tictactiquet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EventEntryActivityTest extends ApiTest {

    @Test
    public void launcherStartsWithItsVersion() {
        // The manifest must make EventEntryActivity the launcher, and Robolectric must build the
        // app as CustomApplication.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(EventEntryActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(app instanceof CustomApplication);

        EventEntryActivity entry = Robolectric.buildActivity(EventEntryActivity.class, launch).setup().get();
        // The label joins the version name with the version code in parentheses, so this expected
        // text has to follow whatever the build sets.
        assertEquals("2.3.15 (32)", ((TextView) entry.findViewById(R.id.txtVersion)).getText().toString());
    }

    @Test
    public void knownCodeOpensTheScannerWithTheEvent() throws Exception {
        // openEvent grants the camera permission before the click, so the click leads straight to
        // the scanner.
        Intent scanner = openEvent("FEST");

        assertEquals(ScannerActivity.class.getName(), scanner.getComponent().getClassName());
        assertEquals("FEST", scanner.getStringExtra("Codi"));
        assertEquals("Festa Major", DataManager.getInstance().getCurrentEvent().getName());
        // Three codes match the FEST tickets that the event-code call lists from the server's
        // seeded state.
        assertEquals(3, DataManager.getInstance().getCurrentEvent().getQrList().size());
    }

    @Test
    public void cameraPermissionAndZebraDevicesPickTheScanner() throws Exception {
        EventEntryActivity entry = Robolectric.buildActivity(EventEntryActivity.class).setup().get();
        // No permission is granted yet, so the click must end in a permission request rather than
        // a scanner.
        submit(entry, "EXPO");
        await(() -> shadowOf(entry).getLastRequestedPermission() != null);
        // Robolectric records the request as a started activity, and taking it off the queue here
        // lets the next getNextStartedActivity see the scanner.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(entry).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Delivers the grant the way the system dialog would, reusing the request code the
        // activity asked with.
        entry.onRequestPermissionsResult(shadowOf(entry).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(ScannerActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        // The button must be visible again once the scanner has opened, so another code can be
        // entered later.
        assertEquals(View.VISIBLE, entry.findViewById(R.id.btnAdd).getVisibility());

        // With the manufacturer set and the permission still granted from above, the same code
        // must open ZebraActivity instead.
        ShadowBuild.setManufacturer("Zebra Technologies");
        EventEntryActivity zebra = Robolectric.buildActivity(EventEntryActivity.class).setup().get();
        submit(zebra, "EXPO");
        // Uses peek so the intent stays queued for the getNextStartedActivity that follows.
        await(() -> shadowOf(zebra).peekNextStartedActivity() != null);
        Intent next = shadowOf(zebra).getNextStartedActivity();
        assertEquals(ZebraActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("EXPO", next.getStringExtra("Codi"));
    }

    @Test
    public void blankAndUnknownCodesShowWhyAndGiveTheButtonBack() throws Exception {
        EventEntryActivity entry = Robolectric.buildActivity(EventEntryActivity.class).setup().get();
        // A code of spaces only must be refused with no_code, and the progress bar must not stay
        // visible.
        submit(entry, "   ");
        await(() -> snackbarText(entry) != null);
        assertEquals(app.getString(R.string.no_code), snackbarText(entry));
        assertEquals(View.INVISIBLE, entry.findViewById(R.id.progressBar).getVisibility());
        // The first snackbar times out, so the next one shows at once and does not wait (see ApiTest).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        EventEntryActivity unknown = Robolectric.buildActivity(EventEntryActivity.class).setup().get();
        submit(unknown, "NOPE");
        // Straight after the click the button is hidden while the lookup runs. The server answers
        // an unknown event with a 404, which must bring no_ticket and the button back.
        assertEquals(View.INVISIBLE, unknown.findViewById(R.id.btnAdd).getVisibility());
        await(() -> snackbarText(unknown) != null);
        assertEquals(app.getString(R.string.no_ticket), snackbarText(unknown));
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.btnAdd).getVisibility());
        // The failed lookup leaves the event that ApiTest reset to null in place.
        assertNull(DataManager.getInstance().getCurrentEvent());
    }

    /**
     * Unlike openEvent, submit grants no permission and does not wait, so each test decides what
     * to await.
     */
    private static void submit(EventEntryActivity entry, String code) {
        ((EditText) entry.findViewById(R.id.editTextCode)).setText(code);
        entry.findViewById(R.id.btnAdd).performClick();
    }
}
