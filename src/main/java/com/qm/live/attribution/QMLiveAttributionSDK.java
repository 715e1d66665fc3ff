/*
 * Static entry point that gates attribution reporting, push, ads and QuickGame calls behind a
 * privacy step and a two-phase init. The privacy path stores the config, shows the QuickGame
 * dialog and, when the user accepts, either calls init or stops there. init runs its synchronous
 * steps in a fixed order: OAID assets, native preload, OAID cert, Gravity setup, dry-run binding.
 * It then submits the asynchronous Gravity initialize and ByteDance init, and
 * maybeCompleteInitialization sets initialized only when both report success. Payments and key
 * actions go through DRY_RUN_MANAGER and reach BYTE_DANCE_ADAPTER only when the dry run names
 * "bytedance". All state is held in static volatile fields guarded by the class monitor and
 * AUTO_QUICK_GAME_LOCK, and each result is sent to the config callback through notifySuccess or
 * notifyError.
 */
package com.qm.live.attribution;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qm.live.attribution.adapters.GravityAdapter;
import com.qm.live.attribution.adapters.JPushAdapter;
import com.qm.live.attribution.adapters.QuickGameAdapter;
import com.qm.live.attribution.adapters.ToBidAdapter;
import com.qm.live.attribution.channel.HumeChannelManager;
import com.qm.live.attribution.diagnostics.QMLog;
import com.qm.live.attribution.dryrun.DryRunManager;
import com.qm.live.attribution.events.AdShowEvent;
import com.qm.live.attribution.events.EventMapper;
import com.qm.live.attribution.events.EventValidator;
import com.qm.live.attribution.oaid.OaidInitManager;
import com.qm.live.attribution.payment.ServerPayResult;
import com.qm.live.attribution.properties.CommonPropertiesManager;
import com.qm.live.attribution.properties.UserPropertiesManager;
import com.qm.live.attribution.push.QMPushCallback;
import com.qm.live.attribution.quickgame.QMQuickGameExtInfo;
import com.qm.live.attribution.quickgame.QMQuickGameLoginCallback;
import com.qm.live.attribution.quickgame.QMQuickGameLogoutCallback;
import com.qm.live.attribution.quickgame.QMQuickGameOrderInfo;
import com.qm.live.attribution.quickgame.QMQuickGameRoleInfo;
import com.qm.live.attribution.quickgame.QMQuickGameUserInfo;
import com.qm.live.attribution.tls.PaymentTraceLogger;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * QMLiveAttributionSDK 是业务侧唯一入口 SDK。
 *
 * 推荐接入顺序：
 * {@code showQuickGamePrivacyThenInit(...) -> init_success -> setCommonProperties/setUserProperties -> reportRegister/onServerPayReported/reportKeyAction/reportAdShow}；
 * 高级用户可用 {@code showQuickGamePrivacy(...) -> quickgame_privacy_success -> init(同一 application/activity/config)}。
 */
public final class QMLiveAttributionSDK {
    /** QuickGame 隐私政策 URL Manifest meta-data key。 */
    private static final String QG_PRIVACY_URL_META = "QG_PRIVACY_URL";
    /** QuickGame 用户协议 URL Manifest meta-data key。 */
    private static final String QG_USER_URL_META = "QG_USER_URL";

    /**
     * Adapters and managers are process-wide single instances. Every public method works against
     * these same objects, so the configuration pushed into them by init or by the privacy path
     * stays in effect for all later calls.
     */
    private static final GravityAdapter GRAVITY_ADAPTER = new GravityAdapter();
    private static final ByteDanceAdapter BYTE_DANCE_ADAPTER = new ByteDanceAdapter();
    private static final DryRunManager DRY_RUN_MANAGER = new DryRunManager();
    private static final OaidInitManager OAID_INIT_MANAGER = new OaidInitManager();
    private static final HumeChannelManager HUME_CHANNEL_MANAGER = new HumeChannelManager();
    private static final QuickGameAdapter QUICK_GAME_ADAPTER = new QuickGameAdapter();
    private static final JPushAdapter JPUSH_ADAPTER = new JPushAdapter();
    /**
     * ToBid ad-show results are routed back into reportAdShowInternal under the action
     * "tobid_reportAdShow". They pass the same readiness and validation checks as reportAdShow,
     * but because the action name differs they skip the "gravity_show" trace record written in
     * that method's finally block.
     */
    private static final ToBidAdapter TOBID_ADAPTER = new ToBidAdapter(new ToBidAdapter.AdShowReporter() {
        @Override
        public boolean report(AdShowEvent event) {
            return reportAdShowInternal(event, "tobid_reportAdShow");
        }
    });
    private static final CommonPropertiesManager COMMON_PROPERTIES_MANAGER = new CommonPropertiesManager();
    private static final UserPropertiesManager USER_PROPERTIES_MANAGER = new UserPropertiesManager();

    /**
     * Lifecycle flags are read without the class lock by the reporting methods, so they are
     * volatile. initSubmitted becomes true only after GRAVITY_ADAPTER.init returns. initialized
     * becomes true only when both async success flags are set. initFailed marks a synchronous or
     * asynchronous failure, and its text is kept in initFailureReason.
     */
    private static volatile boolean initSubmitted = false;
    private static volatile boolean initialized = false;
    private static volatile boolean initFailed = false;
    private static volatile boolean gravityInitializeSucceeded = false;
    private static volatile boolean byteDanceInitializeSucceeded = false;
    /**
     * quickGameConfigReady gates the manual QuickGame init calls and the automatic QuickGame init.
     * It is cleared whenever a privacy dialog or a new init attempt starts, and it is set again
     * only after every synchronous init step has passed. The two privacy flags and
     * acceptedPrivacyConfigSignature record a pending or accepted dialog and the config it was
     * accepted with.
     */
    private static volatile boolean quickGameConfigReady = false;
    private static volatile boolean quickGamePrivacyAcceptedBeforeInit = false;
    private static volatile boolean quickGamePrivacyThenInitInProgress = false;
    /**
     * autoQuickGameMsaAttempted is one-shot: once set it is never cleared, so automatic MSA init
     * is tried at most once per process. autoQuickGameInitSubmitted is cleared again by the
     * completion runnable passed to QUICK_GAME_ADAPTER.init.
     */
    private static volatile boolean autoQuickGameMsaAttempted = false;
    private static volatile boolean autoQuickGameInitSubmitted = false;
    /**
     * The application is held strongly. The activity is held weakly so that a finished activity is
     * not kept alive, which means continueAutoQuickGameInitialization may find it gone and has to
     * wait for a later onQuickGameResume.
     */
    private static volatile Application quickGameApplication = null;
    private static volatile WeakReference<Activity> quickGameActivity = new WeakReference<Activity>(null);
    private static volatile String initFailureReason = null;
    private static volatile String acceptedPrivacyConfigSignature = null;
    /**
     * Active config, replaced by init and by the privacy entry points. The two-argument
     * notifySuccess and notifyError overloads, the push wrappers and the ToBid helpers all read
     * it, so callbacks go to whichever config was stored last.
     */
    private static QMLiveAttributionConfig config = null;
    /**
     * 审核包策略默认值。
     *
     * false：正式包策略，dryRun.onEmpty 时不补报 ByteDance 支付。
     * true：仅用于应用商店审核包；dryRun.onEmpty 时补报 ByteDance 支付。
     */
    private static final boolean FORCE_BYTEDANCE_ON_EMPTY_FOR_PLAY_REVIEW = false;
    /**
     * 包内策略覆盖开关；非 null 时覆盖 {@link #FORCE_BYTEDANCE_ON_EMPTY_FOR_PLAY_REVIEW}。
     */
    static volatile Boolean forceByteDanceOnEmptyOverride = null;

    /**
     * Separate monitor for the check-then-set of the automatic QuickGame flags. It keeps
     * concurrent callers (init, initQuickGameMsa, onQuickGameResume and the completion runnable)
     * from starting MSA or QuickGame init more than once.
     */
    private static final Object AUTO_QUICK_GAME_LOCK = new Object();

    /**
     * Not instantiable; every member is static.
     */
    private QMLiveAttributionSDK() {
    }

    /**
     * SDK 版本号。
     * 功能：返回当前 SDK 版本号，便于联调和日志定位。
     *
     * 业务说明：业务方或排障侧可通过该值确认当前集成到的 SDK 版本。
     *
     * @return 当前 SDK 版本号字符串
     */
    public static String getVersion() {
        return "0.2.22";
    }

    /**
     * 判断当前包策略是否在 dryRun.onEmpty 时强制补报 ByteDance。
     * 功能：读取包内“支付一致性校验为空时是否补报 ByteDance”的策略。
     *
     * 业务说明：仅应用商店审核包可开启该策略；正式包必须关闭。
     *
     * @return true 表示审核包策略开启；false 表示正式包策略关闭。
     */
    static boolean isForceByteDanceOnEmpty() {
        // The volatile override is read once into a local so that the null check and the returned
        // value see the same value. With no override set, the result is the constant false.
        Boolean override = forceByteDanceOnEmptyOverride;
        return override != null ? override : FORCE_BYTEDANCE_ON_EMPTY_FOR_PLAY_REVIEW;
    }

