/*
 * Lets staff enter an event code, look it up on the server and open a ticket scanner for that
 * event. A tap sends a GET request for BASE_URL + "event-code/" + code through a Volley queue
 * owned by this activity. On success the event is stored in the DataManager singleton, camera
 * permission is checked, and then ZebraActivity (on Zebra devices) or ScannerActivity starts with
 * the code. While a request is pending, the progress bar and offline message are shown and the
 * button is hidden; each path out of the request puts the idle state back.
 */
package es.lannerio.tictactiquet;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;

import es.lannerio.tictactiquet.models.Event;

import org.json.JSONException;
import org.json.JSONObject;

public class EventEntryActivity extends AppCompatActivity {

    /**
     * Must match the check in onRequestPermissionsResult, or a granted permission would never
     * launch a scanner.
     */
    private final static int PERMISSIONS_REQUEST_CAMERA = 111;

    private EditText mEditTextCode = null;
    private ConstraintLayout mCoordinatorLayout = null;
    /**
     * Last submitted code, read later by the delayed launch and the permission callback. A new tap
     * before those run changes which code the scanner receives.
     */
    private String mCode = null;
    /**
     * Set once in onCreate and used to choose between ZebraActivity and ScannerActivity.
     */
    private boolean zebraDetected = false;
    private ProgressBar mProgressBar = null;
    private TextView mTextViewOfflineMessage = null;
    private Button mBtnValidate = null;
    private RequestQueue mRequestQueue = null;

    /**
     * A 404 means no event matches the code and shows the no_ticket text; any other failure shows
     * the error's toString().
     */
    Response.ErrorListener errorListener = error -> {
        String messageHttpError = error.toString();

        //Se o evento não foi encontrado, exibe mensagem ao usuário.
        if(error.networkResponse != null && error.networkResponse.statusCode == 404) {
            messageHttpError = getString(R.string.no_ticket);
        }

        showSnackBar(messageHttpError);

        // Return to the idle state so the user can try another code.
        mProgressBar.setVisibility(View.INVISIBLE);
        mBtnValidate.setVisibility(View.VISIBLE);
        mTextViewOfflineMessage.setVisibility(View.INVISIBLE);
    };

