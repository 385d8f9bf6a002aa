/*
 * Represents a ticket-check server response. ticketFromJson reads the top-level error and message
 * values, then passes the same root object to the Enrollment, Event and Validation factories. Each
 * factory extracts its own nested key and returns null when that key is absent or malformed. So
 * every part of a Ticket may be null, and callers must check each getter.
 */
package es.lannerio.tictactiquet.models;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Ticket {

    private final static String TAG = "Ticket";

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("error")
    private Boolean error;

    @Expose
    @SerializedName("enrollment")
    private Enrollment enrollment;

    @Expose
    @SerializedName("event")
    private Event event;

    @Expose
    @SerializedName("validation")
    private Validation validation;

    @Expose
    @SerializedName("related")
    private List<Related> related;

    @Expose
    @SerializedName("code")
    private String code;

    public Enrollment getEnrollment() {
        return enrollment;
    }

    public Boolean getError() {
        return error;
    }

    public Event getEvent() {
        return event;
    }

    public String getMessage() {
        return message;
    }

    public Validation getValidation() {
        return validation;
    }

    /**
     * The constructor is private, so instances come only from ticketFromJson.
     */
    private Ticket(){

    }

    public static Ticket ticketFromJson(JSONObject jsonObject) {

        // Create empty object
        Ticket ticketObject = new Ticket();

        // Deserialize json into object fields
        try {
            // isNull guards against both a missing and a JSON-null "error", which leaves the field
            // null rather than false.
            if (!jsonObject.isNull("error")){
                ticketObject.error = jsonObject.getBoolean("error");
            }
            if (!jsonObject.isNull("message")){
                ticketObject.message = jsonObject.getString("message");
            }
            // The sub-factories catch their own JSONExceptions, so a malformed nested object only
            // nulls that field. Only a bad error or message value makes this method return null.
            ticketObject.enrollment = Enrollment.enrollmentFromJson(jsonObject);
            ticketObject.event = Event.eventFromJson(jsonObject);
            // Event.eventFromJson also parses "validation" from this same root, so the ticket and
            // its event each hold a separate Validation built from identical data.
            ticketObject.validation = Validation.validationFromJson(jsonObject);
            return ticketObject;
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    public List<Related> getRelated() {
        return related;
    }

    public String getCode(){
        return this.code;
    }
}
