package es.lannerio.tictactiquet;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import es.lannerio.tictactiquet.models.Event;

import com.android.volley.NetworkDispatcher;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ticketing.ApiServer;

/**
 * Starts the API stand-in where BuildConfig.BASE_URL points (set by the build), on a device with a
 * camera, with no event open yet.
 */
public abstract class ApiTest {

    protected final Application app = RuntimeEnvironment.getApplication();
    private ApiServer api;

    @Before
    public void startApi() throws Exception {
        api = new ApiServer(URI.create(BuildConfig.BASE_URL).getPort());
        DataManager.getInstance().setCurrentEvent(null);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Material's SnackbarManager outlives each test and holds a waiting snackbar only weakly,
        // so one left showing by an earlier test would make the next wait, where a garbage
        // collection can drop it.
        Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + 10_000_000_000L; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.nanoTime() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Types the code on the launcher, taps btnAdd, and returns the screen it opens. */
    protected Intent openEvent(String code) throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        EventEntryActivity entry = Robolectric.buildActivity(EventEntryActivity.class).setup().get();
        Event before = DataManager.getInstance().getCurrentEvent();
        ((EditText) entry.findViewById(R.id.editTextCode)).setText(code);
        entry.findViewById(R.id.btnAdd).performClick();
        await(() -> DataManager.getInstance().getCurrentEvent() != before);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
        return shadowOf(entry).getNextStartedActivity();
    }

    /** Counts the live network threads of all Volley request queues. */
    protected static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static int color(Activity activity, int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    protected static String snackbarText(Activity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