    Response.Listener<JSONObject> eventsListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // checkError has already shown its own snackbar when it returns true.
            if(!checkError(response)) {
                // The event is stored before the permission branch, so it is set even when the
                // scanner starts only after the permission dialog.
                DataManager.getInstance().setCurrentEvent(Event.eventFromJson(response));

                // Check if the permission is granted
                if (ContextCompat.checkSelfPermission(EventEntryActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Permission not yet granted. Use requestPermissions() to prompt the user and receive a result in onRequestPermissionsResult().
                    ActivityCompat.requestPermissions(EventEntryActivity.this, new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
                } else {
                    // Permission is already granted, proceed with using the camera.
                    if (zebraDetected) {
                        // On Zebra devices the idle state is restored and ZebraActivity starts at
                        // once, with no delay.
                        mProgressBar.setVisibility(View.INVISIBLE);
                        mBtnValidate.setVisibility(View.VISIBLE);
                        mTextViewOfflineMessage.setVisibility(View.INVISIBLE);

                        ZebraActivity.start(EventEntryActivity.this, mCode);
                    } else {
                        // Atrasa o início do ScannerActivity em 2,3 segundos
                        new Handler().postDelayed(() -> {
                            // Runs 2300 ms after the response; the busy state stays on screen
                            // until then.
                            mProgressBar.setVisibility(View.INVISIBLE);
                            mBtnValidate.setVisibility(View.VISIBLE);
                            mTextViewOfflineMessage.setVisibility(View.INVISIBLE);

                            ScannerActivity.start(EventEntryActivity.this, mCode);
                        }, 2300); // 2300 milissegundos = 2,3 segundo
                    }
                }
                // Each success branch resets the UI itself (the permission request does it in
                // onRequestPermissionsResult), so the reset below runs only when checkError
                // reported an error.
                return;
            }

            mProgressBar.setVisibility(View.INVISIBLE);
            mBtnValidate.setVisibility(View.VISIBLE);
            mTextViewOfflineMessage.setVisibility(View.INVISIBLE);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_entry);
        // One queue per activity instance; onDestroy stops it.
        mRequestQueue = Volley.newRequestQueue(this);

        mCoordinatorLayout = findViewById(R.id.coordinatorLayout);

        mEditTextCode = findViewById(R.id.editTextCode);
        mProgressBar = findViewById(R.id.progressBar);
        mTextViewOfflineMessage = findViewById(R.id.txtOfflineMessage);

        (mBtnValidate = findViewById(R.id.btnAdd)).setOnClickListener(
        view -> {
            // Surrounding whitespace is trimmed, so an input of only spaces counts as empty and
            // sends no request.
            String code = mEditTextCode.getText().toString().trim();

            if(!code.isEmpty()) {
                mProgressBar.setVisibility(View.VISIBLE);
                mBtnValidate.setVisibility(View.INVISIBLE);
                mTextViewOfflineMessage.setVisibility(View.VISIBLE);

                // Kept in a field because the scanner is started later from a callback, not from
                // this lambda.
                mCode = code;
                //Realiza acesso à API para detectar o nome do Evento
                String url = BuildConfig.BASE_URL + "event-code/" + mCode;
                // No request body is passed; the result goes to eventsListener or errorListener.
                CustomRequest rq = new CustomRequest(Request.Method.GET, url, null, eventsListener, errorListener);
                mRequestQueue.add(rq);
            } else {
                showSnackBar(getString(R.string.no_code));
            }

        });

        // Case-sensitive substring match on the manufacturer, so "Zebra Technologies Corp" matches
        // but "zebra technologies" does not.
        zebraDetected = Build.MANUFACTURER.contains("Zebra Technologies");
        if (zebraDetected)
            Snackbar.make(mCoordinatorLayout, R.string.zebra_detected, Snackbar.LENGTH_SHORT).show();

        TextView txtVersion = findViewById(R.id.txtVersion);
        // With the current build constants this shows "2.3.15 (32)".
        txtVersion.setText(String.format("%s (%s)", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mRequestQueue.stop();
    }

    /**
     * Every error message on this screen uses a long snackbar tinted with the incorrect color.
     */
    void showSnackBar(String message) {
        final Snackbar snackbar = Snackbar.make(mCoordinatorLayout, message, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(EventEntryActivity.this, R.color.incorrect));
        snackbar.show();
    }

    /**
     * Returns true when the response reports an error. A missing or null "error" field gives
     * false. {"error":true,"message":"x","event":null} gives true and shows "x".
     * {"error":true,"message":"x","event":{}} gives false, because an event is present. If parsing
     * throws, bError keeps its initial true and the exception message is shown.
     */
    private Boolean checkError(JSONObject response) {
        boolean bError = true;
        try {
            if(!response.isNull("error") ) {
                bError =    (!response.isNull("error")) && response.getBoolean("error") &&
                            (!response.isNull("message")) &&
                            (response.isNull("event"));
                if (bError)
                    showSnackBar(response.getString("message"));
            } else {
                bError = false;
            }
        } catch (JSONException e) {
            showSnackBar(e.getMessage());
        }
        return bError;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_CAMERA) {
            // Idle is restored whether the permission was granted or denied.
            mProgressBar.setVisibility(View.INVISIBLE);
            mBtnValidate.setVisibility(View.VISIBLE);
            mTextViewOfflineMessage.setVisibility(View.INVISIBLE);
            // An empty result array, from a cancelled dialog, counts as denied: nothing starts and
            // no message is shown. When the permission is granted, the scanner starts here without
            // the 2300 ms delay.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (zebraDetected)
                    ZebraActivity.start(this, mCode);
                else
                    ScannerActivity.start(this, mCode);
            }
        }
    }
}