    /**
     * 初始化 QMLiveAttributionSDK。
     * 功能：校验配置、初始化 OAID、Gravity、ToBid（若启用）、JPush（若配置隐私同意后自动初始化）与 ByteDance；Gravity initialize 与 ByteDance init 都成功后回调 init_success 并放行归因事件上报。推荐入口是 {@link #showQuickGamePrivacyThenInit(Application, Activity, QMLiveAttributionConfig)}。
     *
     * 业务说明：必须在用户同意隐私后调用。推荐由 showQuickGamePrivacyThenInit 在用户同意后自动提交；高级用户可用 showQuickGamePrivacy，收到 quickgame_privacy_success 后再用同一份 config 显式调用 init。
     *
     * <p><b>初始化流程：</b>隐私门禁、支付追溯日志、JPush/ToBid 隐私后初始化、OAID 资源检查与 native 预加载、OAID cert、
     * Gravity setupAndStart、dryRun 绑定、Gravity initialize、ByteDance init。
     * 收到 init_submitted 后 QuickGame MSA/init 默认自动继续（setAutoInitQuickGame(false) 时由宿主控制时机）；收到 init_success 后再上报归因事件。
     * 初始化失败后当前进程不支持自动重试，必须修复配置并重启进程后重新执行
     * {@link #showQuickGamePrivacyThenInit(Application, Activity, QMLiveAttributionConfig)}，
     * 或高级路径 {@link #showQuickGamePrivacy(Application, Activity, QMLiveAttributionConfig)}。</p>
     *
     * <p><b>ToBid：</b>tobidEnabled=false 时不初始化 ToBid，ToBid load/show 方法返回 false。</p>
     *
     * @param application 应用级 Context
     * @param activity 用于初始化启动的 Activity
     * @param config SDK 集成配置
     * @throws RuntimeException 当参数或配置校验、隐私门禁、隐私同意时的 config 一致性校验或同步初始化步骤失败时抛出
     */
    public static synchronized void init(
            @NonNull Application application,
            @NonNull Activity activity,
            @NonNull QMLiveAttributionConfig config
    ) {
        // Set only after the duplicate checks, validation and the privacy-config match have
        // passed. The catch block uses it to decide whether to clear quickGameConfigReady, so a
        // call that is rejected early cannot tear down readiness left by an earlier successful
        // attempt.
        boolean newInitPathStarted = false;
        try {
            EventValidator.requireNonNull(application, "application");
            EventValidator.requireNonNull(activity, "activity");
            EventValidator.requireNonNull(config, "config");

            // The activity is remembered before any rejection, so even a duplicate call updates
            // the activity that automatic QuickGame init will use.
            rememberQuickGameActivity(application, activity);
            // Log switches follow the incoming config first, so the rejection and validation logs
            // below honour its settings.
            QMLog.setEnabled(config.isEnableLog());
            QMLog.setDebug(config.isDebug());

            // While the first-screen dialog is pending, init only notifies and returns without
            // throwing. handleQuickGamePrivacyAccepted clears this flag before it calls init,
            // which is why its own call is not rejected here.
            if (quickGamePrivacyThenInitInProgress) {
                notifyError(config, "init_duplicate_rejected", callbackError(
                        "QuickGame first-screen privacy is in progress. Wait for quickgame_privacy_success or quickgame_privacy_failed before calling init(...)."
                ));
                QMLog.w("qm_sdk_init_rejected reason=quickgame_privacy_in_progress");
                return;
            }

            // Repeat calls after submission never throw. handleDuplicateInit reports ignored or
            // rejected depending on whether init is ready, failed or still pending.
            if (initSubmitted) {
                handleDuplicateInit(config);
                return;
            }

            // validate() and a privacy-config mismatch both throw before newInitPathStarted is
            // set. A mismatch throws InitRejectedException, which the catch block rethrows without
            // recording an init failure.
            config.validate();
            ensureAcceptedPrivacyConfigMatches(config);
            newInitPathStarted = true;
            quickGameConfigReady = false;
            QUICK_GAME_ADAPTER.configure(config);
            JPUSH_ADAPTER.configure(config);
            TOBID_ADAPTER.configure(config);
            // The config is stored before the privacy gate so that the short notify overloads used
            // later, including by the async listeners, reach this config's callback.
            QMLiveAttributionSDK.config = config;
            try {
                // The privacy flag is set only after requirePrivacyAgreed accepts the config. On
                // failure the caller gets "privacy_not_agreed" and then, from the outer catch,
                // "init_failed" too, unless initFailed was already true.
                PrivacyGate.requirePrivacyAgreed(config);
                PrivacyGate.setPrivacyAgreed(true);
            } catch (RuntimeException privacyError) {
                notifyError(config, "privacy_not_agreed", callbackError(privacyError.getMessage()));
                throw privacyError;
            }
            // The trace logger starts before the push and ToBid helpers. Both helpers catch and
            // log their own errors, so a push or ToBid failure never stops attribution init.
            PaymentTraceLogger.init(application);
            autoInitPushAfterPrivacy(application, config, "init");
            autoInitTobidAfterPrivacy(application, config, "init");
            // A blank package name aborts init. The cert asset name is the package name plus
            // ".cert.pem", for example "com.demo.game" gives "com.demo.game.cert.pem".
            String packageName = EventValidator.requireNotBlank(application.getPackageName(), "applicationId");
            String oaidCertAsset = packageName + ".cert.pem";

            QMLog.i("qm_sdk_init_start " + formatAccessTokenState(config) + ", debug=" + config.isDebug());
            QMLog.i("QMLiveAttributionSDK.init start.");
            // Each OAID step follows the same pattern: a step-specific error callback with the
            // sanitized message, then a rethrow so the outer catch records initFailed and sends
            // init_failed.
            notifySuccess(config, "oaid_assets_check_start", "OAID assets check start: looking for supplierconfig.json and " + oaidCertAsset);
            try {
                OAID_INIT_MANAGER.init(application, config);
                notifySuccess(config, "oaid_assets_check_success", "OAID assets check success: supplierconfig.json and " + oaidCertAsset + " found");
            } catch (RuntimeException oaidAssetsError) {
                notifyInitStepError(config, "oaid_assets_check_failed", "OAID assets check", oaidAssetsError);
                throw oaidAssetsError;
            }

            // Native preload runs after the asset check and before the cert is configured, and any
            // failure here stops init before Gravity is touched.
            try {
                OAID_INIT_MANAGER.ensureOaidNativeLoaded();
            } catch (RuntimeException oaidNativeError) {
                notifyInitStepError(config, "oaid_native_load_failed", "OAID native preload", oaidNativeError);
                throw oaidNativeError;
            }

            // The cert is configured before both GRAVITY_ADAPTER.init and initializeClientId.
            // Moving this block below either call would break the order that the logs confirm.
            notifySuccess(config, "oaid_cert_set_start", "OAID cert set start: will call OaidHelper.setOaidCertFilePath before Gravity setupAndStart and before Gravity initialize");
            try {
                OAID_INIT_MANAGER.configureGravityOaidCert(application);
                notifySuccess(config, "oaid_cert_set_success", "OAID cert set success: cert path " + oaidCertAsset + " set before Gravity setupAndStart and before Gravity initialize");
                QMLog.i("qm_oaid_order_confirmed certSetBeforeGravitySetupAndStart=true, certSetBeforeGravityInitialize=true, gravityInitializeCall=QMLiveAttributionSDK.init");
            } catch (RuntimeException oaidCertError) {
                notifyInitStepError(config, "oaid_cert_set_failed", "OAID cert set", oaidCertError);
                throw oaidCertError;
            }

            notifySuccess(config, "gravity_init_start", "Gravity SDK init start: " + formatAccessTokenState(config) + ", debug=" + config.isDebug());
            try {
                // State is reset only after GRAVITY_ADAPTER.init returns; if it throws,
                // initSubmitted stays false. Clearing both success flags here makes the readiness
                // check consider only callbacks from this attempt.
                GRAVITY_ADAPTER.init(application, activity, config);
                initSubmitted = true;
                initialized = false;
                initFailed = false;
                initFailureReason = null;
                gravityInitializeSucceeded = false;
                byteDanceInitializeSucceeded = false;
                // The provider reads the clientId from GRAVITY_ADAPTER each time it is asked, so
                // trace records carry whatever value Gravity holds at that moment.
                PaymentTraceLogger.setClientIdProvider(new PaymentTraceLogger.ClientIdProvider() {
                    @Override
                    public String getClientId() {
                        return GRAVITY_ADAPTER.getClientId();
                    }
                });
                notifySuccess(config, "gravity_init_success", "Gravity SDK init success");
            } catch (RuntimeException gravityInitError) {
                notifyInitStepError(config, "gravity_init_failed", "Gravity SDK init", gravityInitError);
                throw gravityInitError;
            }

            // The dry-run manager depends on the engine instance created by GRAVITY_ADAPTER.init,
            // so it must be bound after that call. The timeout comes from the config.
            DRY_RUN_MANAGER.init(GRAVITY_ADAPTER.getGravityEngineSDKInstance(), config.getDryRunTimeoutMillis());
            // The resolved channel is passed to Gravity initialize below. null is the second
            // argument to readChannel.
            String resolvedChannel = HUME_CHANNEL_MANAGER.readChannel(application, null);
            QMLog.i("qm_gravity_initialize_start oaidCertConfigured=" + OAID_INIT_MANAGER.isCertConfigured()
                    + ", certRequiredBeforeInitialize=true, setupAndStartAlreadyCompleted=true, clientIdAutoCollect=true"
                    + ", channel=" + resolvedChannel);
            notifySuccess(config, "gravity_initialize_start", "Gravity initialize start: clientId will be auto collected by Gravity SDK, OAID cert configured before initialize=" + OAID_INIT_MANAGER.isCertConfigured());
            try {
                // The listener may fire later on another thread. Both handlers are synchronized on
                // the class, and success only counts toward init_success once ByteDance has also
                // succeeded.
                GRAVITY_ADAPTER.initializeClientId(resolvedChannel, config, new GravityAdapter.ClientInitializeListener() {
                    @Override
                    public void onSuccess() {
                        markGravityInitializeSucceeded();
                    }

                    @Override
                    public void onFailed(Throwable throwable) {
                        markInitializationFailed("gravity_initialize_failed", throwable);
                    }
                });
            } catch (RuntimeException gravityInitializeError) {
                notifyInitStepError(config, "gravity_initialize_failed", "Gravity initialize", gravityInitializeError);
                throw gravityInitializeError;
            }

            // ByteDance init is submitted after Gravity initialize. If it throws synchronously,
            // initSubmitted is already true, so the failure is recorded through the catch and
            // later init calls go through handleDuplicateInit's failed branch.
            notifySuccess(config, "bytedance_init_start", "ByteDance SDK init start: debug=" + config.isDebug());
            try {
                // Like the Gravity listener, success and failure are reported asynchronously
                // through the synchronized marker methods, and either marker can be the one that
                // completes initialization.
                BYTE_DANCE_ADAPTER.init(application, activity, config, new ByteDanceAdapter.InitListener() {
                    @Override
                    public void onSuccess() {
                        markByteDanceInitializeSucceeded();
                    }

                    @Override
                    public void onFailed(Throwable throwable) {
                        markInitializationFailed("bytedance_init_failed", throwable);
                    }
                });
            } catch (RuntimeException byteDanceInitError) {
                notifyInitStepError(config, "bytedance_init_failed", "ByteDance SDK init", byteDanceInitError);
                throw byteDanceInitError;
            }
            // QuickGame calls become usable only here, after every synchronous step has passed.
            // Readiness does not wait for init_success.
            quickGameConfigReady = true;
            QMLog.i("qm_quickgame_config_ready productCodeSet=true");
            if (quickGamePrivacyAcceptedBeforeInit) {
                QMLog.i("qm_quickgame_privacy_already_accepted mode=quickgame_first_screen");
            }
            QMLog.i("qm_sdk_init_submitted");
            notifySuccess(config, "init_submitted", "QMLiveAttributionSDK init submitted: OAID assets check passed, OAID cert configured, Gravity setupAndStart completed, dryRun bound, Gravity initialize submitted and ByteDance init submitted. Wait for init_success before reporting attribution events; QuickGame MSA/init continues automatically by default; setAutoInitQuickGame(false) retains host-controlled timing.");
            QMLog.i("QMLiveAttributionSDK.init submitted. Waiting for Gravity initialize and ByteDance lifecycle success.");
            // init holds the class lock while it starts automatic QuickGame MSA and init. Those
            // calls are skipped when auto-init is off or when QuickGame is already started.
            continueAutoQuickGameInitialization();
        } catch (RuntimeException e) {
            // A config-mismatch rejection leaves the failure state untouched, so the process can
            // still call init again with the accepted config.
            if (e instanceof InitRejectedException) {
                throw e;
            }
            // initFailed is captured before it is overwritten. If it was already true, for example
            // set by a failure callback that ran before this point, init_failed is not sent a
            // second time.
            String reason = sanitizeReason(config, e);
            boolean initFailedAlreadyNotified = initFailed;
            initialized = false;
            // Readiness is cleared only for an attempt that actually started, so an earlier ready
            // state is not dropped because of an unrelated rejection.
            if (newInitPathStarted) {
                quickGameConfigReady = false;
            }
            initFailed = true;
            initFailureReason = reason;
            QMLog.e("qm_sdk_init_failed reason=" + reason + ", cause=" + e.getClass().getName());
            QMLog.e("QMLiveAttributionSDK.init failed. reason=" + reason);
            if (!initFailedAlreadyNotified) {
                notifyError(config, "init_failed", callbackError("QMLiveAttributionSDK init failed: " + reason + ". Current process does not support automatic retry after initialization failure. Fix configuration and restart the process, then use showQuickGamePrivacyThenInit(...) or showQuickGamePrivacy(...) -> quickgame_privacy_success -> init(...)."));
            }
            // The exception always reaches the caller after the state is recorded. The privacy
            // accept handler catches and logs it.
            throw e;
        }
    }

    /**
     * 查询当前隐私同意状态。
     * 功能：返回 SDK 是否已经完成隐私同意门禁。
     *
     * 业务说明：需要在初始化或调用业务能力前判断用户是否已经完成隐私同意。
     *
     * @return true 表示已同意，false 表示尚未同意
     */
    public static boolean isPrivacyAgreed() {
        return PrivacyGate.isPrivacyAgreed();
    }

    /**
     * 先展示 QuickGame 隐私弹窗，用户同意后再提交 QMLiveAttributionSDK 聚合初始化。
     * 功能：校验 Manifest 中的 QG_PRIVACY_URL / QG_USER_URL 后展示 QuickGame 隐私同意页；用户同意后初始化支付追溯日志与 JPush（若配置），再自动调用 init。
     *
     * 业务说明：推荐的首屏入口。用户拒绝时不会提交 init；同意后 init 失败时当前进程不支持重试，需修复配置并重启进程后再次调用。
     *
     * @param application 应用级 Context
     * @param activity 用于展示 QuickGame 隐私弹窗和初始化的 Activity
     * @param config SDK 集成配置
     */
    public static void showQuickGamePrivacyThenInit(
            @NonNull Application application,
            @NonNull Activity activity,
            @NonNull QMLiveAttributionConfig config
    ) {
        // Passes true, so init is called automatically once the user accepts the dialog.
        showQuickGamePrivacyInternal(application, activity, config, true);
    }

    /**
     * 先展示 QuickGame 隐私弹窗，不自动提交 QMLiveAttributionSDK 聚合初始化。
     * 功能：校验 Manifest 协议 URL 后展示 QuickGame 隐私同意页并记录同意状态；用户同意后初始化支付追溯日志、JPush 与 ToBid（若配置），不提交 Gravity/ByteDance 等聚合初始化。
     *
     * 业务说明：高级两阶段路径。收到 quickgame_privacy_success 后，必须用同一份 config 调用 {@link #init(Application, Activity, QMLiveAttributionConfig)}；
     * config 不一致时 init 会被拒绝。不要与 showQuickGamePrivacyThenInit(...) 混用。
     *
     * @param application 应用级 Context
     * @param activity 用于展示 QuickGame 隐私弹窗的 Activity
     * @param config SDK 集成配置，后续必须继续作为 init 参数传入
     */
    public static void showQuickGamePrivacy(
            @NonNull Application application,
            @NonNull Activity activity,
            @NonNull QMLiveAttributionConfig config
    ) {
        // Passes false, so acceptance only records state and starts push and ToBid. The caller
        // must then call init with a config that has the same signature.
        showQuickGamePrivacyInternal(application, activity, config, false);
    }

