// Stand-in for the chat library com.sked.xibchat, which is not served: in memory, no network.
package com.sked.xibchat.xmpp.jid;

/** A bare JID: "local@domain" or "domain" (no resource part). */
public final class Jid {
    private final String localpart;
    private final String domainpart;

    private Jid(String localpart, String domainpart) {
        this.localpart = localpart;
        this.domainpart = domainpart;
    }

    public static Jid fromString(String jid) {
        if (jid == null) {
            throw new IllegalArgumentException("jid is null");
        }
        String s = jid.trim();
        int slash = s.indexOf('/');
        if (slash >= 0) {
            s = s.substring(0, slash);
        }
        int at = s.indexOf('@');
        if (at < 0) {
            return new Jid(null, s);
        }
        return new Jid(s.substring(0, at), s.substring(at + 1));
    }

    public String getLocalpart() {
        return localpart;
    }

    public String getDomainpart() {
        return domainpart;
    }

    public Jid toBareJid() {
        // Returns the same object, since fromString already cuts off any resource, so every Jid
        // built here is bare.
        return this;
    }

    @Override
    public String toString() {
        return localpart == null ? domainpart : localpart + "@" + domainpart;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Jid && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
