/*
 * Holds one bus position with speed, unit and address. The JSON constructor needs numeric "lat"
 * and "lng" and throws JSONException otherwise. Speed falls back to 0, and unit and address fall
 * back to optString's empty string. The coordinate constructor leaves speed at 0 and unit null, so
 * callers must allow a null unit.
 */
package tech.alsanex.obdeto.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A position of the bus, read from the server's event JSON or built from a stop.
 */
public class Event {
    private double latitude, longitude, speed;
    private String unit, address;

    public Event(JSONObject event) throws JSONException {
        latitude = event.getDouble("lat");
        longitude = event.getDouble("lng");
        // optDouble returns 0 when "speed" is missing or not a number, instead of throwing.
        speed = event.optDouble("speed", 0);
        unit = event.optString("unit");
        address = event.optString("address");
    }

    public Event(double latitude, double longitude, String address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
