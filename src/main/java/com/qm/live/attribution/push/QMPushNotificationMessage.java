/*
 * Plain holder for a received or opened push notification: text fields, extras, a numeric id and
 * type, a channel id, a developer argument and a deep link. Values are stored exactly as given,
 * with no trimming, null handling or range checks, and each setter returns this for chaining.
 */
package com.qm.live.attribution.push;

public class QMPushNotificationMessage {

    private String messageId;
    private String title;
    private String content;
    /**
     * Extras are kept as a raw string; nothing in this class parses them.
     */
    private String extras;
    /**
     * The two int fields default to 0, so a 0 here cannot be told apart from a notification whose
     * id or type was never set.
     */
    private int notificationId;
    private int notificationType;
    private String notificationChannelId;
    private String developerArg0;
    /**
     * Null until set, and no format check is done on the link.
     */
    private String deepLink;

    public String getMessageId() {
        return messageId;
    }

    public QMPushNotificationMessage setMessageId(String messageId) {
        this.messageId = messageId;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public QMPushNotificationMessage setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getContent() {
        return content;
    }

    public QMPushNotificationMessage setContent(String content) {
        this.content = content;
        return this;
    }

    public String getExtras() {
        return extras;
    }

    public QMPushNotificationMessage setExtras(String extras) {
        this.extras = extras;
        return this;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public QMPushNotificationMessage setNotificationId(int notificationId) {
        this.notificationId = notificationId;
        return this;
    }

    public int getNotificationType() {
        return notificationType;
    }

    public QMPushNotificationMessage setNotificationType(int notificationType) {
        this.notificationType = notificationType;
        return this;
    }

    public String getNotificationChannelId() {
        return notificationChannelId;
    }

    public QMPushNotificationMessage setNotificationChannelId(String notificationChannelId) {
        this.notificationChannelId = notificationChannelId;
        return this;
    }

    public String getDeveloperArg0() {
        return developerArg0;
    }

    public QMPushNotificationMessage setDeveloperArg0(String developerArg0) {
        this.developerArg0 = developerArg0;
        return this;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public QMPushNotificationMessage setDeepLink(String deepLink) {
        this.deepLink = deepLink;
        return this;
    }
}
