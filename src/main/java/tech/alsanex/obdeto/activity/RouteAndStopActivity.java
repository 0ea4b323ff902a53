/*
 * Hosts the route and stop change screen and receives the ChangeRouteStopFragment.OnRouteUpdate
 * callback. Started with extras "init", it hides the up arrow and ignores back. On an "init"
 * update it goes on to HomeActivity and closes itself; otherwise back and up close it as usual.
 */
package tech.alsanex.obdeto.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import tech.alsanex.obdeto.BaseActivity;
import tech.alsanex.obdeto.HomeActivity;
import tech.alsanex.obdeto.R;
import tech.alsanex.obdeto.fragment.ChangeRouteStopFragment;

public class RouteAndStopActivity extends BaseActivity implements ChangeRouteStopFragment.OnRouteUpdate {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_and_stop);
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (getIntent().hasExtra("extras") && getIntent().getStringExtra("extras").equalsIgnoreCase("init")) {
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
    }

    @Override
    public void onRouteUpdate(String extra) {
        // Any other extra value leaves this screen open.
        if(extra.equalsIgnoreCase("init")){
            startActivity(new Intent(RouteAndStopActivity.this, HomeActivity.class));
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (getIntent().hasExtra("extras") && getIntent().getStringExtra("extras").equalsIgnoreCase("init")) {
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns the slot extra RoutStopActivity sets (0 morning, 1 evening), or -1 when the activity
     * was started without one.
     */
    public int getSlot() {
        if (getIntent().hasExtra("slot")) {
            return getIntent().getIntExtra("slot", -1);
        }
        return -1;
    }
}