    private static void showQuickGamePrivacyInternal(
            @NonNull final Application application,
            @NonNull final Activity activity,
            @NonNull final QMLiveAttributionConfig targetConfig,
            final boolean autoInitAfterAccept
    ) {
        // Scene names carry the mode, so the host's callback can tell which entry point was
        // rejected.
        final String failedScene = autoInitAfterAccept ? "quickgame_privacy_then_init_failed" : "quickgame_privacy_failed";
        final String duplicateScene = autoInitAfterAccept ? "quickgame_privacy_then_init_duplicate_rejected" : "quickgame_privacy_duplicate_rejected";
        // Validation runs before the lock. Any failure here, including a bad manifest URL, is
        // reported under failedScene and thrown, unlike the state rejections below, which only
        // notify.
        try {
            EventValidator.requireNonNull(application, "application");
            EventValidator.requireNonNull(activity, "activity");
            EventValidator.requireNonNull(targetConfig, "config");
            QMLog.setEnabled(targetConfig.isEnableLog());
            QMLog.setDebug(targetConfig.isDebug());
            targetConfig.validate();
            validateQuickGameAgreementManifest(activity);
            rememberQuickGameActivity(application, activity);
        } catch (RuntimeException e) {
            notifyError(targetConfig, failedScene, callbackError("QuickGame first-screen privacy failed before showing privacy dialog: " + sanitizeReason(targetConfig, e)));
            throw e;
        }

        // State checks run in a fixed order under the class lock: submitted, failed, already
        // accepted, then in progress. Each one notifies and returns without throwing, and without
        // showing the dialog.
        synchronized (QMLiveAttributionSDK.class) {
            if (initSubmitted) {
                if (autoInitAfterAccept) {
                    handleDuplicateInit(targetConfig);
                } else {
                    IllegalStateException error = new IllegalStateException("QMLiveAttributionSDK init has already been submitted. Do not use first-screen showQuickGamePrivacy(...) after aggregate init has been submitted.");
                    QMLog.w("qm_quickgame_privacy_duplicate_rejected state=init_submitted");
                    notifyError(targetConfig, duplicateScene, error);
                }
                return;
            }
            if (initFailed) {
                notifyInitRetryRejected(targetConfig, duplicateScene);
                return;
            }
            // The already-accepted case has three outcomes. A config with a different signature is
            // rejected. The then-init mode is rejected because acceptance came from the
            // privacy-only path. A privacy-only repeat with a matching config is reported as
            // ignored.
            if (quickGamePrivacyAcceptedBeforeInit) {
                if (!acceptedPrivacyConfigMatches(targetConfig)) {
                    IllegalStateException error = new IllegalStateException("QuickGame privacy was already accepted with a different config. Call init(...) with the same config used by showQuickGamePrivacy(...), or restart the process.");
                    QMLog.w("qm_quickgame_privacy_duplicate_rejected state=accepted_config_mismatch");
                    notifyError(targetConfig, duplicateScene, error);
                } else if (autoInitAfterAccept) {
                    IllegalStateException error = new IllegalStateException("QuickGame privacy has already been accepted without aggregate init. Do not mix showQuickGamePrivacyThenInit(...) with the delayed init path; call init(application, activity, config) with the same config.");
                    QMLog.w("qm_quickgame_privacy_then_init_duplicate_rejected state=accepted_not_init");
                    notifyError(targetConfig, duplicateScene, error);
                } else {
                    QMLog.i("quickgame_privacy_duplicate_ignored state=accepted_not_init");
                    notifySuccess(targetConfig, "quickgame_privacy_duplicate_ignored", "QuickGame privacy already accepted. Call init(application, activity, config) with the same config when ready.");
                }
                return;
            }
            if (quickGamePrivacyThenInitInProgress) {
                IllegalStateException error = new IllegalStateException("QuickGame first-screen privacy is already in progress. Do not call first-screen privacy APIs repeatedly.");
                QMLog.w("qm_quickgame_privacy_duplicate_rejected state=in_progress");
                notifyError(targetConfig, duplicateScene, error);
                return;
            }

            // The dialog attempt starts with acceptance cleared and the privacy flag forced to
            // false, so privacy-gated calls fail until the user accepts. The config is stored now
            // so that callbacks from the dialog reach it.
            quickGamePrivacyThenInitInProgress = true;
            quickGamePrivacyAcceptedBeforeInit = false;
            acceptedPrivacyConfigSignature = null;
            quickGameConfigReady = false;
            // This resets any agreement left by earlier calls. Only handleQuickGamePrivacyAccepted
            // or a later init sets the flag to true again.
            PrivacyGate.setPrivacyAgreed(false);
            QUICK_GAME_ADAPTER.configure(targetConfig);
            JPUSH_ADAPTER.configure(targetConfig);
            config = targetConfig;
        }

        QMLog.i("qm_quickgame_privacy_start mode=" + (autoInitAfterAccept ? "then_init" : "privacy_only") + ", productCodeSet=true, privacyAgreedDeferred=true");
        // The dialog is shown after the class lock is released. The accept and reject handlers
        // take the lock themselves, and the accept path may call the synchronized init.
        QUICK_GAME_ADAPTER.showPrivacy(activity, new QuickGameAdapter.PrivacyListener() {
            @Override
            public void onAccepted() {
                handleQuickGamePrivacyAccepted(application, activity, targetConfig, autoInitAfterAccept);
            }

            @Override
            public void onRejected(Throwable throwable) {
                handleQuickGamePrivacyRejected(throwable, autoInitAfterAccept);
            }
        }, !autoInitAfterAccept);
    }

    /**
     * 获取 Gravity clientId。
     * 功能：返回 Gravity SDK 自动采集的 clientId。
     *
     * 业务说明：必须在 Gravity initialize 成功后调用，否则通过 callback 通知错误并抛出 IllegalStateException。
     *
     * @return Gravity clientId，可能为空
     */
    public static String getClientId() {
        // Only Gravity initialize has to have succeeded, not full init_success, so the clientId
        // can be read before ByteDance finishes. The log shows only whether the clientId is set
        // and its length.
        ensureGravityReady("getClientId");
        String clientId = GRAVITY_ADAPTER.getClientId();
        QMLog.i("QMLiveAttributionSDK.getClientId clientIdSet=" + (EventValidator.trimToNull(clientId) != null)
                + ", clientIdLength=" + (clientId != null ? clientId.length() : 0));
        return clientId;
    }

    /**
     * 注册事件。
     * 功能：上报注册归因事件，并同步分发到 Gravity 与 ByteDance AppConvert，注册不使用 dryRun。
     *
     * 业务说明：在初始化成功后调用，用于统计注册方式与结果。
     *
     * @param method 注册方式
     * @param success 本次注册是否成功
     */
    public static void reportRegister(@NonNull String method, boolean success) {
        // The error is kept so the finally block records the register trace with the failure
        // cause, including when ensureInitialized rejects. The raw method argument is recorded
        // even if it is null or blank.
        RuntimeException error = null;
        try {
            ensureInitialized("reportRegister");
            String validMethod = EventValidator.requireNotBlank(method, "method");
            QMLog.i("qm_register_start method=" + validMethod + ", success=" + success);
            QMLog.i("QMLiveAttributionSDK.reportRegister start. Register does not use dryRun.");
            // Gravity is reported before ByteDance. If the Gravity call throws, ByteDance is not
            // called and no success callback is sent.
            JSONObject gravityParams = EventMapper.mapRegisterForGravity(validMethod, success);
            GRAVITY_ADAPTER.reportRegister(validMethod, success, gravityParams);
            BYTE_DANCE_ADAPTER.reportRegister(validMethod, success);
        } catch (RuntimeException e) {
            error = e;
            throw e;
        } finally {
            // The trace is written on every path. notifySuccess after the block runs only when
            // nothing was thrown.
            PaymentTraceLogger.recordRegister(method, success, error);
        }
        notifySuccess("reportRegister", "Register reported to Gravity and ByteDance AppConvert.");
    }

    /**
     * 业务服务端支付成功后的补报入口。
     * 功能：使用 orderId 作为 dryRun traceId 执行 Gravity dryRun，匹配到 bytedance 后上报 ByteDance 支付事件。
     *
     * 业务说明：在初始化成功后于业务服务端支付成功后调用；dryRun 结果为空时默认不补报 ByteDance。
     *
     * @param result 支付服务端结果对象
     */
    public static void onServerPayReported(@NonNull ServerPayResult result) {
        // Checks are synchronous and throw to the caller. Everything after dryRunPayment arrives
        // through the callback, so reporting errors inside it are sent to the callback and never
        // thrown.
        ensureInitialized("onServerPayReported");
        EventValidator.requireNonNull(result, "result");
        result.validate();
        // Only whether the order id is set is logged, not its value. The amount is in fen.
        QMLog.i("qm_server_pay_reported_called orderIdSet=" + (EventValidator.trimToNull(result.getOrderId()) != null)
                + ", amountFen=" + result.getAmountFen()
                + ", currency=" + result.getCurrency()
                + ", productName=" + result.getProductName()
                + ", payMethod=" + result.getPayMethod());
        QMLog.i("QMLiveAttributionSDK.onServerPayReported start. orderId is dryRun traceId.");

        DRY_RUN_MANAGER.dryRunPayment(result, new DryRunManager.Callback() {
            @Override
            public void onTrackPay(String media, long payAmountFen, String traceId, JSONObject otherParams) {
                QMLog.i("Payment dryRun onTrackPay media=" + media
                        + ", payAmountFen=" + payAmountFen
                        + ", traceIdSet=" + (EventValidator.trimToNull(traceId) != null));
                // The media match ignores case, so "ByteDance" and "BYTEDANCE" also match. Any
                // other media skips ByteDance.
                if ("bytedance".equalsIgnoreCase(media)) {
                    // The amount comes from the dry run's payAmountFen, not from result. For
                    // example, if result says 990 and the dry run returns 990, then 990 is mapped,
                    // and if the dry run returned a different figure, that figure would be used.
                    JSONObject byteDanceParams = EventMapper.mapPaymentForByteDance(result, payAmountFen);
                    try {
                        BYTE_DANCE_ADAPTER.reportPurchaseAfterDryRunMatched(byteDanceParams);
                        notifySuccess("onServerPayReported", "Payment reported to ByteDance adapter.");
                    } catch (RuntimeException e) {
                        QMLog.e("Payment report to ByteDance failed after dryRun matched.", e);
                        notifyError("onServerPayReported", e);
                    }
                } else {
                    QMLog.i("Payment dryRun media is not bytedance. ByteDance payment skipped.");
                }
            }

            @Override
            public void onTrackKeyActive(String media, String traceId, JSONObject otherParams) {
                QMLog.w("Payment dryRun onTrackKeyActive ignored. media=" + media + ", traceIdSet=" + (EventValidator.trimToNull(traceId) != null));
            }

            // No match is not an error. Only when isForceByteDanceOnEmpty is true is the payment
            // still sent, and then with result.getAmountFen because the dry run supplied no
            // amount.
            @Override
            public void onEmpty() {
                if (QMLiveAttributionSDK.isForceByteDanceOnEmpty()) {
                    QMLog.w("Payment dryRun onEmpty in review build. ByteDance payment will be reported for app review only.");
                    JSONObject byteDanceParams = EventMapper.mapPaymentForByteDance(result, result.getAmountFen());
                    try {
                        BYTE_DANCE_ADAPTER.reportPurchaseAfterDryRunMatched(byteDanceParams);
                        notifySuccess("onServerPayReported", "Payment reported to ByteDance adapter after review onEmpty.");
                    } catch (RuntimeException e) {
                        QMLog.e("Payment report to ByteDance failed after review onEmpty.", e);
                        notifyError("onServerPayReported", e);
                    }
                } else {
                    QMLog.i("Payment dryRun onEmpty. This is not failure; ByteDance payment skipped.");
                }
            }

            // On dry-run failure the payment is not forwarded on any path; only the error callback
            // fires.
            @Override
            public void onFailed(Throwable throwable) {
                QMLog.e("Payment dryRun onFailed. ByteDance payment must not be bypassed.", throwable);
                notifyError("onServerPayReported.onFailed", throwable);
            }
        });
    }

