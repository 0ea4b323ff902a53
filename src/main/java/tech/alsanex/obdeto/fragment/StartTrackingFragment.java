/*
 * Shows a map with the latest location event for the user's route, and fills text views with the
 * route, stop, speed and address for the current half of the day. Once the map is ready it centres
 * on a fixed point and marks the user's default stop. When no default stop is stored, it fetches
 * the route's stop list, uses the stop with sequence 1, and saves it to the session. While the
 * fragment is resumed, a Handler reruns a runnable every 15 seconds; each run posts the session
 * and route id to the location endpoint and redraws the newest event. Morning and evening are
 * split at 11:15 in both the header and the route lookup. Everything reads the session through the
 * BaseActivity that onAttach casts the host to.
 */
package tech.alsanex.obdeto.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.alsanex.obdeto.BaseActivity;
import tech.alsanex.obdeto.R;
import tech.alsanex.obdeto.entity.Event;
import tech.alsanex.obdeto.entity.Route;
import tech.alsanex.obdeto.entity.Stop;
import tech.alsanex.obdeto.entity.Subscription;
import tech.alsanex.obdeto.entity.User;
import tech.alsanex.obdeto.http.HttpUtils;
import tech.alsanex.obdeto.http.QuikRequest;
import tech.alsanex.obdeto.http.VolleyUtils;

public class StartTrackingFragment extends Fragment implements OnMapReadyCallback {

    /**
     * 15 seconds in milliseconds: the delay between one location poll and the next.
     */
    private static final long INTERVAL = 1000 * 15;
    private static final String TAG = "StartTrackingFragment";
    /**
     * Set in onAttach. Every session, user and subscription read goes through it, so it must be
     * set before those reads run.
     */
    private BaseActivity activity;

    private MapView mapView;
    private GoogleMap mMap;
    /**
     * Holds the result of isGooglePlayServicesAvailable. The runnable polls only when it equals 0,
     * which is ConnectionResult.SUCCESS.
     */
    private int status;
    /**
     * Created in onCreateView on the main thread, so the runnable and its UI updates run on the
     * main looper.
     */
    private Handler handler;

