/*
 * Tests the home screen's menu and back handling, and the settings screens for profile, class and
 * section, and password, against the test server. Each test starts from the home screen of the
 * set-up user and opens a settings row, which starts the screen under test. Forms that break a
 * local rule are refused on the spot with a dialog. Forms the server refuses, or that get an error
 * page back, leave the session unchanged. Accepted changes are stored in the session and kept by
 * the server, as a second sign-in shows.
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
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import tech.alsanex.obdeto.activity.ChangePasswordActivity;
import tech.alsanex.obdeto.activity.ClassAndSectionActivity;
import tech.alsanex.obdeto.activity.LoginActivity;
import tech.alsanex.obdeto.activity.NoticeActivity;
import tech.alsanex.obdeto.activity.ProfileActivity;
import tech.alsanex.obdeto.activity.RecentChatActivity;
import tech.alsanex.obdeto.activity.RoutStopActivity;
import tech.alsanex.obdeto.entity.Account;
import tech.alsanex.obdeto.entity.User;
import tech.alsanex.obdeto.fragment.AccountSettingFragment;
import tech.alsanex.obdeto.fragment.ParentConnectionFragment;
import tech.alsanex.obdeto.fragment.StartTrackingFragment;
import tech.alsanex.obdeto.http.Session;

/**
 * Each test inherits the server and request tracking that AppTest sets up fresh for it.
 */
public class SettingsTest extends AppTest {

    @Test
    public void homeMenuReachesEachPart() throws Exception {
        HomeActivity home = home();
        assertTrue(menu(home, R.id.action_parent_connection) instanceof ParentConnectionFragment);
        assertTrue(menu(home, R.id.action_settings) instanceof AccountSettingFragment);
        menu(home, R.id.action_route_stop);
        assertEquals(RoutStopActivity.class.getName(), next(home).getComponent().getClassName());
        menu(home, R.id.action_recent_chat);
        assertEquals(RecentChatActivity.class.getName(), next(home).getComponent().getClassName());
        menu(home, R.id.action_notices);
        assertEquals(NoticeActivity.class.getName(), next(home).getComponent().getClassName());
    }

    @Test
    public void backLeavesAnOpenedPartThenAsksBeforeExit() throws Exception {
        HomeActivity home = home();
        menu(home, R.id.action_settings);
        // From settings, back returns to the tracking fragment without finishing the activity.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(container(home) instanceof StartTrackingFragment);
        // Clears earlier dialogs, so the latest dialog can only be the exit prompt.
        ShadowDialog.reset();
        home.onBackPressed();
        assertFalse(home.isFinishing());
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to exit!", message());
        // Only accepting the prompt finishes the home screen.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void settingsRowsOpenPasswordProfileAndClassScreens() throws Exception {
        HomeActivity home = home();
        assertEquals(ChangePasswordActivity.class.getName(), row(home, 0).getComponent().getClassName());
        assertEquals(ProfileActivity.class.getName(), row(home, 1).getComponent().getClassName());
        assertEquals(ClassAndSectionActivity.class.getName(), row(home, 2).getComponent().getClassName());
    }

    @Test
    public void editedProfileIsSentAndKeptInSession() throws Exception {
        ProfileActivity profile = profile();
        type(profile, R.id.name, "Asha R");
        type(profile, R.id.mobile, "9000000002");
        type(profile, R.id.email, "asha@school.org");
        click(profile, R.id.next);
        awaitToast("Updated!");
        // Outside the first-run path, saving the profile starts no next screen.
        assertNull(next(profile));
        assertProfile(new Session(profile).getUser(), "Asha R", "9000000002", "asha@school.org");
        // Signing in again reloads the user from the server, so the edit was saved there too.
        signIn("asha", "asha123");
        assertProfile(new Session(profile).getUser(), "Asha R", "9000000002", "asha@school.org");
    }

    @Test
    public void profileChecksStopAtFirstFailureAndARefusalKeepsTheSession() throws Exception {
        ProfileActivity profile = profile();
        // All three fields are bad. Each round fixes one field, which shows the checks run in the
        // order name, mobile, email and report only the first failure.
        type(profile, R.id.name, "");
        // Nine digits are refused as a mobile number.
        type(profile, R.id.mobile, "987654321");
        type(profile, R.id.email, "asha@");
        assertEquals("Please provide name!", submit(profile, R.id.next));
        type(profile, R.id.name, "Asha R");
        assertEquals("Please provide a valid mobile number!", submit(profile, R.id.next));
        type(profile, R.id.mobile, "9000000002");
        assertEquals("Please provide valid email!", submit(profile, R.id.next));

        Session session = new Session(profile);
        // JSONObject accepts unquoted keys and single quotes. The stored account now carries a
        // session token the server does not know.
        session.setAccount(new Account(new JSONObject(
                "{session:'bogus', account:'school', display_name:'School', type:'student', devices:[]}")));
        type(profile, R.id.email, "asha@school.org");
        // This time the form passes the local checks, so it reaches the server, which refuses the
        // session.
        click(profile, R.id.next);
        awaitToast("Invalid session");
        // The stored user keeps the values loaded at sign-in.
        assertProfile(session.getUser(), "Asha Rao", "9876543210", "asha@example.com");
        serveErrorPage();
        // The HTML page gets a generic error, and the stored user is again left unchanged.
        click(profile, R.id.next);
        awaitToast("Some error occurred!");
        assertProfile(session.getUser(), "Asha Rao", "9876543210", "asha@example.com");
    }