    /**
     * 关键行为上报接口。
     * 功能：先上报到 Gravity，再通过 dryRun 匹配关键行为事件，匹配到 bytedance 后转发到 ByteDance。
     *
     * 业务说明：在初始化成功后于关键业务行为发生后调用。
     *
     * @param eventName 关键行为事件名称
     * @param params 关键行为参数 JSON，可为空
     */
    public static void reportKeyAction(@NonNull String eventName, @Nullable JSONObject params) {
        // The event name and params are validated before Gravity is called. A null params becomes
        // the object returned by optionalParams, whose length is logged.
        ensureInitialized("reportKeyAction");
        String validEventName = EventValidator.requireEventName(eventName);
        JSONObject safeParams = EventValidator.optionalParams(params);
        QMLog.i("qm_key_action_track_start eventName=" + validEventName + ", paramCount=" + safeParams.length());
        QMLog.i("QMLiveAttributionSDK.reportKeyAction start. Key action must use dryRun: " + validEventName);
        // Gravity tracking happens first. Its returned traceId is the key used by the dry run, and
        // it may be null, so only whether it is set is logged.
        String traceId = GRAVITY_ADAPTER.trackKeyAction(validEventName, safeParams);
        QMLog.i("qm_key_action_track_success eventName=" + validEventName + ", traceIdSet=" + (EventValidator.trimToNull(traceId) != null));

        // Only onTrackKeyActive with media "bytedance" forwards to ByteDance. A pay match is
        // logged and ignored for key actions.
        DRY_RUN_MANAGER.dryRunKeyAction(traceId, validEventName, safeParams, new DryRunManager.Callback() {
            @Override
            public void onTrackPay(String media, long payAmountFen, String callbackTraceId, JSONObject otherParams) {
                QMLog.w("Key action dryRun onTrackPay ignored. media=" + media
                        + ", payAmountFen=" + payAmountFen
                        + ", traceIdSet=" + (EventValidator.trimToNull(callbackTraceId) != null));
            }

            @Override
            public void onTrackKeyActive(String media, String callbackTraceId, JSONObject otherParams) {
                QMLog.i("Key action dryRun onTrackKeyActive media=" + media
                        + ", traceIdSet=" + (EventValidator.trimToNull(callbackTraceId) != null));
                if ("bytedance".equalsIgnoreCase(media)) {
                    try {
                        // ByteDance receives the otherParams and traceId from the dry-run
                        // callback, not the caller's safeParams.
                        BYTE_DANCE_ADAPTER.reportGameAddiction(validEventName, otherParams, callbackTraceId);
                        notifySuccess("reportKeyAction", "Key action reported to ByteDance adapter.");
                    } catch (RuntimeException e) {
                        QMLog.e("Key action report to ByteDance failed after dryRun matched.", e);
                        notifyError("reportKeyAction", e);
                    }
                } else {
                    QMLog.i("Key action dryRun media is not bytedance. ByteDance key action skipped.");
                }
            }

            // An empty result skips ByteDance with no review-build fallback, unlike the payment
            // path.
            @Override
            public void onEmpty() {
                QMLog.i("Key action dryRun onEmpty. This is not failure; ByteDance key action skipped.");
            }

            @Override
            public void onFailed(Throwable throwable) {
                QMLog.e("Key action dryRun onFailed. ByteDance key action must not be bypassed.", throwable);
                notifyError("reportKeyAction.onFailed", throwable);
            }
        });
    }

    /**
     * 自定义事件上报接口。
     * 功能：将自定义事件原样上报到 Gravity，不进行 ByteDance 映射。
     *
     * 业务说明：用于业务自定义行为埋点，不走 dryRun；在初始化成功后上报自定义业务事件。
     *
     * @param eventName 自定义事件名称
     * @param params 自定义事件参数 JSON，可为空
     */
    public static void reportEvent(@NonNull String eventName, @Nullable JSONObject params) {
        // Sent only to Gravity with no dry run. Errors from GRAVITY_ADAPTER propagate to the
        // caller, and no error callback is sent from here.
        ensureInitialized("reportEvent");
        String validEventName = EventValidator.requireEventName(eventName);
        JSONObject safeParams = EventValidator.optionalParams(params);
        QMLog.i("qm_custom_event_start eventName=" + validEventName + ", paramCount=" + safeParams.length());
        QMLog.i("QMLiveAttributionSDK.reportEvent start. Custom event reports only to Gravity by default: " + validEventName);
        GRAVITY_ADAPTER.reportEvent(validEventName, safeParams);
        notifySuccess("reportEvent", "Custom event reported to Gravity adapter.");
    }

    /**
     * 广告展示回传接口。
     * 功能：把广告展示事件回传给 Gravity，不走 dryRun。
     *
     * 业务说明：该接口不是支付一致性补报接口，也不会触发 ByteDance 支付链路；结果通过 callback 通知。
     *
     * @param event 广告展示事件数据
     */
    public static void reportAdShow(@Nullable AdShowEvent event) {
        // The boolean from reportAdShowInternal is dropped; the outcome reaches the host only
        // through the callback.
        reportAdShowInternal(event, "reportAdShow");
    }

    /**
     * 手动执行隐私同意后的 ToBid SDK 初始化。
     * 功能：使用当前 SDK config 在隐私同意后初始化 ToBid。
     *
     * 业务说明：必须在用户同意隐私后调用；失败时通过 callback 通知并返回 false。
     *
     * @param context Activity/Application Context
     * @return ToBid 适配器的初始化提交结果；失败时为 false
     */
    public static boolean initTobidAfterPrivacy(@NonNull Context context) {
        // The stored config is used. If no config has been stored yet, the overload's
        // requireNonNull fails inside its try, so the result is false, and notifyError with a null
        // config sends no callback.
        return initTobidAfterPrivacy(context, config);
    }

    /**
     * 手动执行隐私同意后的 ToBid SDK 初始化。
     * 功能：使用传入的 config 在隐私同意后初始化 ToBid。
     *
     * 业务说明：必须在用户同意隐私后调用；context 或 config 为空、配置非法或未同意隐私时通过 callback 通知并返回 false。
     *
     * @param context Activity/Application Context
     * @param targetConfig SDK 配置
     * @return ToBid 适配器的初始化提交结果；失败时为 false
     */
    public static boolean initTobidAfterPrivacy(@NonNull Context context, @NonNull QMLiveAttributionConfig targetConfig) {
        // Catches Throwable, so this never throws. Validation, privacy and adapter errors all
        // become false plus a callback on the given config. The adapter is reconfigured with
        // targetConfig before init is attempted.
        try {
            EventValidator.requireNonNull(context, "context");
            EventValidator.requireNonNull(targetConfig, "config");
            QMLog.setEnabled(targetConfig.isEnableLog());
            QMLog.setDebug(targetConfig.isDebug());
            targetConfig.validate();
            PrivacyGate.requirePrivacyAgreed(targetConfig);
            TOBID_ADAPTER.configure(targetConfig);
            QMLog.i("qm_tobid_manual_init_after_privacy_start enabled=" + targetConfig.isTobidEnabled());
            return TOBID_ADAPTER.initAfterPrivacy(context);
        } catch (Throwable throwable) {
            QMLog.e("qm_tobid_manual_init_after_privacy_failed reason=" + sanitizeReason(targetConfig, throwable), throwable);
            notifyError(targetConfig, "initTobidAfterPrivacy", throwable);
            return false;
        }
    }

    /**
     * 加载 ToBid 激励视频广告。
     * 功能：按后台广告位 ID 加载 ToBid 激励视频广告；加载成功后可通过 {@link #showTobidRewardVideo(Activity, String)} 展示。
     *
     * 业务说明：需在 init_success 且 ToBid 初始化成功后调用，不涉及 dryRun。
     *
     * @param activity 宿主 Activity
     * @param placementId ToBid 后台广告位 ID
     * @return true 表示已提交广告加载任务；失败时为 false
     */
    public static boolean loadTobidRewardVideo(@NonNull Activity activity, @NonNull String placementId) {
        // Delegates to the four-argument form with null userId and options.
        return loadTobidRewardVideo(activity, placementId, null, null);
    }

    /**
     * 加载 ToBid 激励视频广告并指定业务 userId。
     * 功能：按后台广告位 ID 加载 ToBid 激励视频广告，userId 使用当前传入参数。
     *
     * 业务说明：需在 init_success 且 ToBid 初始化成功后调用，不涉及 dryRun。
     *
     * @param activity 宿主 Activity
     * @param placementId ToBid 后台广告位 ID
     * @param userId 可选业务用户 ID
     * @return true 表示已提交广告加载任务；失败时为 false
     */
    public static boolean loadTobidRewardVideo(
            @NonNull Activity activity,
            @NonNull String placementId,
            @Nullable String userId
    ) {
        // Delegates with null options.
        return loadTobidRewardVideo(activity, placementId, userId, null);
    }

    /**
     * 加载 ToBid 激励视频广告并传入扩展选项。
     * 功能：按后台广告位 ID 加载 ToBid 激励视频广告，并把 options 传给 ToBid 适配器。
     *
     * 业务说明：需在 init_success 且 ToBid 初始化成功后调用，不涉及 dryRun。
     *
     * @param activity 宿主 Activity
     * @param placementId ToBid 后台广告位 ID
     * @param userId 可选业务用户 ID
     * @param options 可选扩展选项
     * @return true 表示已提交广告加载任务；失败时为 false
     */
    public static boolean loadTobidRewardVideo(
            @NonNull Activity activity,
            @NonNull String placementId,
            @Nullable String userId,
            @Nullable Map<String, String> options
    ) {
        // Any rejection becomes false. The "load" trace is recorded with the error message. The
        // callback is skipped when ensureInitialized already sent one, which is marked by
        // NotifiedStateException.
        try {
            EventValidator.requireNonNull(activity, "activity");
            EventValidator.requireNotBlank(placementId, "placementId");
            requireTobidAdApiReady("loadTobidRewardVideo");
            return TOBID_ADAPTER.loadRewardVideo(activity, placementId, userId, options);
        } catch (Throwable throwable) {
            QMLog.e("qm_tobid_reward_load_rejected reason=" + sanitizeReason(config, throwable), throwable);
            traceAdResult("load", false, placementId, userId, null, throwable.getMessage());
            notifyErrorUnlessAlreadyNotified("loadTobidRewardVideo", throwable);
            return false;
        }
    }

    /**
     * 展示已加载完成的 ToBid 激励视频广告。
     * 功能：展示指定后台广告位 ID 的 ToBid 激励视频广告。
     *
     * 业务说明：需在 init_success、ToBid 初始化成功且广告加载成功后调用。
     *
     * @param activity 宿主 Activity
     * @param placementId ToBid 后台广告位 ID
     * @return true 表示已提交展示任务；失败时为 false
     */
    public static boolean showTobidRewardVideo(@NonNull Activity activity, @NonNull String placementId) {
        // Same pattern as loading. The trace carries no userId here, so traceAdResult substitutes
        // the config's ToBid user id.
        try {
            EventValidator.requireNonNull(activity, "activity");
            EventValidator.requireNotBlank(placementId, "placementId");
            requireTobidAdApiReady("showTobidRewardVideo");
            return TOBID_ADAPTER.showRewardVideo(activity, placementId);
        } catch (Throwable throwable) {
            QMLog.e("qm_tobid_reward_show_rejected reason=" + sanitizeReason(config, throwable), throwable);
            traceAdResult("show", false, placementId, null, null, throwable.getMessage());
            notifyErrorUnlessAlreadyNotified("showTobidRewardVideo", throwable);
            return false;
        }
    }

    /**
     * 销毁指定 ToBid 激励视频广告位的缓存实例。
     * 功能：销毁 SDK 内部缓存的广告对象；清理该广告位后需要重新 load 才能再次 show。
     *
     * @param placementId ToBid 后台广告位 ID
     * @return ToBid 适配器的销毁结果；失败时为 false
     */
    public static boolean destroyTobidRewardVideo(@NonNull String placementId) {
        // Destroy is not gated on init or privacy; only a blank placement id is rejected before
        // the adapter is called.
        try {
            EventValidator.requireNotBlank(placementId, "placementId");
            boolean destroyed = TOBID_ADAPTER.destroyRewardVideo(placementId);
            QMLog.i("qm_tobid_reward_destroy_result placementId=" + placementId + ", destroyed=" + destroyed);
            return destroyed;
        } catch (Throwable throwable) {
            QMLog.e("qm_tobid_reward_destroy_rejected reason=" + sanitizeReason(config, throwable), throwable);
            notifyError("destroyTobidRewardVideo", throwable);
            return false;
        }
    }

