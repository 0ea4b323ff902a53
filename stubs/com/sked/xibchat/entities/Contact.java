// Stand-in for the chat library com.sked.xibchat, which is not served: in memory, no network.
package com.sked.xibchat.entities;

import com.sked.xibchat.xmpp.jid.Jid;

public class Contact {
    private final Jid jid;

    public Contact(Jid jid) {
        this.jid = jid;
    }

    public Jid getJid() {
        return jid;
    }
}
