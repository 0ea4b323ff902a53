/*
 * Lets the user pick a route and stop for the morning slot, the evening slot or both, and posts
 * that choice to the server. The host activity, stored in onAttach, supplies the slot, the session
 * and the update callback. onCreateView shows the matching cards and requests route lists.
 * Choosing a route in either spinner loads that route's stops and its time span. The update button
 * builds a JSON subscription body from the current selections. Each slot has its own list, adapter
 * and spinner, marked by an m or e prefix, and the route and stop replies write into those shared
 * lists.
 */
package tech.alsanex.obdeto.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.alsanex.obdeto.R;
import tech.alsanex.obdeto.activity.RouteAndStopActivity;
import tech.alsanex.obdeto.dialog.ObdeToDialog;
import tech.alsanex.obdeto.entity.Route;
import tech.alsanex.obdeto.entity.Stop;
import tech.alsanex.obdeto.entity.Subscription;
import tech.alsanex.obdeto.entity.User;
import tech.alsanex.obdeto.http.HttpUtils;
import tech.alsanex.obdeto.http.QuikRequest;
import tech.alsanex.obdeto.http.Session;
import tech.alsanex.obdeto.http.VolleyUtils;

/**
 * Registered as the item listener of both route spinners but not the stop spinners, so only a
 * route change starts network loading.
 */
public class ChangeRouteStopFragment extends Fragment implements AdapterView.OnItemSelectedListener{

    private static final String TAG = "ChangeRouteStopFragment";

    /**
     * Slot value meaning both morning and evening. It is never sent to the server as is, because
     * getParams turns it into one entry per real slot.
     */
    private static final int SLOT_TYPE_NONE = -1;

    /**
     * Morning and evening slot ids. getRoutes and getParams send them as the strings "0" and "1".
     */
    private static final int SLOT_TYPE_MORNING = 0;
    private static final int SLOT_TYPE_EVENING = 1;

    /**
     * Set in onAttach, which runs before onCreateView, so the view setup can already read the slot
     * from it.
     */
    private RouteAndStopActivity activity;
    private Session session;

    /**
     * Each list below backs the ArrayAdapter built over it in onCreateView. A reply changes a
     * spinner only by mutating its list and then calling notifyDataSetChanged on the matching
     * adapter.
     */
    private Spinner       mRouteSpinner;
    private List<Route>   mRoutes;
    private ArrayAdapter<Route> mRouteAdapter;
    private ArrayAdapter<Stop> mStopAdapter;
    private Spinner       mStopSpinner;
    private List<Stop>    mStops;

    private Spinner       eRouteSpinner;
    private List<Route>   eRoutes;
    private ArrayAdapter<Route> eRouteAdapter;
    private Spinner       eStopSpinner;
    private List<Stop>    eStops;
    private ArrayAdapter<Stop> eStopAdapter;
    /**
     * Filled with the selected route's notify_timespan1 value by getRouteProp. Nothing in this
     * class reads them back.
     */
    private EditText mTimeSlot;
    private EditText eTimeSlot;


    /**
     * Both values are copied from the session in onAttach. Every request posts this copy, so a
     * later change to the session's account is not seen until the fragment is attached again.
     */
    private String sessionId;
    private String userId;

