/*
 * Plain holder for a custom push message: id, title, body, content type, extras and sender id. All
 * values are stored exactly as given, with no trimming or checks, and each setter returns this so
 * a message can be filled in one chained expression.
 */
package com.qm.live.attribution.push;

public class QMPushMessage {

    private String messageId;
    private String title;
    private String message;
    private String contentType;
    /**
     * Extras are kept as a single string and are not parsed here; any structure inside it is left
     * to whoever reads it.
     */
    private String extras;
    private String senderId;

    public String getMessageId() {
        return messageId;
    }

    public QMPushMessage setMessageId(String messageId) {
        this.messageId = messageId;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public QMPushMessage setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public QMPushMessage setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getContentType() {
        return contentType;
    }

    public QMPushMessage setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public String getExtras() {
        return extras;
    }

    public QMPushMessage setExtras(String extras) {
        this.extras = extras;
        return this;
    }

    public String getSenderId() {
        return senderId;
    }

    public QMPushMessage setSenderId(String senderId) {
        this.senderId = senderId;
        return this;
    }
}
