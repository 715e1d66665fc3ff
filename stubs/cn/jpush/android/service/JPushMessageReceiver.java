// Stand-in for the JPush push SDK's receiver: the app subclasses it and declares it in the
// manifest for ACTION; each broadcast (from JPushInterface, or as the push server would send it)
// is dispatched to the on* method of its kind.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "cn.jpush.android.intent.RECEIVE_MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String kind = intent.getStringExtra("kind");
        Log.i("JPush", "receive " + kind);
        if ("register".equals(kind)) {
            onRegister(context, intent.getStringExtra("registrationId"));
        } else if ("message".equals(kind)) {
            CustomMessage message = new CustomMessage();
            message.messageId = intent.getStringExtra("messageId");
            message.title = intent.getStringExtra("title");
            message.message = intent.getStringExtra("message");
            message.contentType = intent.getStringExtra("contentType");
            message.extra = intent.getStringExtra("extra");
            message.senderId = intent.getStringExtra("senderId");
            onMessage(context, message);
        } else if ("notification_arrived".equals(kind) || "notification_opened".equals(kind)) {
            NotificationMessage message = new NotificationMessage();
            message.msgId = intent.getStringExtra("messageId");
            message.notificationTitle = intent.getStringExtra("title");
            message.notificationContent = intent.getStringExtra("content");
            message.notificationExtras = intent.getStringExtra("extra");
            message.notificationId = intent.getIntExtra("notificationId", 0);
            message.notificationType = intent.getIntExtra("notificationType", 0);
            message.notificationChannelId = intent.getStringExtra("channelId");
            message.developerArg0 = intent.getStringExtra("developerArg0");
            message.deeplink = intent.getStringExtra("deeplink");
            // Arrival is only this broadcast here; JPush itself posts the notification before
            // calling onNotifyMessageArrived.
            if ("notification_arrived".equals(kind)) {
                onNotifyMessageArrived(context, message);
            } else {
                onNotifyMessageOpened(context, message);
            }
        } else if ("alias".equals(kind) || "tags".equals(kind)) {
            ArrayList<String> tags = intent.getStringArrayListExtra("tags");
            JPushMessage message = new JPushMessage(intent.getIntExtra("sequence", 0),
                    intent.getIntExtra("errorCode", 0), intent.getStringExtra("alias"),
                    tags == null ? null : new LinkedHashSet<>(tags));
            if ("alias".equals(kind)) {
                onAliasOperatorResult(context, message);
            } else {
                onTagOperatorResult(context, message);
            }
        } else if ("command".equals(kind)) {
            CmdMessage message = new CmdMessage();
            message.cmd = intent.getIntExtra("cmd", 0);
            message.errorCode = intent.getIntExtra("errorCode", 0);
            message.msg = intent.getStringExtra("msg");
            onCommandResult(context, message);
        }
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onMessage(Context context, CustomMessage customMessage) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onCommandResult(Context context, CmdMessage cmdMessage) {
    }
}
