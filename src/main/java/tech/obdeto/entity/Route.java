/*
 * Carries a route's id, description, timing text and slot. It is built either from a JSON object
 * or from a bare id, and slot is the only field that can change afterwards.
 */
package tech.obdeto.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Route implements Serializable {
    private String id;
    private String description;
    private String timing;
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
     * Only route_id is required. A missing desc or notify_timespan0 becomes an empty string, and a
     * missing or non-numeric display_name gives slot 0.
     */
    public Route(JSONObject rout) throws JSONException {
        this.id = rout.getString("route_id");
        this.description = rout.optString("desc");
        this.timing = rout.optString("notify_timespan0");
        this.slot = rout.optInt("display_name");
    }

    /**
     * Leaves description and timing null and slot 0.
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

    /**
     * Returns the id alone, so anything that prints a route shows its id.
     */
    @Override
    public String toString() {
        return this.id;
    }
}
