/*
 * Shows the user's morning and evening route and stop subscriptions from the session; slot 0 means
 * morning and 1 evening throughout. updateUi fills each slot that has a subscription and asks the
 * server for that route's properties to replace the slot header's timing. It then fetches pending
 * change requests, whose text appears under the matching slot. Each edit link opens
 * RouteAndStopActivity for its slot, asking first if a pending request is shown, and a RESULT_OK
 * coming back reruns updateUi.
 */
package tech.alsanex.obdeto.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.alsanex.obdeto.BaseActivity;
import tech.alsanex.obdeto.R;
import tech.alsanex.obdeto.dialog.ObdeToDialog;
import tech.alsanex.obdeto.entity.Subscription;
import tech.alsanex.obdeto.entity.User;
import tech.alsanex.obdeto.http.HttpUtils;
import tech.alsanex.obdeto.http.QuikRequest;
import tech.alsanex.obdeto.http.VolleyUtils;

public class RoutStopActivity extends BaseActivity {
    /**
     * onActivityResult matches this code to rerun updateUi after an edit.
     */
    public static final int REQUEST_CODE_UPDATE_ROUTE_STOP = 1001;
    private static final String TAG = "RoutStopActivity";
    /**
     * The status views are empty when no request is pending and hold a long pending message
     * otherwise; the edit links test their length.
     */
    private TextView mStatus, eStatus;
    private TextView mRoute, mStop, mEdit;
    private TextView eRoute, eStop, eEdit;
    private TextView eHeader, mHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_change_route_stop);
        actionBar.setDisplayHomeAsUpEnabled(true);
        mRoute = findViewById(R.id.mRoute);
        mStop = findViewById(R.id.mStop);
        eRoute = findViewById(R.id.eRoute);
        eStop = findViewById(R.id.eStop);
        mStatus = findViewById(R.id.statusMorning);
        eStatus = findViewById(R.id.statusEvening);
        mHeader = findViewById(R.id.headerMorning);
        eHeader = findViewById(R.id.headerEvening);
        mEdit = findViewById(R.id.editMorning);
        eEdit = findViewById(R.id.editEvening);
        updateUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs from onCreate and again after a successful edit; each run sets the texts again and
     * replaces the click listeners. A slot without a subscription keeps its current texts and
     * starts no route lookup.
     */
    private void updateUi() {
        User user = getSession().getUser();
        Subscription mSubscription = user.getMorningSubscription();
        if (mSubscription != null) {
            mRoute.setText(mSubscription.getRoute().getId());
            mStop.setText(mSubscription.getStop().getName());
            // The header first shows the route timing from the session; getRouteProp may replace
            // it when its reply arrives.
            mHeader.setText(getString(R.string.label_morning, mSubscription.getRoute().getTiming()));
            getRouteProp(0, mSubscription.getRoute().getId());
        }
        mEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A length over 10 is how a pending request is detected: the cleared status has 0
                // characters and each pending message is far longer. While getPendingRequest is in
                // flight the status is cleared, so a tap then opens the edit page without asking.
                if (mStatus.length() > 10) {
                    ObdeToDialog.showRequestMessage(RoutStopActivity.this,
                            "Your previous request for Morning Slot is still pending. Do you want to request again?" ,
                            true, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            goToEditPage(0);
                        }
                    });
                }else {
                    goToEditPage(0);
                }
            }
        });
        Subscription eSubscription = user.getEveningSubscription();
        if (eSubscription != null) {
            eRoute.setText(eSubscription.getRoute().getId());
            eStop.setText(eSubscription.getStop().getName());
            eHeader.setText(getString(R.string.label_evening, eSubscription.getRoute().getTiming()));
            getRouteProp(1, eSubscription.getRoute().getId());
        }
        eEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rule as the morning link, for eStatus and slot 1.
                if (eStatus.length() > 10) {
                    ObdeToDialog.showRequestMessage(RoutStopActivity.this,
                            "Your previous request for Evening Slot is still pending. Do you want to request again?" ,
                            true, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            goToEditPage(1);
                        }
                    });
                }else {
                    goToEditPage(1);
                }
            }
        });
        // Runs after both slots are drawn and clears both statuses first, so pending text from an
        // earlier run does not stay behind.
        getPendingRequest();
    }

    /**
     * RouteAndStopActivity reads the slot back through getSlot; it is started for a result so a
     * RESULT_OK reply can refresh this screen.
     */
    private void goToEditPage(int slotType) {
        Intent intent = new Intent(this, RouteAndStopActivity.class);
        intent.putExtra("slot", slotType);
        startActivityForResult(intent, REQUEST_CODE_UPDATE_ROUTE_STOP);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed, so it behaves like the back key.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs without a progress dialog, one call per slot, so the two replies may arrive in either
     * order; the captured slotType decides which header a reply updates.
     */
    private void getRouteProp(final int slotType, final String route) {
        QuikRequest request = new QuikRequest(Request.Method.POST, HttpUtils.METHOD_GET_ROUTE_PROP,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String responseString) {
                        if (responseString != null) {
                            JSONObject response = null;
                            try {
                                response = new JSONObject(responseString);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.d(TAG, "getRouteProp : " + response);
                            try {
                                // Of the properties asked for in route_prop, only notify_timespan1
                                // is used. optString gives "" when it is missing, so the header is
                                // then formatted with an empty timing. A status-true reply without
                                // a "data" object throws and is caught below, and the header is
                                // left as it was.
                                if (response != null && response.has("status") && response.getBoolean("status")) {
                                    JSONObject slot = response.getJSONObject("data");
                                    if (slotType == 0) {
                                        mHeader.setText(getString(R.string.label_morning, slot.optString("notify_timespan1")));
                                    }else {
                                        eHeader.setText(getString(R.string.label_evening, slot.optString("notify_timespan1")));
                                    }
                                } else if (response != null && response.has("message")) {
                                    Toast.makeText(RoutStopActivity.this, response.getString("message"),
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(RoutStopActivity.this, "Oops some error occurred!", Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @SuppressLint("LongLogTag")
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a NetworkError gets a toast; other errors are only logged and the header
                // keeps the session timing.
                if (error instanceof NetworkError) {
                    Toast.makeText(RoutStopActivity.this, getString(R.string.message_network_error),
                            Toast.LENGTH_SHORT).show();
                }
                Log.d(TAG, "getRouteProp : " + error.toString());
            }
        }) {

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("session", getSession().getAccount().getSession());
                params.put("route_id" , route);
                // route_prop is a comma-separated list of property names sent as one form value.
                params.put("route_prop", "notify_timespan0,notify_timespan16,notify_timespan2,notify_timespan3,notify_timespan4,notify_timespan1,display_name");
                return params;
            }
        };

        VolleyUtils.newRequestQueue(this).add(request);
    }

    private void getPendingRequest() {
        mStatus.setText("");
        eStatus.setText("");
        mStatus.setVisibility(View.GONE);
        eStatus.setVisibility(View.GONE);
        // The reply and error listeners both dismiss this dialog.
        showDialog("routStop", true, true);
        QuikRequest request = new QuikRequest(Request.Method.POST, HttpUtils.METHOD_GET_PENDING_REQUEST,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String responseString) {
                        dismissDialog(true);
                        if (responseString != null) {
                            JSONObject response = null;
                            try {
                                response = new JSONObject(responseString);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.d(TAG, "getPendingRequest : " + response);
                            try {
                                // A reply without status true plus "data" shows nothing for the
                                // slots. A generic error appears only when there is also no
                                // "message", or the reply is no JSON.
                                if(response != null && response.has("status") && response.getBoolean("status") && response.has("data")){
                                    // Each entry needs requestedRoute, reqStopDesc and slot. A
                                    // missing key throws, the loop stops there, and entries
                                    // already shown stay visible.
                                    JSONArray pendingRequest = response.getJSONObject("data").getJSONArray("PendingRequest");
                                    for (int i = 0; i < pendingRequest.length(); i++) {
                                        JSONObject data = pendingRequest.getJSONObject(i);
                                        String route = data.getString("requestedRoute");
                                        String stop = data.getString("reqStopDesc");
                                        String slot;
                                        // Any slot other than 0 counts as evening, and a later
                                        // entry for the same slot overwrites the earlier text.
                                        // Example:
                                        // {"slot":0,"requestedRoute":"R5","reqStopDesc":"Gate"}
                                        // puts "(MORNING) Your request to change to route (R5) and
                                        // stop (Gate) is still pending." under the morning slot.
                                        if(data.getInt("slot") == 0){
                                            slot = "MORNING";
                                        }else {
                                            slot = "EVENING";
                                        }
                                        if(data.getInt("slot") == 0){
                                            String st = "(" + slot + ") Your request to change to route (" +
                                                    route + ") and stop (" + stop + ") is still pending.";
                                            mStatus.setText(st);
                                            mStatus.setVisibility(View.VISIBLE);
                                        }else {
                                            String st = "(" + slot + ") Your request to change to route (" +
                                                    route + ") and stop (" + stop + ") is still pending.";
                                            eStatus.setText(st);
                                            eStatus.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }else if (response == null || !response.has("message") ){
                                    Toast.makeText(RoutStopActivity.this, "Oops some error occurred!", Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @SuppressLint("LongLogTag")
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissDialog(true);
                if (error instanceof NetworkError) {
                    Toast.makeText(RoutStopActivity.this, getString(R.string.message_network_error),
                            Toast.LENGTH_SHORT).show();
                }
                Log.d(TAG, "getPendingRequest : " + error.toString());
            }
        }) {

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("session", getSession().getAccount().getSession());
                return params;
            }
        };

        VolleyUtils.newRequestQueue(this).add(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the edit page refreshes; a cancelled one leaves the screen
        // unchanged.
        if (requestCode == REQUEST_CODE_UPDATE_ROUTE_STOP && resultCode == Activity.RESULT_OK) {
            updateUi();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