    /**
     * @param event 广告展示事件数据
     * @param action 当前接口动作名
     * @return 事件是否已成功发送到 Gravity
     */
    private static boolean reportAdShowInternal(@Nullable AdShowEvent event, @NonNull String action) {
        // errorMsg starts as the action name and is replaced by the validation text, the Gravity
        // failure text or the exception message. Whatever it holds last is what the finally block
        // records.
        boolean success = false;
        String errorMsg = action;
        QMLog.i("qm_ad_show_start source=" + action + " " + formatAdShowEvent(event));
        try {
            // A not-ready rejection throws NotifiedStateException, which the catch below
            // recognises so the same error is not sent to the callback twice.
            ensureInitialized(action);
            AdShowEvent validEvent = EventValidator.requireNonNull(event, "event");
            String validationError = validEvent.validate();
            if (validationError != null) {
                errorMsg = validationError;
                IllegalArgumentException error = new IllegalArgumentException(validationError);
                QMLog.e("qm_ad_show_failed " + formatAdShowEvent(validEvent) + ", errorMsg=" + validationError);
                notifyError(action, error);
                return false;
            }
            // A false return from Gravity counts as failure, with its own error callback, and the
            // method returns false without throwing.
            boolean reported = GRAVITY_ADAPTER.reportAdShow(validEvent);
            if (!reported) {
                errorMsg = "Gravity trackAdShowEvent failed";
                notifyError(action, new IllegalStateException("Gravity trackAdShowEvent failed. Check qm_ad_show_failed log."));
                return false;
            }
            success = true;
            QMLog.i("qm_ad_show_success " + formatAdShowEvent(validEvent));
            notifySuccess(action, "Ad show event reported to Gravity adapter.");
        } catch (Throwable e) {
            errorMsg = e.getMessage();
            QMLog.e("qm_ad_show_failed " + formatAdShowEvent(event) + ", errorMsg=" + e.getMessage(), e);
            notifyErrorUnlessAlreadyNotified(action, e);
            return false;
        } finally {
            // Only the public reportAdShow path writes the "gravity_show" trace. The finally block
            // also runs on the early returns, so failures are traced too.
            if ("reportAdShow".equals(action)) {
                traceAdResult("gravity_show", success, null, null, event, errorMsg);
            }
        }
        return true;
    }

    private static void traceAdResult(
            String stage,
            boolean success,
            String placementId,
            String userId,
            AdShowEvent event,
            String errorMsg
    ) {
        // Trace failures are logged and swallowed, so the ad APIs return their result whatever
        // happens to the trace logger.
        try {
            QMLiveAttributionConfig current = config;
            // The ToBid flag is false when no config is stored. A null userId falls back to the
            // config's ToBid user id, for example null plus a configured "u1" records "u1".
            PaymentTraceLogger.recordAd(
                    current != null && current.isTobidEnabled(),
                    stage,
                    success,
                    placementId,
                    userId == null && current != null ? current.getTobidUserId() : userId,
                    event,
                    null,
                    errorMsg
            );
        } catch (Throwable throwable) {
            QMLog.w("qm_tls_ad_trace_failed reason=" + throwable.getClass().getSimpleName());
        }
    }

    /**
     * 设置公共参数。
     * 功能：保存公共参数，并同步到 Gravity。
     *
     * 业务说明：在初始化成功后调用。
     *
     * @param params 公共参数 JSON
     */
    public static void setCommonProperties(@NonNull JSONObject params) {
        // The manager is updated first. GRAVITY_ADAPTER then receives everything the manager holds
        // after the update, not just the params passed in.
        ensureInitialized("setCommonProperties");
        EventValidator.requireNonNull(params, "params");
        QMLog.i("QMLiveAttributionSDK.setCommonProperties start.");
        COMMON_PROPERTIES_MANAGER.setCommonProperties(params);
        GRAVITY_ADAPTER.setCommonProperties(COMMON_PROPERTIES_MANAGER.getCommonProperties());
        notifySuccess("setCommonProperties", "Common properties set.");
    }

    /**
     * 设置用户属性。
     * 功能：保存用户属性，并同步设置到 Gravity。
     *
     * 业务说明：在初始化成功后调用。
     *
     * @param params 用户属性 JSON
     */
    public static void setUserProperties(@NonNull JSONObject params) {
        // Same order as common properties: the manager's full user property set is pushed to
        // Gravity after the update.
        ensureInitialized("setUserProperties");
        EventValidator.requireNonNull(params, "params");
        QMLog.i("QMLiveAttributionSDK.setUserProperties start.");
        USER_PROPERTIES_MANAGER.setUserProperties(params);
        GRAVITY_ADAPTER.setUserProperties(USER_PROPERTIES_MANAGER.getUserProperties());
        notifySuccess("setUserProperties", "User properties set.");
    }

    /**
     * 用户同意隐私后初始化 JPush。
     * 功能：按当前 config 配置并初始化极光推送。
     *
     * 业务说明：必须在用户同意隐私后调用，且需先调用 init 或 showQuickGamePrivacy 设置 config；未满足时通过 callback 通知错误并抛出异常。
     *
     * @param context Activity/Application Context
     */
    public static void initPushAfterPrivacy(@NonNull Context context) {
        // Uses the stored config. With no config, or without privacy agreement, it notifies and
        // throws IllegalStateException or the privacy gate's exception.
        initPushAfterPrivacyInternal(context, config, "initPushAfterPrivacy");
    }

    /**
     * 获取极光推送 RegistrationID。
     * 功能：需在用户同意隐私后调用。
     *
     * @return RegistrationID
     */
    public static String getPushRegistrationId(Context context) {
        // Each push wrapper below runs the same gate first. It throws when no config is stored or
        // privacy has not been agreed, and it sends the error callback before throwing.
        requirePushPrivacyAgreed("getPushRegistrationId", config);
        return JPUSH_ADAPTER.getRegistrationId(context);
    }

    /**
     * 设置极光推送别名。
     * 功能：需在用户同意隐私后调用。
     *
     * @param alias alias 名称
     */
    public static void setPushAlias(@Nullable Context context, @Nullable String alias) {
        requirePushPrivacyAgreed("setPushAlias", config);
        JPUSH_ADAPTER.setAlias(context, alias);
    }

    /**
     * 删除极光推送别名。
     * 功能：需在用户同意隐私后调用。
     */
    public static void deletePushAlias(@Nullable Context context) {
        requirePushPrivacyAgreed("deletePushAlias", config);
        JPUSH_ADAPTER.deleteAlias(context);
    }

    /**
     * 设置极光推送标签。
     * 功能：需在用户同意隐私后调用。
     *
     * @param tags 标签
     */
    public static void setPushTags(@Nullable Context context, @Nullable Set<String> tags) {
        requirePushPrivacyAgreed("setPushTags", config);
        JPUSH_ADAPTER.setTags(context, tags);
    }

    /**
     * 添加极光推送标签。
     * 功能：需在用户同意隐私后调用。
     *
     * @param tags 标签
     */
    public static void addPushTags(@Nullable Context context, @Nullable Set<String> tags) {
        requirePushPrivacyAgreed("addPushTags", config);
        JPUSH_ADAPTER.addTags(context, tags);
    }

    /**
     * 删除指定的极光推送标签。
     * 功能：需在用户同意隐私后调用。
     *
     * @param tags 标签
     */
    public static void deletePushTags(@Nullable Context context, @Nullable Set<String> tags) {
        requirePushPrivacyAgreed("deletePushTags", config);
        JPUSH_ADAPTER.deleteTags(context, tags);
    }

    /**
     * 清除所有的极光推送标签。
     * 功能：需在用户同意隐私后调用。
     */
    public static void  cleanPushTags(@Nullable Context context) {
        requirePushPrivacyAgreed("cleanPushTags", config);
        JPUSH_ADAPTER.cleanTags(context);
    }

    /**
     * 停止推送服务。
     * 功能：需在用户同意隐私后调用；可通过 {@link #resumePush(Context)} 恢复。
     */
    public static void stopPush(@Nullable Context context) {
        requirePushPrivacyAgreed("stopPush", config);
        JPUSH_ADAPTER.stopPush(context);
    }

    /**
     * 恢复推送服务。
     * 功能：需在用户同意隐私后调用；用于恢复 {@link #stopPush(Context)} 停止的服务。
     */
    public static void resumePush(@Nullable Context context) {
        requirePushPrivacyAgreed("resumePush", config);
        JPUSH_ADAPTER.resumePush(context);
    }

    /**
     * 查询推送服务是否被停止。
     * 功能：需在用户同意隐私后调用。
     *
     * @return true 表示推送服务已停止
     */
    public static boolean isPushStopped(@Nullable Context context) {
        requirePushPrivacyAgreed("isPushStopped", config);
        return JPUSH_ADAPTER.isPushStopped(context);
    }

    /**
     * 请求系统通知权限。
     * 功能：需在用户同意隐私后调用。
     *
     * @return JPush 适配器返回的请求结果
     */
    public static boolean requestPushNotificationPermission(@Nullable Activity activity) {
        requirePushPrivacyAgreed("requestPushNotificationPermission", config);
        return JPUSH_ADAPTER.requestNotificationPermission(activity);
    }

    /**
     * 注册推送回调。
     */
    public static void setPushCallback(@Nullable QMPushCallback callback) {
        // Callback registration is not gated, so it can be set before privacy or init.
        JPUSH_ADAPTER.setCallback(callback);
    }

    /**
     * QuickGame MSA 初始化。
     * 功能：完成 QuickGame MSA 初始化，并继续 QuickGame 自动初始化流程（若启用）。
     *
     * 业务说明：QuickGame MSA/init 默认自动执行；setAutoInitQuickGame(false) 时，需在 init_submitted 后调用本方法。
     *
     * @param application 应用级 Context
     */
    public static void initQuickGameMsa(@NonNull Application application) {
        // This requires privacy and the ready QuickGame config. Calling
        // continueAutoQuickGameInitialization afterwards lets auto mode go on to QuickGame init,
        // because MSA now counts as submitted and the one-shot MSA attempt is skipped.
        ensureQuickGameConfigReady("initQuickGameMsa");
        EventValidator.requireNonNull(application, "application");
        QUICK_GAME_ADAPTER.initMsa(application);
        continueAutoQuickGameInitialization();
    }

    /**
     * QuickGame 初始化。
     * 功能：完成 QuickGame 初始化。
     *
     * 业务说明：需在 init_submitted 后调用，只有初始化后才能继续调用 login、支付等接口。
     *
     * @param activity 用于承载 QuickGame 初始化流程的 Activity
     */
    public static void initQuickGame(@NonNull Activity activity) {
        // Manual QuickGame init. It is gated like MSA, but it does not touch the automatic flags.
        ensureQuickGameConfigReady("initQuickGame");
        EventValidator.requireNonNull(activity, "activity");
        QUICK_GAME_ADAPTER.init(activity);
    }

    /**
     * QuickGame 登出回调
     * <p>
     * 功能说明：注册 QuickGame 登出回调
     * 业务说明：需在用户同意隐私后调用
     *
     * @param logoutCallback 登出回调
     */
    public static void setQuickGameLogoutCallback (@Nullable QMQuickGameLogoutCallback logoutCallback) {
        // Only the privacy gate for the stored config is checked, not QuickGame readiness.
        PrivacyGate.requirePrivacyAgreed(config);
        QUICK_GAME_ADAPTER.setLogoutCallback(logoutCallback);
    }

    /**
     * QuickGame 登录
     *
     * @param activity 用于 QuickGame 登录调用的 Activity
     */
    public static void quickGameLogin(@NonNull Activity activity) {
        // This and the QuickGame calls below forward straight to QUICK_GAME_ADAPTER, and no
        // privacy or readiness check is made in this class.
        QUICK_GAME_ADAPTER.login(activity);
    }

    /**
     * QuickGame 登录
     *
     * @param activity 用于 QuickGame 登录调用的 Activity
     * @param loginCallback QuickGame 登录回调
     */
    public static void quickGameLogin(@NonNull Activity activity, @Nullable QMQuickGameLoginCallback loginCallback) {
        QUICK_GAME_ADAPTER.login(activity, loginCallback);
    }

    /**
     * QuickGame 静默登录
     *
     * @param activity 用于 QuickGame 静默登录调用的 Activity
     */
    public static void quickGameSilentLogin(@NonNull Activity activity) {
        QUICK_GAME_ADAPTER.silentLogin(activity);
    }

    /**
     * QuickGame 静默登录
     *
     * @param activity 用于 QuickGame 静默登录调用的 Activity
     * @param loginCallback QuickGame 静默登录回调
     */
    public static void quickGameSilentLogin(@NonNull Activity activity, @Nullable QMQuickGameLoginCallback loginCallback) {
        QUICK_GAME_ADAPTER.silentLogin(activity, loginCallback);
    }

    /**
     * QuickGame 角色信息上报
     *
     * @param activity 用于 QuickGame 角色信息上报调用的 Activity
     * @param roleInfo QuickGame 角色信息
     */
    public static void quickGameSubmitRole(@NonNull Activity activity, @NonNull QMQuickGameRoleInfo roleInfo) {
        QUICK_GAME_ADAPTER.submitRole(activity, roleInfo);
    }

