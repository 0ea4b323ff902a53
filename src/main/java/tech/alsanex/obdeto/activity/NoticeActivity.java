/*
 * Lists the messages of the chat with the JID built from the session account's getAccount() value.
 * The list is refilled each time the chat service binds, which happens on every onStart, and the
 * new messages replace the earlier contents.
 */
package tech.alsanex.obdeto.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.sked.xibchat.entities.Conversation;
import com.sked.xibchat.entities.Message;

import java.util.ArrayList;
import java.util.List;

import tech.alsanex.obdeto.R;
import tech.alsanex.obdeto.XmppBaseActivity;
import tech.alsanex.obdeto.adapters.NoticeAdapter;

/**
 * The school's notices: the messages of the chat with the school account.
 */
public class NoticeActivity extends XmppBaseActivity {
    /**
     * The same list instance is handed to the adapter, so it is cleared and refilled, never
     * replaced.
     */
    private List<Message> messages = new ArrayList<>();
    private NoticeAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notices);
        actionBar.setDisplayHomeAsUpEnabled(true);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new NoticeAdapter(this, messages);
        list.setAdapter(adapter);
    }

    @Override
    protected void onBackendConnected() {
        // findOrCreateConversation creates an empty conversation if none exists, so the list can
        // be empty instead of failing.
        Conversation conversation = xmppConnectionService.findOrCreateConversation(
                xmppConnectionService.getAccount(), toJid(session.getAccount().getAccount()));
        messages.clear();
        messages.addAll(conversation.getMessages());
        // The adapter must be told after the refill, or the RecyclerView keeps showing the old
        // rows.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