    @Test
    public void classAndSectionAreSentStoredAndTheScreenCloses() throws Exception {
        Intent intent = row(home(), 2);
        ClassAndSectionActivity klass = Robolectric.buildActivity(ClassAndSectionActivity.class, intent).setup().get();
        type(klass, R.id.section, "");
        // An empty section is refused, and so is an empty class with a section.
        assertEquals("Please provide class and section!", submit(klass, R.id.save));
        type(klass, R.id.klass, "");
        type(klass, R.id.section, "C");
        assertEquals("Please provide class and section!", submit(klass, R.id.save));
        type(klass, R.id.klass, "6");
        // With both fields filled, the screen saves and closes without starting another screen.
        click(klass, R.id.save);
        await(finished(klass));
        assertNull(next(klass));
        User user = new Session(klass).getUser();
        assertEquals("6", user.getKlass());
        assertEquals("C", user.getSection());
        // Signing in again reloads the user, which shows the server kept both values.
        signIn("asha", "asha123");
        user = new Session(klass).getUser();
        assertEquals("6", user.getKlass());
        assertEquals("C", user.getSection());
    }

    @Test
    public void afterAPasswordChangeOnlyTheNewOneSignsIn() throws Exception {
        ChangePasswordActivity change = password();
        type(change, R.id.oldPassword, "asha123");
        type(change, R.id.newPassword, "fresh456");
        type(change, R.id.repeatPassword, "fresh456");
        click(change, R.id.change);
        await(finished(change));
        // The new password signs in and the old one is refused.
        assertEquals(HomeActivity.class.getName(), signIn("asha", "fresh456").getComponent().getClassName());
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.user, "asha");
        type(login, R.id.password, "asha123");
        click(login, R.id.login);
        awaitToast("Invalid user name or password");
        assertFalse(login.isFinishing());
    }

    @Test
    public void passwordFormsAreRefusedBeforeOrBySending() throws Exception {
        ChangePasswordActivity change = password();
        // With only the old password filled, the form is refused for its empty fields.
        type(change, R.id.oldPassword, "asha123");
        assertEquals("Please fill in all fields!", submit(change, R.id.change));
        type(change, R.id.newPassword, "fresh456");
        // Repeat fields that differ are refused before anything is sent.
        type(change, R.id.repeatPassword, "fresh457");
        assertEquals("New passwords do not match!", submit(change, R.id.change));
        type(change, R.id.oldPassword, "wrong");
        type(change, R.id.repeatPassword, "fresh456");
        // The form now passes the local checks, so the server checks the old password and refuses
        // it.
        click(change, R.id.change);
        awaitToast("Old password is incorrect");
        assertFalse(change.isFinishing());
        // The refused change leaves the old password working.
        assertEquals(HomeActivity.class.getName(), signIn("asha", "asha123").getComponent().getClassName());
    }

    /**
     * The fragment now shown in the home screen's container.
     */
    private static Fragment container(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static Fragment menu(HomeActivity home, int id) {
        // Idling lets the fragment transaction started by the menu item complete before the
        // container is read.
        shadowOf(home).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
        return container(home);
    }

    /** Opens settings from the home menu, taps a row and returns what it started. */
    private static Intent row(HomeActivity home, int position) {
        menu(home, R.id.action_settings);
        ListView list = container(home).getView().findViewById(R.id.account_list);
        // The row's view comes from the list's adapter, as a real tap would supply it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return next(home);
    }

    private static ProfileActivity profile() throws Exception {
        Intent intent = row(home(), 1);
        // The profile screen binds the chat service, so the binding is supplied before it is
        // built.
        bindChat();
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    private static ChangePasswordActivity password() throws Exception {
        return Robolectric.buildActivity(ChangePasswordActivity.class, row(home(), 0)).setup().get();
    }

    /** Submits a form that must be refused on the spot and returns the refusal's message. */
    private static String submit(Activity activity, int button) {
        // Clears earlier dialogs, so message() cannot read one left over from a previous step.
        ShadowDialog.reset();
        click(activity, button);
        // A refused form must keep its screen open.
        assertFalse(activity.isFinishing());
        return message();
    }

    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if no dialog is showing, which means the form was not refused on the spot.
        assertTrue("no dialog", dialog != null && dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Compares name, phone and email, the fields the profile screen edits.
     */
    private static void assertProfile(User user, String name, String phone, String email) {
        assertEquals(name, user.getName());
        assertEquals(phone, user.getPhone());
        assertEquals(email, user.getEmail());
    }
}
