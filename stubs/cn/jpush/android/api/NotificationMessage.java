// Stand-in for the JPush push SDK: a notification.
package cn.jpush.android.api;

public class NotificationMessage {
    public String msgId;
    public String notificationTitle;
    public String notificationContent;
    public String notificationExtras;
    public int notificationId;
    public int notificationType;
    public String notificationChannelId;
    public String developerArg0;
    public String deeplink;
}
