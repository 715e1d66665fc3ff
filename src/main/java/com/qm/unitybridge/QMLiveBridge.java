/*
 * Bridges a Unity game to QMLiveAttributionSDK. Unity calls the public static methods, which
 * forward work to the SDK. Package-private handlers turn SDK results into UnitySendMessage calls
 * on one receiver, with payload fields joined by '|'. Start-up runs in stages: init either shows a
 * privacy screen or, if privacy is already agreed, submits the aggregate init; onPrivacyAgreed
 * defers that init to onHostResume; onInitSubmitted and onQuickGameMsaSubmitted then submit the
 * next two quick-game inits, and onQuickGameReady repeatedly tells Unity that init succeeded. All
 * state is static and shared across threads: AtomicBoolean guards let each start-up step submit
 * once and are cleared when a step fails so it can be retried, and volatile ready flags gate later
 * calls. Login, pay and role calls need quickGameReady, the report calls need attributionReady,
 * and failures are sent to Unity or logged rather than thrown.
 */
package com.qm.unitybridge;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.qm.live.attribution.QMLiveAttributionConfig;
import com.qm.live.attribution.QMLiveAttributionSDK;
import com.qm.live.attribution.payment.ServerPayResult;
import com.qm.live.attribution.push.QMPushAliasTagResult;
import com.qm.live.attribution.push.QMPushCallback;
import com.qm.live.attribution.push.QMPushMessage;
import com.qm.live.attribution.push.QMPushNotificationMessage;
import com.qm.live.attribution.quickgame.QMQuickGameLoginCallback;
import com.qm.live.attribution.quickgame.QMQuickGameLogoutCallback;
import com.qm.live.attribution.quickgame.QMQuickGameOrderInfo;
import com.qm.live.attribution.quickgame.QMQuickGameRoleInfo;
import com.qm.live.attribution.quickgame.QMQuickGameUserInfo;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * The class cannot be instantiated, and all of its state lives in static fields that every caller
 * in the process shares.
 */
public final class QMLiveBridge {

    private static final String TAG = "QMLiveBridge";
    /**
     * sendUnityMessage uses this GameObject name as the target of every message, whatever the
     * method.
     */
    private static final String UNITY_RECEIVER = "UnitySDKReciver";
    private static final String APP_NAME = "甄嬛传·归来";
    private static final String GRAVITY_ACCESS_TOKEN = "YOUR_GRAVITY_ACCESS_TOKEN";
    private static final String QUICKGAME_PRODUCT_CODE = "YOUR_QUICKGAME_PRODUCT_CODE";
    /**
     * With the max below, the init-succeed message goes out 11 times, one second apart, over about
     * ten seconds after onQuickGameReady.
     */
    private static final long SDK_INIT_SUCCEED_RESEND_INTERVAL_MS = 1000L;
    private static final int SDK_INIT_SUCCEED_RESEND_MAX = 10;

    /**
     * Once-guard for init. It is cleared again when the privacy screen cannot start or privacy is
     * rejected, so init can run again.
     */
    private static final AtomicBoolean privacySubmitted = new AtomicBoolean(false);
    /**
     * Once-guard for QMLiveAttributionSDK.init. It is cleared whenever that submission does not go
     * through.
     */
    private static final AtomicBoolean initSubmitted = new AtomicBoolean(false);
    /**
     * Once-guard for initQuickGame. It is cleared if that call throws.
     */
    private static final AtomicBoolean quickGameInitSubmitted = new AtomicBoolean(false);
    /**
     * Once-guard for registering the logout callback. It is cleared if registration throws.
     */
    private static final AtomicBoolean logoutCallbackSet = new AtomicBoolean(false);

    /**
     * Moves Unity messages, activity finishes and the init-succeed resends onto the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by onPrivacyAgreed and consumed by onHostResume, which then submits the aggregate init.
     */
    private static volatile boolean aggregateInitPendingOnResume;
    /**
     * Set by onAttributionReady and cleared by onInitFailed. It gates the report methods and,
     * together with gravityReady, getClientId.
     */
    private static volatile boolean attributionReady;
    private static volatile boolean gravityReady;
    /**
     * Makes fetchAndSendClientId send the ClientId common message at most once.
     */
    private static volatile boolean clientIdSent;
    /**
     * Set by onQuickGameReady and cleared by onQuickGameInitFailed. It gates login, pay, role,
     * float, logout and exit behaviour.
     */
    private static volatile boolean quickGameReady;
    /**
     * Product order id of the latest pay call. onQuickGamePaySuccess uses it when the SDK reports
     * no order id.
     */
    private static volatile String lastPayProductOrderId;
    /**
     * Taken from the activity passed to init. ensureAttributionConfig and the push calls
     * dereference it, so init must run before them.
     */
    private static volatile Application application;
    private static volatile Activity launcherActivity;
    /**
     * Privacy screen registered by showPrivacyOn. Whichever privacy outcome handler runs first
     * clears it.
     */
    private static volatile QmPrivacyActivity privacyActivity;
    /**
     * Built once by ensureAttributionConfig and reused for both the privacy screen and the
     * aggregate init.
     */
    private static volatile QMLiveAttributionConfig attributionConfig;

