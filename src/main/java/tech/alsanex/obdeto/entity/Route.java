package tech.alsanex.obdeto.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import tech.alsanex.obdeto.database.NotSupposedToUse;

@NotSupposedToUse
public class Route implements Serializable {
    private String id, description, timing;
    private int slot;

    public int getSlot() {
        return slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public String getId() {
        return id;
    }


    /**
     * Only route_id is required. Absent optional keys give "" for the strings and 0 for slot, which
     * is read from "slot", and User reads slot 0 as morning.
     */
    public Route(JSONObject rout) throws JSONException {
        this.id = rout.getString("route_id");
        this.description = rout.optString("desc");
        this.timing = rout.optString("notify_timespan0");
        this.slot = rout.optInt("slot");
    }

    /**
     * Only the id is set here. description and timing stay null and slot stays 0.
     */
    public Route(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public String getTiming() {
        return timing;
    }

    @Override
    public String toString() {
        return id;
    }
}
