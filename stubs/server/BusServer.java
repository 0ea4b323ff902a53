// Stand-in for the school's bus server, which cannot be had here.
// It keeps everything in memory and is meant for tests and local runs.
//
// Data file (stubs/server/data.json): "school" (account, display_name, devices),
// "students" (id, user, password, profile fields, "subscriptions" keyed by slot),
// "routes" (id, slot, props, stops, events listed oldest first).
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class BusServer {

    static class Data {
        School school;
        List<Student> students;
        List<Route> routes;
    }

    static class School {
        String account;
        String display_name;
        List<String> devices;
    }

    static class Student {
        int id;
        String user;
        String password;
        String student_name;
        String phone;
        String email;
        String student_class;
        String student_sec;
        TreeMap<Integer, Sub> subscriptions;
    }

    static class Sub {
        String route;
        String stop;
    }

    static class Route {
        String id;
        int slot;
        LinkedHashMap<String, String> props;
        List<Stop> stops;
        List<Event> events;
    }

    static class Stop {
        String stop_id;
        String stop_desc;
        int seq_num;
        double lat;
        double lng;
    }

    static class Event {
        double lat;
        double lng;
        double speed;
        String address;
    }

    static class Pending {
        String route;
        String stopDesc;
    }

    /** A refused request: replied as status false with this message. */
    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Fail(String message) {
            super(message);
        }
    }

    private final HttpServer server;
    private final Data data;
    private final Map<String, Student> sessions = new HashMap<String, Student>();
    private final Map<String, TreeMap<Integer, Pending>> pending =
            new HashMap<String, TreeMap<Integer, Pending>>();

    public BusServer(int port, File dataFile) throws IOException {
        Reader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8);
        try {
            // The data file is read once here and never written back, so logins, profile edits,
            // password changes, subscriptions and added events last only until the process stops.
            data = new Gson().fromJson(in, Data.class);
        } finally {
            in.close();
        }
        for (Route r : data.routes) {
            Collections.sort(r.stops, new Comparator<Stop>() {
                @Override
                public int compare(Stop a, Stop b) {
                    return Integer.compare(a.seq_num, b.seq_num);
                }
            });
        }
        // Binds to the loopback address only, so unlike a school server reached by phones, it can
        // be called only from the same machine; port 0 lets the system choose a free port, which
        // getPort then reports.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public static void main(String[] args) throws IOException {
        BusServer s = new BusServer(Integer.parseInt(args[0]), new File(args[1]));
        s.start();
        System.out.println(s.getUrl());
    }

    // ---- HTTP plumbing ----

    private synchronized void serve(HttpExchange exchange) throws IOException {
        JsonObject reply;
        try {
            String path = exchange.getRequestURI().getPath();
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
            while (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
            reply = dispatch(path, form);
        } catch (Fail e) {
            reply = fail(e.getMessage());
        } catch (RuntimeException e) {
            reply = fail("Bad request: " + e);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
        }
        in.close();
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) throws UnsupportedEncodingException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    private JsonObject dispatch(String path, Map<String, String> form) {
        if (path.equals("login")) {
            return login(form);
        }
        if (path.equals("add_event")) {
            return addEvent(form);
        }
        Student me = sessions.get(form.get("session"));
        if (me == null) {
            return fail("Invalid session");
        }
        if (path.equals("update_user_prop")) {
            return updateUserProp(me, form);
        } else if (path.equals("change_password")) {
            return changePassword(me, form);
        } else if (path.equals("get_route_list2slot")) {
            return routeListForSlot(form);
        } else if (path.equals("get_stop_list")) {
            return stopList(form);
        } else if (path.equals("get_route_prop")) {
            return routeProp(form);
        } else if (path.equals("subscribe_route_stop_v3")) {
            return subscribe(me, form);
        } else if (path.equals("get_pending_request")) {
            return pendingRequests(me);
        } else if (path.equals("get_location")) {
            return location(form);
        } else if (path.equals("query_user_list")) {
            return queryUserList(me, form);
        } else if (path.equals("get_route_users_set")) {
            return routeUsers(me, form);
        } else if (path.equals("get_stop_users_set")) {
            return stopUsers(me, form);
        }
        return fail("Unknown endpoint: " + path);
    }

    // ---- endpoints ----

    private JsonObject login(Map<String, String> form) {
        String user = str(form.get("user"));
        String password = str(form.get("password"));
        Student me = null;
        for (Student s : data.students) {
            if (s.user.equals(user) && s.password.equals(password)) {
                me = s;
            }
        }
        if (me == null) {
            return fail("Invalid user name or password");
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, me);
        JsonObject account = new JsonObject();
        account.addProperty("session", session);
        account.addProperty("account", data.school.account);
        account.addProperty("display_name", data.school.display_name);
        account.addProperty("type", "student");
        JsonArray devices = new JsonArray();
        for (String d : data.school.devices) {
            devices.add(d);
        }
        account.add("devices", devices);
        JsonObject d = new JsonObject();
        d.add("account", account);
        d.add("user", userJson(me));
        return ok(d);
    }

    private JsonObject updateUserProp(Student me, Map<String, String> form) {
        if (form.containsKey("student_name")) {
            me.student_name = form.get("student_name");
        }
        if (form.containsKey("phone")) {
            me.phone = form.get("phone");
        }
        if (form.containsKey("email")) {
            me.email = form.get("email");
        }
        if (form.containsKey("student_class")) {
            me.student_class = form.get("student_class");
        }
        if (form.containsKey("student_sec")) {
            me.student_sec = form.get("student_sec");
        }
        return ok(null);
    }

    private JsonObject changePassword(Student me, Map<String, String> form) {
        if (!me.password.equals(form.get("old_password"))) {
            return fail("Old password is incorrect");
        }
        me.password = need(form, "new_password");
        return ok(null);
    }

    private JsonObject routeListForSlot(Map<String, String> form) {
        int slot = Integer.parseInt(need(form, "slot").trim());
        JsonArray list = new JsonArray();
        for (Route r : data.routes) {
            if (r.slot == slot) {
                list.add(r.id);
            }
        }
        JsonObject d = new JsonObject();
        d.add("route_list", list);
        return ok(d);
    }

    private JsonObject stopList(Map<String, String> form) {
        Route r = route(need(form, "route_id"));
        JsonArray list = new JsonArray();
        for (Stop s : r.stops) {
            list.add(stopJson(r, s));
        }
        JsonObject d = new JsonObject();
        d.add("stop_list", list);
        return ok(d);
    }

    private JsonObject routeProp(Map<String, String> form) {
        Route r = route(need(form, "route_id"));
        JsonObject d = new JsonObject();
        for (String name : need(form, "route_prop").split(",")) {
            String value = r.props.get(name.trim());
            if (value != null) {
                d.addProperty(name.trim(), value);
            }
        }
        return ok(d);
    }

    private JsonObject subscribe(Student me, Map<String, String> form) {
        JsonArray params = JsonParser.parseString(need(form, "json")).getAsJsonObject()
                .getAsJsonArray("params");
        // Check every entry before changing anything.
        List<Route> routes = new ArrayList<Route>();
        List<Stop> stops = new ArrayList<Stop>();
        List<Integer> slots = new ArrayList<Integer>();
        for (JsonElement e : params) {
            JsonObject p = e.getAsJsonObject();
            Route r = route(p.get("route").getAsString());
            routes.add(r);
            stops.add(stop(r, p.get("stop").getAsString()));
            slots.add(Integer.parseInt(p.get("slot").getAsString().trim()));
        }
        boolean anyPending = false;
        for (int i = 0; i < routes.size(); i++) {
            int slot = slots.get(i);
            if (!me.subscriptions.containsKey(slot)) {
                Sub sub = new Sub();
                sub.route = routes.get(i).id;
                sub.stop = stops.get(i).stop_id;
                me.subscriptions.put(slot, sub);
            } else {
                Pending p = new Pending();
                p.route = routes.get(i).id;
                p.stopDesc = stops.get(i).stop_desc;
                TreeMap<Integer, Pending> mine = pending.get(me.user);
                if (mine == null) {
                    mine = new TreeMap<Integer, Pending>();
                    pending.put(me.user, mine);
                }
                mine.put(slot, p);
                anyPending = true;
            }
        }
        JsonObject reply = ok(null);
        reply.addProperty("code", anyPending ? 112 : 113);
        return reply;
    }

    private JsonObject pendingRequests(Student me) {
        JsonArray list = new JsonArray();
        TreeMap<Integer, Pending> mine = pending.get(me.user);
        if (mine != null) {
            for (Map.Entry<Integer, Pending> e : mine.entrySet()) {
                JsonObject o = new JsonObject();
                o.addProperty("requestedRoute", e.getValue().route);
                o.addProperty("reqStopDesc", e.getValue().stopDesc);
                o.addProperty("slot", e.getKey());
                list.add(o);
            }
        }
        JsonObject d = new JsonObject();
        d.add("PendingRequest", list);
        return ok(d);
    }

    private JsonObject location(Map<String, String> form) {
        Route r = route(need(form, "route_id"));
        String max = form.get("maxlimit");
        int limit = max == null || max.trim().isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(max.trim());
        JsonArray list = new JsonArray();
        for (int i = r.events.size() - 1; i >= 0 && list.size() < limit; i--) {
            Event e = r.events.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("lat", e.lat);
            o.addProperty("lng", e.lng);
            o.addProperty("speed", e.speed);
            o.addProperty("unit", "km/h");
            o.addProperty("address", str(e.address));
            list.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("event_list", list);
        return ok(d);
    }

    private JsonObject queryUserList(Student me, Map<String, String> form) {
        String cls = form.get("student_class");
        String sec = form.get("student_sec");
        List<Student> found = new ArrayList<Student>();
        for (Student s : data.students) {
            if (s != me && (cls == null || s.student_class.equals(cls))
                    && (sec == null || sec.isEmpty() || s.student_sec.equals(sec))) {
                found.add(s);
            }
        }
        return userList(found);
    }

    private JsonObject routeUsers(Student me, Map<String, String> form) {
        Route r = route(need(form, "route_id"));
        List<Student> found = new ArrayList<Student>();
        for (Student s : data.students) {
            if (s == me) {
                continue;
            }
            for (Sub sub : s.subscriptions.values()) {
                if (sub.route.equals(r.id)) {
                    found.add(s);
                    break;
                }
            }
        }
        return userList(found);
    }

    private JsonObject stopUsers(Student me, Map<String, String> form) {
        Route r = route(need(form, "route_id"));
        Stop stop = stop(r, need(form, "stop_id"));
        List<Student> found = new ArrayList<Student>();
        for (Student s : data.students) {
            if (s == me) {
                continue;
            }
            for (Sub sub : s.subscriptions.values()) {
                if (sub.route.equals(r.id) && sub.stop.equals(stop.stop_id)) {
                    found.add(s);
                    break;
                }
            }
        }
        return userList(found);
    }

    private JsonObject addEvent(Map<String, String> form) {
        Route r = route(need(form, "route_id"));
        Event e = new Event();
        e.lat = Double.parseDouble(need(form, "lat").trim());
        e.lng = Double.parseDouble(need(form, "lng").trim());
        e.speed = Double.parseDouble(need(form, "speed").trim());
        e.address = str(form.get("address"));
        r.events.add(e);
        return ok(null);
    }

    // ---- JSON shapes and lookups ----

    private JsonObject userJson(Student s) {
        JsonObject o = new JsonObject();
        o.addProperty("user", s.user);
        JsonObject contact = new JsonObject();
        contact.addProperty("email", s.email);
        contact.addProperty("phone", s.phone);
        o.add("contact_info", contact);
        o.addProperty("student_name", s.student_name);
        o.addProperty("student_class", s.student_class);
        o.addProperty("student_sec", s.student_sec);
        JsonArray routes = new JsonArray();
        JsonArray stops = new JsonArray();
        for (Map.Entry<Integer, Sub> e : s.subscriptions.entrySet()) {
            Route r = route(e.getValue().route);
            JsonObject ro = new JsonObject();
            ro.addProperty("route_id", r.id);
            ro.addProperty("desc", str(r.props.get("desc")));
            ro.addProperty("notify_timespan0", str(r.props.get("notify_timespan0")));
            ro.addProperty("slot", e.getKey());
            routes.add(ro);
            stops.add(stopJson(r, stop(r, e.getValue().stop)));
        }
        o.add("subscribed_routes", routes);
        o.add("subscribed_stops", stops);
        return o;
    }

    private static JsonObject stopJson(Route r, Stop s) {
        JsonObject o = new JsonObject();
        o.addProperty("stop_id", s.stop_id);
        o.addProperty("route_id", r.id);
        o.addProperty("stop_desc", str(s.stop_desc));
        o.addProperty("seq_num", s.seq_num);
        o.addProperty("lat", s.lat);
        o.addProperty("lng", s.lng);
        return o;
    }

    private static JsonObject userList(List<Student> students) {
        JsonArray list = new JsonArray();
        for (Student s : students) {
            JsonObject o = new JsonObject();
            o.addProperty("id", s.id);
            o.addProperty("user", s.user);
            o.addProperty("student_name", s.student_name);
            o.addProperty("student_class", s.student_class);
            o.addProperty("student_sec", s.student_sec);
            list.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("user_list", list);
        return ok(d);
    }

    private Route route(String id) {
        for (Route r : data.routes) {
            if (r.id.equals(id)) {
                return r;
            }
        }
        throw new Fail("Unknown route: " + id);
    }

    private static Stop stop(Route r, String id) {
        for (Stop s : r.stops) {
            if (s.stop_id.equals(id)) {
                return s;
            }
        }
        throw new Fail("Unknown stop: " + id + " on route " + r.id);
    }

    private static String need(Map<String, String> form, String key) {
        String value = form.get(key);
        if (value == null) {
            throw new Fail("Missing field: " + key);
        }
        return value;
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    private static JsonObject ok(JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", true);
        if (data != null) {
            o.add("data", data);
        }
        return o;
    }

    private static JsonObject fail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", false);
        o.addProperty("message", message);
        return o;
    }
}