    private QMLiveBridge() {
    }

    /**
     * Records the host activity and application on every call, duplicates included. The start-up
     * sequence itself runs only once per successful submission.
     */
    public static void init(Activity activity) {
        launcherActivity = activity;
        application = activity.getApplication();
        if (!privacySubmitted.compareAndSet(false, true)) {
            Log.w(TAG, "init duplicate ignored: first screen privacy already submitted");
            return;
        }

        // The config must exist before either branch: submitAggregateInit aborts when it is null,
        // and the privacy screen hands it to the SDK.
        ensureAttributionConfig();
        if (isPrivacyAgreed()) {
            Log.i(TAG, "privacy already agreed, submit aggregate init directly");
            submitAggregateInit("init");
            return;
        }
        try {
            activity.startActivity(new Intent(activity, QmPrivacyActivity.class));
            Log.i(TAG, "privacy activity started");
        } catch (RuntimeException e) {
            // Clearing the guard lets Unity call init again after it receives the failure message.
            privacySubmitted.set(false);
            Log.e(TAG, "start privacy activity failed", e);
            sendUnityMessage("Message_SDKInitFail", "privacy_activity_start_failed");
        }
    }

    /**
     * Stores the privacy activity so the outcome handlers can finish it, then asks the SDK to show
     * its privacy UI in that activity using the shared config. A synchronous failure is reported
     * to Unity as an init failure, and the activity stays open.
     */
    static void showPrivacyOn(QmPrivacyActivity activity) {
        privacyActivity = activity;
        ensureAttributionConfig();
        try {
            QMLiveAttributionSDK.showQuickGamePrivacy(application, activity, attributionConfig);
            Log.i(TAG, "showQuickGamePrivacy submitted (privacy activity)");
        } catch (RuntimeException e) {
            Log.e(TAG, "showQuickGamePrivacy sync failed", e);
            sendUnityMessage("Message_SDKInitFail", "privacy_sync_failed");
        }
    }

    static void onPrivacyAgreed() {
        Log.i(TAG, "quickgame privacy agreed");
        // The aggregate init runs once the host activity resumes after the privacy screen closes.
        aggregateInitPendingOnResume = true;
        // Reading and clearing the field first means only one call finishes the screen. A repeated
        // callback sees null.
        QmPrivacyActivity pa = privacyActivity;
        privacyActivity = null;
        // With no privacy screen there is no resume to wait for, so init is submitted now. The
        // pending flag stays set, but the initSubmitted guard absorbs the later resume.
        if (pa != null) {
            runOnMain(() -> pa.finish());
        } else {
            submitAggregateInit("privacy_success_without_activity");
        }
    }

    /**
     * Submits QMLiveAttributionSDK.init once; scene only labels the log lines. A synchronous throw
     * or a missing host activity or config clears the guard so a later trigger can submit. The
     * throw is reported to Unity, while a missing host is only logged.
     */
    private static void submitAggregateInit(String scene) {
        if (!initSubmitted.compareAndSet(false, true)) {
            Log.d(TAG, "aggregate init already submitted, ignore (" + scene + ")");
            return;
        }
        Activity activity = launcherActivity;
        if (activity != null && attributionConfig != null) {
            try {
                QMLiveAttributionSDK.init(application, activity, attributionConfig);
                Log.i(TAG, "aggregate init submitted (" + scene + ")");
            } catch (RuntimeException e) {
                initSubmitted.set(false);
                Log.e(TAG, "aggregate init sync failed (" + scene + ")", e);
                sendUnityMessage("Message_SDKInitFail", "aggregate_init_sync_failed");
            }
            return;
        }
        initSubmitted.set(false);
        Log.e(TAG, "submitAggregateInit aborted: host not ready (" + scene + ")");
    }

    /**
     * Rejecting privacy closes the app: on the main thread it finishes the privacy screen and
     * every activity in the launcher's task. privacySubmitted is cleared so init can run again.
     */
    static void onPrivacyFailed() {
        Log.w(TAG, "quickgame privacy failed/rejected, finishAffinity");
        privacySubmitted.set(false);
        QmPrivacyActivity pa = privacyActivity;
        privacyActivity = null;
        // Captured before posting, so the lambda uses the activities present at failure time even
        // if the fields change meanwhile.
        Activity activity = launcherActivity;
        runOnMain(() -> {
            if (pa != null) {
                pa.finish();
            }
            if (activity != null) {
                activity.finishAffinity();
            }
        });
    }

    /**
     * Submits initQuickGameMsa. A failure is only logged and sends nothing to Unity.
     */
    static void onInitSubmitted() {
        try {
            QMLiveAttributionSDK.initQuickGameMsa(application);
        } catch (RuntimeException e) {
            Log.e(TAG, "initQuickGameMsa failed", e);
        }
    }

