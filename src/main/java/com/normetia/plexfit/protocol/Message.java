/*
 * Splits a received text into a type prefix, which runs up to and including the first colon, and
 * the body after it. For example, "info:hr=72" gives prefix "info:" and body "hr=72".
 */
package com.normetia.plexfit.protocol;

public class Message {
    public enum MessageType {
        REQ, INFO, SURVEY, SET, NOREPLY, CONFIRM;
    }

    protected String prefix;
    protected String msg;

    public Message(String message) {
        // Without a colon, indexOf returns -1, so the prefix is empty and the whole trimmed text
        // becomes the body.
        this.prefix = message.trim().substring(0, message.trim().indexOf(":") + 1);
        this.msg = message.trim().replaceFirst(prefix, "");
    }

    /**
     * Matching is case-sensitive, and an empty or unlisted prefix gives null.
     */
    public MessageType getType() {
        MessageType type = null;
        switch (prefix) {
            case "req:":
                type = MessageType.REQ;
                break;
            case "info:":
                type = MessageType.INFO;
                break;
            case "survey:":
                type = MessageType.SURVEY;
                break;
            case "set:":
                type = MessageType.SET;
                break;
            case "noreply:":
                type = MessageType.NOREPLY;
                break;
            case "confirm:":
                type = MessageType.CONFIRM;
                break;
        }
        return type;
    }

    public String getBody() {
        return msg;
    }
}
