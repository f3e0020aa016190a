/*
 * Holds a message id and its text. Both are set once in the constructor and can only be read
 * afterwards.
 */
package com.qualelix.sgengage.Model;

public class Notification {
    private final String messageId;
    private final String message;

    public Notification(String messageId, String message) {
        this.messageId = messageId;
        this.message = message;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessage() {
        return message;
    }
}
