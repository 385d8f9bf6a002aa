/*
 * Parses events from server JSON in two shapes. eventFromJson reads a single "event" object and
 * also takes the sibling "validation" and "tickets" keys from the same root. eventsFromJson reads
 * an "events" array and builds each entry with the constructor alone, so those entries have a null
 * validation and an empty QR list. Parse failures are reported to Crashlytics and yield null,
 * while a missing "events" key yields an empty list.
 */
package es.lannerio.tictactiquet.models;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event {

    private final static String TAG = "Event";
    /**
     * This list is created eagerly, so it is non-null unless setQrList passes null. getQrList
     * returns this same list and setQrList replaces it.
     */
    private ArrayList<String> qrList = new ArrayList<>();

    /**
     * Only eventFromJson sets this field; the constructor never does.
     */
    private Validation validation;

    @Expose
    @SerializedName("name")
    private String name;

    private String place;

    @Expose
    @SerializedName("id")
    private Integer id;

    @Expose
    @SerializedName("date")
    private long date;

    /**
     * This is a primitive, so it stays false when allows_checkout is absent or null.
     */
    private boolean allowsCheckout;
    private Integer sold;
    private Integer used;

    private Event(JSONObject event) throws JSONException {
        if (!event.isNull("id")) {
            this.id = event.getInt("id");
        }
        if (!event.isNull("name")) {
            this.name = event.getString("name");
        }
        if (!event.isNull("date")) {
            this.date = event.getLong("date");
        }
        if (!event.isNull("place")) {
            this.place = event.getString("place");
        }
        if (!event.isNull("used")) {
            this.used = event.getInt("used");
        }
        if (!event.isNull("sold")) {
            this.sold = event.getInt("sold");
        }
        if (!event.isNull("allows_checkout")) {
            // Any string other than exactly "0" enables checkout, e.g. "1" gives true and "0"
            // gives false.
            this.allowsCheckout = !event.getString("allows_checkout").contentEquals("0");
        }
    }

    public String getDate() {
        // The stored value is in seconds, so it is multiplied by 1000. The quoted 'h' adds a
        // literal suffix, giving text such as "20:30h".
        Date time = new Date(date * 1000);
        return new SimpleDateFormat("dd/MM/yyyy HH:mm'h'", new Locale("es")).format(time);
    }

    public Integer getId() {
        return id;
    }

    public String getPlace() {
        return place;
    }

    public Integer getSold() {
        return sold;
    }

    public Integer getUsed() {
        return used;
    }

    public String getName() {
        return name;
    }

    public Validation getValidation() {
        return validation;
    }

    public boolean isCheckoutAllowed() {
        return allowsCheckout;
    }

    public ArrayList<String> getQrList() {
        return qrList;
    }

    public void setQrList(ArrayList<String> qrList) {
        this.qrList = qrList;
    }

    public static Event eventFromJson(JSONObject data) {
        if (!data.isNull("event")) {
            try {
                JSONObject event = data.getJSONObject("event");
                Event eventObject = new Event(event);
                // The validation is read from the outer response, a sibling of "event", and not
                // from the event object itself.
                if (!data.isNull("validation")) {
                    eventObject.validation = Validation.validationFromJson(data);
                }
                if (data.has("tickets")) {
                    JSONArray tickets = data.getJSONArray("tickets");
                    // Each ticket string is appended to the eagerly created qrList in array order.
                    for (int i = 0; i < tickets.length(); i++) {
                        eventObject.qrList.add(tickets.getString(i));
                    }
                }
                return eventObject;
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return null;
            }
        } else {
            return null;
        }
    }

    public static ArrayList<Event> eventsFromJson(JSONObject jsonObject) {
        ArrayList<Event> listEvents = new ArrayList<>();
        // An absent or null "events" key skips parsing and returns the empty list; only a failure
        // inside the loop returns null.
        if (!jsonObject.isNull("events")){
            // Deserialize json into object fields
            try {
                JSONArray events = jsonObject.getJSONArray("events");
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    listEvents.add(new Event(event));
                }
            } catch (JSONException | NullPointerException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return null;
            }
        }
        return listEvents;
    }

}