    /**
     * The host activity cast to the callback interface. It is told about a completed subscription
     * in the subscribe reply handler.
     */
    private OnRouteUpdate onRouteUpdate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_change_route_stop_edit, container, false);

        mRouteSpinner = rootView.findViewById(R.id.mRoute);
        mStopSpinner  = rootView.findViewById(R.id.mStop);

        eRouteSpinner = rootView.findViewById(R.id.eRoute);
        eStopSpinner  = rootView.findViewById(R.id.eStop);

        mTimeSlot = rootView.findViewById(R.id.mSlot);
        eTimeSlot = rootView.findViewById(R.id.eSlot);

        // The slot is read once, when the view is created, and the click listener captures it. For
        // a value that is no SLOT_TYPE constant, both cards keep their layout visibility and the
        // update button does nothing.
        int slot  =   activity.getSlot();

        Button update = rootView.findViewById(R.id.update);
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(slot == SLOT_TYPE_MORNING)
                    subscribe(SLOT_TYPE_MORNING);
                else if(slot == SLOT_TYPE_EVENING)
                    subscribe(SLOT_TYPE_EVENING);
                else if (slot == SLOT_TYPE_NONE)
                    subscribe(SLOT_TYPE_NONE);

            }
        });

        mRoutes = new ArrayList<>();
        eRoutes = new ArrayList<>();
        mStops = new ArrayList<>();
        eStops = new ArrayList<>();

        // ArrayAdapter works on the passed list itself, not a copy, and shows each item through
        // its toString() in a simple_list_item_1 row.
        mRouteAdapter = new ArrayAdapter<Route>(getActivity(), android.R.layout.simple_list_item_1, mRoutes);
        eRouteAdapter = new ArrayAdapter<Route>(getActivity(), android.R.layout.simple_list_item_1, eRoutes);
        mStopAdapter = new ArrayAdapter<Stop>(getActivity(),    android.R.layout.simple_list_item_1, mStops);
        eStopAdapter = new ArrayAdapter<Stop>(getActivity(),    android.R.layout.simple_list_item_1, eStops);

        mRouteSpinner.setAdapter(mRouteAdapter);
        eRouteSpinner.setAdapter(eRouteAdapter);
        mStopSpinner.setAdapter(mStopAdapter);
        eStopSpinner.setAdapter(eStopAdapter);

        // Only the route spinners get the listener. Choosing a stop sends no request, and the stop
        // is read only when the update button is pressed.
        mRouteSpinner.setOnItemSelectedListener(this);
        eRouteSpinner.setOnItemSelectedListener(this);


        // For SLOT_TYPE_NONE, both route lists are requested. The two requests run independently and may
        // complete in either order.
        if(slot == SLOT_TYPE_MORNING) {

            // Only the morning list is requested. The evening spinners stay empty, and
            // subscribe(SLOT_TYPE_MORNING) never reads them.
            getRoutes(SLOT_TYPE_MORNING);

            rootView.findViewById(R.id.headerMorning).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.cardMorning).setVisibility(View.VISIBLE);

            rootView.findViewById(R.id.headerEvening).setVisibility(View.GONE);
            rootView.findViewById(R.id.cardEvening).setVisibility(View.GONE);

        } else if(slot == SLOT_TYPE_EVENING) {

            getRoutes(SLOT_TYPE_EVENING);


            rootView.findViewById(R.id.headerMorning).setVisibility(View.GONE);
            rootView.findViewById(R.id.cardMorning).setVisibility(View.GONE);

            rootView.findViewById(R.id.headerEvening).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.cardEvening).setVisibility(View.VISIBLE);
        } else if (slot == SLOT_TYPE_NONE) {
            getRoutes(SLOT_TYPE_MORNING);
            getRoutes(SLOT_TYPE_EVENING);

            rootView.findViewById(R.id.headerMorning).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.cardMorning).setVisibility(View.VISIBLE);

            rootView.findViewById(R.id.headerEvening).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.cardEvening).setVisibility(View.VISIBLE);
        }


        // When the screen is opened with extra "extras" equal to "init" in any case, the button
        // reads "Done". The same extra is later passed to onRouteUpdate.
        if(getActivity().getIntent().hasExtra("extras")){
            String initFrom = getActivity().getIntent().getStringExtra("extras");

            if(initFrom.equalsIgnoreCase("init")){
                update.setText("Done");
            }
        }


        return rootView;
    }

    /**
     * Fetches the route names for one slot, posted as "slot" = "0" or "1", into the matching list.
     * The list is cleared before the request, but its adapter is notified only after a successful
     * reply has refilled it.
     */
    private void getRoutes(final int slotType) {  //0:morning  1:evening


        if (slotType == SLOT_TYPE_MORNING) {
            mRoutes.clear();
        }

        if (slotType == SLOT_TYPE_EVENING) {
            eRoutes.clear();
        }

        // Sent as a URL-encoded form. Volley calls getParams below when it builds the request
        // body, after getRoutes has returned.
        QuikRequest request = new QuikRequest(Request.Method.POST, HttpUtils.METHOD_GET_ROUTE_LIST2SLOT, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (s != null) {
                    JSONObject data = null;
                    try {
                        data = new JSONObject(s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Log.d(TAG, "getRoutes : slotType : " + slotType + " : " + data);
                    try {
                        // Success requires "status" to be present and true. Otherwise the server's
                        // "message" is shown, or a generic toast if there is none or the reply is
                        // no JSON; nothing once the fragment has left its activity.
                        if (data != null && data.has("status") && data.getBoolean("status")) {
                            // A success reply must carry data.route_list as an array of strings,
                            // and each string becomes one Route. A missing key throws
                            // JSONException, which is only printed, so the list stays cleared and
                            // no toast appears.
                            JSONObject dataObj = data.getJSONObject("data");
                            JSONArray routArray = dataObj.getJSONArray("route_list");
                            for (int i = 0; i < routArray.length(); i++) {
                                if (slotType == SLOT_TYPE_MORNING)
                                    mRoutes.add(new Route(routArray.getString(i)));
                                else
                                    eRoutes.add(new Route(routArray.getString(i)));
                            }

                            if (slotType == SLOT_TYPE_MORNING) {
                                mRouteAdapter.notifyDataSetChanged();
                            } else {
                                eRouteAdapter.notifyDataSetChanged();
                            }

                        } else if (getActivity() != null) {
                            if (data != null && data.has("message")) {
                                Toast.makeText(getActivity(), data.getString("message"), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), "Some error occurred!", Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            @SuppressLint("LongLogTag")
            public void onErrorResponse(VolleyError volleyError) {
                // Only NetworkError and its subclasses raise a toast. Other Volley errors, such as
                // timeouts or HTTP error statuses, are only logged. The getActivity check keeps
                // getString from running once the fragment is detached.
                if (volleyError instanceof NetworkError && getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.message_network_error), Toast.LENGTH_SHORT).show();
                }
                Log.d(TAG, "getRoutes : " + volleyError.toString());
            }
        }) {

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("session", sessionId);
                params.put("slot", "" + slotType);
                return params;
            }
        };
        VolleyUtils.newRequestQueue(getActivity()).add(request);
    }

    /**
     * Loads properties of the route selected in the given slot's spinner and puts notify_timespan1
     * into that slot's time field. Seven properties are requested, but only that one is read.
     */
    private void getRouteProp(final int slotType){

        QuikRequest request = new QuikRequest(Request.Method.POST, HttpUtils.METHOD_GET_ROUTE_PROP, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (s != null) {
                    JSONObject data = null;
                    try {
                        // A reply that is not a JSON object leaves data null. That falls to the
                        // generic error toast below, if the fragment is still attached.
                        data = new JSONObject(s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Log.d(TAG, "getRouteProp : " + data);
                    try {
                        // Success needs "status" to be present and true. org.json's getBoolean
                        // also accepts the string "true" in any case.
                        if (data != null && data.has("status") && data.getBoolean("status")) {
                            JSONObject dataObj = data.getJSONObject("data");

                            if (slotType == SLOT_TYPE_MORNING) {
                                // optString returns an empty string when the key is absent, so the
                                // field is cleared rather than left showing the previous route's
                                // value.
                                mTimeSlot.setText(dataObj.optString("notify_timespan1"));
                            } else {
                                eTimeSlot.setText(dataObj.optString("notify_timespan1"));
                            }


                        } else if (getActivity() != null) {
                            if (data != null && data.has("message")) {
                                Toast.makeText(getActivity(), data.getString("message"), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), "Some error occurred!", Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            @SuppressLint("LongLogTag")
            public void onErrorResponse(VolleyError volleyError) {
                if (volleyError instanceof NetworkError && getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.message_network_error), Toast.LENGTH_SHORT).show();
                }
                Log.d(TAG, "getRouteProp : " + volleyError.toString());
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("session", sessionId);
                // The route is read from the spinner's selection when Volley builds the body,
                // after getRouteProp has returned, so the id sent is the one selected at send
                // time.
                params.put("route_id", (slotType == SLOT_TYPE_MORNING ? mRoutes.get(mRouteSpinner.getSelectedItemPosition()).getId() : eRoutes.get(eRouteSpinner.getSelectedItemPosition()).getId()));
                // The requested property names are sent as one comma-separated string.
                params.put("route_prop", "notify_timespan0,notify_timespan16,notify_timespan2,notify_timespan3,notify_timespan4,notify_timespan1,display_name");
                return params;
            }
        };
        VolleyUtils.newRequestQueue(getActivity()).add(request);
    }

    /**
     * Fetches the stop list of routeId into the slot's stop list. Unlike getRoutes, the adapter is
     * notified right after the clear, so the stop spinner holds no stops from the previous route
     * while this request is pending.
     */
    private void getStops(final int slotType, final String routeId) {


        if (slotType == SLOT_TYPE_MORNING) {
            mStops.clear();
            mStopAdapter.notifyDataSetChanged();
        }


        if (slotType == SLOT_TYPE_EVENING) {
            eStops.clear();
            eStopAdapter.notifyDataSetChanged();
        }

        QuikRequest request = new QuikRequest(Request.Method.POST, HttpUtils.METHOD_GET_STOP_LIST, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (s != null) {
                    JSONObject data = null;
                    try {
                        data = new JSONObject(s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "routeId " + routeId + ": slotType" + slotType + ": getStops: " + data);
                    try {
                        if (data != null && data.has("status") && data.getBoolean("status")) {
                            JSONObject dataObj = data.getJSONObject("data");
                            // Each element of data.stop_list is an object passed to Stop's
                            // constructor. The stop's id and sequence are what getParams later
                            // sends.
                            JSONArray stopArray = dataObj.getJSONArray("stop_list");
                            for (int i = 0; i < stopArray.length(); i++) {
                                if (slotType == SLOT_TYPE_MORNING)
                                    mStops.add(new Stop(stopArray.getJSONObject(i)));
                                else
                                    eStops.add(new Stop(stopArray.getJSONObject(i)));
                            }

                            if (slotType == SLOT_TYPE_MORNING) {
                                mStopAdapter.notifyDataSetChanged();
                            } else {
                                eStopAdapter.notifyDataSetChanged();
                            }

                        } else if (getActivity() != null) {
                            if (data != null && data.has("message")) {
                                Toast.makeText(getActivity(), data.getString("message"), Toast.LENGTH_SHORT).show();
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
            public void onErrorResponse(VolleyError volleyError) {
                if (volleyError instanceof NetworkError && getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.message_network_error), Toast.LENGTH_SHORT).show();
                }
                Log.d(TAG, "getStops: " + volleyError);
            }
        }) {

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("session", sessionId);
                // routeId is fixed when getStops is called, unlike getRouteProp, which reads the
                // spinner when the body is built.
                params.put("route_id", routeId);
                return params;
            }
        };
        VolleyUtils.newRequestQueue(getActivity()).add(request);
    }

    /**
     * The parent's id tells which route spinner fired and so which slot to load. The route comes
     * from that spinner's current selection. Its stops and its time span are then requested as two
     * independent calls that may finish in either order.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == mRouteSpinner.getId()) {
            getStops(SLOT_TYPE_MORNING, mRoutes.get(mRouteSpinner.getSelectedItemPosition()).getId());
            getRouteProp(SLOT_TYPE_MORNING);


        } else if (parent.getId() == eRouteSpinner.getId()) {
            getStops(SLOT_TYPE_EVENING, eRoutes.get(eRouteSpinner.getSelectedItemPosition()).getId());
            getRouteProp(SLOT_TYPE_EVENING);
        }
    }



    /**
     * Nothing is cleared when the selection goes away. The stops and the time field keep their
     * last values.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * The host must be a RouteAndStopActivity that also implements OnRouteUpdate, or one of the
     * casts throws ClassCastException. Its session must already hold an account and a user,
     * because the session string and username are read here without checks.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (RouteAndStopActivity) context;
        this.sessionId = this.activity.getSession().getAccount().getSession();
        this.session = this.activity.getSession();
        this.userId = this.activity.getSession().getUser().getUsername();
        onRouteUpdate = (OnRouteUpdate) context;
    }

    /**
     * Posts the chosen route and stop for slotType, or both for SLOT_TYPE_NONE. On an accepted
     * reply it stores them on the session's User.
     */
    private void subscribe(final int slotType) {

        // The progress dialog is shown only when the intent has "slot" or the slot is evening. The
        // response and error handlers dismiss it under the same test, so every show is paired with
        // a dismiss while the fragment is still attached.
        if (getActivity().getIntent().hasExtra("slot")) {
            activity.showDialog("subscribe", false, true);
        } else {
            if(slotType==SLOT_TYPE_EVENING) {
                activity.showDialog("subscribe", false, true);
            }
        }

        QuikRequest request = new QuikRequest(Request.Method.POST, HttpUtils.METHOD_SUBSCRIBE_ROUTE_STOP_V3, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // A reply that comes once the fragment has left its activity has no screen to
                // update; the server's subscriptions come with the next sign-in.
                if (getActivity() == null) {
                    return;
                }
                if (getActivity().getIntent().hasExtra("slot")) {
                    activity.dismissDialog(false);
                } else {
                    if(slotType==SLOT_TYPE_EVENING) {
                        activity.dismissDialog(false);
                    }
                }

                if (s != null) {
                    JSONObject data = null;
                    try {
                        data = new JSONObject(s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Log.d(TAG, "subscribe : " + slotType + " : " + data);
                    try {
                        // Only reply codes 112 and 113 count as accepted. Any other code, or no
                        // code, goes to the message toast in the else branch. Both accepted codes
                        // update the User below, but only 113 hands it back to the session.
                        if (data != null && data.has("code") && ((data.getInt("code") == 113) || (data.getInt("code") == 112))) {

                            Log.d(TAG, "onResponse: " + data.getBoolean("status"));

                            // Route and stop are taken from the spinners' selections at reply
                            // time. An existing Subscription is reused and updated; otherwise a
                            // new one is created and set on the User.
                            User user = session.getUser();
                            if (slotType == SLOT_TYPE_MORNING) {
                                Subscription mSubscription = user.getMorningSubscription();
                                if (mSubscription == null) {
                                    mSubscription = new Subscription();
                                }
                                mSubscription.setRoute(mRoutes.get(mRouteSpinner.getSelectedItemPosition()));
                                mSubscription.setStop(mStops.get(mStopSpinner.getSelectedItemPosition()));
                                user.setMorningSubscription(mSubscription);
                            } else if (slotType == SLOT_TYPE_EVENING) {
                                Subscription eSubscription = user.getEveningSubscription();
                                if (eSubscription == null) {
                                    eSubscription = new Subscription();
                                }

                                eSubscription.setRoute(eRoutes.get(eRouteSpinner.getSelectedItemPosition()));
                                eSubscription.setStop(eStops.get(eStopSpinner.getSelectedItemPosition()));
                                user.setEveningSubscription(eSubscription);
                            }else if (slotType == SLOT_TYPE_NONE) {

                                Subscription mSubscription = user.getMorningSubscription();
                                if (mSubscription == null) {
                                    mSubscription = new Subscription();
                                }
                                mSubscription.setRoute(mRoutes.get(mRouteSpinner.getSelectedItemPosition()));
                                mSubscription.setStop(mStops.get(mStopSpinner.getSelectedItemPosition()));
                                user.setMorningSubscription(mSubscription);



                                Subscription eSubscription = user.getEveningSubscription();
                                if (eSubscription == null) {
                                    eSubscription = new Subscription();
                                }

                                eSubscription.setRoute(eRoutes.get(eRouteSpinner.getSelectedItemPosition()));
                                eSubscription.setStop(eStops.get(eStopSpinner.getSelectedItemPosition()));
                                user.setEveningSubscription(eSubscription);

                                // For both slots, the listener is told and the activity is
                                // finished, followed by a toast. The listener receives the
                                // intent's "extras" string, or the text "null" when that extra is
                                // absent.
                                if (onRouteUpdate != null) {

                                    onRouteUpdate.onRouteUpdate(getActivity().getIntent().hasExtra("extras") ? getActivity().getIntent().getStringExtra("extras") : "null");
                                    getActivity().finish();
                                    Toast.makeText(getActivity(), "Updated!", Toast.LENGTH_SHORT).show();
                                }

                            }
                            // When the screen was opened with a "slot" extra, the listener is told
                            // and a dialog is shown. Its button returns RESULT_OK with extra
                            // "result" = 1 to the caller and then finishes.
                            if (onRouteUpdate != null && getActivity().getIntent() != null && getActivity().getIntent().hasExtra("slot")) {


                                onRouteUpdate.onRouteUpdate(getActivity().getIntent().hasExtra("extras") ? getActivity().getIntent().getStringExtra("extras") : "null");



                                ObdeToDialog.showForceToOpt(activity, "Your request has been sent for approval. Please contact the school authority if it isn't approved yet.", false, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // The activity's own intent is reused as the result
                                        // intent, so the caller gets back the extras it sent plus
                                        // "result".
                                        Intent resultIntent = activity.getIntent();
                                        resultIntent.putExtra("result", 1);
                                        activity.setResult(Activity.RESULT_OK, resultIntent);

                                        activity.finish();

                                    }
                                });
                            }



                            // setUser runs only for code 113. With code 112 the edited User is
                            // never passed back through setUser.
                            if (data.has("code") && data.getInt("code") == 113) {
                                session.setUser(user);
                            }
                        } else {
                            // getActivity is non-null here because of the early return at the top
                            // of this handler.
                            if (data != null && data.has("message")) {
                                Toast.makeText(getActivity(), data.getString("message"), Toast.LENGTH_SHORT).show();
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
            @SuppressLint("LongLogTag")
            public void onErrorResponse(VolleyError volleyError) {
                if (getActivity() == null) {
                    return;
                }
                if (getActivity().getIntent().hasExtra("slot")) {
                    activity.dismissDialog(false);
                } else {
                    if(slotType==SLOT_TYPE_EVENING) {
                        activity.dismissDialog(false);
                    }
                }

                // After the dialog test, only a NetworkError shows a toast. Any other failure is
                // only logged.
                if (volleyError instanceof NetworkError) {
                    Toast.makeText(getActivity(), getString(R.string.message_network_error), Toast.LENGTH_SHORT).show();
                }
                Log.d(TAG, "subscribe : " + slotType + " : " + volleyError.toString());
            }
        }) {

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The call must be qualified with the outer class. This anonymous request has its
                // own getParams, so an unqualified call would call itself forever.
                return ChangeRouteStopFragment.this.getParams(slotType);
            }
        };
        VolleyUtils.newRequestQueue(getActivity()).add(request);
    }

    /**
     * Builds the subscribe form: "session" plus "json", a string holding {"params":[...]} with one
     * object per slot, each with keys slot, route, stop and seq. For slotType 1 that is one object
     * with slot "1" and the selected evening route id, stop id and stop sequence. For a slotType
     * that matches no case, the array stays empty and "json" is {"params":[]}.
     */
    private Map<String, String> getParams(int slotType) {
        Map<String, String> params = new HashMap<>();
        params.put("session", sessionId);
        JSONArray params_array = new JSONArray();
        JSONObject object = new JSONObject();

        JSONObject morning;
        JSONObject evening;

        switch (slotType) {

            case SLOT_TYPE_MORNING:
                morning = new JSONObject();
                try {
                    morning.put("slot", "" + slotType);
                    morning.put("route", mRoutes.get(mRouteSpinner.getSelectedItemPosition()).getId());
                    morning.put("stop", mStops.get(mStopSpinner.getSelectedItemPosition()).getId());
                    // The sequence is sent as a string made by concatenation, like the slot.
                    morning.put("seq", "" + mStops.get(mStopSpinner.getSelectedItemPosition()).getSequence());
                    params_array.put(morning);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            case SLOT_TYPE_EVENING:

                evening = new JSONObject();
                try {
                    evening.put("slot", "" + slotType);
                    evening.put("route", eRoutes.get(eRouteSpinner.getSelectedItemPosition()).getId());
                    evening.put("stop", eStops.get(eStopSpinner.getSelectedItemPosition()).getId());
                    evening.put("seq", "" + eStops.get(eStopSpinner.getSelectedItemPosition()).getSequence());
                    params_array.put(evening);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;

            // SLOT_TYPE_NONE sends both slots, morning first. The morning and evening slot values
            // are used because slotType itself is -1 here.
            case SLOT_TYPE_NONE:

                morning = new JSONObject();
                try {
                    morning.put("slot", "" + SLOT_TYPE_MORNING);
                    morning.put("route", mRoutes.get(mRouteSpinner.getSelectedItemPosition()).getId());
                    morning.put("stop", mStops.get(mStopSpinner.getSelectedItemPosition()).getId());
                    morning.put("seq", "" + mStops.get(mStopSpinner.getSelectedItemPosition()).getSequence());
                    params_array.put(morning);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                evening = new JSONObject();
                try {
                    evening.put("slot", "" + SLOT_TYPE_EVENING);
                    evening.put("route", eRoutes.get(eRouteSpinner.getSelectedItemPosition()).getId());
                    evening.put("stop", eStops.get(eStopSpinner.getSelectedItemPosition()).getId());
                    evening.put("seq", "" + eStops.get(eStopSpinner.getSelectedItemPosition()).getSequence());
                    params_array.put(evening);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                break;
        }

        try {
            object.put("params", params_array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The whole params object travels as a single form field, so the server receives JSON text
        // inside a URL-encoded body.
        params.put("json", object.toString());
        return params;
    }

    // Removes the user's current subscription for the given slot.
    private void unSubscribe(final int slotType) {
        QuikRequest request = new QuikRequest(Request.Method.POST, HttpUtils.METHOD_UN_SUBSCRIBE_USER, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (s != null) {
                    JSONObject data = null;
                    try {
                        data = new JSONObject(s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Log.d(TAG, "unSubscribe : " + slotType + " : " + data);
                    try {
                        if (data != null && data.has("status") && data.getBoolean("status")) {

                            Log.d(TAG, "onResponse: " + data.getBoolean("status"));
                        } else if (getActivity() != null) {
                            if (data != null && data.has("message")) {
                                Toast.makeText(getActivity(), data.getString("message"), Toast.LENGTH_SHORT).show();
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
            @SuppressLint("LongLogTag")
            public void onErrorResponse(VolleyError volleyError) {
                if (volleyError instanceof NetworkError && getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.message_network_error), Toast.LENGTH_SHORT).show();
                }
                Log.d(TAG, "unSubscribe : " + slotType + " : " + volleyError.toString());
            }
        }) {

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The ids come from the User's stored subscription for the slot, not from the
                // spinners. Any slotType other than SLOT_TYPE_MORNING reads the evening one. That
                // subscription, with its route and stop, must be set when Volley builds the body.
                Map<String, String> params = new HashMap<>();
                User user = session.getUser();
                params.put("session", sessionId);
                params.put("user", userId);
                params.put("route_id", slotType == SLOT_TYPE_MORNING ? user.getMorningSubscription().getRoute().getId() : user.getEveningSubscription().getRoute().getId());
                params.put("stop_id", slotType == SLOT_TYPE_MORNING ? user.getMorningSubscription().getStop().getId() : user.getEveningSubscription().getStop().getId());
                params.put("seq_num", slotType == SLOT_TYPE_MORNING ? "" + user.getMorningSubscription().getStop().getSequence() : "" + user.getEveningSubscription().getStop().getSequence());
                return params;
            }
        };
        VolleyUtils.newRequestQueue(getActivity()).add(request);
    }

    /**
     * Implemented by the host activity and cast in onAttach. initFrom is the intent's "extras"
     * string, or the text "null" when there is none.
     */
    public interface OnRouteUpdate {
        void onRouteUpdate(String initFrom);
    }

}
