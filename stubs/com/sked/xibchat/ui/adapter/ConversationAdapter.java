// Stand-in for the chat library com.sked.xibchat, which is not served: in memory, no network.
package com.sked.xibchat.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sked.xibchat.entities.Conversation;
import com.sked.xibchat.entities.Message;

import java.util.List;

/** One TextView per row: contact localpart and, if any, the newest message body. */
public class ConversationAdapter extends ArrayAdapter<Conversation> {

    public ConversationAdapter(Activity activity, List<Conversation> conversations) {
        super(activity, 0, conversations);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView
                ? (TextView) convertView : new TextView(getContext());
        int pad = (int) (12 * getContext().getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        Conversation conversation = getItem(position);
        String text = conversation.getContact().getJid().getLocalpart();
        List<Message> messages = conversation.getMessages();
        if (!messages.isEmpty()) {
            text = text + "\n" + messages.get(messages.size() - 1).getBody();
        }
        view.setText(text);
        return view;
    }
}
