// Stand-in for the chat library com.sked.xibchat, which is not served: in memory, no network.
package com.sked.xibchat.entities;

import com.sked.xibchat.xmpp.jid.Jid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Conversation {
    private final String uuid = UUID.randomUUID().toString();
    private final Account account;
    private final Contact contact;
    private final long created = System.currentTimeMillis();
    private final List<Message> messages = new ArrayList<Message>();

    public Conversation(Account account, Jid contactJid) {
        this.account = account;
        this.contact = new Contact(contactJid);
    }

    public String getUuid() {
        return uuid;
    }

    public Account getAccount() {
        return account;
    }

    public Contact getContact() {
        return contact;
    }

    /** Oldest first. */
    public List<Message> getMessages() {
        return messages;
    }

    public void add(Message message) {
        messages.add(message);
    }

    public long getLatestMessageTime() {
        long latest = -1;
        for (Message m : messages) {
            latest = Math.max(latest, m.getMergedTimeSent());
        }
        return latest < 0 ? created : latest;
    }
}