    /**
     * QuickGame 支付
     *
     * @param activity 用于 QuickGame 支付调用的 Activity
     * @param orderInfo QuickGame 订单信息
     * @param roleInfo QuickGame 角色信息
     */
    public static void quickGamePay(@NonNull Activity activity, @NonNull QMQuickGameOrderInfo orderInfo, @NonNull QMQuickGameRoleInfo roleInfo) {
        // The adapter takes roleInfo before orderInfo, the reverse of this method's parameter
        // order.
        QUICK_GAME_ADAPTER.pay(activity, roleInfo, orderInfo);
    }

    /**
     * QuickGame 广告支付统计上报（已废弃）
     *
     * @param uid QuickGame 用户ID
     * @param userName QuickGame 用户名
     * @param roleId 角色ID
     * @param orderId 订单ID
     * @param productId 商品ID
     * @param productName 商品名称
     * @param totalPriceYuan 支付金额（元）
     * @param currency 币种
     */
    @Deprecated
    public static void quickGameAdPayStatistics(
            @NonNull String uid,
            @NonNull String userName,
            @NonNull String roleId,
            @NonNull String orderId,
            @NonNull String productId,
            @NonNull String productName,
            float totalPriceYuan,
            @NonNull String currency
    ) {
        // A warning is logged on every call, then the arguments are forwarded unchanged. The
        // amount is in yuan, as a float.
        QMLog.w("qm_quickgame_ad_pay_statistics_deprecated action=quickGameAdPayStatistics");
        QUICK_GAME_ADAPTER.adPayStatistics(
                uid,
                userName,
                roleId,
                orderId,
                productId,
                productName,
                totalPriceYuan,
                currency
        );
    }

    /**
     * QuickGame 用户登出
     *
     * @param activity 用于 QuickGame 登出调用的 Activity
     */
    public static void quickGameLogout(@NonNull Activity activity) {
        QUICK_GAME_ADAPTER.logout(activity);
    }

    /**
     * QuickGame 退出
     *
     * @param activity 用于 QuickGame 退出调用的 Activity
     */
    public static void quickGameExit(@NonNull Activity activity) {
        QUICK_GAME_ADAPTER.exit(activity);
    }

    /**
     * QuickGame 显示悬浮窗
     *
     * @param left true 表示悬浮窗显示在左侧
     */
    public static void quickGameShowFloat(boolean left) {
        QUICK_GAME_ADAPTER.showFloat(left);
    }

    /**
     * QuickGame 隐藏悬浮窗
     */
    public static void quickGameHideFloat() {
        QUICK_GAME_ADAPTER.hideFloat();
    }

    /**
     * QuickGame 生命周期接入：在 Activity 的 onPause 中调用。
     */
    public static void onQuickGamePause() {
        QUICK_GAME_ADAPTER.onPause();
    }

    /**
     * QuickGame 生命周期接入：在 Activity 的 onResume 中调用。
     * <p>
     * 会记录当前 Activity，并继续 QuickGame 自动初始化流程（若启用）。
     */
    public static void onQuickGameResume(@Nullable Activity activity) {
        // A non-null activity replaces the remembered one, while the application is kept because
        // null is passed. Automatic QuickGame init that was waiting for a live activity is then
        // retried before the adapter's resume hook runs.
        if (activity != null) {
            rememberQuickGameActivity(null, activity);
        }
        continueAutoQuickGameInitialization();
        QUICK_GAME_ADAPTER.onResume(activity);
    }

    /**
     * A null application keeps the earlier value. A null activity replaces the reference with an
     * empty one, which makes automatic init wait.
     */
    private static void rememberQuickGameActivity(@Nullable Application application, @Nullable Activity activity) {
        if (application != null) {
            quickGameApplication = application;
        }
        quickGameActivity = new WeakReference<Activity>(activity);
    }

