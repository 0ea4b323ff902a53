/*
 * Drives the parent-connection, student list, chat, recent chat, notice and profile screens under
 * Robolectric, using the test server and the chat service. Each test takes the intent a click
 * produced with next(...), starts that screen with start(...) and runs the main looper until idle,
 * then checks the views or the chat service's state. Student lists load in the background, so
 * awaitLoaded waits until the SwipeRefreshLayout stops refreshing before names() reads the rows.
 * The pull test changes the static HttpUtils.SERVER and the session user's class, and sets the
 * server back to server.getUrl() partway through.
 */
package tech.alsanex.obdeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sked.xibchat.entities.Account;
import com.sked.xibchat.entities.Conversation;
import com.sked.xibchat.entities.Message;
import com.sked.xibchat.services.XmppConnectionService;
import com.sked.xibchat.ui.ConversationActivity;
import com.sked.xibchat.ui.PublishProfilePictureActivity;
import com.sked.xibchat.utils.UIHelper;
import com.sked.xibchat.xmpp.jid.Jid;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import tech.alsanex.obdeto.activity.NoticeActivity;
import tech.alsanex.obdeto.activity.ProfileActivity;
import tech.alsanex.obdeto.activity.RecentChatActivity;
import tech.alsanex.obdeto.activity.StudentsActivity;
import tech.alsanex.obdeto.entity.User;
import tech.alsanex.obdeto.http.HttpUtils;
import tech.alsanex.obdeto.http.Session;

public class StudentsAndChatTest extends AppTest {
    /**
     * names() joins each row's two text views with a space, so RAVI and MEERA are whole row texts:
     * Ravi in class 5 section A, Meera in 5 B.
     */
    private static final String ROUTE = "Students on your route", STOP = "Students at your stop",
            RAVI = "Ravi Kumar 5 - A", MEERA = "Meera Nair 5 - B";

    @Test
    public void eachParentConnectionRowListsTheStudentsOfItsType() throws Exception {
        // Each entry is {list title, expected subtitle, expected names}. Entry i must be position
        // i of the parent list. The last entry expects "", because no student is at the evening
        // stop and names() then returns an empty string.
        String[][] rows = {{"My Class", "Students of your class", RAVI + ", " + MEERA},
                {"My Section", "Students of your section", RAVI}, {"Morning Route", ROUTE, RAVI},
                {"Evening Route", ROUTE, MEERA}, {"Morning Stop", STOP, RAVI}, {"Evening Stop", STOP, ""}};
        HomeActivity home = home();
        ListView list = parentRows(home);
        for (int i = 0; i < rows.length; i++) {
            // Each row item is a Map whose "title" is checked before the click, so a change in row
            // order fails here and not on the students screen.
            assertEquals(rows[i][0], ((Map<?, ?>) list.getItemAtPosition(i)).get("title"));
            // The click makes home fire an intent, and next(home) hands it over so the students
            // screen can be started directly.
            list.performItemClick(null, i, i);
            StudentsActivity students = start(StudentsActivity.class, next(home));
            awaitLoaded(students);
            assertEquals(rows[i][0], students.actionBar.getTitle());
            assertEquals(rows[i][1], students.actionBar.getSubtitle());
            // The row title is the assertion message, so a failure names the row that broke.
            assertEquals(rows[i][0], rows[i][2], names(students));
        }
        // A toast during any of the six loads fails the test.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void pullingReloadsTheStudentsAndTheSpinnerStopsAfterFiveSeconds() throws Exception {
        StudentsActivity students = classStudents();
        SwipeRefreshLayout refresh = refresh(students);
        // The socket listens on a free loopback port (0 picks one) and never answers. A request to
        // it waits instead of failing at once, so only the five-second limit can stop the spinner.
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        try {
            HttpUtils.SERVER = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            pull(refresh);
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            // Idling the main looper 4900 ms stays just under 5000 ms, so the spinner must still
            // run. The next 100 ms reaches exactly 5000 ms, where it must have stopped.
            looper.idleFor(Duration.ofMillis(4900));
            assertTrue(refresh.isRefreshing());
            looper.idleFor(Duration.ofMillis(100));
            assertFalse(refresh.isRefreshing());

            // Back on the test server, the session user is moved to class 6. A reload that shows
            // only the class-6 student proves the new class was sent.
            HttpUtils.SERVER = server.getUrl();
            Session session = students.getSession();
            User user = session.getUser();
            user.setKlass("6");
            session.setUser(user);
            pull(refresh);
            awaitLoaded(students);
            assertEquals("Kabir Singh 6 - A", names(students));
        } finally {
            silent.close(); // the unanswered request fails only now, after the reload
        }
    }

