/*
 * Builds a user profile from a JSON object, reading the contact fields and pairing each subscribed
 * route with its stop into morning and evening Subscriptions. getStop matches stops to routes by
 * route_id during construction. defaultStop is not filled from JSON and stays null until
 * setDefaultStop is called.
 */
package tech.alsanex.obdeto.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.alsanex.obdeto.database.NotSupposedToUse;

@NotSupposedToUse
public class User {
    private String username, email, phone, name, klass, section;
    private Subscription morningSubscription, eveningSubscription;
    private Stop defaultStop;

    public User(JSONObject jsonObject) throws JSONException {
        username = jsonObject.getString("user");
        // A missing key, including contact_info itself, makes getString or getJSONObject throw
        // JSONException, so construction fails as a whole.
        email = jsonObject.getJSONObject("contact_info").getString("email");
        phone = jsonObject.getJSONObject("contact_info").getString("phone");
        name = jsonObject.getString("student_name");
        klass = jsonObject.getString("student_class");
        section = jsonObject.getString("student_sec");
        JSONArray subscribedRoutes = jsonObject.getJSONArray("subscribed_routes");
        JSONArray subscribedStops = jsonObject.getJSONArray("subscribed_stops");
        // Example: routes R1 with slot 0 and R2 with slot 1, plus one stop whose route_id is R2,
        // give morning Subscription(R1, null) and evening Subscription(R2, that stop).
        for (int i = 0; i < subscribedRoutes.length(); i++) {
            Route route = new Route(subscribedRoutes.getJSONObject(i));
            Stop stop = getStop(route.getId(), subscribedStops);
            // A route with no slot key reads as 0 and becomes morning. Slots other than 0 and 1
            // are skipped, and a later route with the same slot replaces the earlier one.
            if (route.getSlot() == 0) {
                morningSubscription = new Subscription(route, stop);
            }
            if (route.getSlot() == 1) {
                eveningSubscription = new Subscription(route, stop);
            }
        }
    }

    private Stop getStop(String id, JSONArray subscribedStops) throws JSONException {
        // Returns the first stop with a matching route_id, or null if none matches. Each stop
        // scanned before the match needs a route_id key, or getString throws.
        Stop stop = null;
        for (int j = 0; j < subscribedStops.length(); j++) {
            JSONObject jsonObject = subscribedStops.getJSONObject(j);
            if (id.equals(jsonObject.getString("route_id"))) {
                stop = new Stop(jsonObject);
                break;
            }

        }
        return stop;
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

    public Stop getDefaultStop() {
        return defaultStop;
    }

    public void setDefaultStop(Stop defaultStop) {
        this.defaultStop = defaultStop;
    }
}
