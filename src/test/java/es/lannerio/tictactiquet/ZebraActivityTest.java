/*
 * Checks ZebraActivity, which receives codes as DataWedge broadcasts. On setup it must send
 * profile creation, configuration and notification registration to the DATAWEDGE action. Scans
 * arrive on the app's own action with the data_string extra, and go through the same API calls as
 * the camera scanner. Pausing the activity must send the unregistration.
 */
package es.lannerio.tictactiquet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ZebraActivityTest extends ApiTest {

    private static final String DATAWEDGE = "com.symbol.datawedge.api.ACTION";

    @Test
    public void dataWedgeScansReachTheApiAndThePauseUnregisters() throws Exception {
        // The manufacturer is set before the activity is built, as on a device of that make.
        ShadowBuild.setManufacturer("Zebra Technologies");
        ActivityController<ZebraActivity> controller = Robolectric.buildActivity(ZebraActivity.class, openEvent("FEST")).setup();
        ZebraActivity zebra = controller.get();
        assertEquals("Festa Major", zebra.getTitle().toString());
        assertTrue(sentToDataWedge("com.symbol.datawedge.api.CREATE_PROFILE"));
        assertTrue(sentToDataWedge("com.symbol.datawedge.api.SET_CONFIG"));
        assertTrue(sentToDataWedge("com.symbol.datawedge.api.REGISTER_FOR_NOTIFICATION"));
        // The thread count taken before scanning lets the end check that the broadcast scans left
        // no extra Volley network threads.
        long threads = volleyThreads();

        scan("F-001");
        // Here the name line carries a "Name: " prefix, and the await covers the round trip to the
        // server.
        await(() -> text(zebra, R.id.txtUserName).equals("Name: Anna Puig"));
        assertEquals(app.getColor(R.color.correct), color(zebra, R.id.linearEnrollment));
        assertEquals("Used: 1 / Pending: 2", text(zebra, R.id.txtValidated));

        // The repeat must be answered as used, so txtUsedCode is awaited until visible and must
        // hold the use date.
        scan("F-001");
        await(() -> zebra.findViewById(R.id.txtUsedCode).getVisibility() == View.VISIBLE);
        assertTrue(text(zebra, R.id.txtUsedCode).startsWith("Code used: "));
        assertEquals(app.getColor(R.color.incorrect), color(zebra, R.id.linearEnrollment));

        // E-001 is not a FEST ticket, so the server's error message must reach a snackbar.
        scan("E-001");
        await(() -> snackbarText(zebra) != null);
        assertEquals("This ticket is not for Festa Major", snackbarText(zebra));
        assertEquals(threads, volleyThreads());

        controller.pause();
        // Pausing must unregister, so scans stop reaching a paused screen.
        assertTrue(sentToDataWedge("com.symbol.datawedge.api.UNREGISTER_FOR_NOTIFICATION"));
    }

    private void scan(String qr) {
        // The broadcast carries the code the way DataWedge would deliver it to the app's action.
        app.sendBroadcast(new Intent("es.lannerio.tictactiquet.ACTION").putExtra("com.symbol.datawedge.data_string", qr));
    }

    private boolean sentToDataWedge(String extra) {
        // Searches every broadcast the app has sent for one to the DATAWEDGE action that carries
        // the given extra key.
        return shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> DATAWEDGE.equals(intent.getAction()) && intent.hasExtra(extra));
    }
}