    @Test
    public void tappingAStudentOpensTheChatWithThem() throws Exception {
        StudentsActivity students = classStudents();
        ((ListView) students.findViewById(R.id.list)).performItemClick(null, 1, 1);
        Intent intent = next(students);
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Meera Nair", intent.getStringExtra("name"));

        // The chat service is bound before ChatActivity starts. The test expects ChatActivity to
        // hand over to ConversationActivity with a conversation uuid and then finish.
        XmppConnectionService service = bindChat();
        ChatActivity chat = start(ChatActivity.class, intent);
        Intent open = next(chat);
        assertEquals(ConversationActivity.class.getName(), open.getComponent().getClassName());
        // Looking up the uuid ties the opened screen to the service's conversation, whose contact
        // must be meera and whose account asha.
        Conversation conversation = service.findConversationByUuid(open.getStringExtra("conversationUuid"));
        assertEquals(jid("meera"), conversation.getContact().getJid());
        assertEquals(jid("asha"), conversation.getAccount().getJid());
        assertTrue(chat.isFinishing());
    }

    @Test
    public void recentChatsAreNewestFirstWithoutTheSchoolAndOpenOnTap() throws Exception {
        // The menu intent is taken first; the three conversations are built before the screen
        // starts, so it sees all of them.
        Intent intent = fromMenu(R.id.action_recent_chat);
        XmppConnectionService service = chatOfAsha();
        // talk waits 5 ms before each message, so the school, ravi and meera messages get rising
        // times. A count of 2 with meera first shows the school conversation is left out and the
        // newest comes first.
        talk(service, "school", "Bus is late");
        Conversation ravi = talk(service, "ravi", "hello");
        Conversation meera = talk(service, "meera", "see you");
        RecentChatActivity recent = start(RecentChatActivity.class, intent);
        ListView list = recent.findViewById(R.id.list);
        assertEquals(2, list.getCount());
        assertEquals(meera, list.getItemAtPosition(0));
        // Position 1 is then ravi, the older of the two remaining conversations.
        list.performItemClick(null, 1, 1);
        Intent open = next(recent);
        assertEquals(ConversationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(ravi.getUuid(), open.getStringExtra("conversationUuid"));
    }

    @Test
    public void noticesListTheSchoolsMessagesAsAdmin() throws Exception {
        Intent intent = fromMenu(R.id.action_notices);
        XmppConnectionService service = chatOfAsha();
        // The message with ravi must not show; only the two school messages count.
        talk(service, "ravi", "not a notice");
        Conversation school = talk(service, "school", "Bus is late");
        talk(service, "school", "Holiday on Friday");
        NoticeActivity notices = start(NoticeActivity.class, intent);
        RecyclerView list = notices.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());
        // Child 1 is the second school message. The list follows the conversation's oldest-first
        // order, so "Bus is late" is child 0.
        View row = list.getChildAt(1);
        assertEquals("Admin", text(row, R.id.name));
        assertEquals("Holiday on Friday", text(row, R.id.notification));
        // The expected date comes from the same UIHelper call on the message's own time, so the
        // check does not depend on when the test runs.
        long sent = school.getMessages().get(1).getMergedTimeSent();
        assertEquals(UIHelper.readableTimeDifferenceFull(notices, sent), text(row, R.id.date));
    }

