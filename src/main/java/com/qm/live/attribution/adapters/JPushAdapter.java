/*
 * Wraps the JPush client library behind guarded, non-throwing calls. configure must supply the SDK
 * config first. initAfterPrivacy then reads the app key and channel from manifest metadata and
 * starts JPush once. Every later call passes isEnabled, which re-checks the config, the manifest
 * key and the initialized flag. Alias and tag requests carry numbers from a static counter shared
 * by all instances. Their asynchronous results come back through the static dispatch methods,
 * which map JPush message objects into the SDK's own types and forward them to one static
 * callback. Errors are logged and also sent to that callback as onPushError instead of being
 * thrown.
 */
package com.qm.live.attribution.adapters;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.data.JPushConfig;

import com.qm.live.attribution.QMLiveAttributionConfig;
import com.qm.live.attribution.diagnostics.QMLog;
import com.qm.live.attribution.events.EventValidator;
import com.qm.live.attribution.push.QMPushAliasTagResult;
import com.qm.live.attribution.push.QMPushCallback;
import com.qm.live.attribution.push.QMPushMessage;
import com.qm.live.attribution.push.QMPushNotificationMessage;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class JPushAdapter {
    /**
     * Starts at 1000, so the first number handed out by nextSequence is 1001; it is static, so
     * every adapter instance draws from the same sequence.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger(1000);
    private static final String META_JPUSH_APP_KEY = "JPUSH_APPKEY";
    private static final String META_JPUSH_CHANNEL = "JPUSH_CHANNEL";
    /**
     * A manifest app key equal to this placeholder counts as missing in isValidManifestAppKey, so
     * initialization and all push calls are skipped.
     */
    private static final String PLACEHOLDER_JPUSH_APP_KEY = "QK0";
    /**
     * Substituted by readManifestJPushConfig when the channel metadata is absent or blank, so the
     * parsed channel is not null.
     */
    private static final String DEFAULT_JPUSH_CHANNEL = "developer-default";
    /**
     * Static and volatile because the static dispatch methods read it without an adapter instance,
     * possibly from another thread; one callback exists per process and the last setCallback wins.
     */
    private static volatile QMPushCallback pushCallback;

    /**
     * Null until configure runs; initAfterPrivacy and isEnabled report an error to the callback
     * while it is null.
     */
    private QMLiveAttributionConfig currentConfig;
    /**
     * Set only after JPushInterface.init and channel setup return without throwing; isEnabled
     * refuses every push call while it is false.
     */
    private volatile boolean initialized;

    public void configure(QMLiveAttributionConfig config) {
        currentConfig = config;
    }

    public void setCallback(QMPushCallback callback) {
        // Passing null clears the callback, after which dispatches and errors are only logged.
        pushCallback = callback;
        QMLog.i("qm_jpush_callback_set hasCallback=" + (callback != null));
    }

    /**
     * Checks run in a fixed order: context, config, enabled flag, manifest key, then the duplicate
     * guard. A disabled config therefore logs a skip even when JPush was already started.
     */
    public void initAfterPrivacy(Context context) {
        context = appContext(context, "initPushAfterPrivacy");
        if (context == null) {
            return;
        }
        if (currentConfig == null) {
            reportError("initPushAfterPrivacy", "QMLiveAttributionSDK.init must be called before initPushAfterPrivacy.");
            return;
        }
        if (!currentConfig.isJpushEnabled()) {
            QMLog.i("qm_jpush_init_skipped enabled=false");
            return;
        }
        ManifestJPushConfig pushConfig = readManifestJPushConfig(context);
        if (!pushConfig.hasValidAppKey()) {
            QMLog.i("qm_jpush_init_skipped reason=manifest_app_key_missing");
            return;
        }
        if (initialized) {
            QMLog.i("qm_jpush_init_duplicate_ignored");
            return;
        }
        try {
            QMLog.i("qm_jpush_init_start appKeySource=manifest"
                    + ", channel=" + sanitizeChannel(pushConfig.channel)
                    + ", debug=" + currentConfig.isJpushDebug());
            // Debug mode and collection auth are applied before JPushInterface.init, and the
            // manifest key is passed explicitly through JPushConfig.
            JPushInterface.setDebugMode(currentConfig.isJpushDebug());
            setJCollectionAuth(context, true);
            JPushConfig jPushConfig = new JPushConfig();
            jPushConfig.setjAppKey(pushConfig.appKey);
            JPushInterface.init(context, jPushConfig);
            // setChannelIfAvailable catches its own failures, so a channel problem is reported but
            // still lets initialized become true.
            setChannelIfAvailable(context, pushConfig.channel);
            initialized = true;
            QMLog.i("qm_jpush_init_success");
        } catch (Throwable throwable) {
            // Any failure leaves the adapter uninitialized, so a later initAfterPrivacy call can
            // retry.
            initialized = false;
            reportError("initPushAfterPrivacy", throwable);
        }
    }

    /**
     * Returns "" instead of null when push is disabled, when the call fails or when JPush returns
     * null. Each successful query also pushes the id to the callback, even when it is empty.
     */
    public String getRegistrationId(Context context) {
        context = appContext(context, "getPushRegistrationId");
        if (context == null || !isEnabled(context, "getPushRegistrationId")) {
            return "";
        }
        try {
            String registrationId = JPushInterface.getRegistrationID(context);
            // Only presence and length are logged, not the id itself.
            QMLog.i("qm_jpush_registration_id_result present=" + (EventValidator.trimToNull(registrationId) != null) + ", length=" + (registrationId == null ? 0 : registrationId.length()));
            dispatchRegistrationId(registrationId);
            return registrationId == null ? "" : registrationId;
        } catch (Throwable throwable) {
            reportError("getPushRegistrationId", throwable);
            return "";
        }
    }

    public void setAlias(Context context, String alias) {
        context = appContext(context, "setPushAlias");
        // The alias is trimmed before the checks; a blank alias becomes null and is reported only
        // after the enablement checks pass.
        alias = EventValidator.trimToNull(alias);
        if (context == null || !isEnabled(context, "setPushAlias")) {
            return;
        }
        if (alias == null) {
            reportError("setPushAlias", "alias is empty.");
            return;
        }
        try {
            // The number is logged so this request can be matched with the sequence that
            // dispatchAliasResult later logs.
            int sequence = nextSequence();
            JPushInterface.setAlias(context, sequence, alias);
            QMLog.i("qm_jpush_alias_set_submitted sequence=" + sequence + ", aliasLength=" + alias.length());
        } catch (Throwable throwable) {
            reportError("setPushAlias", throwable);
        }
    }

    public void deleteAlias(Context context) {
        context = appContext(context, "deletePushAlias");
        if (context == null || !isEnabled(context, "deletePushAlias")) {
            return;
        }
        try {
            int sequence = nextSequence();
            JPushInterface.deleteAlias(context, sequence);
            QMLog.i("qm_jpush_alias_delete_submitted sequence=" + sequence);
        } catch (Throwable throwable) {
            reportError("deletePushAlias", throwable);
        }
    }

    /**
     * Replaces the tag set. Validation, filtering and numbering happen in callTags, as for addTags
     * and deleteTags.
     */
    public void setTags(Context context, Set<String> tags) {
        callTags(context, tags, "setPushTags", new TagOperation() {
            @Override
            public void call(Context appContext, int sequence, Set<String> validTags) {
                JPushInterface.setTags(appContext, sequence, validTags);
            }
        });
    }

    public void addTags(Context context, Set<String> tags) {
        callTags(context, tags, "addPushTags", new TagOperation() {
            @Override
            public void call(Context appContext, int sequence, Set<String> validTags) {
                JPushInterface.addTags(appContext, sequence, validTags);
            }
        });
    }

    public void deleteTags(Context context, Set<String> tags) {
        callTags(context, tags, "deletePushTags", new TagOperation() {
            @Override
            public void call(Context appContext, int sequence, Set<String> validTags) {
                JPushInterface.deleteTags(appContext, sequence, validTags);
            }
        });
    }

    /**
     * Takes no tag set, so it skips callTags and its empty-set checks.
     */
    public void cleanTags(Context context) {
        context = appContext(context, "cleanPushTags");
        if (context == null || !isEnabled(context, "cleanPushTags")) {
            return;
        }
        try {
            int sequence = nextSequence();
            JPushInterface.cleanTags(context, sequence);
            QMLog.i("qm_jpush_tags_clean_submitted sequence=" + sequence);
        } catch (Throwable throwable) {
            reportError("cleanPushTags", throwable);
        }
    }

    public void stopPush(Context context) {
        context = appContext(context, "stopPush");
        if (context == null || !isEnabled(context, "stopPush")) {
            return;
        }
        try {
            JPushInterface.stopPush(context);
            QMLog.i("qm_jpush_stop_submitted");
        } catch (Throwable throwable) {
            reportError("stopPush", throwable);
        }
    }

    public void resumePush(Context context) {
        context = appContext(context, "resumePush");
        if (context == null || !isEnabled(context, "resumePush")) {
            return;
        }
        try {
            JPushInterface.resumePush(context);
            QMLog.i("qm_jpush_resume_submitted");
        } catch (Throwable throwable) {
            reportError("resumePush", throwable);
        }
    }

    /**
     * False is also returned when push is disabled or the query fails, so false alone does not
     * show that push is running.
     */
    public boolean isPushStopped(Context context) {
        context = appContext(context, "isPushStopped");
        if (context == null || !isEnabled(context, "isPushStopped")) {
            return false;
        }
        try {
            boolean stopped = JPushInterface.isPushStopped(context);
            QMLog.i("qm_jpush_stopped_result stopped=" + stopped);
            return stopped;
        } catch (Throwable throwable) {
            reportError("isPushStopped", throwable);
            return false;
        }
    }

    /**
     * Returns true when no runtime request is needed (below API 33) or the permission is already
     * granted. Returns false after launching the request, because the user's answer arrives later
     * in the activity, and also on a null activity or a failure.
     */
    public boolean requestNotificationPermission(Activity activity) {
        if (activity == null) {
            reportError("requestPushNotificationPermission", "activity is null.");
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            QMLog.i("qm_jpush_notification_permission_no_runtime_request sdkInt=" + Build.VERSION.SDK_INT);
            return true;
        }
        try {
            if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                QMLog.i("qm_jpush_notification_permission_already_granted");
                return true;
            }
            // The activity receives the user's answer with this request code.
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 41013);
            QMLog.i("qm_jpush_notification_permission_requested");
            return false;
        } catch (Throwable throwable) {
            reportError("requestPushNotificationPermission", throwable);
            return false;
        }
    }

    /**
     * Static so JPush receivers can call it without an adapter instance. The id is passed through
     * as is and may be null or empty. The callback is copied to a local first, so a concurrent
     * setCallback(null) cannot clear it between the null check and the call.
     */
    public static void dispatchRegistrationId(String registrationId) {
        QMLog.i("qm_jpush_registration_id_callback present=" + (EventValidator.trimToNull(registrationId) != null)
                + ", length=" + (registrationId == null ? 0 : registrationId.length()));
        QMPushCallback callback = pushCallback;
        if (callback != null) {
            try {
                callback.onRegistrationId(registrationId);
            } catch (Throwable throwable) {
                QMLog.e("qm_jpush_callback_failed scene=onRegistrationId", throwable);
            }
        }
    }

    /**
     * A null message still produces an empty QMPushMessage that is delivered to the callback.
     */
    public static void dispatchCustomMessage(CustomMessage message) {
        QMPushMessage pushMessage = mapCustomMessage(message);
        QMLog
                .i("qm_jpush_custom_message_received messageIdSet=" + (EventValidator.trimToNull(pushMessage.getMessageId()) != null)
                        + ", hasExtras=" + (EventValidator.trimToNull(pushMessage.getExtras()) != null));
        QMPushCallback callback = pushCallback;
        if (callback != null) {
            try {
                callback.onCustomMessage(pushMessage);
            } catch (Throwable throwable) {
                QMLog.e("qm_jpush_callback_failed scene=onCustomMessage", throwable);
            }
        }
    }

    /**
     * Shares its mapping with dispatchNotificationOpened; only the log tag and the callback method
     * differ.
     */
    public static void dispatchNotificationReceived(NotificationMessage message) {
        QMPushNotificationMessage pushMessage = mapNotificationMessage(message);
        QMLog
                .i("qm_jpush_notification_received messageIdSet=" + (EventValidator.trimToNull(pushMessage.getMessageId()) != null)
                        + ", notificationId=" + pushMessage.getNotificationId()
                        + ", hasExtras=" + (EventValidator.trimToNull(pushMessage.getExtras()) != null));
        QMPushCallback callback = pushCallback;
        if (callback != null) {
            try {
                callback.onNotificationReceived(pushMessage);
            } catch (Throwable throwable) {
                QMLog.e("qm_jpush_callback_failed scene=onNotificationReceived", throwable);
            }
        }
    }

    public static void dispatchNotificationOpened(NotificationMessage message) {
        QMPushNotificationMessage pushMessage = mapNotificationMessage(message);
        QMLog
                .i("qm_jpush_notification_opened messageIdSet=" + (EventValidator.trimToNull(pushMessage.getMessageId()) != null)
                        + ", notificationId=" + pushMessage.getNotificationId()
                        + ", hasExtras=" + (EventValidator.trimToNull(pushMessage.getExtras()) != null));
        QMPushCallback callback = pushCallback;
        if (callback != null) {
            try {
                callback.onNotificationOpened(pushMessage);
            } catch (Throwable throwable) {
                QMLog.e("qm_jpush_callback_failed scene=onNotificationOpened", throwable);
            }
        }
    }

    public static void dispatchAliasResult(JPushMessage message) {
        // The result is labelled "alias"; for a null message only that label is set.
        QMPushAliasTagResult result = mapAliasTagResult("alias", message);
        QMLog.i("qm_jpush_alias_result sequence=" + result.getSequence()
                + ", errorCode=" + result.getErrorCode()
                + ", success=" + result.isSuccess()
                + ", aliasSet=" + (EventValidator.trimToNull(result.getAlias()) != null));
        QMPushCallback callback = pushCallback;
        if (callback != null) {
            try {
                callback.onAliasResult(result);
            } catch (Throwable throwable) {
                QMLog.e("qm_jpush_callback_failed scene=onAliasResult", throwable);
            }
        }
    }

    public static void dispatchTagsResult(JPushMessage message) {
        // Same mapping as the alias path, labelled "tags".
        QMPushAliasTagResult result = mapAliasTagResult("tags", message);
        QMLog.i("qm_jpush_tags_result sequence=" + result.getSequence()
                + ", errorCode=" + result.getErrorCode()
                + ", success=" + result.isSuccess()
                + ", tagCount=" + result.getTags().size());
        QMPushCallback callback = pushCallback;
        if (callback != null) {
            try {
                callback.onTagsResult(result);
            } catch (Throwable throwable) {
                QMLog.e("qm_jpush_callback_failed scene=onTagsResult", throwable);
            }
        }
    }

    /**
     * Command results never reach the success callbacks. A non-zero errorCode becomes onPushError
     * with scene "commandResult", a zero code is only logged, and a null message is ignored.
     */
    public static void dispatchCommandResult(CmdMessage message) {
        if (message == null) {
            return;
        }
        QMLog.i("qm_jpush_command_result cmd=" + message.cmd + ", errorCode=" + message.errorCode);
        if (message.errorCode != 0) {
            reportStaticError("commandResult", "cmd=" + message.cmd + ", errorCode=" + message.errorCode);
        }
    }

    private static QMPushMessage mapCustomMessage(CustomMessage message) {
        QMPushMessage pushMessage = new QMPushMessage();
        if (message == null) {
            return pushMessage;
        }
        // JPush's field named extra becomes the extras of the SDK message.
        return pushMessage.setMessageId(message.messageId)
                .setTitle(message.title)
                .setMessage(message.message)
                .setContentType(message.contentType)
                .setExtras(message.extra)
                .setSenderId(message.senderId);
    }

    private static QMPushNotificationMessage mapNotificationMessage(NotificationMessage message) {
        QMPushNotificationMessage pushMessage = new QMPushNotificationMessage();
        if (message == null) {
            return pushMessage;
        }
        // Copies every notification field, including the deep link and developer argument, into
        // the SDK type.
        return pushMessage.setMessageId(message.msgId)
                .setTitle(message.notificationTitle)
                .setContent(message.notificationContent)
                .setExtras(message.notificationExtras)
                .setNotificationId(message.notificationId)
                .setNotificationType(message.notificationType)
                .setNotificationChannelId(message.notificationChannelId)
                .setDeveloperArg0(message.developerArg0)
                .setDeepLink(message.deeplink);
    }

    private static QMPushAliasTagResult mapAliasTagResult(String operation, JPushMessage message) {
        // The operation label is set before the null check, so even an empty result says which
        // operation it belongs to.
        QMPushAliasTagResult result = new QMPushAliasTagResult().setOperation(operation);
        if (message == null) {
            return result;
        }
        return result.setSequence(message.getSequence())
                .setErrorCode(message.getErrorCode())
                .setAlias(message.getAlias())
                .setTags(message.getTags());
    }

    /**
     * Shared path for set, add and delete. It takes the application context, checks enablement and
     * non-empty input, then runs JPush's filter on a fresh HashSet copy. A number is drawn only
     * after filtering leaves at least one tag, so rejected calls use no sequence values. For
     * example, an empty set is reported as "tags is empty." before JPush is touched.
     */
    private void callTags(Context context, Set<String> tags, String scene, TagOperation operation) {
        context = appContext(context, scene);
        if (context == null || !isEnabled(context, scene)) {
            return;
        }
        if (tags == null || tags.isEmpty()) {
            reportError(scene, "tags is empty.");
            return;
        }
        try {
            Set<String> validTags = JPushInterface.filterValidTags(new HashSet<String>(tags));
            if (validTags == null || validTags.isEmpty()) {
                reportError(scene, "valid tags is empty after JPush filter.");
                return;
            }
            int sequence = nextSequence();
            operation.call(context, sequence, validTags);
            QMLog.i("qm_jpush_tags_operation_submitted scene=" + scene + ", sequence=" + sequence + ", tagCount=" + validTags.size());
        } catch (Throwable throwable) {
            reportError(scene, throwable);
        }
    }

    /**
     * Every check except the missing config only logs and returns false, without calling
     * onPushError. The manifest is read again on each call, so each push API call does a
     * PackageManager lookup.
     */
    private boolean isEnabled(Context context, String scene) {
        if (currentConfig == null) {
            reportError(scene, "QMLiveAttributionSDK.init must be called before push API.");
            return false;
        }
        if (!currentConfig.isJpushEnabled()) {
            QMLog.i("qm_jpush_call_skipped scene=" + scene + ", enabled=false");
            return false;
        }
        if (!readManifestJPushConfig(context).hasValidAppKey()) {
            QMLog.i("qm_jpush_call_skipped scene=" + scene + ", reason=manifest_app_key_missing");
            return false;
        }
        if (!initialized) {
            QMLog.i("qm_jpush_call_skipped scene=" + scene + ", reason=not_initialized");
            return false;
        }
        return true;
    }

    /**
     * Passes the application-wide context to JPush in place of a possibly short-lived Activity,
     * falling back to the given context when getApplicationContext returns null.
     */
    private Context appContext(Context context, String scene) {
        if (context == null) {
            reportError(scene, "context is null.");
            return null;
        }
        Context appContext = context.getApplicationContext();
        return appContext == null ? context : appContext;
    }

    // Wraps back to the starting value before the counter overflows.
    private int nextSequence() {
        // Example: with the counter at MAX_VALUE - 1, incrementAndGet yields MAX_VALUE, so the
        // counter resets to 1000 and 1001 is returned; MAX_VALUE itself is not handed out.
        int sequence = SEQUENCE.incrementAndGet();
        if (sequence == Integer.MAX_VALUE) {
            SEQUENCE.set(1000);
            return SEQUENCE.incrementAndGet();
        }
        return sequence;
    }

    // setChannel is looked up reflectively since not every JPush SDK version provides it.
    private void setChannelIfAvailable(Context context, String channel) {
        channel = EventValidator.trimToNull(channel);
        if (channel == null) {
            return;
        }
        try {
            // A JPush version without this method throws NoSuchMethodException, which is logged as
            // a skip; any other failure, such as one thrown inside setChannel, is reported as an
            // error.
            Method method = JPushInterface.class.getMethod("setChannel", Context.class, String.class);
            method.invoke(null, context, channel);
            QMLog.i("qm_jpush_channel_set channel=" + sanitizeChannel(channel));
        } catch (NoSuchMethodException e) {
            QMLog.i("qm_jpush_channel_set_skipped reason=api_unavailable");
        } catch (Throwable throwable) {
            reportError("setPushChannelFromManifest", throwable);
        }
    }

    private ManifestJPushConfig readManifestJPushConfig(Context context) {
        // Each key is read separately, so each read does its own PackageManager lookup.
        String appKey = readManifestMetaData(context, META_JPUSH_APP_KEY);
        String channel = readManifestMetaData(context, META_JPUSH_CHANNEL);
        channel = EventValidator.trimToNull(channel);
        // Example: channel metadata of "  " trims to null, so the config uses "developer-default".
        return new ManifestJPushConfig(appKey, channel == null ? DEFAULT_JPUSH_CHANNEL : channel);
    }

    private static String readManifestMetaData(Context context, String key) {
        if (context == null) {
            return null;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                QMLog.w("qm_jpush_manifest_meta_read_skipped key=" + key + ", reason=package_manager_null");
                return null;
            }
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo == null ? null : applicationInfo.metaData;
            if (metaData == null) {
                return null;
            }
            // String.valueOf converts values that the manifest stored as other types, such as
            // numbers, into strings before trimming.
            Object value = metaData.get(key);
            return EventValidator.trimToNull(value == null ? null : String.valueOf(value));
        } catch (Throwable throwable) {
            QMLog.e("qm_jpush_manifest_meta_read_failed key=" + key + ", reason=" + sanitizeReason(throwable), throwable);
            return null;
        }
    }

    /**
     * Valid means non-blank after trimming and not equal to the placeholder key.
     */
    private static boolean isValidManifestAppKey(String appKey) {
        appKey = EventValidator.trimToNull(appKey);
        return appKey != null && !PLACEHOLDER_JPUSH_APP_KEY.equals(appKey);
    }

    // JCollectionAuth is optional, so it is resolved reflectively.
    private void setJCollectionAuth(Context context, boolean enabled) {
        try {
            // Loaded by name, so the adapter runs without this class present. A missing class is
            // logged as a skip, but a missing setAuth method falls into the generic catch and is
            // reported as an error.
            Class<?> clazz = Class.forName("cn.jiguang.api.utils.JCollectionAuth");
            Method method = clazz.getMethod("setAuth", Context.class, boolean.class);
            method.invoke(null, context, enabled);
            QMLog.i("qm_jpush_collection_auth_set enabled=" + enabled);
        } catch (ClassNotFoundException e) {
            QMLog.i("qm_jpush_collection_auth_skipped reason=api_unavailable");
        } catch (Throwable throwable) {
            reportError("setJCollectionAuth", throwable);
        }
    }

    /**
     * Used only in log lines: a blank channel prints as "empty", and anything longer than 64
     * characters is cut to its first 64.
     */
    private static String sanitizeChannel(String channel) {
        channel = EventValidator.trimToNull(channel);
        if (channel == null) {
            return "empty";
        }
        return channel.length() > 64 ? channel.substring(0, 64) : channel;
    }

    /**
     * Used by the metadata reader's log; a blank message falls back to the exception's simple
     * class name.
     */
    private static String sanitizeReason(Throwable throwable) {
        if (throwable == null) {
            return "unknown";
        }
        String message = throwable.getMessage();
        return EventValidator.trimToNull(message) == null ? throwable.getClass().getSimpleName() : message;
    }

    /**
     * The reason sent to the callback is the exception message, else the fully qualified class
     * name, else "unknown". A second log line then carries the stack trace.
     */
    private void reportError(String scene, Throwable throwable) {
        String reason = throwable == null ? "unknown" : throwable.getMessage();
        reportError(scene, reason == null ? (throwable == null ? "unknown" : throwable.getClass().getName()) : reason);
        QMLog.e("qm_jpush_error scene=" + scene + ", reason=" + reason, throwable);
    }

    private void reportError(String scene, String reason) {
        reportStaticError(scene, reason);
    }

    /**
     * Static so dispatchCommandResult can report without an instance. A null reason becomes
     * "unknown", and a throwing callback is logged instead of propagated.
     */
    private static void reportStaticError(String scene, String reason) {
        reason = reason == null ? "unknown" : reason;
        QMLog.e("qm_jpush_error scene=" + scene + ", reason=" + reason);
        QMPushCallback callback = pushCallback;
        if (callback != null) {
            try {
                callback.onPushError(scene, reason);
            } catch (Throwable throwable) {
                QMLog
                        .e("qm_jpush_callback_failed scene=onPushError", throwable);
            }
        }
    }

    /**
     * Lets setTags, addTags and deleteTags share the checks in callTags and differ only in the
     * JPush method they call.
     */
    private interface TagOperation {
        void call(Context context, int sequence, Set<String> tags);
    }

    /**
     * Holds the trimmed app key, null when blank, and a channel that readManifestJPushConfig has
     * already defaulted.
     */
    private static final class ManifestJPushConfig {
        private final String appKey;
        private final String channel;

        private ManifestJPushConfig(String appKey, String channel) {
            this.appKey = EventValidator.trimToNull(appKey);
            this.channel = channel;
        }

        private boolean hasValidAppKey() {
            // Re-trims the key, which is already trimmed, and rejects null or the placeholder.
            return isValidManifestAppKey(appKey);
        }
    }
}