    /**
     * Submits initQuickGame once, using the launcher activity. If the call throws, the guard is
     * cleared so the next invocation retries.
     */
    static void onQuickGameMsaSubmitted() {
        if (!quickGameInitSubmitted.compareAndSet(false, true)) {
            Log.d(TAG, "initQuickGame already submitted, ignore duplicate");
            return;
        }
        try {
            QMLiveAttributionSDK.initQuickGame(launcherActivity);
        } catch (RuntimeException e) {
            quickGameInitSubmitted.set(false);
            Log.e(TAG, "initQuickGame failed", e);
        }
    }

    /**
     * Either ready point may be the first at which a client id exists, so both try to forward it.
     */
    static void onGravityInitializeSuccess() {
        gravityReady = true;
        fetchAndSendClientId("gravity_initialize_success");
    }

    static void onAttributionReady() {
        attributionReady = true;
        Log.i(TAG, "attribution ready (init_success)");
        fetchAndSendClientId("init_success");
    }

    /**
     * Sends the client id to Unity as 'ClientId|<id>' the first time it is non-empty. An empty id
     * or a throw leaves clientIdSent false, so the other ready point tries again. Only the id's
     * presence is logged, never its value.
     */
    private static void fetchAndSendClientId(String reason) {
        if (clientIdSent) {
            return;
        }
        try {
            String clientId = QMLiveAttributionSDK.getClientId();
            Log.i(TAG, "gravity clientId state=" + (TextUtils.isEmpty(clientId) ? "empty" : "present")
                    + " scene=" + reason);
            if (!TextUtils.isEmpty(clientId)) {
                clientIdSent = true;
                sendCommonMsg("ClientId", clientId);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "getClientId not ready at " + reason + ", will retry at next ready point");
        }
    }

