/*
 * Exercises ScannerActivity against the API server that ApiTest starts for each test, so check-ins
 * from one test never leak into the next. Scans go through the same path the reader uses: a tap on
 * the preview, then onQRCodeRead, and scanAndWait waits for txtContinue to show the answer. The
 * tests cover the holder and counts after a check-in, the cached repeat and error messages, and
 * check-out mode. They also cover a start without DataManager's event, offline validation against
 * the downloaded list kept in SharedPreferences, and the related-items list.
 */
package es.lannerio.tictactiquet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.QueuedWork;
import android.content.Intent;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest extends ApiTest {

    @Test
    public void checkInShowsTheHolderThenTheCodeAsUsedAndThePollRefreshesTheCounts() throws Exception {
        ScannerActivity scanner = open("FEST");
        assertEquals("Festa Major", scanner.getTitle().toString());
        // The thread count taken before any scan lets the end assert that scans and polls left no
        // extra Volley network threads.
        long threads = volleyThreads();

        scanAndWait(scanner, "F-001");
        assertEquals("Anna Puig", text(scanner, R.id.txtUserName));
        // For a ticket not yet used, txtUsedCode shows the enrollment's name rather than a use
        // date.
        assertEquals("General", text(scanner, R.id.txtUsedCode));
        assertEquals(color(R.color.correct), color(scanner, R.id.linearEnrollment));
        // The counts come from the validation in the check-in answer: one of FEST's three tickets
        // is now used.
        assertEquals("Used: 1 / Pending: 2", text(scanner, R.id.txtValidated));

        // With F-003 scanned in between, the repeat of F-001 is answered by the server as already
        // used, so the panel turns red and shows the use date as dd/MM/yyyy HH:mm.
        scanAndWait(scanner, "F-003");
        scanAndWait(scanner, "F-001");
        assertEquals(color(R.color.incorrect), color(scanner, R.id.linearEnrollment));
        assertTrue(text(scanner, R.id.txtUsedCode).matches("Code used: \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));

        // Another device checks a ticket in; the next poll brings the new counts.
        new URL(BuildConfig.BASE_URL + "event-check/FEST/F-002").openStream().close();
        // Advancing the main looper clock by one poll interval makes the scheduled poll run, and
        // the await then lets its request finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ScannerActivity.DELAY_MILLIS));
        // Three used counts F-001, F-003 and F-002, which only the direct URL call checked in.
        await(() -> text(scanner, R.id.txtValidated).equals("Used: 3 / Pending: 0"));
        // Polling and scanning must end with the same number of network threads as before the
        // first scan.
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void aRepeatWithinFiveSecondsIsCachedAndAnErrorAnswerShowsItsMessage() throws Exception {
        ScannerActivity scanner = open("FEST");
        scanAndWait(scanner, "F-001");

        // The API now holds F-001 as used: only the cached answer is still green.
        scan(scanner, "F-001");
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.txtContinue).getVisibility());
        assertEquals(color(R.color.correct), color(scanner, R.id.linearEnrollment));

        // E-001 is not among FEST's tickets, so the server answers with error true and its
        // message, which must appear in a snackbar.
        scan(scanner, "E-001");
        await(() -> snackbarText(scanner) != null);
        assertEquals("This ticket is not for Festa Major", snackbarText(scanner));
    }

    @Test
    public void checkOutNeedsTheTicketIn() throws Exception {
        ScannerActivity expo = open("EXPO");
        // For EXPO both mode buttons stay gone, while FEST below shows btnCheckout.
        assertEquals(View.GONE, expo.findViewById(R.id.btnCheckout).getVisibility());
        assertEquals(View.GONE, expo.findViewById(R.id.btnCheckin).getVisibility());

        ScannerActivity scanner = open("FEST");
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.btnCheckout).getVisibility());
        scanAndWait(scanner, "F-001");
        // Switches to check-out mode, so the following scans call event-checkout.
        scanner.findViewById(R.id.btnCheckout).performClick();

        // F-001 was checked in just before, so it can go out and the panel is green.
        scanAndWait(scanner, "F-001");
        assertEquals(color(R.color.correct), color(scanner, R.id.linearEnrollment));
        scanAndWait(scanner, "F-003");
        // F-003 was never checked in, so the server's "not in" error must give red with the
        // error_checkout text.
        assertEquals(color(R.color.incorrect), color(scanner, R.id.linearEnrollment));
        assertEquals(app.getString(R.string.error_checkout), text(scanner, R.id.txtUsedCode));

        // Back in check-in mode the code just checked out is asked for, not taken from the cache.
        scanner.findViewById(R.id.btnCheckin).performClick();
        // Returning to check-in mode, F-003 must go to the server again and come back with its
        // holder's name.
        scanAndWait(scanner, "F-003");
        assertEquals("Marta Soler", text(scanner, R.id.txtUserName));
    }

    @Test
    public void aScannerStartedWithoutItsEventKeepsTheCodeAsTitle() {
        // The activity is built from an intent with only the Codi extra, skipping openEvent, so
        // DataManager holds no event.
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, new Intent().putExtra("Codi", "FEST")).setup().get();
        // The connectivity broadcast makes the activity react to the network state, and the title
        // must still fall back to the code.
        networkChanged();
        assertEquals("FEST", scanner.getTitle().toString());
        assertEquals(View.GONE, scanner.findViewById(R.id.btnCheckout).getVisibility());
    }

    @Test
    public void offlineScansUseTheDownloadedListAndKeepWhatTheyValidated() throws Exception {
        Intent intent = openEvent("FEST");
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, intent).setup().get();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, NetworkUtil reports 0, which puts the scanner offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        networkChanged();
        assertEquals("Festa Major (no connection)", scanner.getTitle().toString());
        // Offline, the counter shows the size of the list downloaded with the event instead of
        // server counts.
        assertEquals("3 tickets downloaded", text(scanner, R.id.txtValidated));

        scan(scanner, "F-001");
        // F-001 is on the downloaded list, so it validates locally as green.
        assertEquals(app.getString(R.string.ticket_validated), text(scanner, R.id.txtUsedCode));
        assertEquals(color(R.color.correct), color(scanner, R.id.linearEnrollment));
        scan(scanner, "X-999");
        // X-999 is not on the list, so it is reported as not found.
        assertEquals(app.getString(R.string.ticket_not_found), text(scanner, R.id.txtUsedCode));

        // A new activity built from the same intent must still know F-001 was validated offline,
        // so those codes outlive the activity.
        ScannerActivity restarted = Robolectric.buildActivity(ScannerActivity.class, intent).setup().get();
        networkChanged();
        scan(restarted, "F-001");
        assertEquals(app.getString(R.string.ticket_already_validated), text(restarted, R.id.txtUsedCode));
        assertEquals(color(R.color.incorrect), color(restarted, R.id.linearEnrollment));
        scan(restarted, "F-002");
        // Flushes pending SharedPreferences apply() writes so the file on disk is complete before
        // it is read.
        QueuedWork.waitToFinish();
        String saved = new String(Files.readAllBytes(new File(app.getDataDir(), "shared_prefs/es.lannerio.tictactiquet:Preferences.xml").toPath()));
        // Both codes validated offline, one from each activity, must be in the saved preferences.
        assertTrue(saved.contains("F-001") && saved.contains("F-002"));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Restoring the network must drop the offline suffix and send scans to the server again.
        networkChanged();
        assertEquals("Festa Major", restarted.getTitle().toString());
        scanAndWait(restarted, "F-003");
        assertEquals("Marta Soler", text(restarted, R.id.txtUserName));
    }

    @Test
    public void aTicketWithRelatedItemsOpensTheirList() throws Exception {
        ScannerActivity scanner = open("FEST");
        scanAndWait(scanner, "F-002");
        // F-002 has related items, so the scan must also start RelatedViewActivity.
        RecyclerView list = related(shadowOf(scanner).getNextStartedActivity());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Joan Vidal", text(list.getChildAt(0), R.id.txtRelatedListName));
        assertEquals("Parking", text(list.getChildAt(0), R.id.txtRelatedListType));
        // The seats line joins area, row and seat with " - ".
        assertEquals("P1 - A - 7", text(list.getChildAt(0), R.id.txtRelatedListSeats));

        // start takes the ticket answer as a JSON string. With every seat part empty, the seats
        // line must be empty rather than bare separators.
        RelatedViewActivity.start(scanner, "{'enrollment':{'user':{'name':'Anna Puig'}},"
                + "'related':[{'name':'Cloakroom','area_name':'','row_name':'','seat_name':''}]}");
        list = related(shadowOf(scanner).getNextStartedActivity());
        assertEquals("Cloakroom", text(list.getChildAt(0), R.id.txtRelatedListType));
        assertEquals("", text(list.getChildAt(0), R.id.txtRelatedListSeats));
    }

    private ScannerActivity open(String code) throws InterruptedException {
        return Robolectric.buildActivity(ScannerActivity.class, openEvent(code)).setup().get();
    }

    private RecyclerView related(Intent intent) {
        assertEquals(RelatedViewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(RelatedViewActivity.class, intent).setup().get().findViewById(R.id.listRelated);
    }

    /** Taps the preview to re-arm the reader, then delivers a decode as QRCodeReaderView does. */
    private static void scan(ScannerActivity scanner, String qr) {
        scanner.findViewById(R.id.qrdecoderview).performClick();
        // An empty points array is enough, because these tests use only the decoded text.
        scanner.onQRCodeRead(qr, new PointF[0]);
    }

    private static void scanAndWait(ScannerActivity scanner, String qr) throws InterruptedException {
        scan(scanner, qr);
        // Waits until txtContinue shows, the sign these tests use for a displayed answer;
        // ApiTest.await fails after ten seconds.
        await(() -> scanner.findViewById(R.id.txtContinue).getVisibility() == View.VISIBLE);
    }

    private void networkChanged() {
        // Robolectric queues the broadcast on the main looper, so idling it runs the receivers
        // before the test continues.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Resolves a colour resource to the int that ColorDrawable.getColor returns, so both can be
     * compared.
     */
    private int color(int id) {
        return app.getColor(id);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
