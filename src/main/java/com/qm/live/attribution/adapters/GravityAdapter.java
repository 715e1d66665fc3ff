/*
 * Wraps the Gravity engine SDK behind one object whose state gates every call. init stores the
 * access token, starts the SDK (through an injected GravityInitializer or the default GEConfig
 * path) and marks the adapter initialized. initializeClientId then calls the SDK's asynchronous
 * initialize, whose callbacks set clientInitialized and report to the config callback and an
 * optional listener. Tracking, property and client-id methods all go through ensureInitialized, so
 * they must follow a successful init. Logs record only whether the token and client id are set and
 * how long they are, and failure reasons have the token masked.
 */
package com.qm.live.attribution.adapters;

import android.app.Activity;
import android.app.Application;

import cn.gravity.android.GEConfig;
import cn.gravity.android.GravityEngineSDK;
import cn.gravity.android.InitializeCallback;

import com.qm.live.attribution.QMAttributionCallback;
import com.qm.live.attribution.QMLiveAttributionConfig;
import com.qm.live.attribution.diagnostics.QMLog;
import com.qm.live.attribution.events.AdShowEvent;
import com.qm.live.attribution.events.EventValidator;

import org.json.JSONObject;

/**
 * Gravity SDK 适配器。
 *
 * access_token 在 GEConfig / setupAndStart 阶段写入；
 * initialize 阶段用于 clientId 初始化。
 */
public class GravityAdapter {
    /**
     * 是否在 initialize 时同步拉取归因，当前关闭。
     */
    private static final boolean ENABLE_SYNC_ATTRIBUTION = false;

    /**
     * Package-private seam: when one is passed to the package-private constructor, it replaces the
     * default enableTrackLog and GEConfig start-up in setupAndStart.
     */
    interface GravityInitializer {
        GravityEngineSDK setupAndStart(Application app, QMLiveAttributionConfig config);
    }

    /**
     * Lets the caller of initializeClientId learn the asynchronous outcome after the config
     * callback has been notified.
     */
    public interface ClientInitializeListener {
        void onSuccess();

        void onFailed(Throwable error);
    }

    private final GravityInitializer gravityInitializer;

    /**
     * Assigned at the start of every init and not cleared when init fails; initialize sends it and
     * both sanitizeReason overloads mask it.
     */
    private String accessToken;
    private GravityEngineSDK gravityEngineSDKInstance;
    /**
     * Becomes true only after setupAndStart returns; ensureInitialized checks it.
     */
    private boolean initialized;
    /**
     * Written only by the initialize callbacks, and reset to false by each init.
     */
    private boolean clientInitialized;

    public GravityAdapter() {
        // Passing null selects the real SDK start-up path in setupAndStart.
        this(null);
    }

    GravityAdapter(GravityInitializer gravityInitializer) {
        this.gravityInitializer = gravityInitializer;
    }

    /**
     * 初始化 Gravity SDK。
     *
     * gravityAccessToken 在这里通过 GEConfig 写入。
     */
    public void init(Application application, Activity activity, QMLiveAttributionConfig config) {
        EventValidator.requireNonNull(application, "application");
        EventValidator.requireNonNull(activity, "activity");
        EventValidator.requireNonNull(config, "config");

        this.accessToken = EventValidator.requireNotBlank(config.getGravityAccessToken(), "gravityAccessToken");
        // State is cleared before start-up, so a re-init that fails cannot leave an earlier
        // instance usable.
        initialized = false;
        clientInitialized = false;
        gravityEngineSDKInstance = null;

        QMLog.i("qm_gravity_init_start " + formatAccessTokenState() + ", debug=" + config.isDebug());
        try {
            gravityEngineSDKInstance = setupAndStart(application, config);
            initialized = true;
            // Until initialize runs, the SDK may report an empty id, so only its presence and
            // length are logged.
            String clientId = gravityEngineSDKInstance.getCurrentClientId();
            QMLog.i("qm_gravity_init_success clientIdSet=" + isClientIdSet(clientId)
                    + ", clientIdLength=" + getClientIdLength(clientId));
            QMLog.i("GravityAdapter.init success. GravityEngineSDK setupAndStart completed. Initialize only after privacy consent.");
        } catch (RuntimeException e) {
            resetInitializationState();
            String reason = sanitizeReason(e);
            QMLog.e("qm_gravity_init_failed reason=" + reason + ", " + formatAccessTokenState()
                    + ", cause=" + e.getClass().getName());
            QMLog.e("GravityAdapter.init failed. reason=" + reason);
            throw e;
        } catch (LinkageError e) {
            resetInitializationState();
            throw gravityInitLinkageException(e);
        }
    }

