// Stand-in for the chat library com.sked.xibchat, which is not served: in memory, no network.
package com.sked.xibchat.ui;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sked.xibchat.entities.Conversation;
import com.sked.xibchat.entities.Message;

import java.util.ArrayList;
import java.util.List;

/** Shows the messages of the conversation named by extra "conversationUuid". */
public class ConversationActivity extends BoundActivity {
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        setContentView(listView);
    }

    @Override
    void onBackendConnected() {
        Conversation conversation =
                service.findConversationByUuid(getIntent().getStringExtra("conversationUuid"));
        if (conversation == null) {
            return;
        }
        setTitle(conversation.getContact().getJid().getLocalpart());
        List<String> bodies = new ArrayList<String>();
        for (Message m : conversation.getMessages()) {
            bodies.add(m.getBody());
        }
        listView.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, bodies));
    }
}
