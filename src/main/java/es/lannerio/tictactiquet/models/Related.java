package es.lannerio.tictactiquet.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An item related to a ticket, as Gson reads it from the ticket's "related" list.
 */
public class Related {

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("area_name")
    private String areaName;

    @Expose
    @SerializedName("row_name")
    private String rowName;

    @Expose
    @SerializedName("seat_name")
    private String seatName;

    public String getName() {
        return name;
    }

    public String getAreaName() {
        return areaName;
    }

    public String getRowName() {
        return rowName;
    }

    public String getSeatName() {
        return seatName;
    }
}