    /**
     * Advances automatic QuickGame init one step at a time: MSA once, then QuickGame init with a
     * live activity. It returns quietly whenever a step is pending, so it can be called repeatedly
     * from init, initQuickGameMsa, onQuickGameResume and the completion runnable.
     */
    private static void continueAutoQuickGameInitialization() {
        final QMLiveAttributionConfig currentConfig = config;
        // This does nothing unless init has been submitted, the QuickGame config is ready, a
        // config is stored and auto-init is on. With setAutoInitQuickGame(false) the host drives
        // both steps.
        if (!initSubmitted || !quickGameConfigReady || currentConfig == null || !currentConfig.isAutoInitQuickGame()) {
            return;
        }
        try {
            boolean startMsa = false;
            // There are three MSA states. If MSA is already submitted, it falls through to
            // QuickGame init. If it is still initializing, or was already attempted, it returns.
            // Otherwise this caller claims the one-shot attempt.
            synchronized (AUTO_QUICK_GAME_LOCK) {
                if (QUICK_GAME_ADAPTER.isMsaSubmitted()) {
                    // MSA 已提交，直接进入 QuickGame init。
                } else if (QUICK_GAME_ADAPTER.isMsaInitializing() || autoQuickGameMsaAttempted) {
                    return;
                } else {
                    autoQuickGameMsaAttempted = true;
                    startMsa = true;
                }
            }

            // After initMsa, three cases follow: submitted continues, still initializing returns
            // so a later call can continue, and anything else throws with the adapter's recorded
            // cause. Because the attempt flag stays set, MSA is not retried automatically.
            if (startMsa) {
                QMLog.i("qm_quickgame_auto_init_start step=msa");
                QUICK_GAME_ADAPTER.initMsa(quickGameApplication);
                if (!QUICK_GAME_ADAPTER.isMsaSubmitted()) {
                    if (QUICK_GAME_ADAPTER.isMsaInitializing()) {
                        return;
                    }
                    throw new IllegalStateException(
                            "Automatic QuickGame MSA init failed. Inspect quickgame_msa_init_failed and qkcheck native packaging.",
                            QUICK_GAME_ADAPTER.getMsaInitFailure());
                }
            }

            // The weak reference may already be empty. A missing, finishing or destroyed activity
            // leaves autoQuickGameInitSubmitted false, so a later onQuickGameResume can submit
            // init.
            Activity activity = quickGameActivity == null ? null : quickGameActivity.get();
            synchronized (AUTO_QUICK_GAME_LOCK) {
                if (autoQuickGameInitSubmitted) {
                    return;
                }
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    QMLog.i("qm_quickgame_auto_init_wait_activity step=quickgame_init");
                    return;
                }
                // The flag is claimed under the lock, so only one caller submits QuickGame init at
                // a time.
                autoQuickGameInitSubmitted = true;
            }

            QMLog.i("qm_quickgame_auto_init_start step=quickgame_init");
            // When the adapter runs this runnable, the flag is cleared and the method is
            // re-entered, so QuickGame init can be submitted again with the activity current at
            // that time.
            QUICK_GAME_ADAPTER.init(activity, new Runnable() {
                @Override
                public void run() {
                    synchronized (AUTO_QUICK_GAME_LOCK) {
                        autoQuickGameInitSubmitted = false;
                    }
                    continueAutoQuickGameInitialization();
                }
            });
        } catch (RuntimeException | LinkageError error) {
            // LinkageError is caught too, so a missing class or native library is reported as
            // "quickgame_init_failed" and traced instead of crashing. Attribution flags are left
            // unchanged.
            IllegalStateException wrapped = new IllegalStateException(
                    "Automatic QuickGame initialization failed; attribution initialization is independent.", error);
            QMLog.e("qm_quickgame_auto_init_failed", wrapped);
            PaymentTraceLogger.recordQuickGameInitFailure(wrapped);
            notifyError(currentConfig, "quickgame_init_failed", wrapped);
        }
    }
    /**
     * QuickGame 用户ID
     *
     * @return QuickGame 用户ID
     */
    @Nullable
    public static String getQuickGameUid() {
        // These getters forward to QUICK_GAME_ADAPTER without gating. Their values depend on what
        // the adapter holds after login.
        return QUICK_GAME_ADAPTER.getUid();
    }

    /**
     * QuickGame 用户名
     *
     * @return QuickGame 用户名
     */
    @Nullable
    public static String getQuickGameUserName() {
        return QUICK_GAME_ADAPTER.getUserName();
    }

    /**
     * QuickGame 登录 token
     *
     * @return QuickGame 登录 token
     */
    @Nullable
    public static String getQuickGameLoginToken() {
        return QUICK_GAME_ADAPTER.getLoginToken();
    }

    /**
     * QuickGame 登录 loginType
     *
     * @return QuickGame 登录 loginType
     */
    @Nullable
    public static String getQuickGameLoginType() {
        return QUICK_GAME_ADAPTER.getLoginType();
    }

    /**
     * QuickGame 登录相关拓展信息
     *
     * @return QuickGame 登录相关拓展信息
     */
    @Nullable
    public static QMQuickGameExtInfo getQuickGameExtInfo() {
        return QUICK_GAME_ADAPTER.getExtInfo();
    }

    /**
     * QuickGame OauthId
     *
     * @return QuickGame OauthId
     */
    @Nullable
    public static String getQuickGameOauthId() {
        return QUICK_GAME_ADAPTER.getOauthId();
    }

    /**
     * QuickGame OauthType
     *
     * @return QuickGame OauthType
     */
    public static int getQuickGameOauthType() {
        return QUICK_GAME_ADAPTER.getOauthType();
    }

    /**
     * QuickGame ChannelCode
     *
     * @return QuickGame ChannelCode
     */
    @Nullable
    public static String getQuickGameChannelCode() {
        return QUICK_GAME_ADAPTER.getChannelCode();
    }

    /**
     * QuickGame 用户年龄
     *
     * @return QuickGame 年龄
     */
    public static int getQuickGameAge() {
        return QUICK_GAME_ADAPTER.getAge();
    }

    /**
     * QuickGame 实名认证标记
     *
     * @return QuickGame 实名认证标记
     */
    public static boolean getQuickGameRealName() {
        return QUICK_GAME_ADAPTER.getRealName();
    }

    /**
     * QuickGame 用户信息
     *
     * @return QuickGame UserInfo
     */
    @Nullable
    public static QMQuickGameUserInfo getQuickGameUserInfo() {
        return QUICK_GAME_ADAPTER.getUserInfo();
    }

    /**
     * Never throws. If init is ready, the call is reported as ignored. If init failed, it is
     * reported as rejected with the stored reason. If init is still pending, it is reported as
     * ignored with a reminder to wait for init_success.
     */
    private static synchronized void handleDuplicateInit(@NonNull QMLiveAttributionConfig targetConfig) {
        if (initialized) {
            QMLog.i("qm_sdk_init_duplicate_ignored state=ready");
            notifySuccess(targetConfig, "init_duplicate_ignored", "QMLiveAttributionSDK is already initialized. Duplicate init ignored.");
            return;
        }
        if (initFailed) {
            IllegalStateException error = new IllegalStateException(
                    "QMLiveAttributionSDK initialization already failed: "
                            + firstNonBlank(initFailureReason, "unknown")
                            + ". Current process does not support automatic retry. Fix configuration and restart the process, then use showQuickGamePrivacyThenInit(...) or showQuickGamePrivacy(...) -> quickgame_privacy_success -> init(...)."
            );
            QMLog.e("qm_sdk_init_duplicate_rejected state=failed reason=" + sanitizeReason(targetConfig, error), error);
            notifyError(targetConfig, "init_duplicate_rejected", error);
            return;
        }
        QMLog.i("qm_sdk_init_duplicate_ignored state=pending");
        notifySuccess(targetConfig, "init_duplicate_ignored", "QMLiveAttributionSDK init has already been submitted. Wait for init_success before reporting events.");
    }

    /**
     * Acceptance is recorded under the lock first. Work that may be slow or may re-enter init
     * happens after the lock is released.
     */
    private static void handleQuickGamePrivacyAccepted(
            @NonNull Application application,
            @NonNull Activity activity,
            @NonNull QMLiveAttributionConfig targetConfig,
            boolean autoInitAfterAccept
    ) {
        // Clearing the in-progress flag before init is called is required, because init rejects
        // while the flag is set. The accepted signature is stored so that a later init can be
        // checked against this config.
        synchronized (QMLiveAttributionSDK.class) {
            quickGamePrivacyThenInitInProgress = false;
            quickGamePrivacyAcceptedBeforeInit = true;
            acceptedPrivacyConfigSignature = privacyConfigSignature(targetConfig);
            PrivacyGate.setPrivacyAgreed(true);
            if (initSubmitted) {
                handleDuplicateInit(targetConfig);
                return;
            }
            if (initFailed) {
                notifyInitRetryRejected(targetConfig, "init_duplicate_rejected");
                return;
            }
        }

        // Privacy-only mode starts ToBid here. Then-init mode leaves ToBid to init, which starts
        // it after its own privacy gate.
        PaymentTraceLogger.init(application);
        autoInitPushAfterPrivacy(application, targetConfig, "quickgame_privacy_success");
        if (!autoInitAfterAccept) {
            autoInitTobidAfterPrivacy(application, targetConfig, "quickgame_privacy_success");
            QMLog.i("qm_quickgame_privacy_only_accepted privacyAgreed=true, willSubmitAggregateInit=false");
            return;
        }
        QMLog.i("qm_quickgame_privacy_then_init_accepted privacyAgreed=true, willSubmitAggregateInit=true");
        // init has already sent its own callbacks, so its exception is only logged here and the
        // dialog callback returns normally.
        try {
            init(application, activity, targetConfig);
        } catch (RuntimeException error) {
            QMLog.e("qm_quickgame_privacy_then_init_init_failed reason=" + sanitizeReason(targetConfig, error), error);
        }
    }

    /**
     * Acceptance state is cleared and the privacy flag stays false, as set when the dialog
     * started. Only a log line is written; no callback is sent from here.
     */
    private static synchronized void handleQuickGamePrivacyRejected(@Nullable Throwable throwable, boolean autoInitAfterAccept) {
        quickGamePrivacyThenInitInProgress = false;
        quickGamePrivacyAcceptedBeforeInit = false;
        acceptedPrivacyConfigSignature = null;
        QMLog.w("qm_quickgame_privacy_rejected mode=" + (autoInitAfterAccept ? "then_init" : "privacy_only") + ", reason=" + sanitizeReason(config, throwable));
    }

    /**
     * Uses the same message as handleDuplicateInit's failed branch, but reports it under the
     * caller's scene.
     */
    private static void notifyInitRetryRejected(@NonNull QMLiveAttributionConfig targetConfig, @NonNull String scene) {
        IllegalStateException error = new IllegalStateException(
                "QMLiveAttributionSDK initialization already failed: "
                        + firstNonBlank(initFailureReason, "unknown")
                        + ". Current process does not support automatic retry. Fix configuration and restart the process, then use showQuickGamePrivacyThenInit(...) or showQuickGamePrivacy(...) -> quickgame_privacy_success -> init(...)."
        );
        QMLog.e("qm_sdk_init_duplicate_rejected state=failed reason=" + sanitizeReason(targetConfig, error), error);
        notifyError(targetConfig, scene, error);
    }

    /**
     * The check applies only after a privacy-only acceptance and before init has been submitted.
     * The signature is read under the lock and compared outside it.
     */
    private static void ensureAcceptedPrivacyConfigMatches(@NonNull QMLiveAttributionConfig targetConfig) {
        String acceptedSignature;
        synchronized (QMLiveAttributionSDK.class) {
            if (!quickGamePrivacyAcceptedBeforeInit || initSubmitted) {
                return;
            }
            acceptedSignature = acceptedPrivacyConfigSignature;
        }
        // A missing signature passes here, while acceptedPrivacyConfigMatches treats a missing one
        // as a mismatch.
        if (acceptedSignature == null || acceptedSignature.equals(privacyConfigSignature(targetConfig))) {
            return;
        }
        InitRejectedException error = new InitRejectedException("QuickGame privacy was accepted with a different config. Call init(...) with the same config used by showQuickGamePrivacy(...).");
        QMLog.e("qm_sdk_init_rejected reason=privacy_config_mismatch", error);
        notifyError(targetConfig, "init_rejected_privacy_config_mismatch", error);
        throw error;
    }

    /**
     * Returns false when no signature is stored. The field is read once so the null check and the
     * comparison use the same value.
     */
    private static boolean acceptedPrivacyConfigMatches(@NonNull QMLiveAttributionConfig targetConfig) {
        String acceptedSignature = acceptedPrivacyConfigSignature;
        return acceptedSignature != null && acceptedSignature.equals(privacyConfigSignature(targetConfig));
    }

    /**
     * Runs only when the config asks for automatic push init. Any RuntimeException is logged and
     * swallowed, so the calling flow continues.
     */
    private static void autoInitPushAfterPrivacy(
            @NonNull Context context,
            @Nullable QMLiveAttributionConfig targetConfig,
            @NonNull String scene
    ) {
        if (targetConfig == null || !targetConfig.isJpushAutoInitAfterPrivacy()) {
            return;
        }
        QMLog.i("qm_jpush_auto_init_after_privacy scene=" + scene + ", enabled=" + targetConfig.isJpushEnabled());
        try {
            initPushAfterPrivacyInternal(context, targetConfig, "initPushAfterPrivacy");
        } catch (RuntimeException error) {
            QMLog.e("qm_jpush_auto_init_after_privacy_failed scene=" + scene + ", reason=" + sanitizeReason(targetConfig, error), error);
        }
    }

    /**
     * Runs only when ToBid is enabled. Any Throwable is logged and swallowed, which keeps ToBid
     * problems out of init and the privacy handler.
     */
    private static void autoInitTobidAfterPrivacy(
            @NonNull Context context,
            @Nullable QMLiveAttributionConfig targetConfig,
            @NonNull String scene
    ) {
        if (targetConfig == null || !targetConfig.isTobidEnabled()) {
            return;
        }
        QMLog.i("qm_tobid_auto_init_after_privacy scene=" + scene + ", enabled=true");
        try {
            TOBID_ADAPTER.configure(targetConfig);
            TOBID_ADAPTER.initAfterPrivacy(context);
        } catch (Throwable error) {
            QMLog.e("qm_tobid_auto_init_after_privacy_failed scene=" + scene + ", reason=" + sanitizeReason(targetConfig, error), error);
        }
    }

    /**
     * The order is fixed: context check, privacy gate, then configure before initAfterPrivacy, so
     * JPush starts with the given config.
     */
    private static void initPushAfterPrivacyInternal(
            @NonNull Context context,
            @Nullable QMLiveAttributionConfig targetConfig,
            @NonNull String action
    ) {
        EventValidator.requireNonNull(context, "context");
        requirePushPrivacyAgreed(action, targetConfig);
        JPUSH_ADAPTER.configure(targetConfig);
        JPUSH_ADAPTER.initAfterPrivacy(context);
    }

    /**
     * The error callback goes through the stored config, not targetConfig. When nothing is stored,
     * the exception is still thrown but no callback is sent.
     */
    private static void requirePushPrivacyAgreed(@NonNull String action, @Nullable QMLiveAttributionConfig targetConfig) {
        QMLiveAttributionConfig requestedConfig = targetConfig;
        if (requestedConfig == null) {
            IllegalStateException error = new IllegalStateException(
                    "QMLiveAttributionSDK.init or showQuickGamePrivacy must be called before " + action + "."
            );
            QMLog.e("qm_jpush_action_rejected action=" + action + ", reason=config_null", error);
            notifyError(action, error);
            throw error;
        }
        try {
            PrivacyGate.requirePrivacyAgreed(requestedConfig);
        } catch (RuntimeException error) {
            QMLog.e("qm_jpush_action_rejected action=" + action + ", reason=privacy_not_agreed", error);
            notifyError(action, error);
            throw error;
        }
    }

    /**
     * ensureInitialized notifies before it throws. The later IllegalStateExceptions are not
     * notified here, and the caller's notifyErrorUnlessAlreadyNotified sends them.
     */
    private static void requireTobidAdApiReady(@NonNull String action) {
        ensureInitialized(action);
        QMLiveAttributionConfig currentConfig = config;
        if (currentConfig == null) {
            throw new IllegalStateException("QMLiveAttributionSDK.init must be called before " + action + ".");
        }
        PrivacyGate.requirePrivacyAgreed(currentConfig);
        if (!currentConfig.isTobidEnabled()) {
            throw new IllegalStateException("ToBid is disabled. Set tobidEnabled=true before " + action + ".");
        }
        if (!TOBID_ADAPTER.isInitialized()) {
            throw new IllegalStateException("ToBid SDK is not initialized. Wait for tobid_init_success.");
        }
    }

    /**
     * Joins the fields that must match between privacy-only acceptance and init, separated by the
     * ASCII unit separator. For example, token "t1", app "Game", product "P1", auto true, timeout
     * 3000 and ToBid false begin "t1␟Game␟P1␟true␟3000␟false". Callback and logging settings are
     * not part of the signature.
     */
    @NonNull
    private static String privacyConfigSignature(@Nullable QMLiveAttributionConfig targetConfig) {
        if (targetConfig == null) {
            return "null";
        }
        return signaturePart(targetConfig.getGravityAccessToken())
                + '\u001F' + signaturePart(targetConfig.getAppName())
                + '\u001F' + signaturePart(targetConfig.getQuickGameProductCode())
                + '\u001F' + targetConfig.isAutoInitQuickGame()
                + '\u001F' + targetConfig.getDryRunTimeoutMillis()
                + '\u001F' + targetConfig.isTobidEnabled()
                + '\u001F' + signaturePart(targetConfig.getTobidAppId())
                + '\u001F' + signaturePart(targetConfig.getTobidUserId())
                + '\u001F' + targetConfig.getTobidPersonalizedAdvertisingOn()
                + '\u001F' + targetConfig.getTobidSupportMultiProcess()
                + '\u001F' + signaturePart(targetConfig.getTobidWxOpenAppId());
    }

    /**
     * Trims, and maps null or blank to an empty string, so " P1 " and "P1" produce the same
     * signature.
     */
    @NonNull
    private static String signaturePart(@Nullable String value) {
        String normalized = EventValidator.trimToNull(value);
        return normalized == null ? "" : normalized;
    }

    /**
     * Both markers only set their flag and re-check completion, so the order in which Gravity and
     * ByteDance finish does not matter.
     */
    private static synchronized void markGravityInitializeSucceeded() {
        gravityInitializeSucceeded = true;
        maybeCompleteInitialization();
    }

    private static synchronized void markByteDanceInitializeSucceeded() {
        byteDanceInitializeSucceeded = true;
        maybeCompleteInitialization();
    }

    /**
     * Success flags are left as they are. Setting initFailed makes maybeCompleteInitialization
     * return early from then on. If both Gravity and ByteDance fail, init_failed is sent once for
     * each.
     */
    private static synchronized void markInitializationFailed(@NonNull final String scene, @Nullable Throwable throwable) {
        initialized = false;
        initFailed = true;
        initFailureReason = sanitizeReason(config, throwable);
        QMLog.e("qm_sdk_async_init_failed scene=" + scene + ", reason=" + initFailureReason, throwable);
        notifyError("init_failed", callbackError("QMLiveAttributionSDK init failed at " + scene + ": " + initFailureReason));
    }

    /**
     * Runs only inside the synchronized markers. For example, if Gravity succeeds first,
     * ByteDance's flag is still false so it returns; when ByteDance succeeds later, both are true
     * and init_success is sent exactly once because initialized is then set.
     */
    private static void maybeCompleteInitialization() {
        if (!initSubmitted || initialized || initFailed) {
            return;
        }
        if (!gravityInitializeSucceeded || !byteDanceInitializeSucceeded) {
            return;
        }
        initialized = true;
        boolean reviewBuild = isForceByteDanceOnEmpty();
        if (reviewBuild) {
            QMLog.w("qm_sdk_review_build forceByteDanceOnEmpty=true. Use only for app store review, not production.");
        } else {
            QMLog.i("qm_sdk_formal_build forceByteDanceOnEmpty=false");
        }
        QMLog.i("qm_sdk_init_success gravityInitializeSuccess=true, bytedanceInitSuccess=true, forceByteDanceOnEmpty=" + reviewBuild);
        notifySuccess("init_success", "QMLiveAttributionSDK init success: Gravity initialize and ByteDance init both succeeded. review_build=" + reviewBuild);
    }

    /**
     * Marks a config-mismatch rejection so that init's catch block rethrows it without recording
     * an init failure.
     */
    private static final class InitRejectedException extends IllegalStateException {
        InitRejectedException(@NonNull String message) {
            super(message);
        }
    }

    /**
     * Marks an error whose callback has already been sent, so notifyErrorUnlessAlreadyNotified
     * skips it.
     */
    private static final class NotifiedStateException extends IllegalStateException {
        NotifiedStateException(@NonNull String message) {
            super(message);
        }
    }

    /**
     * Checks full readiness, not just submission. It notifies and throws NotifiedStateException
     * with a message chosen by buildNotReadyMessage.
     */
    private static void ensureInitialized(@NonNull String action) {
        if (!initialized) {
            NotifiedStateException error = new NotifiedStateException(buildNotReadyMessage());
            QMLog.e("qm_sdk_action_rejected action=" + action + ", initSubmitted=" + initSubmitted
                    + ", initialized=" + initialized + ", initFailed=" + initFailed
                    + ", gravityReady=" + gravityInitializeSucceeded + ", byteDanceReady=" + byteDanceInitializeSucceeded, error);
            notifyError(action, error);
            throw error;
        }
    }

    /**
     * Prevents a second callback for errors from ensureInitialized. Every other throwable is
     * passed to notifyError.
     */
    private static void notifyErrorUnlessAlreadyNotified(@NonNull String action, @Nullable Throwable throwable) {
        if (throwable instanceof NotifiedStateException) {
            return;
        }
        notifyError(action, throwable);
    }

    /**
     * Checks only Gravity readiness. Because it throws a plain IllegalStateException, callers that
     * use notifyErrorUnlessAlreadyNotified would report it again.
     */
    private static void ensureGravityReady(@NonNull String action) {
        if (!gravityInitializeSucceeded) {
            IllegalStateException error = new IllegalStateException(buildNotReadyMessage());
            QMLog.e("qm_sdk_action_rejected action=" + action + ", gravityReady=" + gravityInitializeSucceeded
                    + ", initSubmitted=" + initSubmitted + ", initFailed=" + initFailed, error);
            notifyError(action, error);
            throw error;
        }
    }

    /**
     * The privacy gate runs first and may throw without a callback from here. After that,
     * readiness, a stored config and a non-blank product code are all required.
     */
    private static void ensureQuickGameConfigReady(@NonNull String action) {
        PrivacyGate.requirePrivacyAgreed(config);
        QMLiveAttributionConfig currentConfig = config;
        if (!quickGameConfigReady || currentConfig == null || EventValidator.trimToNull(currentConfig.getQuickGameProductCode()) == null) {
            IllegalStateException error = new IllegalStateException(buildQuickGameNotReadyMessage());
            QMLog.e("qm_quickgame_action_rejected action=" + action + ", quickGameConfigReady=" + quickGameConfigReady
                    + ", initSubmitted=" + initSubmitted + ", initialized=" + initialized + ", initFailed=" + initFailed, error);
            notifyError(action, error);
            throw error;
        }
    }

    /**
     * The message is picked in order: not submitted, failed, then submitted but not yet ready.
     */
    @NonNull
    private static String buildNotReadyMessage() {
        if (!initSubmitted) {
            return "QMLiveAttributionSDK is not initialized. New integrations must start with QMLiveAttributionSDK.showQuickGamePrivacyThenInit(application, activity, config),"
                    + " or use the advanced delayed path showQuickGamePrivacy(application, activity, config) -> quickgame_privacy_success -> init(application, activity, sameConfig)."
                    + " Wait for init_success before reporting attribution events.";
        }
        if (initFailed) {
            return "QMLiveAttributionSDK initialization failed: " + firstNonBlank(initFailureReason, "unknown")
                    + ". Fix configuration, restart the process, then start again with QMLiveAttributionSDK.showQuickGamePrivacyThenInit(...) or showQuickGamePrivacy(...) -> quickgame_privacy_success -> init(...).";
        }
        return "QMLiveAttributionSDK init has been submitted but is not ready. Wait for init_success before reporting events.";
    }

    /**
     * The sync-failure message applies only when the failure cleared readiness. Otherwise the
     * generic wait message is used.
     */
    @NonNull
    private static String buildQuickGameNotReadyMessage() {
        if (!initSubmitted) {
            return "QuickGame config is not ready. Start with QMLiveAttributionSDK.showQuickGamePrivacyThenInit(application, activity, config),"
                    + " or use showQuickGamePrivacy(application, activity, config) -> quickgame_privacy_success -> init(application, activity, sameConfig)."
                    + " QuickGame MSA/init is automatic by default; with setAutoInitQuickGame(false), wait for init_submitted, then call initQuickGameMsa(application).";
        }
        if (initFailed && !quickGameConfigReady) {
            return "QuickGame config is not ready because QMLiveAttributionSDK init failed synchronously: "
                    + firstNonBlank(initFailureReason, "unknown")
                    + ". Fix configuration, restart the process, then start again with QMLiveAttributionSDK.showQuickGamePrivacyThenInit(...) or showQuickGamePrivacy(...) -> quickgame_privacy_success -> init(...).";
        }
        return "QuickGame config is not ready. Wait for init_submitted from QMLiveAttributionSDK.showQuickGamePrivacyThenInit(...) or delayed init; quickGameProductCode must be configured before that call.";
    }

    /**
     * 格式化广告展示事件关键字段，供日志排查。
     */
    @NonNull
    private static String formatAdShowEvent(@Nullable AdShowEvent event) {
        // A null event is written with every field as null, so log lines keep the same shape.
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
     * 校验 QuickGame 平台所需的用户协议与隐私政策 URL。
     *
     * <p>业务方必须在 AndroidManifest 中声明 QG_PRIVACY_URL 与 QG_USER_URL meta-data，格式为 QK + https URL。
     *
     * @param activity 用于读取 Manifest meta-data 的 Activity
     */
    private static void validateQuickGameAgreementManifest(@NonNull Activity activity) {
        // The privacy URL is checked before the user agreement URL; the first failure throws.
        EventValidator.requireNonNull(activity, "activity");
        validateQuickGameAgreementMeta(activity, QG_PRIVACY_URL_META);
        validateQuickGameAgreementMeta(activity, QG_USER_URL_META);
    }

    /**
     * 校验单个 QuickGame 协议 URL meta-data。
     *
     * @param activity 用于读取 Manifest meta-data 的 Activity
     * @param key meta-data key，必须是 QG_PRIVACY_URL 或 QG_USER_URL
     */
    private static void validateQuickGameAgreementMeta(@NonNull Activity activity, @NonNull String key) {
        String rawValue = EventValidator.trimToNull(readManifestMetaData(activity, key));
        if (rawValue == null || "QK0".equals(rawValue) || "QKdefault".equals(rawValue)) {
            throw new IllegalStateException("QuickGame Manifest meta-data " + key + " must be configured before showing privacy UI. Use QuickGame format: QK + https URL.");
        }
        if (!rawValue.startsWith("QK") || rawValue.length() <= 2) {
            throw new IllegalStateException("QuickGame Manifest meta-data " + key + " must use QuickGame QK prefix format.");
        }
        String strippedUrl = EventValidator.trimToNull(rawValue.substring(2));
        if (strippedUrl == null || !strippedUrl.startsWith("https://")) {
            throw new IllegalStateException("QuickGame Manifest meta-data " + key + " must resolve to an https URL after removing QK prefix.");
        }
        // Placeholder-looking URLs only log a warning and never block the dialog.
        warnIfQuickGameAgreementUrlLooksPlaceholder(key, strippedUrl);
    }

    /**
     * 对疑似占位 URL 输出告警日志，但不阻断隐私校验。
     *
     * @param key 待检查的 QuickGame meta-data key
     * @param strippedUrl 已移除 QK 前缀的 https URL
     */
    private static void warnIfQuickGameAgreementUrlLooksPlaceholder(@NonNull String key, @NonNull String strippedUrl) {
        if (!looksLikePlaceholderUrl(strippedUrl)) {
            return;
        }
        QMLog.w("qm_quickgame_agreement_url_placeholder_suspected key=" + key + ", placeholderSuspected=true, blocked=false");
    }

    /**
     * 判断 QuickGame 协议 URL 是否像未替换的占位地址。
     *
     * @param strippedUrl 已移除 QK 前缀的 https URL
     * @return true 表示 URL 看起来像未替换的占位地址
     */
    private static boolean looksLikePlaceholderUrl(@Nullable String strippedUrl) {
        if (strippedUrl == null) {
            return false;
        }
        // Lower-casing with Locale.US keeps the substring match independent of the device locale.
        String normalized = strippedUrl.toLowerCase(Locale.US);
        return normalized.contains("example.com")
                || normalized.contains("replace_with")
                || normalized.contains("your-domain")
                || normalized.contains("placeholder");
    }

    @Nullable
    private static String readManifestMetaData(@NonNull Activity activity, @NonNull String key) {
        // Manifest values are converted with String.valueOf, so non-string meta-data still becomes
        // text. Any failure is wrapped in IllegalStateException, which the caller's
        // RuntimeException handler reports.
        try {
            ApplicationInfo appInfo = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), android.content.pm.PackageManager.GET_META_DATA);
            Bundle metaData = appInfo == null ? null : appInfo.metaData;
            if (metaData == null || !metaData.containsKey(key)) {
                return null;
            }
            Object value = metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (Throwable throwable) {
            throw new IllegalStateException("Unable to read QuickGame Manifest meta-data " + key, throwable);
        }
    }

    /**
     * Both values are trimmed. When both are blank the result is "", never null.
     */
    @NonNull
    private static String firstNonBlank(@Nullable String first, @Nullable String fallback) {
        String normalizedFirst = EventValidator.trimToNull(first);
        if (normalizedFirst != null) {
            return normalizedFirst;
        }
        String normalizedFallback = EventValidator.trimToNull(fallback);
        return normalizedFallback == null ? "" : normalizedFallback;
    }

    private static void notifySuccess(@NonNull String scene, @NonNull String message) {
        notifySuccess(config, scene, message);
    }

    /**
     * init_success is written to the trace even when no callback is set. Exceptions from the host
     * callback are logged and swallowed, so they never break SDK flow.
     */
    private static void notifySuccess(@Nullable QMLiveAttributionConfig targetConfig, @NonNull String scene, @NonNull String message) {
        if ("init_success".equals(scene)) {
            PaymentTraceLogger.recordInit(true, message);
        }
        if (targetConfig == null || targetConfig.getCallback() == null) {
            return;
        }
        try {
            targetConfig.getCallback().onSuccess(scene, message);
        } catch (Throwable e) {
            QMLog.w("qm_callback_success_failed action=" + scene + ", reason=" + sanitizeReason(targetConfig, e));
        }
    }

    private static void notifyError(@NonNull String scene, @Nullable Throwable throwable) {
        notifyError(config, scene, throwable);
    }

    /**
     * init_failed is written to the trace with the error message, or the scene name when there is
     * no throwable. Host callback exceptions are swallowed as in notifySuccess.
     */
    private static void notifyError(@Nullable QMLiveAttributionConfig targetConfig, @NonNull String scene, @Nullable Throwable throwable) {
        if ("init_failed".equals(scene)) {
            PaymentTraceLogger.recordInit(false, throwable == null ? scene : throwable.getMessage());
        }
        if (targetConfig == null || targetConfig.getCallback() == null) {
            return;
        }
        try {
            targetConfig.getCallback().onError(scene, throwable);
        } catch (Throwable e) {
            QMLog.w("qm_callback_error_failed action=" + scene + ", reason=" + sanitizeReason(targetConfig, e));
        }
    }

    /**
     * The step name and sanitized reason are wrapped in a new IllegalStateException, so the
     * callback receives text with the token hidden instead of the original exception.
     */
    private static void notifyInitStepError(
            @Nullable QMLiveAttributionConfig targetConfig,
            @NonNull String scene,
            @NonNull String stepName,
            @Nullable Throwable throwable
    ) {
        notifyError(targetConfig, scene, callbackError(stepName + " failed: " + sanitizeReason(targetConfig, throwable)));
    }

    @NonNull
    private static Throwable callbackError(@NonNull String message) {
        return new IllegalStateException(message);
    }

    /**
     * Logs only whether the access token is set and its length, never its value.
     */
    @NonNull
    private static String formatAccessTokenState(@Nullable QMLiveAttributionConfig targetConfig) {
        String accessToken = targetConfig == null ? null : targetConfig.getGravityAccessToken();
        boolean accessTokenSet = accessToken != null && accessToken.length() > 0;
        int accessTokenLength = accessToken == null ? 0 : accessToken.length();
        return "accessTokenSet=" + accessTokenSet + ", accessTokenLength=" + accessTokenLength;
    }

    /**
     * Uses the message, or the class name if the message is empty, and replaces every occurrence
     * of the access token. For example, "bad token abc123" with token "abc123" becomes "bad token
     * [hidden_access_token]".
     */
    @NonNull
    private static String sanitizeReason(@Nullable QMLiveAttributionConfig targetConfig, @Nullable Throwable throwable) {
        if (throwable == null) {
            return "unknown";
        }
        String reason = throwable.getMessage();
        if (reason == null || reason.length() == 0) {
            reason = throwable.getClass().getName();
        }
        String accessToken = targetConfig == null ? null : targetConfig.getGravityAccessToken();
        if (accessToken != null && accessToken.length() > 0) {
            reason = reason.replace(accessToken, "[hidden_access_token]");
        }
        return reason;
    }
}
