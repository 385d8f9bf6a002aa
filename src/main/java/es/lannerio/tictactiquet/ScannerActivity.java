/*
 * Scans QR codes for one event and validates each one. When online it asks the server's check-in
 * or check-out endpoint. When the connectivity receiver reports no network, it checks the event's
 * downloaded QR list and keeps a set of codes it has already accepted in SharedPreferences. Each
 * decoded code detaches the scan listener; the result is shown by colouring the layout, and
 * tapping the camera view or the snackbar action attaches the listener again. A Handler polls the
 * event once a minute to refresh the title and the validation bar. The event code arrives as the
 * "Codi" extra, read in onResume, which runs well before the first poll.
 */
package es.lannerio.tictactiquet;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import es.lannerio.tictactiquet.models.Event;
import es.lannerio.tictactiquet.models.Ticket;
import es.lannerio.tictactiquet.models.Validation;

import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ScannerActivity extends AppCompatActivity implements QRCodeReaderView.OnQRCodeReadListener {

    private QRCodeReaderView mDecoderView;
    private LinearLayout mCoordinatorLayout = null;
    /**
     * Set true when a result is shown and false when the camera view is tapped. In qrListener a
     * response that arrives while this is already true is not shown; it only resets the flag.
     */
    private Boolean read = false;
    private String mCodi = null;
    /**
     * Polling interval for the event refresh: 60000 ms, one minute.
     */
    public static final int DELAY_MILLIS = 60000;
    private TextView txtContinue = null, txtValidated, txtUsedCode, txtUserName;
    private Button btnCheckin, btnCheckout;
    private RelativeLayout container = null, containerValidated;
    private ImageView imgView = null, imgValidated;
    private LinearLayout linearEnrollment;
    private InternetCheckReceiver internetCheckReceiver;
    /**
     * isOffline is changed only by the receiver callbacks and starts false, so scans go to the
     * server until a disconnect broadcast arrives. isCheckin picks the endpoint and is set true in
     * onCreate.
     */
    private boolean isOffline = false, isCheckin;
    /**
     * qrSet holds the codes accepted offline, copied from the current event in onCreate.
     * validatedQR holds codes already accepted offline and is restored from and saved to
     * preferences under PREFERENCES_TICKETS.
     */
    private Set<String> qrSet = new HashSet<>(), validatedQR = new HashSet<>();
    private SharedPreferences preferences = null;
    private static final String PREFERENCES = "es.lannerio.tictactiquet:Preferences";
    private static final String PREFERENCES_TICKETS = "es.lannerio.tictactiquet:ScannerActivity";
    /**
     * Last ticket, code and request time per mode, used by onQRCodeRead to replay a repeat scan
     * instead of sending a new request.
     */
    private Ticket lastCheckinTicket = null, lastCheckoutTicket = null;
    private long lastCheckinTimestamp = 0, lastCheckoutTimestamp = 0;
    private String lastCheckinQRCode = "", lastCheckoutQRCode = "";
    private final Handler handler = new Handler();
    private RequestQueue requestQueue;
    /**
     * Polls the event every DELAY_MILLIS (60 s) to refresh the title and validation counts. It
     * reschedules itself on both success and error, so polling stops only in onDestroy, which
     * removes the callback and cancels a poll in flight.
     */
    private final Runnable runnable = new Runnable()
    {
        public void run() {
            String url = BuildConfig.BASE_URL + "event-code/" + mCodi;
            CustomRequest request = new CustomRequest
                    (Request.Method.GET, url, null,
                            response -> {
                                if (!checkError(response)) {
                                    DataManager.getInstance().setCurrentEvent(Event.eventFromJson(response));
                                    // The parsed event is stored even when it is null; the title
                                    // and the bar are updated only when it is non-null.
                                    if (DataManager.getInstance().getCurrentEvent() != null) {
                                        setTitle(DataManager.getInstance().getCurrentEvent().getName());
                                        setupValidation(DataManager.getInstance().getCurrentEvent().getValidation());
                                    }
                                }
                                // Rescheduled after success and after error alike.
                                handler.postDelayed(runnable, DELAY_MILLIS);
                            }, error -> {
                        FirebaseCrashlytics.getInstance().recordException(error);
                        handler.postDelayed(runnable, DELAY_MILLIS);
                    });

            requestQueue.add(request);
        }
    };

    /**
     * A 404 is reported as the no_ticket string and every other failure as the error's text.
     * Because onQRCodeRead has detached the scan listener, the snackbar action is one way to scan
     * again.
     */
    Response.ErrorListener errorListener = error -> {
        String errorMsg = error.toString();
        if (error.networkResponse != null && error.networkResponse.statusCode == 404)
            errorMsg = getString(R.string.no_ticket);
        showSnackBar(errorMsg);
    };
    /**
     * Responses that checkError flags only show their message. Otherwise the ticket is drawn on
     * the first arrival and the continue hint appears.
     */
    Response.Listener<JSONObject> qrListener = response -> {
        if (!checkError(response)) {
            if (!read) {
                read = true;
                setupView(response.toString());
                txtContinue.setVisibility(View.VISIBLE);
            } else {
                read = false;
            }
        }
    };


    @Override
    protected void onCreate(Bundle inst) {
        super.onCreate(inst);
        setContentView(R.layout.activity_main);

        container = findViewById(R.id.container);
        txtContinue = findViewById(R.id.txtContinue);
        txtContinue.setVisibility(View.INVISIBLE);
        mCoordinatorLayout = findViewById(R.id.coordinatorLayout);
        mDecoderView = findViewById(R.id.qrdecoderview);
        // Refocuses the camera every 2000 ms.
        mDecoderView.setAutofocusInterval(2000L);
        linearEnrollment = findViewById(R.id.linearEnrollment);
        txtUserName = findViewById(R.id.txtUserName);
        txtUsedCode = findViewById(R.id.txtUsedCode);
        imgView = findViewById(R.id.imgView);
        imgView.setVisibility(View.INVISIBLE);
        txtValidated = findViewById(R.id.txtValidated);
        containerValidated = findViewById(R.id.containerValidated);
        imgValidated = findViewById(R.id.imgValidated);

        if (mDecoderView != null) {
            mDecoderView.setOnQRCodeReadListener(this);
            // Tapping the camera view resets the colours to white, hides the result image and
            // attaches the listener again, so the next code can be read.
            mDecoderView.setOnClickListener(view -> {
                mDecoderView.setOnQRCodeReadListener(this);
                read = false;
                txtContinue.setVisibility(View.INVISIBLE);
                linearEnrollment.setBackgroundResource(android.R.color.white);
                container.setBackgroundResource(android.R.color.white);
                imgView.setVisibility(View.INVISIBLE);
            });
        }

        isCheckin = true;
        btnCheckin = findViewById(R.id.btnCheckin);
        // The two buttons act as a toggle: the active mode gets the primary colour and the other
        // gets grey. Clicking the mode that is already active does nothing.
        btnCheckin.setOnClickListener(view -> {
            if (!isCheckin) {
                btnCheckout.setBackgroundColor(ContextCompat.getColor(this, android.R.color.darker_gray));
                btnCheckout.setTextColor(ContextCompat.getColor(this, android.R.color.primary_text_light));
                btnCheckin.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                btnCheckin.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                isCheckin = true;
            }
        });
        btnCheckout = findViewById(R.id.btnCheckout);
        btnCheckout.setOnClickListener(view -> {
            if (isCheckin) {
                btnCheckin.setBackgroundColor(ContextCompat.getColor(this, android.R.color.darker_gray));
                btnCheckin.setTextColor(ContextCompat.getColor(this, android.R.color.primary_text_light));
                btnCheckout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                btnCheckout.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                isCheckin = false;
            }
        });

        requestQueue = Volley.newRequestQueue(this);
        // The first poll runs one minute after creation; by then onResume has normally set mCodi.
        handler.postDelayed(runnable, DELAY_MILLIS);

        // qrSet is replaced only when the event has a non-empty list. Otherwise it stays empty and
        // every offline scan of a code not in validatedQR reports "not found".
        if (DataManager.getInstance().getCurrentEvent() != null && !DataManager.getInstance().getCurrentEvent().getQrList().isEmpty())
            qrSet = new HashSet<>(DataManager.getInstance().getCurrentEvent().getQrList());
        // Both callbacks set isOffline directly and post their view updates through runOnUiThread.
        internetCheckReceiver = new InternetCheckReceiver() {
            @Override
            protected void onNetworkConnected() {
                isOffline = false;
                runOnUiThread(() -> {
                    if (DataManager.getInstance().getCurrentEvent() == null) return;
                    setTitle(DataManager.getInstance().getCurrentEvent().getName());
                    setupValidation(DataManager.getInstance().getCurrentEvent().getValidation());
                });
            }

            @Override
            protected void onNetworkDisconnected() {
                isOffline = true;
                runOnUiThread(() -> {
                    if (DataManager.getInstance().getCurrentEvent() == null) return;
                    // Offline, the title is formatted with a Spanish locale, and the validation
                    // text shows how many codes were downloaded instead of used/pending counts.
                    setTitle(String.format(new Locale("es"), getResources().getString(R.string.no_connection), DataManager.getInstance().getCurrentEvent().getName()));
                    String downloadedMsg = String.format(getResources().getString(R.string.downloaded), DataManager.getInstance().getCurrentEvent().getQrList().size());
                    txtValidated.setText(downloadedMsg);
                });
            }
        };
        registerReceiver(internetCheckReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Copied into a new HashSet so later add calls never modify the set instance that
        // getStringSet returns.
        if (preferences.contains(PREFERENCES_TICKETS))
            validatedQR = new HashSet<>(preferences.getStringSet(PREFERENCES_TICKETS, validatedQR));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Extras are read again on every resume. The event name, when present and non-empty,
        // overrides the code as the title.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("Codi")) {
                mCodi = bundle.getString("Codi");
                setTitle(mCodi);
            }
            if (DataManager.getInstance().getCurrentEvent() != null && !DataManager.getInstance().getCurrentEvent().getName().isEmpty()) {
                setTitle (DataManager.getInstance().getCurrentEvent().getName());
            }
            if (DataManager.getInstance().getCurrentEvent() != null)
                setupValidation(DataManager.getInstance().getCurrentEvent().getValidation());
            // The mode buttons are shown only if the event allows check-out. Otherwise they are
            // hidden and scans keep using the current mode, which starts as check-in.
            btnCheckout.setVisibility(View.GONE);
            btnCheckin.setVisibility(View.GONE);
            if (DataManager.getInstance().getCurrentEvent() != null && DataManager.getInstance().getCurrentEvent().isCheckoutAllowed()) {
                btnCheckout.setVisibility(View.VISIBLE);
                btnCheckin.setVisibility(View.VISIBLE);
            }
        }

        if (mDecoderView != null) {
            // The camera starts only if permission is already granted; no permission request is
            // made here.
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

            if (permissionCheck == PackageManager.PERMISSION_GRANTED)
                mDecoderView.startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mDecoderView != null) {
            // Releases the camera while the activity is not visible; onResume starts it again.
            mDecoderView.stopCamera();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver, the poll and all queued requests are torn down, so no callback runs
        // against a destroyed activity.
        unregisterReceiver(internetCheckReceiver);
        handler.removeCallbacks(runnable);
        // The filter accepts every request, so all pending requests are cancelled before the queue
        // stops.
        requestQueue.cancelAll(request -> true);
        requestQueue.stop();
    }

    /**
     * Returns true only when "error" is true, "message" is present and "event" is null, and then
     * shows the message. For example, {"error":true,"message":"x","event":{}} returns false and is
     * treated as a valid ticket, and a missing "error" key also returns false. A JSONException,
     * such as a non-boolean "error", shows the exception text and returns true.
     */
    Boolean checkError(JSONObject jObj) {
        Boolean error = true;
        try {
            boolean hasError = false;
            if (!jObj.isNull("error")) {
                hasError = jObj.getBoolean("error") && !jObj.isNull("message") && jObj.isNull("event");
                if (hasError)
                    showSnackBar(jObj.getString("message"));
            }
            error = hasError;
        } catch (JSONException e) {
            showSnackBar(e.getMessage());
        }
        return error;
    }

    /**
     * The snackbar stays until dismissed, and its action attaches the scan listener again.
     */
    void showSnackBar(String msg) {
        Snackbar.make(mCoordinatorLayout, msg, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.snack_action, view -> mDecoderView.setOnQRCodeReadListener(this)).show();
    }

    /**
     * Setup data from Ticket JSON
     * @param ticket
     */
    public void setupView(String ticket) {
        try {
            // Only parsed to make sure the response is valid JSON
            new JSONObject(ticket);
            // A ticket without an enrollment only hides the enrollment panel: no colours change
            // and no ticket is stored for replay.
            Ticket t = new Gson().fromJson(ticket, Ticket.class);
            if (t.getEnrollment() != null) {
                linearEnrollment.setVisibility(View.VISIBLE);
                txtUserName.setText(t.getEnrollment().getUser().getName());
                // Check-in turns green if the code was unused and red, with the date it was used,
                // if it was used. Check-out turns red only when the ticket's error flag is set;
                // otherwise it is green, with the used date shown if set.
                if (isCheckin) {
                    if (!t.getEnrollment().getCodeUsed()) {
                        linearEnrollment.setBackgroundResource(R.color.correct);
                        txtUsedCode.setVisibility(View.VISIBLE);
                        container.setBackgroundResource(R.color.correct);
                        imgView.setBackgroundResource(R.color.correct);
                        txtUsedCode.setText(t.getEnrollment().getName());
                    } else {
                        linearEnrollment.setBackgroundResource(R.color.incorrect);
                        container.setBackgroundResource(R.color.incorrect);
                        imgView.setBackgroundResource(R.color.incorrect);
                        txtUsedCode.setText(String.format("%s: %s", getString(R.string.code_used), t.getEnrollment().getDateUsed()));
                        txtUsedCode.setVisibility(View.VISIBLE);
                    }
                    // Kept so onQRCodeRead can replay this ticket for a quick repeat scan in the
                    // same mode.
                    lastCheckinTicket = t;
                } else {
                    txtUsedCode.setVisibility(View.VISIBLE);
                    int layoutColor;
                    if (t.getError()) {
                        txtUsedCode.setText(getString(R.string.error_checkout));
                        layoutColor = R.color.incorrect;
                    } else {
                        if (t.getEnrollment().getCodeUsed()) {
                            txtUsedCode.setText(String.format("%s: %s", getString(R.string.code_used), t.getEnrollment().getDateUsed()));
                            txtUsedCode.setVisibility(View.VISIBLE);
                        }
                        layoutColor = R.color.correct;
                    }
                    linearEnrollment.setBackgroundResource(layoutColor);
                    container.setBackgroundResource(layoutColor);
                    imgView.setBackgroundResource(layoutColor);
                    lastCheckoutTicket = t;
                }
                setupValidation(t.getValidation());
                imgView.setAlpha(0.5f);
                imgView.setVisibility(View.VISIBLE);
                // A ticket with related items also opens their list.
                if (t.getRelated() != null && !t.getRelated().isEmpty())
                    RelatedViewActivity.start(this, ticket);
            } else linearEnrollment.setVisibility(View.GONE);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e); // Crashlytics log JSON exception
            Toast.makeText(this, R.string.error_info, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Setup validation data from API response (JSON)
     * @param v
     */
    public void setupValidation(Validation v) {
        if (v != null) {
            containerValidated.post(() -> {
                final float parentWidth = containerValidated.getWidth();
                // Runs inside post so the container has been measured. The fill is proportional to
                // used/total: a 400 px parent with total 200 and used 50 gives 400/200*50 = 100
                // px.
                final float validatedWidth = (parentWidth / v.getTotal()) * v.getUsed();
                final ViewGroup.LayoutParams layoutParams = imgValidated.getLayoutParams();
                layoutParams.width = (int) validatedWidth;
                imgValidated.requestLayout();
            });
            String validationStr = String.format(getResources().getString(R.string.validation), v.getUsed(), v.getPending());
            txtValidated.setText(validationStr);
        }
    }

    /**
     * Opens the scanner for the given event code.
     * @param parent
     * @param codi
     */
    public static void start(Context parent, String codi) {
        // onResume reads the code back from the "Codi" extra.
        Intent intent = new Intent(parent, ScannerActivity.class);
        intent.putExtra("Codi", codi);
        parent.startActivity(intent);
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        // Detached so no further codes are delivered until a tap or the snackbar action attaches
        // the listener again.
        mDecoderView.setOnQRCodeReadListener(null);
        if (isOffline) { // No network, let's work on with what we've got.
            // Offline checks run in order: already accepted gives red, then a known code gives
            // green and is added and saved with apply, and anything else gives red "not found".
            if (validatedQR.contains(text)) {
                linearEnrollment.setBackgroundResource(R.color.incorrect);
                container.setBackgroundResource(R.color.incorrect);
                imgView.setBackgroundResource(R.color.incorrect);
                txtUsedCode.setVisibility(View.VISIBLE);
                txtUsedCode.setText(R.string.ticket_already_validated);
            } else if (qrSet.contains(text)) {
                linearEnrollment.setBackgroundResource(R.color.correct);
                container.setBackgroundResource(R.color.correct);
                imgView.setBackgroundResource(R.color.correct);
                txtUsedCode.setVisibility(View.VISIBLE);
                txtUsedCode.setText(R.string.ticket_validated);
                validatedQR.add(text);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putStringSet(PREFERENCES_TICKETS, validatedQR);
                editor.apply();
            } else {
                linearEnrollment.setBackgroundResource(R.color.incorrect);
                container.setBackgroundResource(R.color.incorrect);
                imgView.setBackgroundResource(R.color.incorrect);
                txtUsedCode.setVisibility(View.VISIBLE);
                txtUsedCode.setText(R.string.ticket_not_found);
            }
            read = true;
            txtContinue.setVisibility(View.VISIBLE);
        } else { // API response.
            // The endpoint follows the mode currently selected with the buttons.
            String api = isCheckin ? "event-check/" : "event-checkout/";
            long thisTimeStamp = new Date().getTime();
            // A request is sent unless this mode already has a ticket, the code matches the last
            // one and at most 5000 ms have passed since the last request. For example, code A
            // scanned at t=0 and again at t=3000 replays the stored ticket, while a scan at t=6000
            // sends a new request. The time recorded is when the request was sent, not when the
            // response came.
            if ((isCheckin && (lastCheckinTicket == null || !text.equals(lastCheckinQRCode) || 5000L < thisTimeStamp - lastCheckinTimestamp))
                    || (!isCheckin && (lastCheckoutTicket == null || !text.equals(lastCheckoutQRCode) || 5000L < thisTimeStamp - lastCheckoutTimestamp))) {
                if (isCheckin) {
                    lastCheckinQRCode = text;
                    lastCheckinTimestamp = new Date().getTime();
                } else {
                    lastCheckoutQRCode = text;
                    lastCheckoutTimestamp = new Date().getTime();
                }
                // The scanned text is appended to the path exactly as read, after the event code.
                String url = BuildConfig.BASE_URL + api + mCodi + "/" + text + "?os=android";
                CustomRequest request = new CustomRequest
                        (Request.Method.GET, url, null, qrListener, errorListener);
                requestQueue.add(request);
            } else {
                // The stored ticket is serialised back to JSON and drawn directly through
                // setupView, bypassing qrListener, so the read flag is not changed.
                String result;
                if (isCheckin)
                    result = new Gson().toJson(lastCheckinTicket);
                else result = new Gson().toJson(lastCheckoutTicket);
                txtContinue.setVisibility(View.VISIBLE);
                setupView(result);
            }
        }
    }
}
