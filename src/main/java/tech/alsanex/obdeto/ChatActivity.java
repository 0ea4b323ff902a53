package tech.alsanex.obdeto;

import android.content.Intent;

import com.sked.xibchat.entities.Conversation;
import com.sked.xibchat.ui.ConversationActivity;

/**
 * Opens the chat with the student in the "userId" extra, creating it when there is none yet.
 */
public class ChatActivity extends XmppBaseActivity {

    @Override
    protected void onBackendConnected() {
        Conversation conversation = xmppConnectionService.findOrCreateConversation(
                xmppConnectionService.getAccount(), toJid(getIntent().getStringExtra("userId")));
        Intent intent = new Intent(this, ConversationActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("conversationUuid", conversation.getUuid());
        startActivity(intent);
        finish();
    }
}