    /**
     * Treats aggregate init failure as fatal: it clears both ready flags, then on the main thread
     * relaunches the app's launch activity, finishes the host and kills the process. With no
     * launcher activity, nothing is restarted or killed.
     */
    static void onInitFailed() {
        attributionReady = false;
        gravityReady = false;
        Log.e(TAG, "aggregate init_failed, kill process and restart");
        Activity activity = launcherActivity;
        runOnMain(() -> {
            if (activity == null) {
                return;
            }
            try {
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                if (intent != null) {
                    // NEW_TASK together with CLEAR_TASK starts the launch activity in a fresh task
                    // and drops the old back stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "restart intent failed", e);
            }
            // The finish and the kill run even if the launch intent was null or starting it threw.
            activity.finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        });
    }

    /**
     * Final start-up stage: marks the layer ready, registers the logout callback once, then begins
     * the repeated init-succeed messages starting at attempt 0.
     */
    static void onQuickGameReady() {
        quickGameReady = true;
        registerLogoutCallbackOnce();
        Log.i(TAG, "quickgame ready (quickgame_init_success)");
        sendSdkInitSucceedWithRetry(0);
    }

    // Sends init-succeed now and resends it up to SDK_INIT_SUCCEED_RESEND_MAX more times.
    private static void sendSdkInitSucceedWithRetry(int attempt) {
        sendUnityMessage("Message_SDKInitSucceed", "");
        // attempt counts up from 0. At attempt 10 the message is still sent, but nothing further
        // is posted.
        if (attempt >= SDK_INIT_SUCCEED_RESEND_MAX) {
            return;
        }
        mainHandler.postDelayed(() -> sendSdkInitSucceedWithRetry(attempt + 1),
                SDK_INIT_SUCCEED_RESEND_INTERVAL_MS);
    }

    /**
     * Tells Unity init failed with reason quickgame_init_failed. Gated calls are refused until a
     * later ready callback.
     */
    static void onQuickGameInitFailed() {
        quickGameReady = false;
        sendUnityMessage("Message_SDKInitFail", "quickgame_init_failed");
    }

    /**
     * Logout results use the common-message channel, as 'LogoutSucc' or 'LogoutFail|<reason>'.
     */
    static void onQuickGameLogoutSuccess() {
        sendCommonMsg("LogoutSucc");
    }

    static void onQuickGameLogoutFailed(String message) {
        sendCommonMsg("LogoutFail", sanitize(message));
    }

    /**
     * The payload is the SDK message when it is non-empty, otherwise the order id saved by pay,
     * otherwise ''. For example, an empty message after pay with productOrderId "A1" sends "A1".
     */
    static void onQuickGamePaySuccess(String message) {
        String qgOrderId = !TextUtils.isEmpty(message) ? message : lastPayProductOrderId;
        sendUnityMessage("Message_SDKDoPaySucceed", qgOrderId == null ? "" : qgOrderId);
    }

    /**
     * Uses the same 'code|reason' form as pay's own failures, with code -1.
     */
    static void onQuickGamePayFailed(String message) {
        sendUnityMessage("Message_SDKDoPayFail", "-1|" + sanitize(message));
    }

    /**
     * Requires quickGameReady; if it is not ready, Unity gets Message_SDKLoginFail with
     * quickgame_not_ready. Results arrive later through createLoginCallback.
     */
    public static void login(Activity activity) {
        if (!ensureQuickGameReady("Message_SDKLoginFail", "quickgame_not_ready")) {
            return;
        }
        try {
            QMLiveAttributionSDK.quickGameLogin(activity, createLoginCallback());
        } catch (RuntimeException e) {
            Log.e(TAG, "quickGameLogin sync failed", e);
            sendUnityMessage("Message_SDKLoginFail", "quickgame_login_sync_exception");
        }
    }

    /**
     * Same gating and callback as login. Only the SDK entry point and the sync-failure reason
     * differ.
     */
    public static void silentLogin(Activity activity) {
        if (!ensureQuickGameReady("Message_SDKLoginFail", "quickgame_not_ready")) {
            return;
        }
        try {
            QMLiveAttributionSDK.quickGameSilentLogin(activity, createLoginCallback());
        } catch (RuntimeException e) {
            Log.e(TAG, "quickGameSilentLogin sync failed", e);
            sendUnityMessage("Message_SDKLoginFail", "quickgame_silent_login_sync_exception");
        }
    }

    /**
     * Builds a new callback for each login request. A success without a uid is reported to Unity
     * as a login failure.
     */
    private static QMQuickGameLoginCallback createLoginCallback() {
        return new QMQuickGameLoginCallback() {
            @Override
            public void onSuccess(QMQuickGameUserInfo userInfo) {
                if (userInfo == null || TextUtils.isEmpty(userInfo.getUid())) {
                    sendUnityMessage("Message_SDKLoginFail", "quickgame_login_empty_user");
                    return;
                }
                // Format: openId|uid|token|0
                String openId = userInfo.getUid();
                String uid = userInfo.getUid();
                String token = userInfo.getLoginToken();
                // Each field is sanitized so a '|' inside a token cannot add fields. For example,
                // uid "u1" and token "t|x" give "u1|u1|t_x|0".
                String payload = sanitize(openId) + "|" + sanitize(uid) + "|" + sanitize(token) + "|0";
                Log.i(TAG, "quickgame login success, uidState=present, oauthType=" + safeOauthType());
                sendUnityMessage("Message_SDKLoginSuccess", payload);
            }

            @Override
            public void onError(Throwable throwable) {
                // A null throwable becomes 'unknown'. A throwable with a null message ends up as
                // '' through sanitize.
                sendUnityMessage(
                        "Message_SDKLoginFail",
                        sanitize(throwable == null ? "unknown" : throwable.getMessage())
                );
            }
        };
    }

    /**
     * Used only for logging; -1 marks that the SDK threw.
     */
    private static int safeOauthType() {
        try {
            return QMLiveAttributionSDK.getQuickGameOauthType();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Registers a logout callback that only logs, so Unity hears about logout through
     * onQuickGameLogoutSuccess and onQuickGameLogoutFailed, not here. The guard is cleared on a
     * throw so the next onQuickGameReady retries.
     */
    private static void registerLogoutCallbackOnce() {
        if (!logoutCallbackSet.compareAndSet(false, true)) {
            return;
        }
        try {
            QMLiveAttributionSDK.setQuickGameLogoutCallback(new QMQuickGameLogoutCallback() {
                @Override
                public void onSuccess() {
                    Log.i(TAG, "quickgame logout callback success");
                }

                @Override
                public void onError(Throwable throwable) {
                    Log.w(TAG, "quickgame logout callback error: " + shortMsg(throwable));
                }
            });
        } catch (RuntimeException e) {
            logoutCallbackSet.set(false);
            Log.e(TAG, "setQuickGameLogoutCallback failed", e);
        }
    }

    /**
     * Passing nulls to ensureQuickGameReady means a logout while not ready sends no Unity message,
     * only a log line.
     */
    public static void logout(Activity activity) {
        if (!ensureQuickGameReady(null, null)) {
            Log.w(TAG, "logout ignored: quickgame not ready");
            return;
        }
        try {
            QMLiveAttributionSDK.quickGameLogout(activity);
        } catch (RuntimeException e) {
            Log.e(TAG, "quickGameLogout sync failed", e);
        }
    }

    /**
     * If the layer is not ready, or the SDK exit throws synchronously, the app is closed by
     * finishing every activity in the caller's task.
     */
    public static void exit(Activity activity) {
        if (!quickGameReady) {
            Log.w(TAG, "quickgame not ready on exit, finishAffinity directly");
            activity.finishAffinity();
            return;
        }
        try {
            QMLiveAttributionSDK.quickGameExit(activity);
        } catch (RuntimeException e) {
            Log.e(TAG, "quickGameExit sync failed, finishAffinity", e);
            activity.finishAffinity();
        }
    }

    /**
     * Fire-and-forget: not-ready and sync failures are only logged. Arguments are normalized in
     * buildRoleInfo.
     */
    public static void submitRole(
            Activity activity,
            String roleId,
            int roleLevel,
            String roleName,
            String serverName,
            int serverId,
            int vipLevel,
            String partyName
    ) {
        if (!ensureQuickGameReady(null, null)) {
            Log.w(TAG, "submitRole ignored: quickgame not ready");
            return;
        }
        try {
            QMQuickGameRoleInfo roleInfo = buildRoleInfo(roleId, roleLevel, roleName, serverName, serverId,
                    vipLevel, partyName);
            QMLiveAttributionSDK.quickGameSubmitRole(activity, roleInfo);
        } catch (RuntimeException e) {
            Log.e(TAG, "quickGameSubmitRole sync failed", e);
        }
    }

    /**
     * Validates the request before calling the SDK. Each rejection is reported as
     * Message_SDKDoPayFail with a 'code|reason' payload.
     */
    public static void pay(
            Activity activity,
            String roleId,
            int roleLevel,
            String roleName,
            String serverName,
            int serverId,
            int vipLevel,
            int amount,
            int count,
            String goodsId,
            String extraParams,
            String payParams,
            String orderSubject,
            String productOrderId
    ) {
        if (!ensureQuickGameReady("Message_SDKDoPayFail", "-87001|quickgame_not_ready")) {
            return;
        }

        // The amount is in fen and must be a whole number of yuan.
        if (amount <= 0 || amount % 100 != 0) {
            // For example, amount 650 fails here with '-15002|amount_not_integral_yuan_fen:650'.
            // Zero and negative amounts fail too.
            sendUnityMessage(
                    "Message_SDKDoPayFail",
                    "-15002|amount_not_integral_yuan_fen:" + amount
            );
            return;
        }

        if (TextUtils.isEmpty(productOrderId)) {
            sendUnityMessage("Message_SDKDoPayFail", "-15002|empty_product_order_id");
            return;
        }

        // Exact division after the check above: 600 fen gives 6, which is sent as the string "6".
        int totalYuan = amount / 100;

        try {
            // A missing subject defaults to the fixed label, a count below 1 becomes 1, and null
            // strings become ''.
            QMQuickGameOrderInfo orderInfo = QMQuickGameOrderInfo.create(
                    productOrderId,
                    String.valueOf(totalYuan),
                    TextUtils.isEmpty(orderSubject) ? "商品" : orderSubject
            )
                    .setCount(count > 0 ? count : 1)
                    .setGoodsId(goodsId == null ? "" : goodsId)
                    .setPayParam(payParams == null ? "" : payParams)
                    .setExtrasParams(extraParams == null ? "" : extraParams);

            // The party name is passed as '', so buildRoleInfo leaves it unset for payments.
            QMQuickGameRoleInfo roleInfo = buildRoleInfo(roleId, roleLevel, roleName, serverName, serverId,
                    vipLevel, "");

            // Saved before the SDK call so onQuickGamePaySuccess can fall back to it. It stays
            // saved even if quickGamePay throws.
            lastPayProductOrderId = productOrderId;
            QMLiveAttributionSDK.quickGamePay(activity, orderInfo, roleInfo);
        } catch (RuntimeException e) {
            Log.e(TAG, "quickGamePay sync failed", e);
            sendUnityMessage("Message_SDKDoPayFail", "-87001|" + sanitize(shortMsg(e)));
        }
    }

    /**
     * Normalizes role data: null strings become '', a serverId of 0 or less stays unset, negative
     * levels clamp to 0 (so -3 becomes 0), and an empty party name stays unset.
     */
    private static QMQuickGameRoleInfo buildRoleInfo(String roleId, int roleLevel, String roleName,
            String serverName, int serverId, int vipLevel, String partyName) {
        QMQuickGameRoleInfo roleInfo = QMQuickGameRoleInfo.create(
                roleId == null ? "" : roleId,
                roleName == null ? "" : roleName,
                serverName == null ? "" : serverName
        );
        if (serverId > 0) {
            roleInfo.setServerId(String.valueOf(serverId));
        }
        roleInfo.setRoleLevel(Math.max(roleLevel, 0));
        roleInfo.setVipLevel(Math.max(vipLevel, 0));
        if (!TextUtils.isEmpty(partyName)) {
            roleInfo.setPartyName(partyName);
        }
        return roleInfo;
    }

    /**
     * Requires attributionReady. A null or empty method is reported as 'quickgame', always with
     * the success flag true.
     */
    public static void reportRegister(String method) {
        if (!ensureAttributionReady("reportRegister")) {
            return;
        }
        try {
            String safeMethod = TextUtils.isEmpty(method) ? "quickgame" : method;
            QMLiveAttributionSDK.reportRegister(safeMethod, true);
        } catch (RuntimeException e) {
            Log.e(TAG, "reportRegister sync failed", e);
        }
    }

    /**
     * Empty or malformed paramsJson reaches the SDK as a null params object instead of blocking
     * the event.
     */
    public static void reportEvent(String eventName, String paramsJson) {
        if (!ensureAttributionReady("reportEvent")) {
            return;
        }
        try {
            QMLiveAttributionSDK.reportEvent(eventName, parseJson(paramsJson));
        } catch (RuntimeException e) {
            Log.e(TAG, "reportEvent sync failed", e);
        }
    }

    /**
     * Same gating and JSON handling as reportEvent, applied to key actions.
     */
    public static void reportKeyAction(String eventName, String paramsJson) {
        if (!ensureAttributionReady("reportKeyAction")) {
            return;
        }
        try {
            QMLiveAttributionSDK.reportKeyAction(eventName, parseJson(paramsJson));
        } catch (RuntimeException e) {
            Log.e(TAG, "reportKeyAction sync failed", e);
        }
    }

    /**
     * Forwards a server-confirmed payment taken from JSON. It requires orderId and a non-negative
     * amountFen, defaults currency to CNY, and copies the optional product fields only when they
     * are present.
     */
    public static void onServerPayReported(String json) {
        if (!ensureAttributionReady("onServerPayReported")) {
            return;
        }
        try {
            JSONObject payload = parseJson(json);
            if (payload == null) {
                Log.e(TAG, "onServerPayReported ignored: bad json");
                return;
            }

            String orderId = payload.optString("orderId");
            // The -1 default makes a missing amountFen fail the check below, while an explicit 0
            // passes.
            long amountFen = payload.optLong("amountFen", -1L);
            String currency = payload.optString("currency", "CNY");
            if (TextUtils.isEmpty(orderId) || amountFen < 0L) {
                Log.e(TAG, "onServerPayReported ignored: missing orderId/amountFen");
                return;
            }

            ServerPayResult result = ServerPayResult.create(orderId, amountFen, currency);
            if (payload.has("productId")) {
                result.setProductId(payload.optString("productId"));
            }
            if (payload.has("productName")) {
                result.setProductName(payload.optString("productName"));
            }
            if (payload.has("productType")) {
                result.setProductType(payload.optString("productType"));
            }
            if (payload.has("productNum")) {
                // Clamped to at least 1, so 0 or -2 becomes 1.
                result.setProductNum(Math.max(payload.optInt("productNum", 1), 1));
            }
            if (payload.has("payMethod")) {
                result.setPayMethod(payload.optString("payMethod"));
            }
            if (payload.has("payChannel")) {
                result.setPayChannel(payload.optString("payChannel"));
            }
            QMLiveAttributionSDK.onServerPayReported(result);
        } catch (RuntimeException e) {
            Log.e(TAG, "onServerPayReported sync failed", e);
        }
    }

    /**
     * Reports an ad-attributed payment. uid and userName come from the JSON or, when empty, from
     * the SDK's cached values, and the call is dropped if uid or orderId is still missing.
     */
    public static void adPayStatistics(String json) {
        if (!ensureQuickGameReady(null, null)) {
            Log.w(TAG, "adPayStatistics ignored: quickgame not ready");
            return;
        }
        try {
            JSONObject payload = parseJson(json);
            if (payload == null) {
                Log.e(TAG, "adPayStatistics ignored: bad json");
                return;
            }

            String uid = payload.optString("uid");
            String userName = payload.optString("userName");
            // Fall back to the SDK's cached login data.
            if (TextUtils.isEmpty(uid)) {
                uid = QMLiveAttributionSDK.getQuickGameUid();
            }
            if (TextUtils.isEmpty(userName)) {
                userName = QMLiveAttributionSDK.getQuickGameUserName();
            }

            String orderId = payload.optString("orderId");
            if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(orderId)) {
                Log.e(TAG, "adPayStatistics ignored: missing uid/orderId");
                return;
            }

            // Missing optional fields reach the SDK as ''. totalPriceYuan defaults to 0 and is
            // narrowed to float, and currency defaults to CNY.
            QMLiveAttributionSDK.quickGameAdPayStatistics(
                    uid,
                    userName == null ? "" : userName,
                    payload.optString("roleId"),
                    orderId,
                    payload.optString("productId"),
                    payload.optString("productName"),
                    (float) payload.optDouble("totalPriceYuan", 0.0),
                    payload.optString("currency", "CNY")
            );
        } catch (RuntimeException e) {
            Log.e(TAG, "adPayStatistics sync failed", e);
        }
    }

    /**
     * Synchronous getter for Unity. It returns '' before either ready point, when the SDK throws,
     * or when the SDK returns null.
     */
    public static String getClientId() {
        if (!gravityReady && !attributionReady) {
            Log.w(TAG, "getClientId before gravity_initialize_success");
            return "";
        }
        try {
            String clientId = QMLiveAttributionSDK.getClientId();
            return clientId == null ? "" : clientId;
        } catch (RuntimeException e) {
            Log.e(TAG, "getClientId failed", e);
            return "";
        }
    }

    /**
     * left is passed straight to the SDK. Calls made while not ready are logged and dropped.
     */
    public static void showFloat(boolean left) {
        if (!ensureQuickGameReady(null, null)) {
            Log.w(TAG, "showFloat ignored: quickgame not ready");
            return;
        }
        try {
            QMLiveAttributionSDK.quickGameShowFloat(left);
        } catch (RuntimeException e) {
            Log.e(TAG, "quickGameShowFloat sync failed", e);
        }
    }

    /**
     * Unlike showFloat, a call while not ready returns without logging.
     */
    public static void hideFloat() {
        if (!quickGameReady) {
            return;
        }
        try {
            QMLiveAttributionSDK.quickGameHideFloat();
        } catch (RuntimeException e) {
            Log.e(TAG, "quickGameHideFloat sync failed", e);
        }
    }

    /**
     * Each push wrapper below first calls ensureJPushReady, which returns false, so each one logs
     * and returns before reaching the SDK.
     */
    public static void setPushAlias(String alias) {
        if (!ensureJPushReady("setPushAlias")) {
            return;
        }
        try {
            QMLiveAttributionSDK.setPushAlias(application, alias == null ? "" : alias);
        } catch (RuntimeException e) {
            Log.e(TAG, "setPushAlias sync failed", e);
        }
    }

    public static void stopPush() {
        if (!ensureJPushReady("stopPush")) {
            return;
        }
        try {
            QMLiveAttributionSDK.stopPush(application);
        } catch (RuntimeException e) {
            Log.e(TAG, "stopPush sync failed", e);
        }
    }

    public static void resumePush() {
        if (!ensureJPushReady("resumePush")) {
            return;
        }
        try {
            QMLiveAttributionSDK.resumePush(application);
        } catch (RuntimeException e) {
            Log.e(TAG, "resumePush sync failed", e);
        }
    }

    /**
     * Returns false both when the gate rejects the call and when the SDK throws.
     */
    public static boolean isPushStopped() {
        if (!ensureJPushReady("isPushStopped")) {
            return false;
        }
        try {
            return QMLiveAttributionSDK.isPushStopped(application);
        } catch (RuntimeException e) {
            Log.e(TAG, "isPushStopped sync failed", e);
            return false;
        }
    }

    /**
     * Not behind the push gate. It needs privacy agreement and a launcher activity, and returns
     * false otherwise or if the SDK throws.
     */
    public static boolean requestPushNotificationPermission() {
        if (!isPrivacyAgreed()) {
            Log.w(TAG, "requestPushNotificationPermission ignored: privacy not agreed");
            return false;
        }
        Activity activity = launcherActivity;
        if (activity == null) {
            return false;
        }
        try {
            return QMLiveAttributionSDK.requestPushNotificationPermission(activity);
        } catch (RuntimeException e) {
            Log.e(TAG, "requestPushNotificationPermission sync failed", e);
            return false;
        }
    }

    /**
     * Any SDK exception counts as not agreed, so in that case init shows the privacy screen.
     */
    public static boolean isPrivacyAgreed() {
        try {
            return QMLiveAttributionSDK.isPrivacyAgreed();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Logs the rejected call and returns false unconditionally.
     */
    private static boolean ensureJPushReady(String api) {
        Log.w(TAG, api + " ignored: JPush is disabled");
        return false;
    }

    /**
     * Maps push events to common messages for the registration id, opened notifications, custom
     * messages, alias and tag results, and errors, with text fields sanitized. Received
     * notifications are only logged, and null messages are ignored.
     */
    private static QMPushCallback createPushCallback() {
        return new QMPushCallback() {
            @Override
            public void onRegistrationId(String registrationId) {
                Log.i(TAG, "push registrationId state=" + (TextUtils.isEmpty(registrationId) ? "empty" : "present"));
                if (!TextUtils.isEmpty(registrationId)) {
                    sendCommonMsg("PushRegistrationId", sanitize(registrationId));
                }
            }

            @Override
            public void onNotificationReceived(QMPushNotificationMessage message) {
                Log.d(TAG, "push notification received");
            }

            @Override
            public void onNotificationOpened(QMPushNotificationMessage message) {
                if (message == null) {
                    return;
                }
                sendCommonMsg(
                        "PushNotificationOpened",
                        sanitize(message.getTitle()),
                        sanitize(message.getContent()),
                        sanitize(message.getExtras()),
                        sanitize(message.getDeepLink())
                );
            }

            @Override
            public void onCustomMessage(QMPushMessage message) {
                if (message == null) {
                    return;
                }
                sendCommonMsg(
                        "PushCustomMessage",
                        sanitize(message.getMessageId()),
                        sanitize(message.getTitle()),
                        sanitize(message.getMessage()),
                        sanitize(message.getExtras())
                );
            }

            @Override
            public void onAliasResult(QMPushAliasTagResult result) {
                if (result == null) {
                    return;
                }
                // Success and error code are sent as text, for example
                // 'PushAliasResult|false|<code>|<alias>'.
                sendCommonMsg(
                        "PushAliasResult",
                        String.valueOf(result.isSuccess()),
                        String.valueOf(result.getErrorCode()),
                        sanitize(result.getAlias())
                );
            }

            @Override
            public void onTagsResult(QMPushAliasTagResult result) {
                if (result == null) {
                    return;
                }
                sendCommonMsg(
                        "PushTagsResult",
                        String.valueOf(result.isSuccess()),
                        String.valueOf(result.getErrorCode())
                );
            }

            @Override
            public void onPushError(String operation, String message) {
                Log.w(TAG, "push error scene=" + operation);
                sendCommonMsg("PushError", sanitize(operation), sanitize(message));
            }
        };
    }

    /**
     * Host resume hook. It submits the deferred aggregate init once, clearing the flag first so a
     * later resume does not resubmit, then forwards the resume to the SDK.
     */
    public static void onHostResume(Activity activity) {
        if (aggregateInitPendingOnResume) {
            aggregateInitPendingOnResume = false;
            submitAggregateInit("host_resume_after_privacy");
        }
        try {
            QMLiveAttributionSDK.onQuickGameResume(activity);
        } catch (RuntimeException e) {
            Log.w(TAG, "onQuickGameResume failed", e);
        }
    }

    /**
     * Host pause hook; an SDK failure here is only logged as a warning.
     */
    public static void onHostPause() {
        try {
            QMLiveAttributionSDK.onQuickGamePause();
        } catch (RuntimeException e) {
            Log.w(TAG, "onQuickGamePause failed", e);
        }
    }

    /**
     * Packs a type and its arguments into one Message_SDKCommonMsg payload joined by '|', with
     * nulls turned into ''. For example, ('PushError', 'op', null) gives 'PushError|op|'.
     * Arguments are not sanitized here, so callers must do it.
     */
    static void sendCommonMsg(String type, String... args) {
        StringBuilder sb = new StringBuilder();
        sb.append(type == null ? "" : type);
        if (args != null) {
            for (String a : args) {
                sb.append('|').append(a == null ? "" : a);
            }
        }
        sendUnityMessage("Message_SDKCommonMsg", sb.toString());
    }

    /**
     * Delivers on the main thread. Any Throwable from UnitySendMessage is logged, so it never
     * escapes into the caller or the handler loop.
     */
    static void sendUnityMessage(String method, String payload) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                try {
                    UnityPlayer.UnitySendMessage(UNITY_RECEIVER, method, payload == null ? "" : payload);
                } catch (Throwable t) {
                    Log.e(TAG, "UnitySendMessage failed: " + method, t);
                }
            }
        });
    }

