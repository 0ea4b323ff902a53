/*
 * Shows the session user's class and section for editing. Saving requires both fields and posts
 * them with the session token. Only after the server replies with a true status are the new values
 * written into the session user. The "extras" flag is read through isInit each time, and it
 * decides three things: whether the Up arrow shows, whether saving moves on to routes and stops,
 * and whether Back works.
 */
package tech.alsanex.obdeto.activity;

import android.content.Intent;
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
import tech.alsanex.obdeto.entity.User;
import tech.alsanex.obdeto.http.HttpUtils;
import tech.alsanex.obdeto.http.QuikRequest;
import tech.alsanex.obdeto.http.VolleyUtils;

/**
 * Edits the user's class and section. With the "init" extra it is an onboarding step that goes on
 * to RouteAndStopActivity and ignores back.
 */
public class ClassAndSectionActivity extends BaseActivity {
    /**
     * Named klass because class is a reserved word in Java.
     */
    private EditText klass, section;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_and_section);
        // The Up arrow is hidden during onboarding, so this step can only be left by saving.
        actionBar.setDisplayHomeAsUpEnabled(!isInit());
        klass = findViewById(R.id.klass);
        section = findViewById(R.id.section);
        // Relies on the User that login stored in the session; a null class or section just shows
        // an empty field.
        User user = session.getUser();
        klass.setText(user.getKlass());
        section.setText(user.getSection());
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(klass.getText()) || TextUtils.isEmpty(section.getText())) {
                    ObdeToDialog.showMessage(ClassAndSectionActivity.this, "Please provide class and section!");
                } else {
                    updateUserProp();
                }
            }
        });
    }

    private boolean isInit() {
        // Calling equalsIgnoreCase on the literal makes a missing extra (null) count as false;
        // "INIT" in any case counts as true.
        return "init".equalsIgnoreCase(getIntent().getStringExtra("extras"));
    }

    private void updateUserProp() {
        showDialog("updateClassAndSection", false);
        QuikRequest request = new QuikRequest(Request.Method.POST, HttpUtils.METHOD_UPDATE_USER_PROP,
                responseListener("updateUserProp", new OnSuccess() {
                    @Override
                    public void onSuccess(JSONObject response) throws JSONException {
                        // The session copy changes only after the server has accepted the values,
                        // and it takes them from the fields as they are when the reply arrives.
                        User user = session.getUser();
                        user.setKlass(klass.getText().toString());
                        user.setSection(section.getText().toString());
                        session.setUser(user);
                        Toast.makeText(ClassAndSectionActivity.this, "Updated!", Toast.LENGTH_SHORT).show();
                        // In onboarding the next step is routes and stops, given the same "init"
                        // flag; otherwise saving simply returns to the caller.
                        if (isInit()) {
                            Intent intent = new Intent(ClassAndSectionActivity.this, RouteAndStopActivity.class);
                            intent.putExtra("extras", "init");
                            startActivity(intent);
                        }
                        // Finishing in both cases means Back from the next onboarding step does
                        // not come back here.
                        finish();
                    }
                }), errorListener("updateUserProp")) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("session", session.getAccount().getSession());
                // The server names these fields student_class and student_sec.
                params.put("student_class", klass.getText().toString());
                params.put("student_sec", section.getText().toString());
                return params;
            }
        };

        VolleyUtils.newRequestQueue(this).add(request);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // In the onboarding flow back does nothing, so the step cannot be skipped.
        if (!isInit()) {
            // Outside onboarding Back behaves normally.
            super.onBackPressed();
        }
    }
}
