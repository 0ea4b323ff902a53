// Stand-in for the chat library com.sked.xibchat, which is not served: in memory, no network.
package com.sked.xibchat.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.sked.xibchat.entities.Account;
import com.sked.xibchat.entities.Conversation;
import com.sked.xibchat.xmpp.jid.Jid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/** Keeps one account and its conversations in memory. */
public class XmppConnectionService extends Service {

    public interface OnAccountUpdate {
        void onAccountUpdate();
    }

    public class XmppConnectionBinder extends Binder {
        public XmppConnectionService getService() {
            return XmppConnectionService.this;
        }
    }

    private final IBinder binder = new XmppConnectionBinder();
    private final List<Conversation> conversations = new ArrayList<Conversation>();
    private final AvatarService avatarService = new AvatarService();
    private Account account;
    private OnAccountUpdate onAccountUpdate;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public Account getAccount() {
        return account;
    }

    public void createAccount(Account account) {
        this.account = account;
    }

    public void setOnAccountUpdateListener(OnAccountUpdate listener) {
        this.onAccountUpdate = listener;
    }

    public void removeOnAccountUpdateListener(OnAccountUpdate listener) {
        if (onAccountUpdate == listener) {
            onAccountUpdate = null;
        }
    }

    /** Clears the list and fills it with all conversations, newest first. */
    public void populateWithOrderedConversations(List<Conversation> list) {
        list.clear();
        list.addAll(conversations);
        Collections.sort(list, new Comparator<Conversation>() {
            @Override
            public int compare(Conversation a, Conversation b) {
                long x = a.getLatestMessageTime();
                long y = b.getLatestMessageTime();
                return x > y ? -1 : (x < y ? 1 : 0);
            }
        });
    }

    public Conversation findOrCreateConversation(Account account, Jid jid) {
        Jid bare = jid.toBareJid();
        for (Conversation c : conversations) {
            if (c.getAccount() == account && c.getContact().getJid().toBareJid().equals(bare)) {
                return c;
            }
        }
        Conversation created = new Conversation(account, bare);
        conversations.add(created);
        return created;
    }

    public Conversation findConversationByUuid(String uuid) {
        for (Conversation c : conversations) {
            if (c.getUuid().equals(uuid)) {
                return c;
            }
        }
        return null;
    }

    public AvatarService getAvatarService() {
        return avatarService;
    }

    /** Gives the account a new avatar value and tells the listener. */
    public void publishAvatar(Account account) {
        // No image is sent anywhere: this stub only stores a fresh random value as the avatar, and
        // that value is what changes the colour AvatarService paints.
        account.setAvatar(UUID.randomUUID().toString().replace("-", ""));
        if (onAccountUpdate != null) {
            onAccountUpdate.onAccountUpdate();
        }
    }
}
