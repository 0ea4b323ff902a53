/*
 * Lets the signed-in user change their password. The Change button first checks that all three
 * fields are filled and that the two new entries match, and only then posts the old and new
 * password with the session token. On a true status it shows a toast and closes. The base
 * listeners close the progress dialog on any reply or error, so a failure leaves the screen open
 * with the fields as typed.
 */
package tech.alsanex.obdeto.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tech.alsanex.obdeto.BaseActivity;
import tech.alsanex.obdeto.R;
import tech.alsanex.obdeto.dialog.ObdeToDialog;
import tech.alsanex.obdeto.http.HttpUtils;
import tech.alsanex.obdeto.http.QuikRequest;
import tech.alsanex.obdeto.http.VolleyUtils;

public class ChangePasswordActivity extends BaseActivity {
    private EditText oldPassword, newPassword, repeatPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        actionBar.setDisplayHomeAsUpEnabled(true);
        oldPassword = findViewById(R.id.oldPassword);
        newPassword = findViewById(R.id.newPassword);
        repeatPassword = findViewById(R.id.repeatPassword);
        findViewById(R.id.change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // TextUtils.isEmpty treats null or zero-length text as empty; a password of only
                // spaces passes this check.
                if (TextUtils.isEmpty(oldPassword.getText()) || TextUtils.isEmpty(newPassword.getText())
                        || TextUtils.isEmpty(repeatPassword.getText())) {
                    ObdeToDialog.showMessage(ChangePasswordActivity.this, "Please fill in all fields!");
                } else if (!newPassword.getText().toString().equals(repeatPassword.getText().toString())) {
                    ObdeToDialog.showMessage(ChangePasswordActivity.this, "New passwords do not match!");
                } else {
                    changePassword();
                }
            }
        });
    }

    private void changePassword() {
        // Not cancelable, so the user cannot dismiss the dialog while the request is in flight;
        // the response or error listener closes it.
        showDialog("changePassword", false);
        QuikRequest request = new QuikRequest(Request.Method.POST, HttpUtils.METHOD_CHANGE_PASSWORD,
                responseListener("changePassword", new OnSuccess() {
                    @Override
                    public void onSuccess(JSONObject response) throws JSONException {
                        Toast.makeText(ChangePasswordActivity.this, "Password changed!", Toast.LENGTH_SHORT).show();
                        // Finishing only on success keeps the typed fields on screen after a
                        // rejected change so the user can retry.
                        finish();
                    }
                }), errorListener("changePassword")) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Needs the Account that login stored in the session; without it getAccount()
                // would have nothing to read the token from.
                params.put("session", session.getAccount().getSession());
                params.put("old_password", oldPassword.getText().toString());
                params.put("new_password", newPassword.getText().toString());
                return params;
            }
        };

        VolleyUtils.newRequestQueue(this).add(request);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes the screen; super is still called for every item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
