package tech.alsanex.obdeto;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.sked.xibchat.services.XmppConnectionService;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.BusServer;
import tech.alsanex.obdeto.activity.LoginActivity;
import tech.alsanex.obdeto.http.HttpUtils;

/**
 * Each test gets a server stand-in of its own, on a free loopback port, with the shipped data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected BusServer server;

    @Before
    public void startServer() throws Exception {
        server = new BusServer(0, new File("stubs/server/data.json"));
        server.start();
        HttpUtils.SERVER = server.getUrl();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper, where Volley answers land, until the condition holds. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity that the given one started, or null. */
    protected static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static void awaitToast(final String text) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Signs in through LoginActivity and returns where it went on to. */
    protected static Intent signIn(String user, String password) throws Exception {
        final LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.user, user);
        type(login, R.id.password, password);
        click(login, R.id.login);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
        return next(login);
    }

    protected static Callable<Boolean> finished(final Activity activity) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    /** Signs in as asha, who is set up, and starts the home screen that sign-in went on to. */
    protected static HomeActivity home() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, signIn("asha", "asha123")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** Does the host's part of binding the chat service, which Robolectric leaves out. */
    protected static XmppConnectionService bindChat() {
        XmppConnectionService service = Robolectric.setupService(XmppConnectionService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), XmppConnectionService.class),
                service.onBind(null));
        return service;
    }
}
