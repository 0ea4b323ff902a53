/*
 * Binds to the chat service from onStart and unbinds in onStop. When the binding arrives, it keeps
 * the service, creates a chat account for the session user if the service has none, and registers
 * the activity for account updates if it implements that interface. It then calls
 * onBackendConnected. xmppConnectionService is null until the first binding, so subclasses should
 * use it only from onBackendConnected on. onStop removes the listener before unbinding.
 */
package tech.alsanex.obdeto;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;

import com.sked.xibchat.entities.Account;
import com.sked.xibchat.services.AvatarService;
import com.sked.xibchat.services.XmppConnectionService;
import com.sked.xibchat.xmpp.jid.Jid;

import tech.alsanex.obdeto.http.HttpUtils;

/**
 * A screen bound to the chat service. onBackendConnected runs once the service is bound.
 */
public abstract class XmppBaseActivity extends BaseActivity {
    protected XmppConnectionService xmppConnectionService;
    /**
     * Lets onStop unbind only after a connection arrived, since unbindService on a connection that
     * was never bound throws IllegalArgumentException.
     */
    protected boolean xmppConnectionServiceBound = false;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            xmppConnectionService = ((XmppConnectionService.XmppConnectionBinder) service).getService();
            xmppConnectionServiceBound = true;
            // The account is created once per service, with the session user's username as the
            // local part of its JID.
            if (xmppConnectionService.getAccount() == null) {
                xmppConnectionService.createAccount(new Account(toJid(session.getUser().getUsername())));
            }
            if (XmppBaseActivity.this instanceof XmppConnectionService.OnAccountUpdate) {
                xmppConnectionService.setOnAccountUpdateListener((XmppConnectionService.OnAccountUpdate) XmppBaseActivity.this);
            }
            // Runs on every binding, so after each onStart, which lets subclasses reload their
            // data each time the screen is shown again.
            onBackendConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference stays set.
            xmppConnectionServiceBound = false;
        }
    };

    protected abstract void onBackendConnected();

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, XmppConnectionService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (xmppConnectionServiceBound) {
            if (this instanceof XmppConnectionService.OnAccountUpdate) {
                xmppConnectionService.removeOnAccountUpdateListener((XmppConnectionService.OnAccountUpdate) this);
            }
            unbindService(connection);
            xmppConnectionServiceBound = false;
        }
    }

    /**
     * The chat server is the host of the app's server.
     */
    protected Jid toJid(String localpart) {
        return Jid.fromString(localpart + "@" + Uri.parse(HttpUtils.SERVER).getHost());
    }

    protected AvatarService avatarService() {
        return xmppConnectionService.getAvatarService();
    }

    protected int getPixel(int dp) {
        // Converts dp to pixels with rounding: 8 dp at density 2.5 gives 20 px, and 3 dp at
        // density 1.5 gives round(4.5) = 5 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
