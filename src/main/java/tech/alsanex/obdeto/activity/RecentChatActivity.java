/*
 * Lists recent XMPP conversations, leaving out those whose contact matches the session's account,
 * and opens a tapped one in ConversationActivity. One list object is shared with the
 * ConversationAdapter. updateConversationList refills that list in place once the backend
 * connects, then tells the adapter to redraw.
 */
package tech.alsanex.obdeto.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.sked.xibchat.entities.Conversation;
import com.sked.xibchat.ui.ConversationActivity;
import com.sked.xibchat.ui.adapter.ConversationAdapter;

import de.timroes.android.listview.EnhancedListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tech.alsanex.obdeto.R;
import tech.alsanex.obdeto.XmppBaseActivity;

public class RecentChatActivity extends XmppBaseActivity {

    private ArrayAdapter<Conversation> listAdapter;
    private List<Conversation> conversationList = new ArrayList<>();

    @Override
    protected void onBackendConnected() {
        updateConversationList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_chat);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        EnhancedListView listView = findViewById(R.id.list);
        listAdapter = new ConversationAdapter(this, conversationList);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes conversationList directly, which works because the adapter
                // shows this same list in the same order.
                Conversation conversation = conversationList.get(i);
                Intent viewConversationIntent = new Intent(RecentChatActivity.this,
                        ConversationActivity.class);
                viewConversationIntent.setAction(Intent.ACTION_VIEW);
                viewConversationIntent.putExtra("conversationUuid", conversation.getUuid());
                viewConversationIntent.setType("viewConversation");
                // CLEAR_TOP is OR'd in to keep any flags already set; if a ConversationActivity is
                // already in the task, the activities above it are closed and it receives this
                // intent.
                viewConversationIntent.setFlags(viewConversationIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(viewConversationIntent);
            }
        });
    }

    /**
     * Needs listAdapter from onCreate and a bound service. Filtering runs before the redraw is
     * requested, so the adapter is told to redraw only after the list is filtered.
     */
    public void updateConversationList() {
        xmppConnectionService.populateWithOrderedConversations(conversationList);
        removeSchoolConversations(conversationList);
        listAdapter.notifyDataSetChanged();
    }

    private void removeSchoolConversations(List<Conversation> conversationList) {
        for (Iterator<Conversation> i = conversationList.iterator(); i.hasNext(); ) {
            Conversation conversation = i.next();
            if (conversation.getContact().getJid().getLocalpart().equalsIgnoreCase(session.getAccount().getAccount())) {
                i.remove();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
