/*
 * Wraps Volley's JsonObjectRequest without changing it: the constructor hands the method, URL,
 * optional JSON body, success listener and optional error listener straight to the superclass.
 */
package es.lannerio.tictactiquet;

import androidx.annotation.Nullable;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * A request to the ticketing API that answers a JSONObject.
 */
public class CustomRequest extends JsonObjectRequest {

    public CustomRequest(int method, String url, @Nullable JSONObject jsonRequest,
                         Response.Listener<JSONObject> listener, @Nullable Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }
}
