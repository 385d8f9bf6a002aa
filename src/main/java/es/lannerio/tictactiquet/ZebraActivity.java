/*
 * Runs a ticket check screen on a scanner device that uses DataWedge. It sets up a DataWedge
 * profile through broadcast intents so that each scanned barcode comes back to this activity as a
 * broadcast. Each scan is sent to the backend's event-check endpoint with the event code mCodi,
 * and the reply drives the enrollment card. Separately, a Handler loop polls the event-code
 * endpoint to refresh the title and the validation bar. The receiver is registered in onResume and
 * removed in onPause, while polling starts in onCreate and ends in onDestroy.
 */
package es.lannerio.tictactiquet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.lannerio.tictactiquet.models.Event;
import es.lannerio.tictactiquet.models.Ticket;
import es.lannerio.tictactiquet.models.Validation;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

import timber.log.Timber;

public class ZebraActivity extends AppCompatActivity {

    /**
     * Anchor view for every snackbar shown by showSnackBar.
     */
    private LinearLayout mCoordinatorLayout = null;

    /**
     * Event code taken from the "Codi" extra set by start(); both the polling URL and the
     * scan-check URL embed it.
     */
    private String mCodi = null;

    private LinearLayout linearEnrollment;
    private TextView txtUserName;
    private TextView txtUsedCode;
    private TextView txtValidated;
    private ImageView imgValidated;
    private RelativeLayout containerValidated;

    /**
     * 60 * 1000 = 60000 ms, so the event is refreshed about once a minute.
     */
    public static final int DELAY_MILLIS = 60 * 1000;

    /**
     * Because this is final and false, neither sendDataWedgeIntentWithExtra overload ever adds the
     * SEND_RESULT extra.
     */
    private final Boolean bRequestSendResult = false;

    /**
     * Created during field initialization, which runs on the main thread, so the posted runnable
     * and its UI updates run on the main thread.
     */
    private final Handler handler = new Handler();
    private RequestQueue requestQueue;
    /**
     * Each run makes one request and schedules the next run only from the response or error
     * callback, so runs never overlap. The gap between requests is the one-minute delay plus the
     * request time.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            String url = BuildConfig.BASE_URL + "event-code/" + mCodi;
            CustomRequest request = new CustomRequest(Request.Method.GET, url, null, response -> {
                // Goes ahead only when checkError reports no flagged error; eventFromJson may
                // still return null, which leaves the screen as it is.
                if (!checkError(response)) {
                    Event event = Event.eventFromJson(response);

                    if (event != null) {
                        setTitle(event.getName());

                        setupValidation(event.getValidation());
                    }
                }

                // Rescheduled even when checkError reported an error, so one bad reply does not
                // stop polling.
                handler.postDelayed(runnable, DELAY_MILLIS);
            }, error -> handler.postDelayed(runnable, DELAY_MILLIS));
            requestQueue.add(request);
        }
    };

    /**
     * Handles failures of scan checks only; a 404 status shows the no_ticket text, and any other
     * failure shows the error's toString.
     */
    private final Response.ErrorListener errorListener = e -> {
        String message = e.toString();
        if (e.networkResponse != null && e.networkResponse.statusCode == 404) {
            message = getString(R.string.no_ticket);
        }

        showSnackBar(message);
    };

    /**
     * Success path for scan checks. The JSON is turned back into a string because setupView parses
     * its own copy.
     */
    private final Response.Listener<JSONObject> qrListener = response -> {
        if (!checkError(response)) {
            setupView(response.toString());
        }
    };


