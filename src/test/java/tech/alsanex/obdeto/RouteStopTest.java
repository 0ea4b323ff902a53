/*
 * Tests the route and stop screens and the home screen's live tracking against the test server. A
 * change to a slot that already has a route becomes a pending request, while a slot without a
 * route is subscribed at once. An HTML page in place of a reply is reported as an error, and
 * answers that arrive after their screen is gone cause no trouble. The tracking tests fix the
 * local time with setClock, which changes the JVM-wide default time zone. Because of that, the
 * zone found at construction is put back after each test. The helpers open a slot for editing,
 * pick from spinners, confirm the approval notice and post bus positions to the server.
 */
package tech.alsanex.obdeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tech.alsanex.obdeto.activity.LoginActivity;
import tech.alsanex.obdeto.activity.RoutStopActivity;
import tech.alsanex.obdeto.activity.RouteAndStopActivity;
import tech.alsanex.obdeto.dialog.ObdeToDialog;
import tech.alsanex.obdeto.entity.User;
import tech.alsanex.obdeto.http.HttpUtils;
import tech.alsanex.obdeto.http.Session;

public class RouteStopTest extends AppTest {
    /**
     * Saved before any test runs setClock, so restoreZone can undo the change.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void changingASlotThatHasARouteKeepsAPendingRequest() throws Exception {
        signIn("asha", "asha123");
        final RoutStopActivity routStop = Robolectric.setupActivity(RoutStopActivity.class);
        assertEquals("M1", text(routStop, R.id.mRoute));
        assertEquals("Park Street", text(routStop, R.id.mStop));
        // The header times come from a second request, so the test waits for them.
        await(textIs(routStop, R.id.headerEvening, "Evening (03:30 PM)"));
        assertEquals("Morning (07:30 AM)", text(routStop, R.id.headerMorning));

        // Slot 0 is morning; the change screen shows only that slot's card.
        Intent edit = editSlot(routStop, R.id.editMorning, 0);
        RouteAndStopActivity change = Robolectric.buildActivity(RouteAndStopActivity.class, edit).setup().get();
        assertEquals(View.VISIBLE, change.findViewById(R.id.cardMorning).getVisibility());
        assertEquals(View.GONE, change.findViewById(R.id.cardEvening).getVisibility());
        // Index 1 of each list is route M2 and its stop Temple Road.
        pick(change, R.id.mRoute, 1);
        pick(change, R.id.mStop, 1);
        click(change, R.id.update);
        confirm(change);
        // Passes the change screen's intent back as the result data, as the system would pass it
        // when the screen returns.
        shadowOf(routStop).receiveResult(edit, Activity.RESULT_OK, change.getIntent());

        // Only the morning slot shows a pending status; the evening status stays hidden.
        await(textIs(routStop, R.id.statusMorning,
                "(MORNING) Your request to change to route (M2) and stop (Temple Road) is still pending."));
        assertEquals(View.GONE, routStop.findViewById(R.id.statusEvening).getVisibility());
        // Kept for approval: the session still rides M1.
        assertEquals("M1", routStop.getSession().getUser().getMorningSubscription().getRoute().getId());

        // A pending slot asks before another request.
        shadowOf(routStop).clearNextStartedActivities();
        // A slot with a pending request shows a dialog first, so no activity is started until it
        // is accepted.
        click(routStop, R.id.editMorning);
        assertNull(shadowOf(routStop).getNextStartedActivityForResult());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the dialog opens the morning slot (0) for editing again.
        assertEquals(0, shadowOf(routStop).getNextStartedActivityForResult().intent.getIntExtra("slot", -1));
    }

    @Test
    public void aSlotWithoutARouteIsSubscribedAtOnce() throws Exception {
        signIn("ravi", "ravi123");
        RoutStopActivity routStop = Robolectric.setupActivity(RoutStopActivity.class);
        Intent edit = editSlot(routStop, R.id.editEvening, 1);
        RouteAndStopActivity change = Robolectric.buildActivity(RouteAndStopActivity.class, edit).setup().get();
        // Index 2 of E1's stops is Lake View Gate, id E1-3.
        pick(change, R.id.eStop, 2);
        click(change, R.id.update);
        confirm(change);
        shadowOf(routStop).receiveResult(edit, Activity.RESULT_OK, change.getIntent());

        // The result is shown and stored right away, and no pending status appears.
        assertEquals("E1", text(routStop, R.id.eRoute));
        assertEquals("Lake View Gate", text(routStop, R.id.eStop));
        User user = routStop.getSession().getUser();
        assertEquals("E1-3", user.getEveningSubscription().getStop().getId());
        await(textIs(routStop, R.id.headerEvening, "Evening (03:30 PM)"));
        assertEquals(View.GONE, routStop.findViewById(R.id.statusEvening).getVisibility());
    }

    @Test
    public void anErrorPageInPlaceOfAReplyIsToldAsAnError() throws Exception {
        signIn("ravi", "ravi123");
        Intent edit = editSlot(Robolectric.setupActivity(RoutStopActivity.class), R.id.editEvening, 1);
        RouteAndStopActivity change = Robolectric.buildActivity(RouteAndStopActivity.class, edit).setup().get();
        pick(change, R.id.eStop, 2);
        serveErrorPage();
        click(change, R.id.update);
        awaitToast("Some error occurred!");
        // On the failure the screen stays open and the session keeps its empty evening slot.
        assertFalse(change.isFinishing());
        assertNull(change.getSession().getUser().getEveningSubscription());
        // Opening either screen again also fails and shows each screen's own error toast.
        Robolectric.setupActivity(RoutStopActivity.class);
        awaitToast("Oops some error occurred!");
        Robolectric.buildActivity(RouteAndStopActivity.class, edit).setup();
        awaitToast("Some error occurred!");
    }

    @Test
    public void aChangeAnsweredAfterItsScreenIsGoneStaysOnTheServer() throws Exception {
        signIn("ravi", "ravi123");
        Intent edit = editSlot(Robolectric.setupActivity(RoutStopActivity.class), R.id.editEvening, 1);
        ActivityController<RouteAndStopActivity> change = Robolectric.buildActivity(RouteAndStopActivity.class, edit).setup();
        pick(change.get(), R.id.eStop, 2);
        // The stand-in serves one request at a time: holding it keeps the answer back.
        synchronized (server) {
            // The request is queued while the server is held, and the screen is destroyed before
            // any answer can come back.
            click(change.get(), R.id.update);
            change.pause().stop().destroy();
        }
        // Leaving the synchronized block lets the server answer; the wait ends once Volley has
        // delivered it.
        awaitAnswer(server.getUrl() + HttpUtils.METHOD_SUBSCRIBE_ROUTE_STOP_V3);
        // Signing in again loads the user from the server, so the stop seen here is the one the
        // server stored.
        signIn("ravi", "ravi123");
        assertEquals("E1-3", session().getUser().getEveningSubscription().getStop().getId());
    }

    @Test
    public void backOnTheApprovalNoticeActsOnce() {
        final int[] presses = {0};
        ObdeToDialog.showForceToOpt(Robolectric.setupActivity(LoginActivity.class), "Sent", false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presses[0]++;
                    }
                });
        Dialog notice = ShadowDialog.getLatestDialog();
        // A back press is a key-down followed by a key-up; the listener must run only once across
        // both events.
        notice.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        notice.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, presses[0]);
    }

    @Test
    public void trackingShowsTheDefaultStopThenTheBusEvery15Seconds() throws Exception {
        // At 08:00 the home screen follows the morning route.
        setClock(8, 0);
        final HomeActivity home = home();
        assertEquals("Green Valley School", home.getSupportActionBar().getTitle().toString());
        assertEquals("Route: M1", text(home, R.id.route));
        assertEquals("Stop: Park Street", text(home, R.id.stop));
        // The default stop is stored in the session after a separate request, so the test waits
        // for it.
        await(defaultStopKnown());
        assertEquals("M1-1", home.getSession().getUser().getDefaultStop().getId());

        // Posts a bus position for route M1 to the server, as a bus's tracker would.
        addEvent("M1", "12.9777", "77.5925", "40", "Near Park Street");
        // Advances the main looper's clock by 15 seconds, which fires the next location poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        await(textIs(home, R.id.address, "Location: Near Park Street"));
        assertEquals("Speed: 40.0 km/h", text(home, R.id.speed));
        // Both the single marker and the camera move to the posted position.
        GoogleMap map = map(home);
        assertEquals(1, map.getMarkers().size());
        assertEquals(new LatLng(12.9777, 77.5925), map.getMarkers().get(0).getPosition());
        assertEquals(new LatLng(12.9777, 77.5925), map.getCameraPosition().target);
        // Every poll goes through the one request queue and its four network threads.
        int networkThreads = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Volley starts four network dispatchers per queue by default, so a count of four
            // means only one queue exists.
            networkThreads += thread instanceof NetworkDispatcher ? 1 : 0;
        }
        assertEquals(4, networkThreads);
    }

    @Test
    public void answersThatComeAfterTheMapIsGoneAreLeftAlone() throws Exception {
        setClock(8, 0);
        Intent intent = signIn("asha", "asha123");
        ActivityController<HomeActivity> home;
        // While the server is held, the first screen's requests get no answers, and the screen is
        // destroyed before they arrive.
        synchronized (server) {
            home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            home.pause().stop().destroy();
        }
        // The held answers arrive after the screen is gone; the session still stores the default
        // stop.
        await(defaultStopKnown());

        // A poll in flight when the map goes, whose connection then fails.
        home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        // A backlog of 1 accepts the connection, but nothing ever reads or replies, so the poll
        // hangs.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Only polls built after this go to the silent socket.
        HttpUtils.SERVER = "http://127.0.0.1:" + silent.getLocalPort() + "/";
        // Fires a poll, which waits on the silent socket.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        home.pause().stop().destroy();
        // Closing the socket breaks the open connection, so the poll fails after its screen is
        // gone.
        silent.close();
        // SERVER still names the silent socket, so this matches the failed poll's address.
        awaitAnswer(HttpUtils.SERVER + HttpUtils.METHOD_GET_LOCATION);
    }

    @Test
    public void noPollIsSentInAHalfOfTheDayWithoutARoute() throws Exception {
        // At 12:00 the evening route applies, and this user has none.
        setClock(12, 0);
        Robolectric.buildActivity(HomeActivity.class, signIn("ravi", "ravi123")).setup();
        // Once the default stop is known the screen has finished loading, and no location answer
        // has been recorded.
        await(defaultStopKnown());
        assertFalse(answered.contains(server.getUrl() + HttpUtils.METHOD_GET_LOCATION));
    }

    @Test
    public void trackingFollowsTheEveningRouteFrom1115() throws Exception {
        // At 11:14 the morning route applies.
        setClock(11, 14);
        Intent intent = signIn("asha", "asha123");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        assertEquals("Route: M1", text(home.get(), R.id.route));
        setClock(11, 15);
        // Pausing and resuming makes the screen re-read the clock, which now reads 11:15, so it
        // shows the evening route.
        home.pause().resume();
        assertEquals("Route: E1", text(home.get(), R.id.route));
    }

    /**
     * Clicks a slot's edit button and checks the slot number sent with it: 0 for morning, 1 for
     * evening.
     */
    private static Intent editSlot(RoutStopActivity routStop, int edit, int slot) {
        click(routStop, edit);
        Intent intent = shadowOf(routStop).getNextStartedActivityForResult().intent;
        assertEquals(slot, intent.getIntExtra("slot", -1));
        return intent;
    }

