// Stand-in for the chat library com.sked.xibchat, which is not served: in memory, no network.
package com.sked.xibchat.entities;

import com.sked.xibchat.xmpp.jid.Jid;

public class Account {
    private final Jid jid;
    private String avatar;

    public Account(Jid jid) {
        this.jid = jid;
    }

    public Jid getJid() {
        return jid;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