    private static final String EXTRA_EMPTY = "";
    private static final String ACTION_RESULT = "com.symbol.datawedge.api.RESULT_ACTION";
    private static final String ACTION_RESULT_NOTIFICATION = "com.symbol.datawedge.api.NOTIFICATION_ACTION";
    private static final String ACTION_DATAWEDGE = "com.symbol.datawedge.api.ACTION";
    // DataWedge Extras
    private static final String EXTRA_KEY_APPLICATION_NAME = "com.symbol.datawedge.api.APPLICATION_NAME";
    private static final String EXTRA_KEY_NOTIFICATION_TYPE = "com.symbol.datawedge.api.NOTIFICATION_TYPE";
    private static final String EXTRA_CREATE_PROFILE = "com.symbol.datawedge.api.CREATE_PROFILE";
    private static final String EXTRA_SET_CONFIG = "com.symbol.datawedge.api.SET_CONFIG";
    private static final String EXTRA_REGISTER_NOTIFICATION = "com.symbol.datawedge.api.REGISTER_FOR_NOTIFICATION";
    private static final String EXTRA_UNREGISTER_NOTIFICATION = "com.symbol.datawedge.api.UNREGISTER_FOR_NOTIFICATION";
    private static final String EXTRA_GET_VERSION_INFO = "com.symbol.datawedge.api.GET_VERSION_INFO";
    private static final String EXTRA_KEY_VALUE_NOTIFICATION_STATUS = "STATUS";
    private static final String EXTRA_KEY_VALUE_NOTIFICATION_PROFILE_NAME = "PROFILE_NAME";
    private static final String EXTRA_KEY_VALUE_SCANNER_STATUS = "SCANNER_STATUS";
    private static final String EXTRA_KEY_VALUE_PROFILE_SWITCH = "PROFILE_SWITCH";
    private static final String EXTRA_KEY_VALUE_CONFIGURATION_UPDATE = "CONFIGURATION_UPDATE";
    /**
     * Single profile name shared by the create, configure and activate commands, so all of them
     * act on the same profile.
     */
    private static final String EXTRA_PROFILENAME = "DWDataCapture1";
    private static final String EXTRA_RESULT = "RESULT";
    private static final String EXTRA_COMMAND = "COMMAND";
    private static final String EXTRA_SEND_RESULT = "SEND_RESULT";
    private static final String EXTRA_RESULT_NOTIFICATION = "com.symbol.datawedge.api.NOTIFICATION";
    private static final String EXTRA_RESULT_INFO = "RESULT_INFO";
    private static final String EXTRA_RESULT_GET_VERSION_INFO = "com.symbol.datawedge.api.RESULT_GET_VERSION_INFO";
    private static final String EXTRA_RESULT_NOTIFICATION_TYPE = "NOTIFICATION_TYPE";
    private static final String DATAWEDGE_INTENT_KEY_LABEL_TYPE = "com.symbol.datawedge.label_type";
    private static final String DATAWEDGE_INTENT_KEY_DATA = "com.symbol.datawedge.data_string";
    private static final String DATAWEDGE_INTENT_KEY_SOURCE = "com.symbol.datawedge.source";
    private static final String ACTIVITY_ACTION_FROM_SERVICE = "es.lannerio.tictactiquet.service.ACTION";
    /**
     * Set as the DataWedge intent_action in createProfile; broadcasts with this action are routed
     * to displayScanResult.
     */
    private static final String ACTIVITY_INTENT_FILTER_ACTION = "es.lannerio.tictactiquet.ACTION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be bound before setupValidation runs below, because it writes to
        // containerValidated and txtValidated.
        setContentView(R.layout.activity_zebra);