    @Test
    public void profileBadgeShowsTheAvatarAndTheOnePublished() throws Exception {
        HomeActivity home = home();
        shadowOf(home).clickMenuItem(R.id.action_settings);
        idle();
        ((ListView) home.findViewById(R.id.account_list)).performItemClick(null, 1, 1);
        Intent intent = next(home);
        XmppConnectionService service = bindChat();
        ProfileActivity profile = start(ProfileActivity.class, intent);
        ImageView badge = profile.findViewById(R.id.badge);
        // Even before anything is published, the badge must match what the avatar service paints
        // for the account.
        assertTrue(showsAvatar(badge, service));

        click(profile, R.id.badge);
        Intent pick = next(profile);
        assertEquals(PublishProfilePictureActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(jid("asha").toString(), pick.getStringExtra("account"));
        PublishProfilePictureActivity publish = start(PublishProfilePictureActivity.class, pick);
        // The button is found by position, as the third child of the content view's first child,
        // so a layout change there moves the click.
        ViewGroup content = publish.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(2).performClick(); // "Publish"
        idle();
        // After publishing, the account has an avatar, and the same badge view must still match
        // the avatar service's drawing.
        assertNotNull(service.getAccount().getAvatar());
        assertTrue(showsAvatar(badge, service));
    }

    /**
     * Opens a new home screen, picks the menu item and returns the intent it fired, without
     * starting its target.
     */
    private Intent fromMenu(int item) throws Exception {
        HomeActivity home = home();
        shadowOf(home).clickMenuItem(item);
        return next(home);
    }

    private static ListView parentRows(HomeActivity home) {
        // Picking the menu item and idling lets home show the parent list before it is looked up.
        shadowOf(home).clickMenuItem(R.id.action_parent_connection);
        idle();
        return home.findViewById(R.id.parents_connect);
    }

    /**
     * Shared setup: opens the first parent row, "My Class", and waits for both students, so
     * callers start from a loaded two-row list.
     */
    private StudentsActivity classStudents() throws Exception {
        HomeActivity home = home();
        parentRows(home).performItemClick(null, 0, 0);
        StudentsActivity students = start(StudentsActivity.class, next(home));
        awaitLoaded(students);
        assertEquals(RAVI + ", " + MEERA, names(students));
        return students;
    }

    private static void awaitLoaded(final StudentsActivity students) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Loading counts as finished once the spinner no longer runs.
                return !refresh(students).isRefreshing();
            }
        });
    }

    /** The fragment tag's id replaces the layout's own. */
    private static SwipeRefreshLayout refresh(StudentsActivity students) {
        return (SwipeRefreshLayout) students.findViewById(R.id.list).getParent();
    }

    private static String names(StudentsActivity students) {
        ListView list = students.findViewById(R.id.list);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // A null convertView makes the adapter build a new row for every position, so rows
            // outside the visible area are read too.
            View row = list.getAdapter().getView(i, null, list);
            // The separator goes before every row except the first, and an empty list gives "".
            // For example, two rows give "Ravi Kumar 5 - A, Meera Nair 5 - B".
            names.append(i > 0 ? ", " : "").append(text(row, android.R.id.text1)).append(' ')
                    .append(text(row, android.R.id.text2));
        }
        return names.toString();
    }

    /** A pull's last step: Robolectric never ends the spinner animation that calls the listener. */
    private static void pull(SwipeRefreshLayout refresh) throws Exception {
        // The listener is read from the private field mListener. If that field is renamed,
        // getDeclaredField throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, and idle() then
        // runs the work it posted to the main looper.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Jid jid(String localpart) {
        return Jid.fromString(localpart + "@" + URI.create(server.getUrl()).getHost());
    }

    /** The chat service as the chat library keeps it for a signed-in asha. */
    private XmppConnectionService chatOfAsha() {
        XmppConnectionService service = bindChat();
        // talk and the screens read service.getAccount(), so asha's account is created before any
        // conversation.
        service.createAccount(new Account(jid("asha")));
        return service;
    }

    private Conversation talk(XmppConnectionService service, String with, String body) throws Exception {
        // The notices test relies on repeated calls with one contact giving one conversation, so
        // both school messages land in it.
        Conversation conversation = service.findOrCreateConversation(service.getAccount(), jid(with));
        Thread.sleep(5); // a later message, a later time
        conversation.add(new Message(conversation, body));
        return conversation;
    }

    /** Whether the badge shows the account's avatar as the avatar service paints it. */
    private static boolean showsAvatar(ImageView badge, XmppConnectionService service) {
        Bitmap shown = ((BitmapDrawable) badge.getDrawable()).getBitmap();
        // Only the top-left pixel is compared. The avatar service is asked for a bitmap as wide as
        // the shown one, and equal colours there count as the same picture.
        return shown.getPixel(0, 0) == service.getAvatarService().get(service.getAccount(), shown.getWidth()).getPixel(0, 0);
    }
}