    /** Waits for the stops of the shown slot, then selects one entry of a spinner. */
    private static void pick(final Activity activity, int spinner, int position) throws Exception {
        // The morning route or stop spinner is tied to the morning stop list, and any other
        // spinner to the evening list.
        final Spinner stops = activity.findViewById(spinner == R.id.mRoute || spinner == R.id.mStop ? R.id.mStop : R.id.eStop);
        // Waits for the stop list to load before picking; each route in the data has three stops.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stops.getCount() == 3;
            }
        });
        // Robolectric fires the listener at once for setSelection(int), and again on layout.
        ((Spinner) activity.findViewById(spinner)).setSelection(position, false);
        // Runs the reload that a new selection starts, such as fetching the stops for a newly
        // picked route.
        shadowOf(Looper.getMainLooper()).idle();
        // Repeated so that, after a route is picked, the new route's stop list has loaded before
        // the caller continues.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stops.getCount() == 3;
            }
        });
    }

    /** Presses OK on the approval notice, which returns RESULT_OK. */
    private static void confirm(final Activity change) throws Exception {
        // Waits for the notice to be shown, which happens only after the server answers.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing OK has to close the change screen with RESULT_OK for the caller to pick up the
        // change.
        assertTrue(change.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
    }

    private static Session session() {
        // Uses the application context, which opens the same preferences file as any activity
        // does.
        return new Session(RuntimeEnvironment.getApplication());
    }

    /**
     * Holds once the user stored in the session has a default stop.
     */
    private static Callable<Boolean> defaultStopKnown() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return session().getUser().getDefaultStop() != null;
            }
        };
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Callable<Boolean> textIs(final Activity activity, final int id, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(text(activity, id));
            }
        };
    }

    private static GoogleMap map(Activity activity) {
        // An array lets the callback hand the map out of the anonymous class; it stays null if the
        // callback has not run.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // Runs the callback that getMapAsync posted.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** Local time becomes hour:minute:30 today, through the default time zone. */
    private static void setClock(int hour, int minute) {
        // The number of milliseconds in a day.
        long day = 24 * 60 * 60 * 1000L;
        // Target milliseconds into the day minus the current UTC milliseconds into the day. For
        // example, at 10:00:00 UTC a target of 08:00:30 gives 28,830,000 − 36,000,000 = −7,170,000
        // ms, and UTC plus that offset is 08:00:30. The offset stays under one day in size, so it
        // fits the int. The extra 30 seconds leave slack, so the minute does not roll over while
        // the test runs.
        long offset = ((hour * 60 + minute) * 60 + 30) * 1000L - System.currentTimeMillis() % day;
        // Changes the JVM-wide default zone; restoreZone puts back the saved one.
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
    }

    /** What the bus's tracker sends. */
    private void addEvent(String route, String lat, String lng, String speed, String address) throws Exception {
        // The server's add_event method is not in HttpUtils, so the address is built here.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + "add_event").openConnection();
        // Writing a body makes HttpURLConnection send a POST.
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        // A form-encoded body in which only spaces are encoded, as '+'. Values therefore must not
        // contain '&', '=' or '+'.
        out.write(("route_id=" + route + "&lat=" + lat + "&lng=" + lng + "&speed=" + speed + "&address="
                + address.replace(' ', '+')).getBytes("UTF-8"));
        out.close();
        // Reading the status sends the request and waits for the server's reply.
        assertEquals(200, connection.getResponseCode());
    }
}