        mCoordinatorLayout = findViewById(R.id.coordinatorLayout);
        linearEnrollment = findViewById(R.id.linearEnrollment);
        txtUserName = findViewById(R.id.txtUserName);
        txtUsedCode = findViewById(R.id.txtUsedCode);
        txtValidated = findViewById(R.id.txtValidated);
        containerValidated = findViewById(R.id.containerValidated);
        imgValidated = findViewById(R.id.imgValidated);
        // The queue has to exist before the first poll fires or any scan arrives, since both add
        // requests to it.
        requestQueue = Volley.newRequestQueue(this);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("Codi")) {
                mCodi = bundle.getString("Codi");
            }

            // Shows the cached current event right away, so the title and bar are filled before
            // the first poll a minute later.
            if (DataManager.getInstance().getCurrentEvent() != null) {
                if (!DataManager.getInstance().getCurrentEvent().getName().isEmpty()) {
                    setTitle(DataManager.getInstance().getCurrentEvent().getName());
                }

                setupValidation(DataManager.getInstance().getCurrentEvent().getValidation());
            }
        }

        /* Datawedge Configuration */
        createProfile();
        // Runs after createProfile because its SET_CONFIG uses UPDATE mode on the profile that
        // createProfile creates.
        setDecoders();

        // The first poll is delayed a full DELAY_MILLIS and not run at once; until then only the
        // cached event is shown.
        handler.postDelayed(runnable, DELAY_MILLIS);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The receiver must be registered before the requests below are sent, so the scanner
        // status and version replies have somewhere to land.
        registerReceivers();

        // Register for scanner status notifications
        Bundle b = new Bundle();
        b.putString(EXTRA_KEY_APPLICATION_NAME, getPackageName());
        b.putString(EXTRA_KEY_NOTIFICATION_TYPE, EXTRA_KEY_VALUE_SCANNER_STATUS);
        // Asks DataWedge for scanner status notifications for this package;
        // unRegisterScannerStatus sends the matching removal in onPause.
        sendDataWedgeIntentWithExtra(EXTRA_REGISTER_NOTIFICATION, b);

        sendDataWedgeIntentWithExtra(EXTRA_GET_VERSION_INFO, EXTRA_EMPTY);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with registerReceivers in onResume; while the activity is paused, scans and
        // notifications are not handled here.
        unregisterReceiver(myBroadcastReceiver);
        unRegisterScannerStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops future polls. Cancelling the queued requests next also keeps an in-flight
        // event-code reply from posting the runnable again.
        handler.removeCallbacks(runnable);
        requestQueue.cancelAll(request -> true);
        requestQueue.stop();
    }

    /**
     * The "Codi" key must match the key that onCreate reads.
     */
    public static void start(Context context, String codi) {
        Intent intent = new Intent(context, ZebraActivity.class);
        intent.putExtra("Codi", codi);
        context.startActivity(intent);
    }

    /**
     * Does nothing when validation is null, so the bar and text keep their last values.
     */
    private void setupValidation(Validation validation) {
        if (validation != null) {
            // Posting to the container defers the width math until it has been laid out, when
            // getWidth is no longer zero.
            containerValidated.post(() -> {
                // The float cast makes this a float division. Example: width 600, total 200, used
                // 50 gives 600 / 200 * 50 = 150 px.
                float progressBarStatusWidth = (float) containerValidated.getWidth() / validation.getTotal() * validation.getUsed();

                imgValidated.getLayoutParams().width = (int) progressBarStatusWidth;

                imgValidated.requestLayout();
            });

            // The validation string resource is filled with the used count, then the pending
            // count.
            String validated = String.format(getResources().getString(R.string.validation), validation.getUsed(), validation.getPending());
            txtValidated.setText(validated);
        }
    }

    private void showSnackBar(String message) {
        // Every message, including plain status texts, gets the incorrect color and long duration.
        Snackbar snackbar = Snackbar.make(mCoordinatorLayout, message, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.incorrect));
        snackbar.show();
    }

    // Treats a parse failure as an error
    private Boolean checkError(JSONObject response) {
        // Starts as true so that when a JSONException leaves the try block, the method reports an
        // error.
        boolean isError = true;

        try {
            boolean hasError = false;
            // A missing or null "error" key counts as success, and the method returns false.
            if (!response.isNull("error")) {
                // A reply counts as an error only when "error" is true, a "message" is present and
                // "event" is absent or null. For example, {"error":true,"message":"x","event":{}}
                // passes as success.
                hasError = response.getBoolean("error") && !response.isNull("message") && response.isNull("event");
                if (hasError) {
                    showSnackBar(response.getString("message"));
                }
            }
            isError = hasError;
        } catch (JSONException e) {
            // The exception's message is shown and isError stays true.
            showSnackBar(e.getMessage());
        }

        return isError;
    }

    private void setupView(String data) {
        // runOnUiThread runs the block at once when already on the main thread and posts it
        // otherwise, so view changes always happen there.
        runOnUiThread(() -> {
            try {
                JSONObject jsonObject = new JSONObject(data);
                Ticket ticket = Ticket.ticketFromJson(jsonObject);

                if (ticket.getEnrollment() != null) {
                    linearEnrollment.setVisibility(View.VISIBLE);
                    txtUserName.setText(String.format("%s: %s", getString(R.string.name), ticket.getEnrollment().getUser().getName()));

                    // An unused code turns the card green and hides the used line; a used code
                    // turns it red and shows when it was used.
                    if (!ticket.getEnrollment().getCodeUsed()) {
                        linearEnrollment.setBackgroundResource(R.color.correct);
                        txtUsedCode.setVisibility(View.GONE);
                    } else {
                        linearEnrollment.setBackgroundResource(R.color.incorrect);
                        txtUsedCode.setText(String.format("%s: %s", getString(R.string.code_used), ticket.getEnrollment().getDateUsed()));
                        txtUsedCode.setVisibility(View.VISIBLE);
                    }

                    // Refreshes the bar from the ticket's own validation, so it updates after each
                    // scan without waiting for the next poll.
                    setupValidation(ticket.getValidation());
                }
                else {
                    // A ticket without an enrollment hides the whole card, with no message shown.
                    linearEnrollment.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                // Parse failures are recorded to Crashlytics, and the user sees only the generic
                // error_info text.
                FirebaseCrashlytics.getInstance().recordException(e);
                showSnackBar(getString(R.string.error_info));
            }
        });
    }

    /******
     * Datawedge
     ******/

    private void registerReceivers() {
        // One filter covers DataWedge API replies, notifications and scan broadcasts, so a single
        // receiver handles all of them.
        IntentFilter filter = new IntentFilter();

        // Notifications from the DataWedge service
        filter.addAction(ACTION_RESULT_NOTIFICATION);

        // Results from Datawedge intents
        filter.addAction(ACTION_RESULT);
        // Scan broadcasts carry CATEGORY_DEFAULT as set in createProfile. An intent matches only
        // when the filter lists all its categories, so the category is listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        // Scan data delivered by DataWedge and by the service
        filter.addAction(ACTIVITY_INTENT_FILTER_ACTION);
        filter.addAction(ACTIVITY_ACTION_FROM_SERVICE);

        // RECEIVER_EXPORTED lets broadcasts sent by the separate DataWedge app reach the receiver.
        // The flagged overload exists from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(myBroadcastReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(myBroadcastReceiver, filter);
        }
    }

    // Enable the barcode decoders in the profile
    private void setDecoders() {
        Bundle profileConfig = new Bundle();

        // String PROFILE_NAME is bundled here because it is REQUIRED.
        profileConfig.putString("PROFILE_NAME", EXTRA_PROFILENAME);

        profileConfig.putString("PROFILE_ENABLED", "true");

        // UPDATE changes the profile created by createProfile without replacing its other plugin
        // settings.
        profileConfig.putString("CONFIG_MODE", "UPDATE");

        Bundle barcodeConfig = new Bundle();

        // String PLUGIN_NAME is bundled here because it is REQUIRED.
        barcodeConfig.putString("PLUGIN_NAME", "BARCODE");

        // RESET_CONFIG true replaces the barcode plugin's earlier settings with the ones listed
        // below.
        barcodeConfig.putString("RESET_CONFIG", "true");

        Bundle barcodeProps = new Bundle();

        barcodeProps.putString("scanner_selection", "auto");

        barcodeProps.putString("scanner_input_enabled", "true");

        // Enables the QR, Code 128, Code 39, EAN-13 and UPC-A decoders, so other symbologies
        // depend on the scanner's defaults.
        barcodeProps.putString("decoder_qr", "true");

        barcodeProps.putString("decoder_code128", "true");

        barcodeProps.putString("decoder_code39", "true");

        barcodeProps.putString("decoder_ean13", "true");

        barcodeProps.putString("decoder_upca", "true");

        // encapsulate the barcode configuration specifics in the bundle
        barcodeConfig.putBundle("PARAM_LIST", barcodeProps);
        profileConfig.putBundle("PLUGIN_CONFIG", barcodeConfig);

        // The app configuration Bundles are passed as an array-of-Bundles.
        Bundle appConfig = new Bundle();

        // The package name is bundled here because it is REQUIRED.
        appConfig.putString("PACKAGE_NAME", getPackageName());
        // "*" ties the profile to every activity of this package.
        appConfig.putStringArray("ACTIVITY_LIST", new String[]{"*"});
        profileConfig.putParcelableArray("APP_LIST", new Bundle[]{appConfig});
        sendDataWedgeIntentWithExtra(EXTRA_SET_CONFIG, profileConfig);
    }

    // Send an Intent to DataWedge
    private void sendDataWedgeIntentWithExtra(String action, Bundle extras) {
        // The command name is the extra key and its payload is the value, so each intent carries
        // exactly one DataWedge command.
        Intent dwIntent = new Intent();
        dwIntent.setAction(ACTION_DATAWEDGE);
        dwIntent.putExtra(action, extras);

        if (bRequestSendResult) {
            dwIntent.putExtra(EXTRA_SEND_RESULT, "true");
        }

        sendBroadcast(dwIntent);
    }

    // Send an Intent to DataWedge
    private void sendDataWedgeIntentWithExtra(String action, String extraValue) {
        // String payload variant, used for CREATE_PROFILE and for the version query, where only
        // the command key matters.
        Intent dwIntent = new Intent();
        dwIntent.setAction(ACTION_DATAWEDGE);
        dwIntent.putExtra(action, extraValue);

        if (bRequestSendResult) {
            dwIntent.putExtra(EXTRA_SEND_RESULT, "true");
        }

        sendBroadcast(dwIntent);
    }

    // The Broadcast Receiver that listens for our intents from DataWedge
    private final BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Timber.d("DataWedge Action:%s", action);
            // Checked for any incoming action before the switch, so the version reply is logged
            // whichever action carries it.
            if (intent.hasExtra(EXTRA_RESULT_GET_VERSION_INFO)) {
                // get DataWedge version information
                Bundle dwVersionInfo = intent.getBundleExtra(EXTRA_RESULT_GET_VERSION_INFO);
                if (dwVersionInfo != null) Timber.i("DataWedge Version: %s", dwVersionInfo.getString("DATAWEDGE"));
            }

            if (action != null) {
                switch (action) {
                    // Scan data path: every decoded barcode triggers a backend check.
                    case ACTIVITY_INTENT_FILTER_ACTION:
                        // This intent is used with the intent output of DataWedge
                        displayScanResult(intent);

                        break;

                    // API replies are only logged and never change the UI.
                    case ACTION_RESULT:
                        // Result code of a DataWedge API call
                        if (intent.hasExtra(EXTRA_RESULT) && intent.hasExtra(EXTRA_COMMAND)) {
                            // Get the Result from the intent
                            String result = intent.getStringExtra(EXTRA_RESULT);

                            // Get the Command from the intent
                            String command = intent.getStringExtra(EXTRA_COMMAND);

                            StringBuilder stringBuilder = new StringBuilder();
                            if (intent.hasExtra(EXTRA_RESULT_INFO)) {
                                Bundle result_info = intent.getBundleExtra(EXTRA_RESULT_INFO);
                                if (result_info != null) {
                                    // String values give one line each; String[] values give one
                                    // line per element, and other types are skipped. Example:
                                    // PROFILE_NAME ["A","B"] gives "PROFILE_NAME: A\nPROFILE_NAME:
                                    // B\n".
                                    Set<String> keys = result_info.keySet();
                                    for (String key : keys) {
                                        Object keyValue = result_info.get(key);

                                        if (keyValue instanceof String) {
                                            stringBuilder.append(key).append(": ").append(keyValue).append("\n");
                                        } else if (keyValue instanceof String[]) {
                                            String[] stringValues = (String[]) keyValue;
                                            for (String stringValue : stringValues) {
                                                stringBuilder.append(key).append(": ").append(stringValue).append("\n");
                                            }
                                        }
                                    }
                                }

                                // Logged only when RESULT_INFO is present; a reply with only
                                // RESULT and COMMAND logs nothing.
                                Timber.d("Command: " + command + "\nResult: " + result + "\nResult Info: " + stringBuilder + "\n");
                            }
                        }

                        break;

                    case ACTION_RESULT_NOTIFICATION:
                        if (intent.hasExtra(EXTRA_RESULT_NOTIFICATION)) {
                            Bundle extras = intent.getBundleExtra(EXTRA_RESULT_NOTIFICATION);

                            if (extras != null) {
                                String notificationType = extras.getString(EXTRA_RESULT_NOTIFICATION_TYPE);

                                if (notificationType != null) {
                                    switch (notificationType) {
                                        case EXTRA_KEY_VALUE_CONFIGURATION_UPDATE:
                                            // This is only relevant to API users who are trying to automate configuration of DataWedge.
                                            break;

                                        // Scanner status is only logged, with the profile that
                                        // reported it.
                                        case EXTRA_KEY_VALUE_SCANNER_STATUS:
                                            String status = extras.getString(EXTRA_KEY_VALUE_NOTIFICATION_STATUS);
                                            String profileName = extras.getString(EXTRA_KEY_VALUE_NOTIFICATION_PROFILE_NAME);

                                            Timber.i("Scanner status: %s", status + ", profile: " + profileName);
                                            break;

                                        case EXTRA_KEY_VALUE_PROFILE_SWITCH:
                                            // This is only relevant to API users who are trying to automate switching of DW profiles.
                                            break;
                                    }
                                }
                            }
                        }

                        break;
                }
            }
        }
    };

    // Method to unregister scanner status
    private void unRegisterScannerStatus() {
        // Sends the same application name and notification type used to register in onResume, so
        // the two requests match.
        Timber.d("unRegisterScannerStatus()");

        Bundle b = new Bundle();
        b.putString(EXTRA_KEY_APPLICATION_NAME, getPackageName());
        b.putString(EXTRA_KEY_NOTIFICATION_TYPE, EXTRA_KEY_VALUE_SCANNER_STATUS);

        Intent i = new Intent();
        i.setAction(ACTION_DATAWEDGE);
        i.putExtra(EXTRA_UNREGISTER_NOTIFICATION, b);
        sendBroadcast(i);
    }

    private void displayScanResult(Intent initiatingIntent) {
        // store decoded data
        String decodedData = initiatingIntent.getStringExtra(DATAWEDGE_INTENT_KEY_DATA);

        // Uri.encode keeps scanned characters such as '/' or '?' from changing the path. For
        // example, "AB/12" becomes "AB%2F12".
        String url = BuildConfig.BASE_URL + "event-check/" + mCodi + "/" + Uri.encode(decodedData);
        // Results go to qrListener and errorListener. Scans are not throttled, so each scan sends
        // its own request.
        CustomRequest request = new CustomRequest(Request.Method.GET, url, null, qrListener, errorListener);
        requestQueue.add(request);
    }

    private void createProfile() {
        // Now create the profile
        // 1. DWDataCapture1. Make sure #1 is created before configuring the plugins
        sendDataWedgeIntentWithExtra(EXTRA_CREATE_PROFILE, EXTRA_PROFILENAME);

        // Now configure that created profile to apply to our application
        Bundle profileConfig = new Bundle();
        // CREATE_IF_NOT_EXIST lets this config apply whether or not the CREATE_PROFILE command
        // above has created the profile yet.
        profileConfig.putString("PROFILE_NAME", EXTRA_PROFILENAME);
        profileConfig.putString("PROFILE_ENABLED", "true");
        profileConfig.putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST");  // Create the profile if it doesn't exist

        // Configure barcode plugin
        Bundle barcodeConfig = new Bundle();
        barcodeConfig.putString("PLUGIN_NAME", "BARCODE");
        barcodeConfig.putString("RESET_CONFIG", "true");

        Bundle barcodeProps = new Bundle();
        barcodeConfig.putBundle("PARAM_LIST", barcodeProps);
        profileConfig.putBundle("PLUGIN_CONFIG", barcodeConfig);

        // Associate profile with this app
        Bundle appConfig = new Bundle();
        appConfig.putString("PACKAGE_NAME", getPackageName());
        appConfig.putStringArray("ACTIVITY_LIST", new String[]{"*"});
        profileConfig.putParcelableArray("APP_LIST", new Bundle[]{appConfig});
        // Removing PLUGIN_CONFIG makes this first SET_CONFIG carry only the profile fields and the
        // app association; the barcode settings come later from setDecoders.
        profileConfig.remove("PLUGIN_CONFIG");

        // Apply configs
        // 1. Apply profile:
        sendDataWedgeIntentWithExtra(EXTRA_SET_CONFIG, profileConfig);

        // 2. Configure INTENT plugin for intent callback
        Bundle intentConfig = new Bundle();
        intentConfig.putString("PLUGIN_NAME", "INTENT");
        intentConfig.putString("RESET_CONFIG", "true");
        Bundle intentProps = new Bundle();

        // Turns on intent output with the action that the receiver routes to displayScanResult, so
        // scans arrive as broadcasts and not as keystrokes.
        intentProps.putString("intent_output_enabled", "true");
        intentProps.putString("intent_action", ACTIVITY_INTENT_FILTER_ACTION);
        intentProps.putString("intent_delivery", "2");  // 2: Broadcast intent
        intentProps.putString("intent_category", Intent.CATEGORY_DEFAULT);
        intentConfig.putBundle("PARAM_LIST", intentProps);
        // Reuses the same profile fields and app list, now with the INTENT plugin, so this second
        // SET_CONFIG only adds intent output.
        profileConfig.putBundle("PLUGIN_CONFIG", intentConfig);

        // Apply config
        sendDataWedgeIntentWithExtra(EXTRA_SET_CONFIG, profileConfig);

        // Select this profile
        Intent activateProfile = new Intent();
        // Activates the profile by name once it has been configured, so scans use it right away.
        activateProfile.setAction(ACTION_DATAWEDGE);
        activateProfile.putExtra("com.symbol.datawedge.api.ACTIVATE_PROFILE", EXTRA_PROFILENAME);
        sendBroadcast(activateProfile);
    }
}
