/*
 * Every key (stop_id, stop_desc, seq_num, lat, lng) is required; getString, getInt and getDouble
 * throw JSONException if any is missing or cannot be converted, so one bad stop aborts the parse.
 */
package tech.alsanex.obdeto.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bus stop of one route, read from the server's stop JSON.
 */
public class Stop {
    private String id, name;
    private int sequence;
    private double latitude, longitude;

    public Stop(JSONObject stop) throws JSONException {
        id = stop.getString("stop_id");
        name = stop.getString("stop_desc");
        sequence = stop.getInt("seq_num");
        latitude = stop.getDouble("lat");
        longitude = stop.getDouble("lng");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSequence() {
        return sequence;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Stop spinners show the name.
     */
    @Override
    public String toString() {
        return name;
    }
}
