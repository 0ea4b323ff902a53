/*
 * Shared groundwork for the app's screen tests under Robolectric. Before each test a BusServer is
 * started on a free loopback port from the data file, HttpUtils.SERVER is pointed at it, and a
 * listener is added to the app's one Volley queue that records the address of every request once
 * it is answered or fails. The helpers drive screens on the main looper: they type, click, sign in
 * and wait by idling the looper until a condition holds. After each test the listener is removed
 * and both servers are stopped.
 */
package tech.alsanex.obdeto;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.sked.xibchat.services.XmppConnectionService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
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
import tech.alsanex.obdeto.http.VolleyUtils;

/**
 * Each test gets a server stand-in of its own, on a free loopback port, with the shipped data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Rebuilt for each test, so one test's changes to the data never reach the next.
     */
    protected BusServer server;
    private HttpServer errorPage;
    /** The addresses of the requests whose answer or error the app has been handed, in order. */
    protected final List<String> answered = new ArrayList<String>();
    /**
     * The queue from VolleyUtils is static and outlives each test instance, so this listener has
     * to be removed in stopServer. Otherwise listeners from earlier tests would pile up on it and
     * keep adding to their own lists.
     */
    private final RequestQueue.RequestFinishedListener<Object> onAnswer = new RequestQueue.RequestFinishedListener<Object>() {
        @Override
        public void onRequestFinished(Request<Object> request) {
            answered.add(request.getUrl());
        }
    };

    /**
     * Port 0 lets the system choose a free port, so each test gets its own server.
     */
    @Before
    public void startServer() throws Exception {
        server = new BusServer(0, new File("stubs/server/data.json"));
        server.start();
        // SERVER is static and read each time a QuikRequest is built, so every request made after
        // this goes to this test's server. A test that changes it keeps the change until the next
        // test starts.
        HttpUtils.SERVER = server.getUrl();
        // Called with the application, so it returns the same queue the app's screens use and
        // creates it if none exists yet.
        VolleyUtils.newRequestQueue(RuntimeEnvironment.getApplication()).addRequestFinishedListener(onAnswer);
    }

    @After
    public void stopServer() {
        // Has to come before the server stops, so late answers are not recorded for a test that
        // has already ended.
        VolleyUtils.newRequestQueue(RuntimeEnvironment.getApplication()).removeRequestFinishedListener(onAnswer);
        server.stop();
        if (errorPage != null) {
            errorPage.stop(0);
        }
    }

    /** From here on every request is answered with an HTML page, as a proxy's error page. */
    protected void serveErrorPage() throws IOException {
        // Port 0 picks a free loopback port.
        errorPage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        errorPage.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8);
                // Status 200 means Volley reports a success and hands the HTML to the app as if it
                // were a reply. The app's own handling has to reject it.
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        errorPage.start();
        // Requests built from now on go to this page; requests already in flight keep their old
        // address.
        HttpUtils.SERVER = "http://127.0.0.1:" + errorPage.getAddress().getPort() + "/";
    }

    /**
     * Compares the full address, so the url has to be built from the same SERVER value the request
     * used.
     */
    protected void awaitAnswer(final String url) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answered.contains(url);
            }
        });
    }

    /** Idles the main looper, where Volley answers land, until the condition holds. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Gives the condition ten seconds; after that the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Volley hands answers to the main looper, so that work runs only when it is idled.
            shadowOf(Looper.getMainLooper()).idle();
            // Gives Volley's background threads time to finish the network call before the next
            // check.
            Thread.sleep(10);
        }
        // Runs anything posted while the condition turned true, such as work queued by the same
        // answer.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Idling after the click runs anything the click handler posted to the main looper.
     */
    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity that the given one started, or null. */
    protected static Intent next(Activity activity) {
        // Robolectric takes the intent off its queue of started activities, so a second call
        // returns the one after it, or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Only the latest toast counts, so a toast that another one replaces before a check is missed.
     */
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
        // setupActivity runs the login screen through create, start and resume.
        final LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.user, user);
        type(login, R.id.password, password);
        click(login, R.id.login);
        // Works only for accepted credentials: a refused sign-in leaves the screen open, and this
        // wait then fails with a timeout.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
        return next(login);
    }

    /**
     * A condition for await that holds once the activity has called finish.
     */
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
        // The activity is built from the very intent that sign-in started, including its extras.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, signIn("asha", "asha123")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** Does the host's part of binding the chat service, which Robolectric leaves out. */
    protected static XmppConnectionService bindChat() {
        XmppConnectionService service = Robolectric.setupService(XmppConnectionService.class);
        // From here on, binding to the service's component delivers this instance's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), XmppConnectionService.class),
                service.onBind(null));
        return service;
    }
}
