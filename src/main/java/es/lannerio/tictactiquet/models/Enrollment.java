/*
 * Builds an enrollment record from the "enrollment" object nested inside a server JSON response
 * and formats its use time for display. enrollmentFromJson unwraps the nested object and passes it
 * to the private constructor. The constructor copies only the keys that are present and non-null,
 * and builds the User from that same inner object. A missing key and a malformed one both end in
 * null, so callers cannot tell the two cases apart.
 */
package es.lannerio.tictactiquet.models;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Enrollment {

    private final static String TAG = "Enrollment";

    /**
     * The Gson names mirror the JSON keys, but the constructor below fills only units, code_used,
     * code_used_date, status and seat, so the other fields keep their defaults.
     */
    @Expose
    @SerializedName("code_used")
    private Boolean codeUsed;

    @Expose
    @SerializedName("units")
    private Integer units;

    @Expose
    @SerializedName("user")
    private final User user;

    /**
     * This holds epoch seconds, and it is a primitive, so it stays 0 when the key is absent.
     */
    @Expose
    @SerializedName("code_used_date")
    private long dateUsed;

    @Expose
    @SerializedName("row_name")
    private String rowName;

    @Expose
    @SerializedName("seat_name")
    private String seatName;

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("seat")
    private String seat;

    @Expose
    @SerializedName("checkout")
    private Boolean checkout;

    @Expose
    @SerializedName("checkout_date")
    private Integer checkoutDate;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("area_name")
    private String areaName;

    public Boolean getCodeUsed() {
        return codeUsed;
    }

    public Integer getUnits() {
        return units;
    }

    public User getUser() {
        return user;
    }

    public String getDateUsed() {
        // Converts seconds to the milliseconds Date expects, e.g. 1700000000 becomes
        // 1700000000000. A value of 0 formats as the epoch start in the device's default time
        // zone.
        Date time = new Date(dateUsed * 1000);
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", new Locale("es")).format(time);
    }

    public String getStatus() {
        return status;
    }

    public String getSeat() {
        return seat;
    }

    public String getName() {
        return name;
    }

    /**
     * isNull is true both for an absent key and for a JSON null, so such keys leave the boxed
     * fields null. getInt, getBoolean, getLong and getString throw JSONException when a present
     * value cannot be read as that type.
     */
    private Enrollment(JSONObject enrollment) throws JSONException {
        // save useful data from enrollment
        if (!enrollment.isNull("units")){
            this.units = enrollment.getInt("units");
        }
        if (!enrollment.isNull("code_used")){
            this.codeUsed = enrollment.getBoolean("code_used");
        }
        if (!enrollment.isNull("code_used_date")){
            this.dateUsed = enrollment.getLong("code_used_date");
        }
        if (!enrollment.isNull("status")){
            this.status = enrollment.getString("status");
        }
        if (!enrollment.isNull("seat")){
            this.seat = enrollment.getString("seat");
        }

        // user is final, so it is assigned here on every path, with or without the optional keys
        // above.
        this.user = User.userFromJson(enrollment);
    }

    public static Enrollment enrollmentFromJson(JSONObject jsonObject) {
        // An absent or null "enrollment" key returns null without reporting anything.
        if (!jsonObject.isNull("enrollment")){
            // Deserialize json into object fields
            try {
                JSONObject enrollment = jsonObject.getJSONObject("enrollment");
                return new Enrollment(enrollment);
            } catch (JSONException e) {
                // Reports the failure and returns null instead of throwing, so a bad enrollment
                // never aborts the caller's parse.
                FirebaseCrashlytics.getInstance().recordException(e);
                return null;
            }
        } else {
            return null;
        }
    }
}
