/*
 * Sends the app's log output to Firebase Crashlytics by planting a Timber tree once, when the
 * process starts. Verbose and debug logs are dropped, and every other log call becomes a non-fatal
 * report carrying its priority, tag and message.
 */
package es.lannerio.tictactiquet;

import android.app.Application;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import timber.log.Timber;

public class CustomApplication  extends Application {

    private static class CrashReportingTree extends Timber.Tree {
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            // Only info, warn, error and assert priorities go further, so Timber debug calls
            // elsewhere reach no report.
            if (priority == Log.VERBOSE || priority == Log.DEBUG) {
                return;
            }
            // Custom keys are overwritten on each call, so a report shows the values of the most
            // recent log that got this far.
            FirebaseCrashlytics.getInstance().setCustomKey("priority", priority);
            FirebaseCrashlytics.getInstance().setCustomKey("tag", tag);
            FirebaseCrashlytics.getInstance().setCustomKey("message", message);

            if ( t == null ) {
                // A log without a throwable is wrapped in a new Exception with the message, so it
                // still appears as a non-fatal report.
                FirebaseCrashlytics.getInstance().recordException( new Exception(message));
            } else {
                FirebaseCrashlytics.getInstance().recordException(t);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Timber.plant( new CrashReportingTree() );
    }
}