    /**
     * 初始化 clientId。
     *
     * 传入空 clientId，由 Gravity SDK 自己采集并缓存。
     *
     * @param channel 渠道包标识。
     */
    public void initializeClientId(String channel, QMLiveAttributionConfig config,
                                   ClientInitializeListener listener) {
        ensureInitialized();
        EventValidator.requireNonNull(config, "config");
        // Never null: a null or blank channel becomes "" and is still sent to initialize, with
        // only a warning logged.
        final String validChannel = EventValidator.trimToNull(channel) == null
                ? ""
                : EventValidator.trimToNull(channel);
        if (validChannel.isEmpty()) {
            QMLog.w("GravityAdapter.initializeClientId channel is empty. This may affect channel package attribution.");
        }
        QMLog.i("qm_gravity_initialize_start mode=auto_client_id, clientIdAutoCollect=true, channel="
                + validChannel + ", syncAttribution=" + ENABLE_SYNC_ATTRIBUTION);
        QMLog.i("GravityAdapter.initializeClientId start. clientId is empty so Gravity SDK can auto collect and cache it.");
        // Passing empty strings for the client id fields lets the SDK pick and cache its own id.
        // The last argument turns sync attribution off.
        // The callbacks read the instance that initialize was called on, even if a re-init clears
        // or replaces the field before they fire.
        final GravityEngineSDK sdkInstance = gravityEngineSDKInstance;
        sdkInstance.initialize(accessToken, "", "", validChannel, new InitializeCallback() {
            @Override
            public void onSuccess(JSONObject responseJson, JSONObject initializeBody) {
                // Reads from the captured instance, not the field, so a re-init cannot redirect
                // this lookup.
                String clientId = sdkInstance.getCurrentClientId();
                String clientIdSource = describeClientIdSource(clientId);
                // Set before any notification, so callbacks and the listener already see
                // isClientInitialized() as true.
                clientInitialized = true;
                QMLog.i("qm_gravity_initialize_success mode=auto_client_id, channel=" + validChannel
                        + ", clientIdSet=" + isClientIdSet(clientId)
                        + ", clientIdLength=" + getClientIdLength(clientId)
                        + ", clientIdSource=" + clientIdSource);
                QMLog.i("GravityAdapter.initializeClientId success. clientId cached by Gravity SDK.");
                // notifySuccess swallows exceptions from the callback, so the listener below still
                // runs.
                notifySuccess(config, "gravity_initialize_success",
                        "Gravity initialize success: clientIdSet=" + isClientIdSet(clientId)
                                + ", clientIdLength=" + getClientIdLength(clientId)
                                + ", clientIdSource=" + clientIdSource
                                + ", cached by Gravity SDK");
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onFailed(String errorMsg, JSONObject initializeBody) {
                // The SDK's message may contain the access token; it is masked, and becomes
                // "unknown" when empty.
                String reason = sanitizeReason(errorMsg);
                String clientId = sdkInstance.getCurrentClientId();
                QMLog.e("qm_gravity_initialize_failed mode=auto_client_id, channel=" + validChannel
                        + ", clientIdSet=" + isClientIdSet(clientId)
                        + ", clientIdLength=" + getClientIdLength(clientId)
                        + ", errorMsg=" + reason
                        + ", initializeBody=" + initializeBody);
                QMLog.e("GravityAdapter.initializeClientId failed. errorMsg=" + reason
                        + ", initializeBody=" + initializeBody);
                clientInitialized = false;
                notifyError(config, "gravity_initialize_failed", "Gravity initialize failed: " + reason);
                if (listener != null) {
                    // The listener gets the same masked reason wrapped in an
                    // IllegalStateException.
                    listener.onFailed(new IllegalStateException(reason));
                }
            }
        }, ENABLE_SYNC_ATTRIBUTION);
    }

    public String getClientId() {
        ensureInitialized();
        // Returns whatever the SDK holds at the moment, which may be empty before initialize
        // succeeds.
        String clientId = gravityEngineSDKInstance.getCurrentClientId();
        QMLog.i("GravityAdapter.getClientId clientIdSet=" + isClientIdSet(clientId)
                + ", clientIdLength=" + getClientIdLength(clientId));
        return clientId;
    }

    public GravityEngineSDK getGravityEngineSDKInstance() {
        ensureInitialized();
        return gravityEngineSDKInstance;
    }

    /**
     * 上报注册事件。
     *
     * Gravity 的 trackRegisterEvent 不携带参数，
     * method、success 和 params 只在本地日志中输出。
     */
    public void reportRegister(String method, boolean success, JSONObject params) {
        // Failures are logged and rethrown to the caller, unlike reportAdShow.
        ensureInitialized();
        String validMethod = EventValidator.requireNotBlank(method, "method");
        JSONObject safeParams = EventValidator.optionalParams(params);
        try {
            // Only whether a trace id came back is logged, never its value.
            String traceId = gravityEngineSDKInstance.trackRegisterEvent();
            QMLog.i("qm_register_gravity_result success=true, traceIdSet="
                    + (EventValidator.trimToNull(traceId) != null)
                    + ", method=" + validMethod
                    + ", registerSuccess=" + success
                    + ", gravityRegisterParamsSupported=false");
            QMLog.i("GravityAdapter.reportRegister success, traceIdSet="
                    + (EventValidator.trimToNull(traceId) != null)
                    + ", method=" + validMethod
                    + ", success=" + success
                    + ", paramsSentToGravity=false");
            QMLog.d("Gravity register params=" + safeParams);
        } catch (RuntimeException e) {
            QMLog.e("qm_register_gravity_result success=false, method=" + validMethod
                    + ", registerSuccess=" + success + ", reason=" + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Same path as trackKeyAction but discards the trace id; validation and SDK exceptions
     * propagate.
     */
    public void reportEvent(String eventName, JSONObject params) {
        String traceId = trackEvent(eventName, params);
        QMLog.i("GravityAdapter.reportEvent success, eventName=" + eventName
                + ", traceIdSet=" + (EventValidator.trimToNull(traceId) != null));
    }

    /**
     * 透传 Gravity 广告上报。
     *
     * 字段校验由 AdShowEvent.validate() 处理。
     */
    public boolean reportAdShow(AdShowEvent event) {
        // Never throws: no init, a null event, a validation message or an SDK error all log and
        // return false, because every Throwable is caught.
        try {
            ensureInitialized();
            AdShowEvent validEvent = EventValidator.requireNonNull(event, "event");
            String validationError = validEvent.validate();
            // validate returns null when the event is acceptable, otherwise a message that is
            // logged without calling the SDK.
            if (validationError != null) {
                QMLog.e("qm_ad_show_failed " + formatAdShowEvent(validEvent)
                        + ", errorMsg=" + validationError);
                return false;
            }

            // The SDK receives eCPM as a float from getEcpmYuanAsFloat, while the success log
            // prints getEcpmYuan.
            String traceId = gravityEngineSDKInstance.trackAdShowEvent(
                    validEvent.getAdUnionType(),
                    validEvent.getAdPlacementId(),
                    validEvent.getAdSourceId(),
                    validEvent.getAdType(),
                    validEvent.getAdnType(),
                    validEvent.getEcpmYuanAsFloat()
            );
            QMLog.i("GravityAdapter.reportAdShow success, traceIdSet="
                    + (EventValidator.trimToNull(traceId) != null)
                    + ", adUnionType=" + validEvent.getAdUnionType()
                    + ", adPlacementId=" + validEvent.getAdPlacementId()
                    + ", adSourceId=" + validEvent.getAdSourceId()
                    + ", adType=" + validEvent.getAdType()
                    + ", adnType=" + validEvent.getAdnType()
                    + ", ecpmYuan=" + validEvent.getEcpmYuan());
            return true;
        } catch (Throwable throwable) {
            QMLog.e("qm_ad_show_failed " + formatAdShowEvent(event)
                    + ", errorMsg=" + throwable.getMessage(), throwable);
            return false;
        }
    }

    public String trackKeyAction(String eventName, JSONObject params) {
        String traceId = trackEvent(eventName, params);
        QMLog.i("GravityAdapter.trackKeyAction success, eventName=" + eventName
                + ", traceIdSet=" + (EventValidator.trimToNull(traceId) != null));
        return traceId;
    }

    /**
     * Shared by reportEvent and trackKeyAction: checks init, validates the name, runs params
     * through optionalParams, and returns the SDK's trace id.
     */
    private String trackEvent(String eventName, JSONObject params) {
        ensureInitialized();
        String validEventName = EventValidator.requireEventName(eventName);
        JSONObject safeParams = EventValidator.optionalParams(params);
        try {
            String traceId = gravityEngineSDKInstance.track(validEventName, safeParams);
            QMLog.i("qm_custom_event_gravity_result eventName=" + validEventName
                    + ", traceIdSet=" + (EventValidator.trimToNull(traceId) != null));
            QMLog.d("Gravity event params=" + safeParams);
            return traceId;
        } catch (RuntimeException e) {
            QMLog.e("qm_custom_event_gravity_result eventName=" + validEventName
                    + ", success=false, reason=" + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Unlike tracking, params here are required non-null and go to setSuperProperties.
     */
    public void setCommonProperties(JSONObject params) {
        ensureInitialized();
        JSONObject safeParams = EventValidator.requireNonNull(params, "params");
        gravityEngineSDKInstance.setSuperProperties(safeParams);
        QMLog.i("GravityAdapter.setCommonProperties success.");
        QMLog.d("Gravity common properties=" + safeParams);
    }

    /**
     * Params are required non-null and go to the SDK's user_set.
     */
    public void setUserProperties(JSONObject params) {
        ensureInitialized();
        JSONObject safeParams = EventValidator.requireNonNull(params, "params");
        gravityEngineSDKInstance.user_set(safeParams);
        QMLog.i("GravityAdapter.setUserProperties success.");
        QMLog.d("Gravity user properties=" + safeParams);
    }

    private void ensureInitialized() {
        if (!initialized) {
            throw new IllegalStateException("GravityAdapter is not initialized");
        }
    }

    public boolean isClientInitialized() {
        return clientInitialized;
    }

    /**
     * An injected initializer bypasses enableTrackLog and createGEConfig completely.
     */
    private GravityEngineSDK setupAndStart(Application application, QMLiveAttributionConfig config) {
        if (gravityInitializer != null) {
            return gravityInitializer.setupAndStart(application, config);
        }
        GravityEngineSDK.enableTrackLog(config.isDebug());
        GEConfig geConfig = createGEConfig(application, config);
        return GravityEngineSDK.setupAndStart(geConfig);
    }

    private void resetInitializationState() {
        initialized = false;
        clientInitialized = false;
        gravityEngineSDKInstance = null;
    }

    /**
     * Logs the guidance with the error and returns the exception; init throws what it receives.
     */
    private IllegalStateException gravityInitLinkageException(LinkageError error) {
        String reason = "Gravity SDK setupAndStart failed because an OAID native library could not be linked. "
                + "Host must check oaid_sdk_2.3.0.aar, verify the APK contains lib/<abi>/libmsaoaid*.so, "
                + "set useLegacyPackaging=true, and do not add Huawei/Honor Ads Identifier Maven dependencies. "
                + "cause=" + error.getClass().getName();
        QMLog.e("qm_gravity_init_failed reason=" + reason + ", " + formatAccessTokenState(), error);
        return new IllegalStateException(reason, error);
    }

    /**
     * 创建 Gravity 初始化配置并开启 OAID 采集。
     */
    private GEConfig createGEConfig(Application application, QMLiveAttributionConfig config) {
        // A non-blank app name picks the three-argument GEConfig.getInstance; otherwise the
        // two-argument form is used.
        String appName = EventValidator.trimToNull(config.getAppName());
        GEConfig geConfig;
        if (appName != null) {
            QMLog.i("qm_gravity_config appNameSet=true");
            geConfig = GEConfig.getInstance(application, accessToken, appName);
        } else {
            QMLog.i("qm_gravity_config appNameSet=false");
            geConfig = GEConfig.getInstance(application, accessToken);
        }

        // 显式打开 OAID 采集。
        geConfig.enableOAID(true);
        QMLog.i("qm_gravity_config enableOAID=true");
        return geConfig;
    }

    /**
     * Null-safe because the catch in reportAdShow may run before the event has been checked.
     */
    private String formatAdShowEvent(AdShowEvent event) {
        if (event == null) {
            return "adUnionType=null, adPlacementId=null, adSourceId=null, adType=null, adnType=null, ecpmYuan=null";
        }
        return "adUnionType=" + event.getAdUnionType()
                + ", adPlacementId=" + event.getAdPlacementId()
                + ", adSourceId=" + event.getAdSourceId()
                + ", adType=" + event.getAdType()
                + ", adnType=" + event.getAdnType()
                + ", ecpmYuan=" + event.getEcpmYuan();
    }

    /**
     * For a token "abc" this yields "accessTokenSet=true, accessTokenLength=3"; the token itself
     * is never printed.
     */
    private String formatAccessTokenState() {
        return "accessTokenSet=" + (accessToken != null && accessToken.length() > 0)
                + ", accessTokenLength=" + (accessToken == null ? 0 : accessToken.length());
    }

    /**
     * Exceptions from the host callback become warnings and do not reach the SDK callback that
     * made this call.
     */
    private void notifySuccess(QMLiveAttributionConfig config, String scene, String message) {
        QMAttributionCallback callback = config.getCallback();
        if (callback != null) {
            try {
                callback.onSuccess(scene, message);
            } catch (Throwable throwable) {
                QMLog.w("qm_gravity_callback_success_failed scene=" + scene
                        + ", reason=" + sanitizeReason(throwable));
            }
        }
    }

    private void notifyError(QMLiveAttributionConfig config, String scene, String message) {
        QMAttributionCallback callback = config.getCallback();
        if (callback != null) {
            try {
                callback.onError(scene, new IllegalStateException(message));
            } catch (Throwable throwable) {
                QMLog.w("qm_gravity_callback_error_failed scene=" + scene
                        + ", reason=" + sanitizeReason(throwable));
            }
        }
    }

    private boolean isClientIdSet(String clientId) {
        return clientId != null && clientId.length() > 0;
    }

    private int getClientIdLength(String clientId) {
        return clientId == null ? 0 : clientId.length();
    }

    /**
     * 只返回 clientId 来源类型，不输出完整 clientId。
     */
    private String describeClientIdSource(String clientId) {
        // Reads only the two-character prefix: "o_123" gives "oaid"; "x" or "ab_c" (second
        // character 'b') gives "unknown".
        if (clientId == null || clientId.length() < 2 || clientId.charAt(1) != '_') {
            return "unknown";
        }
        String prefix = clientId.substring(0, 2);
        if ("o_".equals(prefix)) {
            return "oaid";
        }
        if ("a_".equals(prefix)) {
            return "android_id";
        }
        if ("i_".equals(prefix)) {
            return "imei";
        }
        if ("r_".equals(prefix)) {
            return "random";
        }
        if ("t_".equals(prefix)) {
            return "timeout";
        }
        return "unknown";
    }

    /**
     * A null or empty message gives "unknown"; any occurrence of the token is replaced with a
     * placeholder.
     */
    private String sanitizeReason(String reason) {
        if (reason == null || reason.length() == 0) {
            return "unknown";
        }
        if (accessToken == null || accessToken.length() <= 0) {
            return reason;
        }
        return reason.replace(accessToken, "[hidden_access_token]");
    }

    /**
     * Falls back to the class name, so an IllegalStateException with a null message yields
     * "java.lang.IllegalStateException", then masks the token the same way.
     */
    private String sanitizeReason(Throwable throwable) {
        if (throwable == null) {
            return "unknown";
        }
        String reason = throwable.getMessage();
        if (reason == null || reason.length() == 0) {
            reason = throwable.getClass().getName();
        }
        if (accessToken == null || accessToken.length() <= 0) {
            return reason;
        }
        return reason.replace(accessToken, "[hidden_access_token]");
    }
}
