/*
 * Holds the total, used and pending counts read from a nested "validation" JSON object.
 * validationFromJson is package-private and is called by Ticket and Event with the whole response.
 * It returns null when the key is absent or the data is malformed, and reports the error to
 * Crashlytics.
 */
package es.lannerio.tictactiquet.models;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class Validation {

    @Expose
    @SerializedName("total")
    private Integer total;

    @Expose
    @SerializedName("used")
    private Integer used;

    @Expose
    @SerializedName("pending")
    private Integer pending;


    public Integer getTotal() {
        return total;
    }

    public Integer getUsed() {
        return used;
    }

    public Integer getPending() {
        return pending;
    }

    /**
     * Each count stays null when its key is absent or null. Nothing here ties the three counts
     * together; pending is read as given, not computed as total minus used.
     */
    private Validation(JSONObject validation) throws JSONException {
        if (!validation.isNull("total")) {
            this.total = validation.getInt("total");
        }
        if (!validation.isNull("used")) {
            this.used = validation.getInt("used");
        }
        if (!validation.isNull("pending")) {
            this.pending = validation.getInt("pending");
        }
    }

    static Validation validationFromJson(JSONObject jsonObject) {
        // Receives the outer response, not the validation object, and unwraps it here.
        if (!jsonObject.isNull("validation")) {
            // Deserialize json into object fields
            try {
                JSONObject validation = jsonObject.getJSONObject("validation");
                return new Validation(validation);
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return null;
            }
        } else {
            return null;
        }
    }
}
