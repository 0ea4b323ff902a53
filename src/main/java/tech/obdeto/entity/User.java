/*
 * Builds a user from a JSON object, copying contact and student fields, then turning the
 * subscribed routes into at most one morning and one evening subscription. Each route is paired
 * with its stop by a lookup in the subscribed stops array. The default stop is not read from JSON
 * and only comes from its setter.
 */
package tech.obdeto.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.alsanex.obdeto.entity.Route;
import tech.alsanex.obdeto.entity.Stop;
import tech.alsanex.obdeto.entity.Subscription;

public class User {
    private String username;
    private String email;
    private String phone;
    private String name;
    private String klass;
    private String section;
    private Subscription morningSubscription;
    private Subscription eveningSubscription;
    private Stop defaultStop;

    /**
     * Requires the keys user, contact_info (with email and phone), student_name, student_class,
     * student_sec, subscribed_routes and subscribed_stops. Any missing key throws a JSONException.
     */
    public User(JSONObject user) throws JSONException {
        this.username = user.getString("user");
        this.email = user.getJSONObject("contact_info").getString("email");
        this.phone = user.getJSONObject("contact_info").getString("phone");
        this.name = user.getString("student_name");
        this.klass = user.getString("student_class");
        this.section = user.getString("student_sec");
        JSONArray routes = user.getJSONArray("subscribed_routes");
        JSONArray stops = user.getJSONArray("subscribed_stops");
        // Routes are placed by slot: 0 goes to morning, 1 goes to evening, and any other slot is
        // dropped. A later route with the same slot replaces the earlier subscription, and a slot
        // that no route uses leaves its subscription null.
        for (int i = 0; i < routes.length(); i++) {
            Route route = new Route(routes.getJSONObject(i));
            Stop stop = getStop(route.getId(), stops);
            if (route.getSlot() == 0)
                morningSubscription = new Subscription(route, stop);
            if (route.getSlot() == 1)
                eveningSubscription = new Subscription(route, stop);
        }
    }

    /**
     * Scans in order and returns a Stop for the first entry whose route_id equals id, or null when
     * none does, so a subscription can hold a null stop. Each entry visited must have a route_id,
     * or the scan throws.
     */
    private Stop getStop(String id, JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject stop = array.getJSONObject(i);
            if (id.equals(stop.getString("route_id")))
                return new Stop(stop);
        }
        return null;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getName() {
        return name;
    }

    public String getKlass() {
        return klass;
    }

    public String getSection() {
        return section;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setKlass(String klass) {
        this.klass = klass;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public Subscription getMorningSubscription() {
        return morningSubscription;
    }

    public void setMorningSubscription(Subscription morningSubscription) {
        this.morningSubscription = morningSubscription;
    }

    public Subscription getEveningSubscription() {
        return eveningSubscription;
    }

    public void setEveningSubscription(Subscription eveningSubscription) {
        this.eveningSubscription = eveningSubscription;
    }

    /**
     * Null unless setDefaultStop was called, because the constructor never fills it.
     */
    public Stop getDefaultStop() {
        return defaultStop;
    }

    public void setDefaultStop(Stop defaultStop) {
        this.defaultStop = defaultStop;
    }
}