    /**
     * Builds the config once. Debug mode follows the app's FLAG_DEBUGGABLE, logging is always on,
     * and QmCallback is the SDK callback. Requires application to have been set by init.
     */
    private static void ensureAttributionConfig() {
        if (attributionConfig != null) {
            return;
        }
        boolean isDebuggable = (application.getApplicationInfo().flags
                & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        attributionConfig = QMLiveAttributionConfig.create(GRAVITY_ACCESS_TOKEN)
                .setQuickGameProductCode(QUICKGAME_PRODUCT_CODE)
                .setAppName(APP_NAME)
                .setDebug(isDebuggable)
                .setEnableLog(true)
                .setCallback(new QmCallback());
    }

    private static boolean ensureAttributionReady(String api) {
        if (!attributionReady) {
            Log.w(TAG, api + " ignored: attribution not ready (wait init_success)");
            return false;
        }
        return true;
    }

    /**
     * With a null failMsgId only a log line is written. Otherwise Unity receives the given failure
     * message, with a null payload sent as ''.
     */
    private static boolean ensureQuickGameReady(String failMsgId, String failPayload) {
        if (!quickGameReady) {
            Log.w(TAG, "quickgame not ready (wait quickgame_init_success)");
            if (failMsgId != null) {
                sendUnityMessage(failMsgId, failPayload == null ? "" : failPayload);
            }
            return false;
        }
        return true;
    }

    /**
     * Runs inline when already on the main thread, so the action finishes before this returns.
     * From other threads it is queued on the main handler.
     */
    private static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Null or empty input and malformed JSON all return null. Callers either treat null as bad
     * input or pass it on.
     */
    private static JSONObject parseJson(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return new JSONObject(value);
        } catch (Exception e) {
            Log.e(TAG, "parseJson failed", e);
            return null;
        }
    }

    /**
     * '|' is the field separator in Unity payloads, so it is replaced: 'a|b' becomes 'a_b', and
     * null becomes ''.
     */
    private static String sanitize(String value) {
        if (value == null) {
            return "";
        }
        return value.replace('|', '_');
    }

    /**
     * Never returns null: a null throwable gives 'unknown', and a null message gives the text
     * 'null'.
     */
    private static String shortMsg(Throwable t) {
        return t == null ? "unknown" : String.valueOf(t.getMessage());
    }
}
