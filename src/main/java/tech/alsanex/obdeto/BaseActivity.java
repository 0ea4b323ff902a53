package tech.alsanex.obdeto;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import tech.alsanex.obdeto.http.Session;

/**
 * Every screen: the session, the action bar and one progress dialog for requests.
 */
public class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";
    public ActionBar actionBar;
    protected Session session;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fragments restored by super.onCreate read the session when they attach.
        session = new Session(this);
        super.onCreate(savedInstanceState);
        actionBar = getSupportActionBar();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
    }

    public Session getSession() {
        return session;
    }

    /**
     * tag names the request in the log.
     */
    public void showDialog(String tag, boolean cancelable) {
        showDialog(tag, cancelable, true);
    }

    public void showDialog(String tag, boolean cancelable, boolean indeterminate) {
        Log.d(TAG, "showDialog : " + tag);
        progressDialog.setCancelable(cancelable);
        progressDialog.setIndeterminate(indeterminate);
        progressDialog.show();
    }

    public void dismissDialog() {
        dismissDialog(false);
    }

    /**
     * cancel true cancels the dialog, so its cancel listener runs; false only dismisses it.
     */
    public void dismissDialog(boolean cancel) {
        if (cancel) {
            progressDialog.cancel();
        } else {
            progressDialog.dismiss();
        }
    }

    /**
     * Closes the progress dialog and tells of a network error; other errors are only logged.
     */
    protected Response.ErrorListener errorListener(final String tag) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissDialog();
                if (error instanceof NetworkError) {
                    Toast.makeText(BaseActivity.this, getString(R.string.message_network_error),
                            Toast.LENGTH_SHORT).show();
                }
                Log.d(BaseActivity.this.getClass().getSimpleName(), tag + " : " + error.toString());
            }
        };
    }

    /**
     * Closes the progress dialog; a reply with status true goes to onSuccess, any other shows the
     * server's message.
     */
    protected Response.Listener<String> responseListener(final String tag, final OnSuccess onSuccess) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String responseString) {
                dismissDialog();
                try {
                    JSONObject response = new JSONObject(responseString);
                    Log.d(BaseActivity.this.getClass().getSimpleName(), tag + " : " + response.toString());
                    if (response.optBoolean("status")) {
                        onSuccess.onSuccess(response);
                    } else {
                        Toast.makeText(BaseActivity.this, response.optString("message", "Some error occurred!"),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    protected interface OnSuccess {
        void onSuccess(JSONObject response) throws JSONException;
    }
}
