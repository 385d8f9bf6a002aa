/*
 * Checks which Timber logs turn into Crashlytics reports: an info log must be reported with its
 * message, priority and tag, and a debug log must not be reported at all.
 */
package es.lannerio.tictactiquet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class CustomApplicationTest {

    @Test
    public void infoLogsBecomeReportsWithTheirKeysAndDebugLogsDoNot() {
        Timber.tag("Scanner").i("camera ready");
        Timber.tag("Scanner").d("frame decoded");

        // The reports are read back from ShadowLog under the FirebaseCrashlytics tag; priority 4
        // is Android's Log.INFO, and the report must carry a throwable whose message is the log
        // text.
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").stream().anyMatch(report ->
                report.msg.contains("message=camera ready") && report.msg.contains("priority=4")
                        && report.msg.contains("tag=Scanner") && "camera ready".equals(report.throwable.getMessage())));
        // Any report containing the debug text fails the test.
        assertFalse(ShadowLog.getLogsForTag("FirebaseCrashlytics").stream().anyMatch(report ->
                report.msg.contains("frame decoded")));
    }
}
