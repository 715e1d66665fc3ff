/*
 * Receives push events from the JPush SDK and passes each one to JPushAdapter. Every override
 * first calls the JPushMessageReceiver superclass method and then hands the raw SDK object,
 * unconverted, to the matching static dispatch method. Any translation into the QM push types
 * therefore happens in the adapter. The Context is used only for the superclass call and is not
 * forwarded.
 */
package com.qm.live.attribution.push;

import android.content.Context;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.qm.live.attribution.adapters.JPushAdapter;

public class QMPushReceiver extends JPushMessageReceiver {

    @Override
    public void onRegister(Context context, String registrationId) {
        // The superclass runs first, so the adapter sees each event only after the SDK's own
        // handling has returned.
        super.onRegister(context, registrationId);
        JPushAdapter.dispatchRegistrationId(registrationId);
    }

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        super.onMessage(context, customMessage);
        JPushAdapter.dispatchCustomMessage(customMessage);
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
        super.onNotifyMessageArrived(context, notificationMessage);
        JPushAdapter.dispatchNotificationReceived(notificationMessage);
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
        super.onNotifyMessageOpened(context, notificationMessage);
        JPushAdapter.dispatchNotificationOpened(notificationMessage);
    }

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onAliasOperatorResult(context, jPushMessage);
        JPushAdapter.dispatchAliasResult(jPushMessage);
    }

    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onTagOperatorResult(context, jPushMessage);
        JPushAdapter.dispatchTagsResult(jPushMessage);
    }

    @Override
    public void onCommandResult(Context context, CmdMessage cmdMessage) {
        super.onCommandResult(context, cmdMessage);
        // Command results are passed to the adapter as well, although QMPushCallback has no method
        // for them.
        JPushAdapter.dispatchCommandResult(cmdMessage);
    }
}