    private TextView route, stop, address, speed;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance survives configuration changes, so onCreate runs once. onCreateView
        // runs again for each new view and rebuilds mapView, handler and the text views.
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_start_tracking, container, false);

        mapView = rootView.findViewById(R.id.map);
        // MapView needs every lifecycle call forwarded. onResume, onPause, onDestroyView (which
        // also comes when the retained instance outlives its view) and onLowMemory do the rest.
        mapView.onCreate(savedInstanceState);
        handler = new Handler();
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // Checked once for each view creation; a later change in availability is seen only when
        // the view is rebuilt.
        status = googleAPI.isGooglePlayServicesAvailable(this.getActivity());
        // onMapReady is called later, and mMap stays null until then. addMarker and the location
        // handler both dereference mMap.
        mapView.getMapAsync(this);

        route = rootView.findViewById(R.id.route);
        stop = rootView.findViewById(R.id.stop);
        address = rootView.findViewById(R.id.address);
        speed = rootView.findViewById(R.id.speed);
        return rootView;
    }

    /**
     * Sets the action bar title to the account name. Before 11:15 the route and stop come from the
     * morning subscription, from then on from the evening one. With no subscription, or an evening
     * stop of null, the matching text view keeps its previous text.
     */
    private void updateHeaderView() {
        activity.actionBar.setTitle(activity.getSession().getAccount().getName());
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        // Example: at 11:14 the hour is 11 and the minute 14 < 15, so it counts as morning; at
        // 11:15 it counts as evening. getRoute uses the same test, so the header and the polled
        // route agree.
        if(hour < 11 || (hour == 11 && min < 15)) {
            //morning
            Subscription subscription = activity.getSession().getUser().getMorningSubscription();
            if(subscription != null) {
                route.setText(getString(R.string.title_route, subscription.getRoute().getId()));
                stop.setText(getString(R.string.title_stop, subscription.getStop().getName()));
            }
        } else {
            //evening
            Subscription subscription = activity.getSession().getUser().getEveningSubscription();
            if(subscription != null) {
                route.setText(getString(R.string.title_route, subscription.getRoute().getId()));
                if(subscription.getStop() != null) {
                    stop.setText(getString(R.string.title_stop, subscription.getStop().getName()));
                }
            }
        }

    }

    /**
     * Called from onMapReady, once mMap exists. With a stored default stop, it marks that stop and
     * shows speed 0 km/h with the stop name as the address. Otherwise it requests the stop list of
     * the morning route, or of the evening route when there is no morning subscription. With
     * neither subscription, nothing is drawn.
     */
    private void updateDefaults() {
        Stop stop = activity.getSession().getUser().getDefaultStop();
        if(stop != null) {
            Event event = new Event(stop.getLatitude(), stop.getLongitude(), stop.getName());
            event.setSpeed(0);
            event.setAddress(stop.getName());
            event.setUnit("km/h");
            addMarker(event);
            speed.setText(getString(R.string.title_speed, event.getSpeed(), event.getUnit()));
            address.setText(getString(R.string.title_location, event.getAddress()));
        } else {
            Subscription subscription = activity.getSession().getUser().getMorningSubscription();
            if(subscription != null) {
                requestForStop(subscription.getRoute());
            } else {
                subscription = activity.getSession().getUser().getEveningSubscription();
                if(subscription != null) {
                    requestForStop(subscription.getRoute());
                }

            }
        }
    }

    /**
     * Posts session and route_id as form fields. On success it walks stop_list, stores the first
     * stop whose sequence is 1 as the user's default stop, and draws it. It then writes the user
     * back to the session, so the next updateDefaults uses the stored stop without a request.
     */
    private void requestForStop(final Route route) {
        QuikRequest request = new QuikRequest(Request.Method.POST, HttpUtils.METHOD_GET_STOP_LIST, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    // A parse failure leaves reader null; the status test below then treats the
                    // reply as a failure with no message.
                    JSONObject reader = null;
                    try {
                        reader = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "routeId "+route.getId()+": getStops: " + reader);
                    try {
                        // The reply counts as success only when "status" is present and true.
                        // Otherwise, while attached, it toasts the server's "message" or a generic
                        // text.
                        if (reader != null && reader.has("status") && reader.getBoolean("status")) {
                            JSONObject data = reader.getJSONObject("data");

                            JSONArray array = data.getJSONArray("stop_list");
                            for(int i = 0; i < array.length(); i++) {
                                Stop stop = new Stop(array.getJSONObject(i));
                                // Only the first stop with sequence 1 is used, and break ends the
                                // loop. If no stop has sequence 1, nothing is drawn or stored.
                                if(stop.getSequence() == 1) {
                                    User user = activity.getSession().getUser();
                                    user.setDefaultStop(stop);
                                    Event event = new Event(stop.getLatitude(), stop.getLongitude(), stop.getName());
                                    addMarker(event);
                                    event.setSpeed(0);
                                    event.setAddress(stop.getName());
                                    event.setUnit("km/h");
                                    addMarker(event);
                                    // As with the location, getString needs an attached fragment.
                                    if(getActivity() != null) {
                                        speed.setText(getString(R.string.title_speed, event.getSpeed(), event.getUnit()));
                                        address.setText(getString(R.string.title_location, event.getAddress()));
                                    }
                                    // Runs after setDefaultStop, so the session holds the user
                                    // with its new default stop.
                                    activity.getSession().setUser(user);
                                    break;
                                }
                            }
                        } else if (getActivity() != null) {
                            if (reader != null && reader.has("message")) {
                                Toast.makeText(getActivity(), reader.getString("message"),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), "Some error occurred!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a NetworkError shows a toast, and only while attached, since both Toast and
                // getString need a context. Every error is logged.
                if (error instanceof NetworkError && getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.message_network_error),
                            Toast.LENGTH_SHORT).show();
                }
                Log.d(TAG, "getStops: " + error);
            }

        }){
            @Override
            public String getBodyContentType() {
                // Makes Volley send the map from getParams as a URL-encoded form body.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("session", getSession());
                // route is the final parameter of requestForStop, captured by this anonymous
                // class.
                params.put("route_id", route.getId());

                return params;
            }
        };
        // Every request goes through the app's one request queue.
        VolleyUtils.newRequestQueue(getActivity()).add(request);
    }

    @Override
    public void onResume() {
        // The map is resumed first. handler.post starts polling at once, and each run then reposts
        // itself after INTERVAL.
        mapView.onResume();
        super.onResume();
        handler.post(runnable);
        // Refreshed on every resume, so the header moves from morning to evening after the user
        // returns to this screen.
        updateHeaderView();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // Removes the pending repost, stopping the poll chain. Because onResume and onPause
        // alternate, only one chain runs at a time.
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The MapView belongs to the view, so it is destroyed with the view here. The retained
        // fragment makes a new one in the next onCreateView.
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_main_action, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The refresh item is reported as handled without any further step; positions still
            // update only through the handler's polls.
            case R.id.action_refresh:
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);

        }
        return result;
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        if (mMap != null) {
            // The my-location button and the my-location layer are both turned off.
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            if (ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission
                            .ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            }
            mMap.setMyLocationEnabled(false);
            mMap.getUiSettings().setZoomControlsEnabled(true);
            MapsInitializer.initialize(this.getActivity());
            // The camera starts at fixed coordinates at zoom 12. addMarker later recentres it on
            // the stop or on the event.
            CameraUpdate cameraPosition = CameraUpdateFactory.newLatLngZoom(
                    new LatLng(28.679494, 77.122063),
                    12.0f);
            mMap.animateCamera(cameraPosition);
            // Runs only after mMap is assigned, because the marker drawing it triggers uses mMap.
            updateDefaults();
        }
    }

    /**
     * Adds a marker without removing earlier ones; getCurrentLocation clears the map first. The
     * camera jumps to the point, then animates to zoom 12 on it.
     */
    private void addMarker(Event event) {
        LatLng latLng = new LatLng(event.getLatitude(), event.getLongitude());
        MarkerOptions options = new MarkerOptions();
        options.position(latLng);
        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_place_black_24dp));
        mMap.addMarker(options);
        mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        mMap.animateCamera(CameraUpdateFactory
                .newLatLngZoom(latLng, 12.0f));
    }

    /**
     * A field, so onResume and onPause post and remove the same instance. It reposts itself on
     * every run, even when status is not 0, until removeCallbacks stops it.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if(status == 0) {
                getCurrentLocation();
            }
            handler.postDelayed(this, INTERVAL);
        }
    };

    /**
     * Posts session, route id and maxlimit 1, then reads only the first entry of event_list. That
     * event replaces every marker and sets the speed and address text. Failures reported in the
     * reply are only logged, unlike requestForStop, which shows toasts.
     */
    private void getCurrentLocation() {
        QuikRequest request = new QuikRequest(Request.Method.POST, HttpUtils.METHOD_GET_LOCATION,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null) {
                            JSONObject reader = null;
                            try {
                                reader = new JSONObject(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.d(TAG, "" + reader);
                            try {
                                if (reader != null && reader.has("status") && reader
                                        .getBoolean("status")) {
                                    JSONObject data = reader.getJSONObject("data");
                                    if(data.has("event_list")) {
                                        JSONArray array = data.getJSONArray("event_list");
                                        // An empty event_list, or a reply without event_list,
                                        // leaves the map and the text as they were.
                                        if(array.length() > 0) {
                                            Event event = new Event(array.getJSONObject(0));
                                            // clear removes every marker, including the default
                                            // stop's, so after the first event only the newest
                                            // position is shown.
                                            mMap.clear();
                                            addMarker(event);
                                            // getString needs the fragment to be attached; the
                                            // reply can arrive after the fragment is detached.
                                            if(getActivity() != null) {
                                                speed.setText(getString(R.string.title_speed, event.getSpeed(), event.getUnit()));
                                                address.setText(getString(R.string.title_location, event.getAddress()));
                                            }
                                        }
                                    }
                                } else {
                                    if (reader != null && reader.has("message")) {
                                        Log.d(TAG, reader.getString("message"));
                                    } else {
                                        Log.d(TAG, "Some error occurred!");
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof NetworkError && getActivity() != null) {
                    Toast.makeText(getActivity(),
                            getString(R.string.message_network_error),
                            Toast.LENGTH_SHORT).show();
                }
                Log.d(TAG, error.toString());
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            protected Map<String, String> getParams() throws
                    AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("session", getSession());
                params.put("route_id", getRoute());
                // Only index 0 of the returned list is read.
                params.put("maxlimit", "1");

                return params;
            }
        };

        // newRequestQueue needs a Context, so no request is sent without an attached activity, nor
        // without a route for this half of the day.
        if(getActivity() != null && getRoute() != null) {
            VolleyUtils.newRequestQueue(getActivity()).add(request);
        }
    }

    /**
     * Returns the route id of the morning or evening subscription using the same 11:15 cutoff as
     * updateHeaderView, or null when the user has no subscription for the current half of the day.
     */
    private String getRoute() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        if(hour < 11 || (hour == 11 && min < 15)) {
            Subscription subscription = activity.getSession().getUser().getMorningSubscription();
            return subscription == null ? null : subscription.getRoute().getId();
        } else {
            Subscription subscription = activity.getSession().getUser().getEveningSubscription();
            return subscription == null ? null : subscription.getRoute().getId();
        }
    }

    private String getSession(){
        // The account's session value, sent as the "session" form field in both requests.
        return activity.getSession().getAccount().getSession();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException when the host is not a BaseActivity. This runs before onCreate
        // and onCreateView, so activity is set before any lifecycle method reads it.
        activity = (BaseActivity) context;
    }

}
