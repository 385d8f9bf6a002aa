package es.lannerio.tictactiquet.models;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    @Expose
    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }

    private User(JSONObject user) throws JSONException {
        if (!user.isNull("name")) {
            this.name = user.getString("name");
        }
    }

    /**
     * Expects the enrollment object that contains "user". Returns null when it is absent, null or
     * malformed, and reports parse errors to Crashlytics.
     */
    static User userFromJson(JSONObject jsonObject) {
        if (!jsonObject.isNull("user")) {
            try {
                return new User(jsonObject.getJSONObject("user"));
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return null;
            }
        } else {
            return null;
        }
    }
}
