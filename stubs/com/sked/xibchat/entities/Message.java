// Stand-in for the chat library com.sked.xibchat, which is not served: in memory, no network.
package com.sked.xibchat.entities;

public class Message {
    private final Conversation conversation;
    private final String body;
    private final long timeSent;

    public Message(Conversation conversation, String body) {
        this.conversation = conversation;
        this.body = body;
        this.timeSent = System.currentTimeMillis();
    }

    public String getBody() {
        return body;
    }

    public long getMergedTimeSent() {
        return timeSent;
    }

    public Conversation getConversation() {
        return conversation;
    }
}
