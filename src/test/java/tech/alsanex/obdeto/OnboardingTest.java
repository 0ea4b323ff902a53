/*
 * Tests the first-run path and the login form against the test server. A user who is not yet set
 * up is led through profile, class and section, and route and stop; each screen blocks back, and
 * the last one opens the home screen. Afterwards the session holds every choice, and the server
 * keeps them too: signing in again goes straight home. A user who is already set up skips the
 * steps, and an empty field or a wrong password keeps the login screen open without storing a
 * user.
 */
package tech.alsanex.obdeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import tech.alsanex.obdeto.activity.ClassAndSectionActivity;
import tech.alsanex.obdeto.activity.LoginActivity;
import tech.alsanex.obdeto.activity.ProfileActivity;
import tech.alsanex.obdeto.activity.RouteAndStopActivity;
import tech.alsanex.obdeto.entity.User;
import tech.alsanex.obdeto.http.Session;

/**
 * Each test inherits the server and request tracking that AppTest sets up fresh for it.
 */
public class OnboardingTest extends AppTest {

    @Test
    public void newUserIsLedThroughEachStepToHome() throws Exception {
        // The "init" extra sends the profile and route screens down the first-run path.
        Intent intent = signIn("newkid", "newkid123");
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("init", intent.getStringExtra("extras"));

        // The profile screen binds the chat service, so the binding is supplied before it is
        // built.
        bindChat();
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // In the first-run steps back is ignored: each screen stays open until its form is sent.
        profile.onBackPressed();
        assertFalse(profile.isFinishing());
        type(profile, R.id.name, "New Kid");
        type(profile, R.id.mobile, "9000000001");
        type(profile, R.id.email, "new@kid.org");
        click(profile, R.id.next);
        await(finished(profile));
        intent = next(profile);
        assertEquals(ClassAndSectionActivity.class.getName(), intent.getComponent().getClassName());

        // Built from the intent the profile screen started, so it carries that screen's extras.
        final ClassAndSectionActivity klass = Robolectric.buildActivity(ClassAndSectionActivity.class, intent).setup().get();
        klass.onBackPressed();
        assertFalse(klass.isFinishing());
        type(klass, R.id.klass, "6");
        type(klass, R.id.section, "B");
        click(klass, R.id.save);
        await(finished(klass));
        intent = next(klass);
        assertEquals(RouteAndStopActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("init", intent.getStringExtra("extras"));

        final RouteAndStopActivity routes = Robolectric.buildActivity(RouteAndStopActivity.class, intent).setup().get();
        // Waits until both stop lists and the evening time are loaded from the server; each route
        // in the data has three stops.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((Spinner) routes.findViewById(R.id.eStop)).getCount() == 3
                        && ((Spinner) routes.findViewById(R.id.mStop)).getCount() == 3
                        && ((TextView) routes.findViewById(R.id.eSlot)).length() > 0;
            }
        });
        // Without user input the morning slot defaults to route M1 at 07:30 AM, and in the
        // first-run path the button reads "Done".
        assertEquals("M1", ((Spinner) routes.findViewById(R.id.mRoute)).getSelectedItem().toString());
        assertEquals("07:30 AM", ((TextView) routes.findViewById(R.id.mSlot)).getText().toString());
        assertEquals("Done", ((TextView) routes.findViewById(R.id.update)).getText().toString());
        routes.onBackPressed();
        assertFalse(routes.isFinishing());
        ((Spinner) routes.findViewById(R.id.mStop)).setSelection(1);
        // The morning stop was set to index 1, M1-2; the evening slot stays on its default route,
        // E1.
        click(routes, R.id.update);
        await(finished(routes));
        assertEquals(HomeActivity.class.getName(), next(routes).getComponent().getClassName());

        // Reads the stored JSON again through a new Session, so these checks test what was saved,
        // not objects held in memory.
        User user = new Session(routes).getUser();
        assertEquals("New Kid", user.getName());
        assertEquals("6", user.getKlass());
        assertEquals("B", user.getSection());
        assertEquals("M1", user.getMorningSubscription().getRoute().getId());
        assertEquals("M1-2", user.getMorningSubscription().getStop().getId());
        assertEquals("E1", user.getEveningSubscription().getRoute().getId());

        // The server kept each step: signing in again goes straight home.
        assertEquals(HomeActivity.class.getName(), signIn("newkid", "newkid123").getComponent().getClassName());
    }

    /**
     * A user who already has a profile and routes skips every first-run step.
     */
    @Test
    public void setUpUserGoesStraightHome() throws Exception {
        assertEquals(HomeActivity.class.getName(), signIn("asha", "asha123").getComponent().getClassName());
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefused() throws Exception {
        // The session is read at the end to show that a refused sign-in stores no user.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.user, "asha");
        // Only the user field is filled, so the form is refused on the spot with a dialog and no
        // request is sent.
        click(login, R.id.login);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Please provide user name and password!", message.getText().toString());

        // Now both fields are filled, so the request goes out and the server's refusal comes back
        // as a toast.
        type(login, R.id.password, "wrong");
        click(login, R.id.login);
        awaitToast("Invalid user name or password");
        assertFalse(login.isFinishing());
        assertNull(new Session(login).getUser());
    }
}
