/*
 * Starts the bus-tracking fragment in the container on a fresh launch. The options menu either
 * swaps the container's fragment for parent connection or account settings, or opens separate
 * activities for routes and stops, recent chats and notices. Fragment swaps go on the back stack.
 * Back therefore pops them one at a time, and only on the bare tracking screen does it ask before
 * exiting.
 */
package tech.alsanex.obdeto;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import tech.alsanex.obdeto.activity.NoticeActivity;
import tech.alsanex.obdeto.activity.RecentChatActivity;
import tech.alsanex.obdeto.activity.RoutStopActivity;
import tech.alsanex.obdeto.dialog.ObdeToDialog;
import tech.alsanex.obdeto.fragment.AccountSettingFragment;
import tech.alsanex.obdeto.fragment.ParentConnectionFragment;
import tech.alsanex.obdeto.fragment.StartTrackingFragment;

/**
 * The main screen: tracks the bus, and its menu reaches every other part of the app.
 */
public class HomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Only on a fresh start: after recreation the fragment manager restores the container's
        // fragment itself, so adding it again would stack a second tracking fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new StartTrackingFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; any other id falls through to the superclass.
        switch (item.getItemId()) {
            case R.id.action_parent_connection:
                show(new ParentConnectionFragment());
                return true;
            case R.id.action_settings:
                show(new AccountSettingFragment());
                return true;
            case R.id.action_route_stop:
                startActivity(new Intent(this, RoutStopActivity.class));
                return true;
            case R.id.action_recent_chat:
                startActivity(new Intent(this, RecentChatActivity.class));
                return true;
            case R.id.action_notices:
                startActivity(new Intent(this, NoticeActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The new fragment replaces whatever is in the container and is pushed on the back stack, so
     * Back returns to the previous one; picking the same item twice pushes two entries.
     */
    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onBackPressed() {
        // Back leaves an opened part first; on the tracking screen it asks before exiting.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            // The activity finishes only when the dialog invokes this listener.
            ObdeToDialog.showExitDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
        }
    }
}
