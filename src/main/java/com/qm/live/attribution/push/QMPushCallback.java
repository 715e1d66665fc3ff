/*
 * Listener for push events: registration id, custom messages, notifications received and opened,
 * alias and tag results, and errors tagged with their operation.
 */
package com.qm.live.attribution.push;

public interface QMPushCallback {

    void onRegistrationId(String registrationId);

    void onCustomMessage(QMPushMessage message);

    void onNotificationReceived(QMPushNotificationMessage message);

    void onNotificationOpened(QMPushNotificationMessage message);

    void onAliasResult(QMPushAliasTagResult result);

    void onTagsResult(QMPushAliasTagResult result);

    void onPushError(String operation, String message);
}
