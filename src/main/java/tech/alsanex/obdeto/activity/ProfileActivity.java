/*
 * Lets the signed-in user edit name, mobile number and email, prefilled from the session's User,
 * and save them with a form POST. The button checks the three fields in order and only then calls
 * updateUserProp. A reply with status true copies the field values into the session User. If class
 * or section is still empty, it then moves on to ClassAndSectionActivity in the same "init" mode.
 * Tapping the badge opens the XMPP avatar publisher for the bound account, and the badge is
 * redrawn when the backend connects and on each account update.
 */
package tech.alsanex.obdeto.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.QuickContactBadge;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sked.xibchat.services.XmppConnectionService;
import com.sked.xibchat.ui.PublishProfilePictureActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tech.alsanex.obdeto.R;
import tech.alsanex.obdeto.XmppBaseActivity;
import tech.alsanex.obdeto.dialog.ObdeToDialog;
import tech.alsanex.obdeto.entity.User;
import tech.alsanex.obdeto.http.HttpUtils;
import tech.alsanex.obdeto.http.QuikRequest;
import tech.alsanex.obdeto.http.VolleyUtils;
import tech.alsanex.obdeto.util.Utils;

public class ProfileActivity extends XmppBaseActivity implements XmppConnectionService.OnAccountUpdate {
    private static final String TAG = "ProfileActivity";
    private EditText name;
    private EditText mobile;
    private EditText email;
    private QuickContactBadge badge;

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_info);
        actionBar.setDisplayHomeAsUpEnabled(true);
        badge =  findViewById(R.id.badge);
        name = findViewById(R.id.name);
        mobile = findViewById(R.id.mobile);
        email = findViewById(R.id.email);
        Button next = findViewById(R.id.next);

        // The User is read once for prefill; TextUtils.isEmpty treats null as empty, so null or
        // blank values leave a field untouched.
        User user = session.getUser();
        if(!TextUtils.isEmpty(user.getName())){
            name.setText(user.getName());
        }
        if(!TextUtils.isEmpty(user.getPhone())){
            mobile.setText(user.getPhone());
        }
        if(!TextUtils.isEmpty(user.getEmail())){
            email.setText(user.getEmail());
        }
        // The "init" extra marks a first-run pass: the button reads NEXT and the up arrow is
        // hidden, and onBackPressed checks the same extra.
        if (getIntent().hasExtra("extras") && getIntent().getStringExtra("extras").equalsIgnoreCase("init")) {
            next.setText("NEXT");
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order and stop at the first failure, which shows a dialog and
                // focuses that field. The mobile check only counts characters: "98765" (5) fails,
                // and any text of 10 or more characters passes. Email also goes through
                // Utils.validate.
                if (TextUtils.isEmpty(name.getText())) {
                    ObdeToDialog.showMessage(ProfileActivity.this, "Please provide name!");
                    name.requestFocus();
                } else if (TextUtils.isEmpty(mobile.getText()) || mobile.length() < 10) {
                    ObdeToDialog.showMessage(ProfileActivity.this, "Please provide a valid mobile number!");
                    mobile.requestFocus();
                } else if (TextUtils.isEmpty(email.getText()) || !Utils.validate(email.getText().toString())) {
                    ObdeToDialog.showMessage(ProfileActivity.this, "Please provide valid email!");
                    email.requestFocus();
                }else {
                    updateUserProp();
                }
            }
        });

        badge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // xmppConnectionService is used directly, so a tap assumes the backend is already
                // connected; the avatar screen gets the account's bare JID as a string.
                Intent intent = new Intent(getApplicationContext(), PublishProfilePictureActivity.class);
                intent.putExtra("account", xmppConnectionService.getAccount().getJid().toBareJid().toString());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onBackendConnected() {
        // Runs when the XMPP backend connects. With the service bound, it draws the account avatar
        // at the size getPixel(72) gives, or the stock account icon while the name field is empty.
        if (xmppConnectionServiceBound) {
            if (!TextUtils.isEmpty(name.getText())) {
                badge.setImageBitmap(avatarService().get(xmppConnectionService.getAccount(), getPixel(72)));
            } else {
                badge.setImageResource(R.drawable.ic_account_circle_black_56dp);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void updateUserProp() {
        // Both listeners dismiss this dialog before anything else, so it closes on success, server
        // error and network failure alike.
        showDialog("updateUserProp", false);
        QuikRequest request = new QuikRequest(Request.Method.POST, HttpUtils.METHOD_UPDATE_USER_PROP,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String responseString) {
                        dismissDialog();
                        if (responseString != null) {
                            JSONObject response = null;
                            // A body that is not JSON is logged and leaves response null, which
                            // falls through to the generic error toast below.
                            try {
                                response = new JSONObject(responseString);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.d(TAG, "updateUserProp : " + response);
                            try {
                                // {"status":true} saves. {"status":false,"message":"Taken"} toasts
                                // "Taken". {"status":false} or a non-JSON body shows the generic
                                // error. A status that is neither a boolean nor "true"/"false"
                                // throws and is caught below with no toast.
                                if(response != null && response.has("status") && response.getBoolean("status")){
                                    Toast.makeText(ProfileActivity.this, "Updated!", Toast.LENGTH_SHORT).show();
                                    User user = session.getUser();
                                    // The values are read from the fields again at reply time, and
                                    // session.setUser stores the edited User back.
                                    user.setName(name.getText().toString());
                                    user.setPhone(mobile.getText().toString());
                                    user.setEmail(email.getText().toString());
                                    session.setUser(user);
                                    updateContactInfo(user);
                                    // Only a user missing class or section is sent on, again in
                                    // "init" mode, and this screen finishes; otherwise the user
                                    // stays here after the toast.
                                    if(TextUtils.isEmpty(user.getSection()) || TextUtils.isEmpty(user.getKlass())){
                                        Intent intent = new Intent(ProfileActivity.this, ClassAndSectionActivity.class);
                                        intent.putExtra("extras", "init");
                                        startActivity(intent);
                                        finish();
                                    }
                                }else if (response != null && response.has("message")){
                                    Toast.makeText(ProfileActivity.this, response.getString("message"),
                                            Toast.LENGTH_SHORT).show();
                                }else {
                                    Toast.makeText(ProfileActivity.this, "Some error occurred!", Toast.LENGTH_LONG).show();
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
                dismissDialog();
                // Only a NetworkError gets a toast; any other Volley error is only logged.
                if (error instanceof NetworkError) {
                    Toast.makeText(ProfileActivity.this, getString(R.string.message_network_error),
                            Toast.LENGTH_SHORT).show();
                }
                Log.d(TAG, "updateUserProp : " + error.toString());
            }
        }) {

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("session", session.getAccount().getSession());
                params.put("student_class", session.getUser().getKlass());
                params.put("student_sec", session.getUser().getSection());
                params.put("student_name", name.getText().toString());
                params.put("phone", mobile.getText().toString());
                params.put("email", email.getText().toString());
                return params;
            }
        };

        VolleyUtils.newRequestQueue(this).add(request);
    }

    private void updateContactInfo(User user) {
        if (xmppConnectionServiceBound) {
            xmppConnectionService.getAccount();
        }
    }

    @Override
    public void onBackPressed(){
        // In "init" mode the back key does nothing, so back cannot close the screen during setup;
        // otherwise normal back handling applies.
        if (getIntent().hasExtra("extras") && getIntent().getStringExtra("extras").equalsIgnoreCase("init")) {
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public void onAccountUpdate() {
        // runOnUiThread posts the badge redraw to the main thread, where views must be changed, or
        // runs it at once when already there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                badge.setImageBitmap(avatarService().get(xmppConnectionService.getAccount(), getPixel(72)));
            }
        });
    }
}
