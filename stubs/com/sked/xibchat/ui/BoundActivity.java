// Stand-in for the chat library com.sked.xibchat, which is not served: in memory, no network.
package com.sked.xibchat.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.sked.xibchat.services.XmppConnectionService;

/** Binds XmppConnectionService between onStart and onStop. */
abstract class BoundActivity extends Activity {
    XmppConnectionService service;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((XmppConnectionService.XmppConnectionBinder) binder).getService();
            onBackendConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    abstract void onBackendConnected();

    @Override
    protected void onStart() {
        super.onStart();
        bound = bindService(new Intent(this, XmppConnectionService.class), connection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        service = null;
        super.onStop();
    }
}
