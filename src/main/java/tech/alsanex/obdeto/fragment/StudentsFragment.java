/*
 * Runs only inside StudentsActivity, which onAttach casts the host to. That activity supplies the
 * student type, the subtitle and the session. Each view creation loads the list at once, and each
 * pull on the refresh layout loads it again. getStudents posts to the type's URL with parameters
 * chosen by the type. On a true status it replaces the shown list with the Gson-parsed user_list.
 * A tap hands the chosen student back to the host.
 */
package tech.alsanex.obdeto.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tech.alsanex.obdeto.R;
import tech.alsanex.obdeto.activity.StudentsActivity;
import tech.alsanex.obdeto.entity.Student;
import tech.alsanex.obdeto.entity.Subscription;
import tech.alsanex.obdeto.entity.User;
import tech.alsanex.obdeto.http.QuikRequest;
import tech.alsanex.obdeto.http.VolleyUtils;
import tech.alsanex.obdeto.view.AutoStopSwipeRefreshLayout;

/**
 * The students of the host's Student.Type: the user's class, section, morning or evening route or
 * stop. Pulling reloads them.
 */
public class StudentsFragment extends Fragment {
    private static final String TAG = "StudentsFragment";
    /**
     * Set in onAttach, which runs before onCreateView, so the views and requests can use it.
     */
    private StudentsActivity activity;
    private OnListFragmentInteractionListener listener;
    /**
     * The backing list of the adapter; it is cleared and refilled in place so the adapter keeps
     * seeing it.
     */
    private List<Student> students = new ArrayList<>();
    private ArrayAdapter<Student> adapter;
    private AutoStopSwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_students, container, false);
        activity.actionBar.setSubtitle(activity.getSubtitle());
        refreshLayout = rootView.findViewById(R.id.refresh);
        refreshLayout.setAutoStopOnRefreshListener(new AutoStopSwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getStudents();
            }
        });
        // Each row uses the two-line platform layout: the name goes in text1, and class and
        // section go in text2, for example "5 - B".
        adapter = new ArrayAdapter<Student>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, students) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Student student = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(student.getName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(student.getKlass() + " - " + student.getSection());
                return view;
            }
        };
        ListView listView = rootView.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes students directly because the adapter wraps that same list.
                listener.onListFragmentInteraction(students.get(position));
            }
        });
        // Loads on every view creation, including when the fragment's view is rebuilt.
        getStudents();
        return rootView;
    }

    private void getStudents() {
        // Turns the spinner on by code, so the first load shows it as a pull does.
        refreshLayout.setRefreshing(true);
        // The type is read once, so the URL, the parameters and the log of one request all use the
        // same type.
        final Student.Type type = activity.getType();
        QuikRequest request = new QuikRequest(Request.Method.POST, type.getUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // The spinner stops before parsing, so a JSONException below still leaves it off.
                refreshLayout.setRefreshing(false);
                try {
                    JSONObject data = new JSONObject(s);
                    Log.d(TAG, "getStudents : " + type + " : " + data.toString());
                    // A missing "status" counts as false and shows the message or the default
                    // text.
                    if (data.optBoolean("status")) {
                        students.clear();
                        // Gson maps each element of data.user_list to a Student. A missing data or
                        // user_list throws JSONException, which is printed, and the old list
                        // stays.
                        students.addAll(Arrays.asList(new Gson().fromJson(
                                data.getJSONObject("data").getJSONArray("user_list").toString(), Student[].class)));
                        adapter.notifyDataSetChanged();
                    } else if (getActivity() != null) {
                        Toast.makeText(getActivity(), data.optString("message", "Some error occurred!"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                refreshLayout.setRefreshing(false);
                // The same check as above: a network error arriving after the fragment has left
                // its activity shows no toast.
                if (volleyError instanceof NetworkError && getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.message_network_error), Toast.LENGTH_SHORT).show();
                }
                Log.d(TAG, "getStudents : " + volleyError.toString());
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                User user = activity.getSession().getUser();
                params.put("session", activity.getSession().getAccount().getSession());
                // SECTION has no break, so it sends both student_sec and student_class, while
                // KLASS sends only student_class.
                switch (type) {
                    case SECTION:
                        params.put("student_sec", user.getSection());
                        // The section's students are also of the user's class.
                    case KLASS:
                        params.put("student_class", user.getKlass());
                        break;
                    // A route type and its stop type share a subscription; putSubscription adds
                    // stop_id only for the stop type.
                    case MORNING_ROUTE:
                    case MORNING_STOP:
                        putSubscription(params, type, user.getMorningSubscription());
                        break;
                    case EVENING_ROUTE:
                    case EVENING_STOP:
                        putSubscription(params, type, user.getEveningSubscription());
                        break;
                }
                return params;
            }
        };
        VolleyUtils.newRequestQueue(getActivity()).add(request);
    }

    /**
     * The subscription must not be null, since its route is always read. MORNING_ROUTE sends only
     * route_id from it, while MORNING_STOP also sends the stop's stop_id.
     */
    private void putSubscription(Map<String, String> params, Student.Type type, Subscription subscription) {
        params.put("route_id", subscription.getRoute().getId());
        if (type == Student.Type.MORNING_STOP || type == Student.Type.EVENING_STOP) {
            params.put("stop_id", subscription.getStop().getId());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both casts throw ClassCastException unless the host is a StudentsActivity that
        // implements the listener.
        activity = (StudentsActivity) context;
        listener = (OnListFragmentInteractionListener) context;
    }

    /**
     * Implemented by the host activity, which receives the tapped Student.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Student item);
    }
}
