/*
 * Checks that a user name and password are given, then posts them. On a true status it reads
 * data.account and data.user from the reply into the session. nextStep then picks the screen to
 * open, and this activity finishes. If the reply lacks data, account or user, getJSONObject throws
 * JSONException; the base response listener catches and prints it, so the user stays on this
 * screen. nextStep uses only its context and user arguments, so it depends on no state of this
 * activity.
 */
package tech.alsanex.obdeto.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tech.alsanex.obdeto.BaseActivity;
import tech.alsanex.obdeto.HomeActivity;
import tech.alsanex.obdeto.R;
import tech.alsanex.obdeto.dialog.ObdeToDialog;
import tech.alsanex.obdeto.entity.Account;
import tech.alsanex.obdeto.entity.User;
import tech.alsanex.obdeto.http.HttpUtils;
import tech.alsanex.obdeto.http.QuikRequest;
import tech.alsanex.obdeto.http.VolleyUtils;

/**
 * The launcher: signs in, stores Account and User in the session and goes on to the first
 * onboarding step the user still lacks, or home.
 */
public class LoginActivity extends BaseActivity {
    /**
     * Inside onSuccess a local User named user hides the EditText field; getParams still reads the
     * field.
     */
    private EditText user, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        user = findViewById(R.id.user);
        password = findViewById(R.id.password);
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(user.getText()) || TextUtils.isEmpty(password.getText())) {
                    ObdeToDialog.showMessage(LoginActivity.this, "Please provide user name and password!");
                } else {
                    login();
                }
            }
        });
    }

    private void login() {
        // Not cancelable, so the login cannot be started twice while one request is pending.
        showDialog("login", false);
        QuikRequest request = new QuikRequest(Request.Method.POST, HttpUtils.METHOD_LOGIN,
                responseListener("login", new OnSuccess() {
                    @Override
                    public void onSuccess(JSONObject response) throws JSONException {
                        JSONObject data = response.getJSONObject("data");
                        // Both the Account, which holds the session token later requests send, and
                        // the User come from the reply's data object.
                        session.setAccount(new Account(data.getJSONObject("account")));
                        User user = new User(data.getJSONObject("user"));
                        session.setUser(user);
                        // Finishing after starting the next screen means Back from it does not
                        // return to the login form.
                        startActivity(nextStep(LoginActivity.this, user));
                        finish();
                    }
                }), errorListener("login")) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Sent as the form fields "user" and "password", read from the fields at send
                // time.
                params.put("user", user.getText().toString());
                params.put("password", password.getText().toString());
                return params;
            }
        };

        VolleyUtils.newRequestQueue(this).add(request);
    }

    /**
     * Profile, then class and section, then routes and stops, each with "extras" "init" while
     * missing; home once all are set.
     */
    static Intent nextStep(Context context, User user) {
        Intent intent;
        // The checks run in order and stop at the first gap. For example, a user with name, phone,
        // email and class but an empty section goes to ClassAndSectionActivity. Only with both
        // subscriptions null does the user go to routes and stops, so one subscription is enough
        // to reach home.
        if (TextUtils.isEmpty(user.getName()) || TextUtils.isEmpty(user.getPhone()) || TextUtils.isEmpty(user.getEmail())) {
            intent = new Intent(context, ProfileActivity.class);
        } else if (TextUtils.isEmpty(user.getKlass()) || TextUtils.isEmpty(user.getSection())) {
            intent = new Intent(context, ClassAndSectionActivity.class);
        } else if (user.getMorningSubscription() == null && user.getEveningSubscription() == null) {
            intent = new Intent(context, RouteAndStopActivity.class);
        } else {
            // Home is returned directly, so it gets no "init" extra.
            return new Intent(context, HomeActivity.class);
        }
        intent.putExtra("extras", "init");
        return intent;
    }
}
