/*
 * Wraps a vendor game SDK that is reached only through reflection and dynamic proxies. It covers
 * the privacy dialog, MSA start, SDK init, login, role and pay submission, the float window,
 * logout, exit and user getters. The required order is configure, then showPrivacy, then initMsa
 * until it reaches SUBMITTED, then init, then waiting for the vendor's init success; only that
 * success sets initialized, which every later public call checks first. Vendor callbacks are Proxy
 * instances built by newCallback. These, like every local failure, go through notifySuccess or
 * notifyError, which write the payment trace, log, and forward to the callback in the configured
 * config. Failures are reported rather than thrown to the caller.
 */
package com.qm.live.attribution.adapters;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.qm.live.attribution.QMAttributionCallback;
import com.qm.live.attribution.QMLiveAttributionConfig;
import com.qm.live.attribution.diagnostics.QMLog;
import com.qm.live.attribution.events.EventValidator;
import com.qm.live.attribution.quickgame.QMQuickGameExtInfo;
import com.qm.live.attribution.quickgame.QMQuickGameLoginCallback;
import com.qm.live.attribution.quickgame.QMQuickGameLogoutCallback;
import com.qm.live.attribution.quickgame.QMQuickGameOrderInfo;
import com.qm.live.attribution.quickgame.QMQuickGameRoleInfo;
import com.qm.live.attribution.quickgame.QMQuickGameUserInfo;
import com.qm.live.attribution.tls.PaymentTraceLogger;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * QuickGame SDK adapter.
 *
 * <p>This class does not call QGManager directly at compile time; all vendor APIs are reached
 * through reflection.</p>
 */
public class QuickGameAdapter {
    /**
     * Vendor classes are named by string and resolved with Class.forName at each use. If the
     * vendor AAR is absent, the caller gets a ClassNotFoundException, which each public method's
     * catch reports under its failed scene; it is not a link error when this class loads.
     */
    private static final String QG_MANAGER = "com.fenrotec.QGManager";
    private static final String QG_CALLBACK = "com.fenrotec.callback.QGCallBack";
    private static final String QG_CONFIG = "com.fenrotec.QGConfig";
    private static final String QG_ROLE_INFO = "com.fenrotec.entity.QGRoleInfo";
    private static final String QG_ORDER_INFO = "com.fenrotec.entity.QGOrderInfo";

    /** Native library loaded from the main SDK before QGManager initializes. */
    private static final String QKCHECK_LIBRARY = "qkcheck";
    /**
     * Static, so the native library load is serialized and done at most once per process across
     * all adapter instances, not once per instance.
     */
    private static final Object QKCHECK_LOAD_LOCK = new Object();

    /**
     * MSA moves from NOT_STARTED to INITIALIZING on the first initMsa. It becomes SUBMITTED when
     * the vendor call returns, or goes back to NOT_STARTED with msaInitFailure set when the call
     * throws. Every write to msaState happens under msaLock.
     */
    private static final int MSA_NOT_STARTED = 0;
    private static final int MSA_INITIALIZING = 1;
    private static final int MSA_SUBMITTED = 2;
    /**
     * Volatile so the lock-free fast path in ensureQkCheckNativeLoaded sees a load finished on
     * another thread; the flag is set only after loadLibrary returns.
     */
    private static volatile boolean qkCheckNativeLoaded;

    /**
     * Per-thread one-element flag, present only while a login onSuccess is being dispatched.
     * Element 0 turns true once quickgame_login_success has been written to the trace, so
     * notifySuccess and traceLoginUser do not write it twice. A scope is visible only on the
     * thread that opened it.
     */
    private final ThreadLocal<boolean[]> loginTraceScope = new ThreadLocal<>();
    /**
     * msaLock guards msaState changes. initLock guards initSubmitted, initialized and
     * activityUnavailableListener as one unit, so they are always changed together.
     */
    private final Object msaLock = new Object();
    private final Object initLock = new Object();

    /**
     * Read without locks by getters and state checks. Every write to initialized happens under
     * initLock, so readers see a value that was consistent with initSubmitted when it was written.
     */
    private volatile QMLiveAttributionConfig config;
    private volatile boolean initialized;
    private volatile int msaState = MSA_NOT_STARTED;
    private volatile Throwable msaInitFailure;
    /**
     * Last usable Activity recorded by init or onResume. It is held weakly so a finished Activity
     * can be collected; runFloatOnUiThread reads it because the float calls take no Activity
     * parameter.
     */
    private volatile WeakReference<Activity> currentActivity =
            new WeakReference<>(null);

    /**
     * Plain fields, because every read and write of them happens inside synchronized (initLock).
     */
    private boolean initSubmitted;
    private Runnable activityUnavailableListener;

    /**
     * The config is read again at each use through getQuickGameProductCode and getCallback, so a
     * later configure changes the product code and result callback for calls made after it.
     * Without a config, the product code is null and results reach only the log and trace.
     */
    public void configure(QMLiveAttributionConfig config) {
        this.config = config;
    }

    public void showPrivacy(Activity activity) {
        showPrivacy(activity, null);
    }

    public void showPrivacy(Activity activity, PrivacyListener listener) {
        showPrivacy(activity, listener, false);
    }

    /**
     * The dialog work runs on the UI thread. Vendor config and product code are applied before the
     * dialog; a null product code only skips setProductCode here, whereas init treats it as fatal.
     * runListenerBeforeSuccessNotify decides whether onAccepted runs before or after
     * quickgame_privacy_success reaches the config callback. Vendor rejection, a thrown step, a
     * null activity and a failed post all end in onRejected.
     */
    public void showPrivacy(Activity activity, PrivacyListener listener, boolean runListenerBeforeSuccessNotify) {
        boolean submitted = runOnUiThread(activity, "quickgame_privacy_failed", () -> {
            try {
                // applyQuickGameConfig catches its own errors and only logs a warning, so a config
                // failure never stops the dialog from being shown.
                applyQuickGameConfig(activity);
                String productCode = getQuickGameProductCode();
                if (productCode != null) {
                    invokeStatic(QG_MANAGER, "setProductCode",
                            new Class<?>[]{String.class}, productCode);
                }

                // On vendor failure, newCallback runs the error handler first, so onRejected is
                // called before quickgame_privacy_failed reaches the config callback.
                Object callback = newCallback(
                        "quickgame_privacy_success",
                        "quickgame_privacy_failed",
                        "QuickGame privacy accepted. Continue the configured aggregate/QuickGame init flow; do not repeat aggregate SDK init.",
                        () -> notifyPrivacyAccepted(listener),
                        error -> notifyPrivacyRejected(listener, error),
                        runListenerBeforeSuccessNotify);
                // getMethod matches the name and parameter types exactly. The method name string
                // must be the vendor's own spelling, and the callback parameter type is the vendor
                // interface resolved at runtime.
                invokeStatic(QG_MANAGER, "showPrivace",
                        new Class<?>[]{Activity.class, callbackClass()}, activity, callback);
                QMLog.i("quickgame_privacy_show_submitted configApplied=true"
                        + ", productCodeSet=" + (productCode != null));
            } catch (Throwable error) {
                notifyError("quickgame_privacy_failed", error);
                notifyPrivacyRejected(listener, error);
            }
        });
        // A missing activity or a failed post also reaches the listener as a rejection.
        if (!submitted) {
            notifyPrivacyRejected(listener, new IllegalStateException("QuickGame privacy dialog could not be shown"));
        }
    }

    /**
     * Only a caller that finds NOT_STARTED claims the slot and calls the vendor. A call while
     * INITIALIZING or SUBMITTED reports a distinct success scene and returns without touching the
     * vendor. The state is claimed under msaLock, but the vendor call runs outside it, so
     * concurrent callers return at once. A failure returns the state to NOT_STARTED, so a later
     * call retries.
     */
    public void initMsa(Application application) {
        if (application == null) {
            notifyError("quickgame_msa_init_failed",
                    new IllegalArgumentException("application must not be null"));
            return;
        }

        // Each decision is taken under the lock into locals and acted on after the lock is
        // released, so no notification or vendor call ever runs while msaLock is held.
        boolean shouldInvokeMsa;
        boolean alreadySubmitted;
        boolean alreadyInitializing;
        synchronized (msaLock) {
            alreadySubmitted = msaState == MSA_SUBMITTED;
            alreadyInitializing = msaState == MSA_INITIALIZING;
            shouldInvokeMsa = !alreadySubmitted && !alreadyInitializing;
            if (shouldInvokeMsa) {
                msaState = MSA_INITIALIZING;
                msaInitFailure = null;
            }
        }

        // Repeats go through notifySuccess with their own scene names, not notifyError, so a
        // second call is never reported as a failure.
        if (alreadySubmitted) {
            QMLog.i("quickgame_msa_init_duplicate_ignored state=submitted");
            notifySuccess("quickgame_msa_init_duplicate_ignored",
                    "QuickGame MSA init already submitted. Duplicate call ignored.");
            return;
        }

        if (alreadyInitializing) {
            QMLog.i("quickgame_msa_init_in_progress state=initializing duplicateIgnored=true");
            notifySuccess("quickgame_msa_init_in_progress",
                    "QuickGame MSA init is still in progress. Duplicate request ignored."
                            + " Wait for quickgame_msa_init_submitted"
                            + " before initQuickGame(activity).");
            return;
        }

        if (shouldInvokeMsa) {
            try {
                // The native library must be loaded before the vendor's initMsa. If loading fails,
                // it throws IllegalStateException into the catch below, which makes the MSA state
                // retryable.
                ensureQkCheckNativeLoaded();
                invokeStatic(QG_MANAGER, "initMsa",
                        new Class<?>[]{Application.class}, application);
                synchronized (msaLock) {
                    msaState = MSA_SUBMITTED;
                }
                QMLog.i("quickgame_msa_init_submitted state=submitted");
                notifySuccess("quickgame_msa_init_submitted",
                        "QuickGame MSA init submitted. QGManager.initMsa(Application) returned;"
                                + " this does not mean vendor OAID retrieval is complete.");
            } catch (Throwable error) {
                // For example, if the first call throws, the state is NOT_STARTED and
                // msaInitFailure holds the error; the next call clears msaInitFailure when it
                // claims INITIALIZING and tries the vendor again.
                synchronized (msaLock) {
                    msaState = MSA_NOT_STARTED;
                    msaInitFailure = error;
                }
                QMLog.w("quickgame_msa_init_failed state=not_started_after_failure");
                notifyError("quickgame_msa_init_failed", error);
            }
        }
    }

    /**
     * Lock-free reads of the volatile state; the answer can be outdated as soon as it is returned
     * if another thread is inside initMsa.
     */
    public boolean isMsaSubmitted() {
        return msaState == MSA_SUBMITTED;
    }

    public boolean isMsaInitializing() {
        return msaState == MSA_INITIALIZING;
    }

    /**
     * Holds the last failure until the next initMsa attempt claims INITIALIZING. It is null when
     * no attempt has failed, and stays null after a success.
     */
    public Throwable getMsaInitFailure() {
        return msaInitFailure;
    }

    public void init(Activity activity) {
        init(activity, null);
    }

    /**
     * Claims a single init slot under initLock; a later call while the first is pending or done is
     * reported as a duplicate. It then requires MSA SUBMITTED, a non-null product code, a usable
     * Activity and the native library. Each precondition failure goes through failInitialization,
     * which clears the slot so init can be called again. initialized becomes true only in the
     * vendor's onSuccess, never when this method returns.
     */
    public void init(Activity activity, Runnable onActivityUnavailable) {
        boolean alreadyRequested;
        synchronized (initLock) {
            alreadyRequested = initSubmitted || initialized;
            if (!alreadyRequested) {
                initSubmitted = true;
                activityUnavailableListener = onActivityUnavailable;
            } else if (!initialized && onActivityUnavailable != null) {
                // While an earlier init is still pending, a non-null listener replaces the stored
                // one, so the most recent caller is the one told if the Activity turns out
                // unusable. Once initialized, the listener argument is ignored.
                activityUnavailableListener = onActivityUnavailable;
            }
        }
        if (alreadyRequested) {
            notifySuccess("quickgame_init_duplicate_ignored",
                    "QuickGame init already submitted or completed. Duplicate call ignored.");
            return;
        }

        // The state is read once into a local so both checks see the same value. init never starts
        // MSA itself, so both of these cases need a separate initMsa call first.
        int currentMsaState = msaState;
        if (currentMsaState == MSA_NOT_STARTED) {
            failInitialization(new IllegalStateException(
                    "QuickGame MSA has not been started. Call"
                            + " QMLiveAttributionSDK.initQuickGameMsa(application) after privacy consent"
                            + " before initQuickGame(activity)."));
            return;
        }
        if (currentMsaState == MSA_INITIALIZING) {
            failInitialization(new IllegalStateException(
                    "QuickGame MSA init is still in progress. Wait for quickgame_msa_init_submitted"
                            + " before initQuickGame(activity)."));
            return;
        }

        String productCode = getQuickGameProductCode();
        if (productCode == null) {
            failInitialization(new IllegalArgumentException("quickGameProductCode must not be blank"));
            return;
        }

        try {
            // A usable Activity is stored in currentActivity here. An unusable one defers before
            // the native library is touched, so no load is attempted for an init that cannot
            // proceed.
            if (deferIfActivityUnavailable(activity)) {
                return;
            }
            ensureQkCheckNativeLoaded();
        } catch (Throwable error) {
            failInitialization(error);
            return;
        }

        // The Activity check is repeated inside the action because a posted action can run after
        // the Activity has begun finishing.
        Runnable initAction = new Runnable() {
            @Override
            public void run() {
                try {
                    if (deferIfActivityUnavailable(activity)) {
                        return;
                    }
                    applyQuickGameConfig(activity);
                    invokeStatic(QG_MANAGER, "setProductCode",
                            new Class<?>[]{String.class}, productCode);
                    Object callback = newCallback(
                            "quickgame_init_success",
                            "quickgame_init_failed",
                            "QuickGame init success.",
                            () -> {
                                // Marks init complete and drops the deferral listener as one step
                                // under initLock. On vendor failure, resetFailedInitialization
                                // runs instead, so init can be requested again.
                                synchronized (initLock) {
                                    initialized = true;
                                    activityUnavailableListener = null;
                                }
                            },
                            error -> resetFailedInitialization());
                    invokeStatic(QG_MANAGER, "init",
                            new Class<?>[]{Activity.class, String.class, callbackClass()},
                            activity, productCode, callback);
                    QMLog.i("quickgame_init_submitted productCodeSet=true, msaState=submitted");
                } catch (Throwable error) {
                    failInitialization(error);
                }
            }
        };
        try {
            // On the main thread the vendor init runs inline, before init returns. Otherwise it is
            // posted with Activity.runOnUiThread. initAction catches its own errors, so the catch
            // here sees only a failure to post.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                initAction.run();
            } else {
                activity.runOnUiThread(initAction);
            }
        } catch (Throwable error) {
            failInitialization(error);
        }
    }

    /**
     * Returns to the never-requested state, so the next init call is not treated as a duplicate.
     */
    private void resetFailedInitialization() {
        synchronized (initLock) {
            initialized = false;
            initSubmitted = false;
            activityUnavailableListener = null;
        }
    }

    /**
     * Returns false and remembers a usable Activity. Otherwise it resets the init slot and takes
     * and clears the stored listener under the lock. It runs the listener outside the lock, or
     * reports quickgame_init_failed when there is none. Because the slot is already reset, a
     * listener that calls init again is not rejected as a duplicate. No failure scene is reported
     * when a listener handles the deferral.
     */
    private boolean deferIfActivityUnavailable(Activity activity) {
        if (isUsableActivity(activity)) {
            currentActivity = new WeakReference<>(activity);
            return false;
        }

        Runnable listener;
        synchronized (initLock) {
            listener = activityUnavailableListener;
            activityUnavailableListener = null;
            initialized = false;
            initSubmitted = false;
        }
        if (listener != null) {
            QMLog.i("qm_quickgame_auto_init_wait_activity step=dispatch");
            listener.run();
        } else {
            notifyError("quickgame_init_failed",
                    new IllegalStateException("QuickGame init requires a valid Activity."));
        }
        return true;
    }

    private void failInitialization(Throwable error) {
        resetFailedInitialization();
        notifyError("quickgame_init_failed", error);
    }

    /**
     * Registers a proxy of the vendor callback interface on the calling thread; no UI-thread hop
     * is made and no initialized check is done. The proxy's onSuccess clears the trace session,
     * hides the float and reports quickgame_logout_success; its onFailed reports
     * quickgame_logout_failed. A failure to register is sent both to the config callback and to
     * the given logout callback.
     */
    public void setLogoutCallback(QMQuickGameLogoutCallback logoutCallback) {
        try {
            Class<?> callbackInterface = callbackClass();
            Object callback = Proxy.newProxyInstance(
                    callbackInterface.getClassLoader(),
                    new Class<?>[]{callbackInterface},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            String methodName = method.getName();
                            if ("onSuccess".equals(methodName)) {
                                handleLogoutCallbackSuccess(logoutCallback);
                                return defaultReturnValue(method.getReturnType());
                            }
                            // The vendor's first argument is used as the message through
                            // String.valueOf. No arguments, or a null array, gives "unknown", and
                            // a null first argument gives "null".
                            if ("onFailed".equals(methodName)) {
                                String errorMessage = args != null && args.length > 0
                                        ? String.valueOf(args[0]) : "unknown";
                                handleLogoutCallbackFailed(logoutCallback,
                                        new IllegalStateException(errorMessage));
                                return defaultReturnValue(method.getReturnType());
                            }
                            // Every other method dispatched to the proxy, including equals,
                            // hashCode and toString, gets a type default. For example, equals
                            // returns false, hashCode returns 0 and toString returns null.
                            return defaultReturnValue(method.getReturnType());
                        }
                    });
            invokeStatic(QG_MANAGER, "setLogoutCallback",
                    new Class<?>[]{callbackInterface}, callback);
            QMLog.i("quickgame_logout_callback_set success=true");
            notifySuccess("quickgame_logout_callback_set",
                    "QuickGame logout callback registered.");
        } catch (Throwable error) {
            notifyError("quickgame_logout_callback_set_failed", error);
            notifyLogoutCallbackError(logoutCallback, error);
        }
    }

    public void login(Activity activity) {
        login(activity, null);
    }

    /**
     * Checks are made in order, initialized first and then a non-null activity; each failure goes
     * to notifyError and to the login callback. On vendor success, the user info is read through
     * the getters and traced, and the callback then receives it. The login callback's own
     * exceptions are logged and swallowed.
     */
    public void login(Activity activity, QMQuickGameLoginCallback loginCallback) {
        if (!requireInitialized("quickgame_login_failed")) {
            notifyLoginCallbackError(loginCallback, quickGameNotInitializedError());
            return;
        }
        if (activity == null) {
            IllegalArgumentException error = new IllegalArgumentException("activity must not be null");
            notifyError("quickgame_login_failed", error);
            notifyLoginCallbackError(loginCallback, error);
            return;
        }
        // The activity is known to be non-null here, so runOnUiThread can fail only when posting
        // throws, and that failure is reported under quickgame_login_failed by runOnUiThread
        // itself.
        runOnUiThread(activity, "quickgame_login_failed", () -> {
            try {
                Object callback = newCallback(
                        "quickgame_login_success",
                        "quickgame_login_failed",
                        "QuickGame login success. Read uid/userName/loginToken with"
                                + " QMLiveAttributionSDK getters. Token is not printed."
                                + " No Gravity user_set or event is submitted automatically.",
                        () -> {
                            // getUserInfo makes its own vendor calls; each field fails on its own
                            // terms and falls back to null, 0 or false.
                            QMQuickGameUserInfo userInfo = getUserInfo();
                            // traceLoginUser writes the full login payload and marks this thread's
                            // login scope. The notifySuccess that newCallback runs next therefore
                            // skips writing quickgame_login_success a second time.
                            traceLoginUser(userInfo);
                            QMLog.i("quickgame_login_user " + formatUserForLog(userInfo));
                            notifyLoginCallbackSuccess(loginCallback, userInfo);
                        },
                        error -> notifyLoginCallbackError(loginCallback, error));
                invokeStatic(QG_MANAGER, "login",
                        new Class<?>[]{Activity.class, callbackClass()}, activity, callback);
                QMLog.i("quickgame_login_submitted");
            } catch (Throwable error) {
                notifyError("quickgame_login_failed", error);
                notifyLoginCallbackError(loginCallback, error);
            }
        });
    }

    public void silentLogin(Activity activity) {
        silentLogin(activity, null);
    }

    /**
     * Same guard and dispatch order as login, but the vendor's silent login method is called. Only
     * the trace session uid is updated, with no full payload, and no login trace scope is opened,
     * because newCallback opens one only for quickgame_login_success.
     */
    public void silentLogin(Activity activity, QMQuickGameLoginCallback loginCallback) {
        if (!requireInitialized("quickgame_silent_login_failed")) {
            notifyLoginCallbackError(loginCallback, quickGameNotInitializedError());
            return;
        }
        if (activity == null) {
            IllegalArgumentException error = new IllegalArgumentException("activity must not be null");
            notifyError("quickgame_silent_login_failed", error);
            notifyLoginCallbackError(loginCallback, error);
            return;
        }
        runOnUiThread(activity, "quickgame_silent_login_failed", () -> {
            try {
                Object callback = newCallback(
                        "quickgame_silent_login_success",
                        "quickgame_silent_login_failed",
                        "QuickGame silent login success. Read uid/userName/loginToken with"
                                + " QMLiveAttributionSDK getters. Token is not printed."
                                + " No Gravity user_set or event is submitted automatically.",
                        () -> {
                            QMQuickGameUserInfo userInfo = getUserInfo();
                            // If this block throws, runAfterSuccess returns false and newCallback
                            // then passes an empty session to the trace logger, because silent
                            // login counts as a trace-session scene.
                            updateTraceSession(userInfo);
                            QMLog.i("quickgame_silent_login_user " + formatUserForLog(userInfo));
                            notifyLoginCallbackSuccess(loginCallback, userInfo);
                        },
                        error -> notifyLoginCallbackError(loginCallback, error));
                invokeStatic(QG_MANAGER, "slienceLogin",
                        new Class<?>[]{Activity.class, callbackClass()}, activity, callback);
                QMLog.i("quickgame_silent_login_submitted");
            } catch (Throwable error) {
                notifyError("quickgame_silent_login_failed", error);
                notifyLoginCallbackError(loginCallback, error);
            }
        });
    }

    /**
     * The initialized check and role validation run on the calling thread; building the vendor
     * role object and submitting it run on the UI thread. A null activity is reported by
     * runOnUiThread under quickgame_role_submit_failed. No vendor callback is involved, so success
     * means only that the call returned.
     */
    public void submitRole(Activity activity, QMQuickGameRoleInfo roleInfo) {
        if (!requireInitialized("quickgame_role_submit_failed")) {
            return;
        }
        String validationError = validateRole(roleInfo);
        if (validationError != null) {
            notifyError("quickgame_role_submit_failed",
                    new IllegalArgumentException(validationError));
            return;
        }
        runOnUiThread(activity, "quickgame_role_submit_failed", () -> {
            try {
                Object qgRoleInfo = buildRoleInfo(roleInfo);
                invokeStatic(QG_MANAGER, "setGameRoleInfo",
                        new Class<?>[]{Activity.class, roleInfoClass()}, activity, qgRoleInfo);
                // The message reports only whether role id and role name are set, never their
                // values.
                notifySuccess("quickgame_role_submit_success",
                        "QuickGame role submitted. roleIdSet="
                                + (EventValidator.trimToNull(roleInfo.getRoleId()) != null)
                                + ", roleNameSet="
                                + (EventValidator.trimToNull(roleInfo.getRoleName()) != null));
            } catch (Throwable error) {
                notifyError("quickgame_role_submit_failed", error);
            }
        });
    }

    /**
     * Validates role then order and reports only the first failing message. The vendor's result
     * arrives through a callback with no after-success step; the SDK order id flag is appended to
     * its success message when that callback fires.
     */
    public void pay(Activity activity, QMQuickGameRoleInfo roleInfo, QMQuickGameOrderInfo orderInfo) {
        if (!requireInitialized("quickgame_pay_failed")) {
            return;
        }
        String roleValidationError = validateRole(roleInfo);
        if (roleValidationError != null) {
            notifyError("quickgame_pay_failed",
                    new IllegalArgumentException(roleValidationError));
            return;
        }
        String orderValidationError = validateOrder(orderInfo);
        if (orderValidationError != null) {
            notifyError("quickgame_pay_failed",
                    new IllegalArgumentException(orderValidationError));
            return;
        }
        runOnUiThread(activity, "quickgame_pay_failed", () -> {
            try {
                Object qgRoleInfo = buildRoleInfo(roleInfo);
                Object qgOrderInfo = buildOrderInfo(orderInfo);
                // With no after-success action, runAfterSuccess returns false, but pay is not a
                // trace-session scene, so no session reset follows. Vendor failure reports
                // quickgame_pay_failed with no extra handler.
                Object callback = newCallback(
                        "quickgame_pay_success",
                        "quickgame_pay_failed",
                        "QuickGame pay success callback received. Final settlement must"
                                + " be confirmed by game server. Do not call onServerPayReported"
                                + " until the server confirms delivery and reports Gravity."
                                + " productOrderIdSet="
                                + (EventValidator.trimToNull(orderInfo.getProductOrderId()) != null)
                                + ", sdkOrderIdSet=",
                        null);
                invokeStatic(QG_MANAGER, "pay",
                        new Class<?>[]{Activity.class, roleInfoClass(), orderInfoClass(), callbackClass()},
                        activity, qgRoleInfo, qgOrderInfo, callback);
                // The amount is logged as given; the product order id appears only as a set flag.
                QMLog.i("quickgame_pay_submitted productOrderIdSet="
                        + (EventValidator.trimToNull(orderInfo.getProductOrderId()) != null)
                        + ", amountYuan=" + orderInfo.getAmountYuan());
            } catch (Throwable error) {
                notifyError("quickgame_pay_failed", error);
            }
        });
    }

    /**
     * Runs on the calling thread, with no Activity and no vendor callback, so the success scene
     * means only that the vendor call returned. Validation rejects any blank string and any price
     * at or below zero before the vendor is called; for example, 0f fails with "totalPriceYuan
     * must be greater than 0".
     */
    public void adPayStatistics(
            String uid,
            String userName,
            String roleId,
            String orderId,
            String productId,
            String productName,
            float totalPriceYuan,
            String currency
    ) {
        if (!requireInitialized("quickgame_ad_pay_statistics_failed")) {
            return;
        }
        String validationError = validateAdPayStatistics(
                uid, userName, roleId, orderId, productId, productName, totalPriceYuan, currency);
        if (validationError != null) {
            notifyError("quickgame_ad_pay_statistics_failed",
                    new IllegalArgumentException(validationError));
            return;
        }
        try {
            // float.class must match the vendor's primitive parameter; Method.invoke unboxes the
            // Float that autoboxing creates from totalPriceYuan.
            invokeStatic(QG_MANAGER, "adPayStatistics",
                    new Class<?>[]{
                            String.class,
                            String.class,
                            String.class,
                            String.class,
                            String.class,
                            String.class,
                            float.class,
                            String.class
                    },
                    defaultString(uid),
                    defaultString(userName),
                    defaultString(roleId),
                    defaultString(orderId),
                    defaultString(productId),
                    defaultString(productName),
                    totalPriceYuan,
                    defaultString(currency));
            notifySuccess("quickgame_ad_pay_statistics_success",
                    "QuickGame adPayStatistics submitted after delivery confirmation."
                            + " orderIdSet=" + (EventValidator.trimToNull(orderId) != null)
                            + ", totalPriceYuan=" + totalPriceYuan
                            + ", currency=" + currency);
        } catch (Throwable error) {
            notifyError("quickgame_ad_pay_statistics_failed", error);
        }
    }

    /**
     * Success here means only that the vendor call returned. The actual logout outcome arrives
     * through the proxy registered by setLogoutCallback, which has to be set beforehand to see it.
     */
    public void logout(Activity activity) {
        if (!requireInitialized("quickgame_logout_failed")) {
            return;
        }
        runOnUiThread(activity, "quickgame_logout_failed", () -> {
            try {
                invokeStatic(QG_MANAGER, "logout", new Class<?>[]{Activity.class}, activity);
                notifySuccess("quickgame_logout_submitted",
                        "QuickGame logout submitted. Wait for quickgame_logout_success callback.");
            } catch (Throwable error) {
                notifyError("quickgame_logout_failed", error);
            }
        });
    }

    /**
     * The exit outcome is reported only through the vendor callback's quickgame_exit_success or
     * quickgame_exit_failed scenes.
     */
    public void exit(Activity activity) {
        if (!requireInitialized("quickgame_exit_failed")) {
            return;
        }
        runOnUiThread(activity, "quickgame_exit_failed", () -> {
            try {
                Object callback = newCallback(
                        "quickgame_exit_success",
                        "quickgame_exit_failed",
                        "QuickGame exit success.",
                        null);
                invokeStatic(QG_MANAGER, "exit",
                        new Class<?>[]{Activity.class, callbackClass()}, activity, callback);
                QMLog.i("quickgame_exit_submitted");
            } catch (Throwable error) {
                notifyError("quickgame_exit_failed", error);
            }
        });
    }

    /**
     * The Activity is taken from currentActivity rather than a parameter, so init or onResume must
     * have recorded a usable Activity first.
     */
    public void showFloat(boolean left) {
        if (!requireInitialized("quickgame_float_show_failed")) {
            return;
        }
        runFloatOnUiThread("quickgame_float_show_failed", () -> {
            try {
                invokeStatic(QG_MANAGER, "showFloat", new Class<?>[]{boolean.class}, left);
                notifySuccess("quickgame_float_show_success",
                        "QuickGame float shown. left=" + left);
            } catch (Throwable error) {
                notifyError("quickgame_float_show_failed", error);
            }
        });
    }

    public void hideFloat() {
        if (!requireInitialized("quickgame_float_hide_failed")) {
            return;
        }
        runFloatOnUiThread("quickgame_float_hide_failed", () -> {
            try {
                invokeStatic(QG_MANAGER, "hideFloat", new Class<?>[]{});
                notifySuccess("quickgame_float_hide_success",
                        "QuickGame float hidden.");
            } catch (Throwable error) {
                notifyError("quickgame_float_hide_failed", error);
            }
        });
    }

    private static boolean isUsableActivity(Activity activity) {
        return activity != null
                && !activity.isFinishing()
                && !activity.isDestroyed();
    }

    /**
     * The Activity is checked before posting and again on the UI thread, because it can finish
     * between the post and the run; each miss reports under the caller's scene.
     */
    private void runFloatOnUiThread(String scene, Runnable action) {
        Activity activity = currentActivity.get();
        if (!isUsableActivity(activity)) {
            notifyError(scene, new IllegalStateException(
                    "QuickGame float requires a valid current Activity."));
            return;
        }
        runOnUiThread(activity, scene, () -> {
            if (!isUsableActivity(activity)) {
                notifyError(scene, new IllegalStateException(
                        "QuickGame float Activity is no longer available."));
                return;
            }
            action.run();
        });
    }

    /**
     * Before init succeeds, this only logs. After it, hideFloat is called, and it reports its own
     * error if no usable current Activity is stored.
     */
    public void onPause() {
        if (!initialized) {
            QMLog.i("quickgame_lifecycle_pause skipped initialized=false");
            return;
        }
        hideFloat();
        QMLog.i("quickgame_lifecycle_pause handled=true");
    }

    /**
     * The Activity is recorded even before init, so later float calls have one. After init, on the
     * UI thread, the float is shown on the left only when getUid returns a set uid. Otherwise only
     * a skipped-restore success is reported.
     */
    public void onResume(Activity activity) {
        if (isUsableActivity(activity)) {
            currentActivity = new WeakReference<>(activity);
        }
        if (!initialized) {
            QMLog.i("quickgame_lifecycle_resume skipped initialized=false");
            return;
        }
        runOnUiThread(activity, "quickgame_lifecycle_resume_failed", () -> {
            try {
                String uid = getUid();
                if (EventValidator.trimToNull(uid) != null) {
                    // showFloat repeats the initialized check and goes through runFloatOnUiThread,
                    // which runs inline here because this block is already on the main thread.
                    showFloat(true);
                    notifySuccess("quickgame_lifecycle_resume_success",
                            "QuickGame float restore checked on resume. uidSet=true.");
                } else {
                    notifySuccess("quickgame_lifecycle_resume_success",
                            "QuickGame float restore skipped on resume. uidSet=false.");
                }
            } catch (Throwable error) {
                notifyError("quickgame_lifecycle_resume_failed", error);
            }
        });
    }

    /**
     * Like the other getters, it returns a default without any vendor call before init succeeds,
     * and logs only a warning, not an error scene.
     */
    public String getLoginType() {
        if (!isInitializedForGetter("getLoginType")) {
            return null;
        }
        try {
            Object value = invokeStatic(QG_MANAGER, "getLoginType", new Class<?>[0]);
            return value == null ? null : String.valueOf(value);
        } catch (NoSuchMethodException error) {
            QMLog.w("quickgame_get_login_type_unavailable reason=public_api_missing");
            return null;
        } catch (Throwable error) {
            notifyError("quickgame_get_login_type_failed", error);
            return null;
        }
    }

    /**
     * Never returns null. An empty ext object is returned before init, when the vendor returns
     * null, or on any failure.
     */
    public QMQuickGameExtInfo getExtInfo() {
        QMQuickGameExtInfo ext = new QMQuickGameExtInfo();
        if (!isInitializedForGetter("getExtInfo")) {
            return ext;
        }
        try {
            Object vendorExt = invokeStatic(QG_MANAGER, "getExtInfo", new Class<?>[0]);
            if (vendorExt == null) {
                QMLog.i("quickgame_get_ext_info empty=true");
                return ext;
            }
            String oauthId = getInstanceString(vendorExt, "getOauthId");
            int oauthType = getInstanceInt(vendorExt, "getOauthType");
            QMLog.i("quickgame_get_ext_info oauthIdState=" + tokenState(oauthId)
                    + ", oauthType=" + oauthType);
            // Only the oauth id's presence and length reach the log, through tokenState, not the
            // id itself.
            return new QMQuickGameExtInfo().setOauthId(oauthId).setOauthType(oauthType);
        } catch (Throwable error) {
            notifyError("quickgame_get_ext_info_failed", error);
            return ext;
        }
    }

    /**
     * Each of these calls getExtInfo anew, so reading both id and type makes two vendor round
     * trips; calling getExtInfo once gives a consistent pair.
     */
    public String getOauthId() {
        return getExtInfo().getOauthId();
    }

    public int getOauthType() {
        return getExtInfo().getOauthType();
    }

    /**
     * The skip warning names the vendor getter getChannelId rather than this method, so log lines
     * point at the vendor API.
     */
    public String getChannelCode() {
        if (!isInitializedForGetter("getChannelId")) {
            return null;
        }
        return getStaticString("getChannelId",
                "quickgame_get_channel_code_failed", true);
    }

    public String getUid() {
        if (!isInitializedForGetter("getUID")) {
            return null;
        }
        return getStaticString("getUID", "quickgame_get_uid_failed", true);
    }

    public String getUserName() {
        if (!isInitializedForGetter("getUserName")) {
            return null;
        }
        return getStaticString("getUserName",
                "quickgame_get_user_name_failed", true);
    }

    /**
     * Fetched with logValue false, so the generic getter log is skipped and only the token state
     * and length are logged.
     */
    public String getLoginToken() {
        if (!isInitializedForGetter("getLoginToken")) {
            return null;
        }
        String token = getStaticString("getLoginToken",
                "quickgame_get_login_token_failed", false);
        QMLog.i("quickgame_get_login_token tokenState=" + tokenState(token));
        return token;
    }

    /**
     * Non-Number results become 0, and negatives are clamped to 0. For example, a vendor value of
     * -3 gives 0, and a String "18" also gives 0.
     */
    public int getAge() {
        if (!isInitializedForGetter("getAge")) {
            return 0;
        }
        try {
            Object value = invokeStatic(QG_MANAGER, "getAge", new Class<?>[0]);
            int age = value instanceof Number ? ((Number) value).intValue() : 0;
            QMLog.i("quickgame_get_age age=" + age);
            return Math.max(age, 0);
        } catch (Throwable error) {
            notifyError("quickgame_get_age_failed", error);
            return 0;
        }
    }

    /**
     * Only a Boolean true yields true; null or any other type yields false.
     */
    public boolean getRealName() {
        if (!isInitializedForGetter("getRealName")) {
            return false;
        }
        try {
            Object value = invokeStatic(QG_MANAGER, "getRealName", new Class<?>[0]);
            boolean realName = value instanceof Boolean && (Boolean) value;
            QMLog.i("quickgame_get_real_name realName=" + realName);
            return realName;
        } catch (Throwable error) {
            notifyError("quickgame_get_real_name_failed", error);
            return false;
        }
    }

    /**
     * Six independent vendor getters are called, each with its own guard and fallback. Before
     * init, every field is a default and six getter-skipped warnings are logged.
     */
    public QMQuickGameUserInfo getUserInfo() {
        return new QMQuickGameUserInfo()
                .setUid(getUid())
                .setUserName(getUserName())
                .setLoginToken(getLoginToken())
                .setLoginType(getLoginType())
                .setAge(getAge())
                .setRealName(getRealName());
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Reports the shared not-initialized error under the caller's failed scene and returns false;
     * public operations use it as their first guard.
     */
    private boolean requireInitialized(String failedScene) {
        if (initialized) {
            return true;
        }
        notifyError(failedScene, quickGameNotInitializedError());
        return false;
    }

    private IllegalStateException quickGameNotInitializedError() {
        return new IllegalStateException(
                "QuickGame is not initialized. Use the default"
                        + " QMLiveAttributionSDK.showQuickGamePrivacyThenInit(...), or the advanced delayed path"
                        + " showQuickGamePrivacy(...) -> quickgame_privacy_success -> init(...)."
                        + " Then wait for quickgame_init_success."
                        + " Automatic MSA/init is enabled by default. Only with"
                        + " setAutoInitQuickGame(false), after init_submitted call"
                        + " QMLiveAttributionSDK.initQuickGameMsa(application), wait for"
                        + " quickgame_msa_init_submitted, call"
                        + " QMLiveAttributionSDK.initQuickGame(activity), and wait for"
                        + " quickgame_init_success before this API.");
    }

    /**
     * Unlike requireInitialized, this only logs a warning, so no error scene reaches the config
     * callback when a getter runs too early.
     */
    private boolean isInitializedForGetter(String methodName) {
        if (initialized) {
            return true;
        }
        QMLog.w("quickgame_getter_skipped method=" + methodName + ", initialized=false");
        return false;
    }

    /**
     * The application context is passed, not the Activity. Failures are only warned, so the caller
     * always continues.
     */
    private void applyQuickGameConfig(Activity activity) {
        try {
            invokeStatic(QG_CONFIG, "init", new Class<?>[]{Context.class},
                    activity.getApplicationContext());
        } catch (Throwable error) {
            QMLog.w("quickgame_config_apply_failed reason=" + sanitizeReason(error));
        }
    }

    /**
     * Requires a public no-arg constructor on the vendor role class. Role id, role name and server
     * name setters must exist, or NoSuchMethodException propagates and fails the call; the other
     * setters are optional and only warned about when absent. Null fields are sent as empty
     * strings.
     */
    private Object buildRoleInfo(QMQuickGameRoleInfo roleInfo) throws Exception {
        Object qgRoleInfo = roleInfoClass().getDeclaredConstructor().newInstance();
        invokeInstance(qgRoleInfo, "setRoleId", defaultString(roleInfo.getRoleId()));
        invokeInstance(qgRoleInfo, "setRoleName", defaultString(roleInfo.getRoleName()));
        invokeOptionalInstance(qgRoleInfo, "setRoleLevel", defaultString(roleInfo.getRoleLevel()));
        invokeOptionalInstance(qgRoleInfo, "setRolePower", defaultString(roleInfo.getRolePower()));
        invokeOptionalInstance(qgRoleInfo, "setServerId", defaultString(roleInfo.getServerId()));
        invokeInstance(qgRoleInfo, "setServerName", defaultString(roleInfo.getServerName()));
        invokeOptionalInstance(qgRoleInfo, "setVipLevel", defaultString(roleInfo.getVipLevel()));
        invokeOptionalInstance(qgRoleInfo, "setBalance", defaultString(roleInfo.getBalance()));
        invokeOptionalInstance(qgRoleInfo, "setPartyName", defaultString(roleInfo.getPartyName()));
        return qgRoleInfo;
    }

    private Object buildOrderInfo(QMQuickGameOrderInfo orderInfo) throws Exception {
        Object qgOrderInfo = orderInfoClass().getDeclaredConstructor().newInstance();
        // The amount is passed through its String setter; the count uses the int setter overload.
        invokeInstance(qgOrderInfo, "setAmount", defaultString(orderInfo.getAmountYuan()));
        invokeOptionalInstance(qgOrderInfo, "setCount", orderInfo.getCount());
        invokeOptionalInstance(qgOrderInfo, "setExtrasParams", defaultString(orderInfo.getExtrasParams()));
        invokeOptionalInstance(qgOrderInfo, "setPayParam", defaultString(orderInfo.getPayParam()));
        invokeInstance(qgOrderInfo, "setOrderSubject", defaultString(orderInfo.getOrderSubject()));
        invokeInstance(qgOrderInfo, "setProductOrderId", defaultString(orderInfo.getProductOrderId()));
        invokeOptionalInstance(qgOrderInfo, "setGoodsId", defaultString(orderInfo.getGoodsId()));
        // The setter is called only for a non-null URL, so null is never turned into an empty
        // string for this field.
        if (orderInfo.getCallbackUrl() != null) {
            invokeOptionalInstance(qgOrderInfo, "setCallbackUrl", orderInfo.getCallbackUrl());
        }
        return qgOrderInfo;
    }

    /**
     * This overload passes no failure handler; the next one runs the after-success action before
     * the success notification.
     */
    private Object newCallback(
            final String successScene,
            final String failedScene,
            final String successMessage,
            final Runnable afterSuccess
    ) throws ClassNotFoundException {
        return newCallback(successScene, failedScene, successMessage, afterSuccess, null);
    }

    private Object newCallback(
            final String successScene,
            final String failedScene,
            final String successMessage,
            final Runnable afterSuccess,
            final ErrorHandler afterFailed
    ) throws ClassNotFoundException {
        return newCallback(successScene, failedScene, successMessage, afterSuccess, afterFailed, true);
    }

    /**
     * Builds a Proxy implementing the vendor callback interface. On onSuccess it opens a fresh
     * per-thread trace scope for login only, runs afterSuccess before or after notifySuccess as
     * requested, and for login scenes passes an empty session when afterSuccess is absent or
     * throws. On onFailed it runs afterFailed, swallowing its errors, then notifyError. Every call
     * returns a type default.
     */
    private Object newCallback(
            final String successScene,
            final String failedScene,
            final String successMessage,
            final Runnable afterSuccess,
            final ErrorHandler afterFailed,
            final boolean runAfterSuccessBeforeNotify
    ) throws ClassNotFoundException {
        Class<?> callbackInterface = callbackClass();
        return Proxy.newProxyInstance(
                callbackInterface.getClassLoader(),
                new Class<?>[]{callbackInterface},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String methodName = method.getName();
                        if ("onSuccess".equals(methodName)) {
                            // Login and silent login both count as trace-session scenes, but only
                            // the interactive login opens a scope that suppresses the duplicate
                            // trace record.
                            boolean traceSession =
                                    "quickgame_login_success".equals(successScene)
                                            || "quickgame_silent_login_success".equals(successScene);
                            boolean scopeActivated =
                                    "quickgame_login_success".equals(successScene);
                            // The previous scope is saved and restored in finally, so a login
                            // success nested inside another on the same thread does not clear the
                            // outer scope.
                            boolean[] previousScope = loginTraceScope.get();
                            if (scopeActivated) {
                                loginTraceScope.set(new boolean[]{false});
                            }
                            try {
                                if (runAfterSuccessBeforeNotify) {
                                    if (!runAfterSuccess(afterSuccess) && traceSession) {
                                        PaymentTraceLogger.updateQuickGameSession("");
                                    }
                                }
                                // The pay message ends with the SDK order id flag, read once the
                                // vendor has answered and set the order id.
                                notifySuccess(successScene, "quickgame_pay_success".equals(successScene)
                                        ? successMessage + (EventValidator.trimToNull(getSdkOrderId()) != null)
                                        : successMessage);
                                if (!runAfterSuccessBeforeNotify) {
                                    if (!runAfterSuccess(afterSuccess) && traceSession) {
                                        PaymentTraceLogger.updateQuickGameSession("");
                                    }
                                }
                            } finally {
                                if (scopeActivated) {
                                    if (previousScope == null) {
                                        loginTraceScope.remove();
                                    } else {
                                        loginTraceScope.set(previousScope);
                                    }
                                }
                            }
                            return defaultReturnValue(method.getReturnType());
                        }
                        if ("onFailed".equals(methodName)) {
                            String errorMessage = args != null && args.length > 0
                                    ? String.valueOf(args[0]) : "unknown";
                            Throwable error = new IllegalStateException(errorMessage);
                            // afterFailed runs first. By the time the config callback receives
                            // quickgame_init_failed, the init slot is already reset, and a retry
                            // from that callback is not ignored as a duplicate.
                            if (afterFailed != null) {
                                try {
                                    afterFailed.onError(error);
                                } catch (Throwable callbackError) {
                                    QMLog.w("quickgame_callback_after_failed_failed reason="
                                            + sanitizeReason(callbackError));
                                }
                            }
                            notifyError(failedScene, error);
                            return defaultReturnValue(method.getReturnType());
                        }
                        return defaultReturnValue(method.getReturnType());
                    }
                });
    }

    /**
     * Returns true only when a non-null action ran without throwing. Its exceptions are logged and
     * never propagate back into the vendor's callback invocation.
     */
    private boolean runAfterSuccess(Runnable afterSuccess) {
        if (afterSuccess == null) {
            return false;
        }
        try {
            afterSuccess.run();
            return true;
        } catch (Throwable callbackError) {
            QMLog.w("quickgame_callback_after_success_failed reason=" + sanitizeReason(callbackError));
            return false;
        }
    }

    /**
     * Listener exceptions are logged and never reach the vendor SDK or the caller.
     */
    private void notifyPrivacyAccepted(PrivacyListener listener) {
        if (listener == null) {
            return;
        }
        try {
            listener.onAccepted();
        } catch (Throwable error) {
            QMLog.w("quickgame_privacy_listener_success_failed reason=" + sanitizeReason(error));
        }
    }

    private void notifyPrivacyRejected(PrivacyListener listener, Throwable error) {
        if (listener == null) {
            return;
        }
        try {
            listener.onRejected(error);
        } catch (Throwable callbackError) {
            QMLog.w("quickgame_privacy_listener_error_failed reason=" + sanitizeReason(callbackError));
        }
    }

    /**
     * Looks up a public static method by exact name and parameter types on every call.
     * InvocationTargetException is unwrapped so callers see the vendor's own exception. Lookup
     * failures such as ClassNotFoundException and NoSuchMethodException propagate unchanged, which
     * lets getLoginType tell a missing API apart from a failing one.
     */
    private Object invokeStatic(String className, String methodName, Class<?>[] parameterTypes, Object... args)
            throws Exception {
        Class<?> clazz = Class.forName(className);
        Method method = clazz.getMethod(methodName, parameterTypes);
        try {
            return method.invoke(null, args);
        } catch (InvocationTargetException error) {
            Throwable targetException = error.getTargetException();
            // An Exception or Error thrown by the vendor is rethrown as itself; any other
            // Throwable keeps the InvocationTargetException wrapper.
            if (targetException instanceof Exception) {
                throw (Exception) targetException;
            }
            if (targetException instanceof Error) {
                throw (Error) targetException;
            }
            throw error;
        }
    }

    /**
     * Resolved against the target's runtime class with the exact String or int parameter type.
     * Unlike invokeStatic, an exception inside the setter arrives wrapped in
     * InvocationTargetException.
     */
    private void invokeInstance(Object target, String methodName, String value) throws Exception {
        Method method = target.getClass().getMethod(methodName, String.class);
        method.invoke(target, value);
    }

    private void invokeInstance(Object target, String methodName, int value) throws Exception {
        Method method = target.getClass().getMethod(methodName, int.class);
        method.invoke(target, value);
    }

    /** Calls a vendor setter only when this QuickGame AAR/version exposes it. */
    private void invokeOptionalInstance(Object target, String methodName, String value) throws Exception {
        // Only a missing setter is tolerated; an exception thrown by a setter that exists still
        // propagates to the builder's caller.
        try {
            invokeInstance(target, methodName, value);
        } catch (NoSuchMethodException ignored) {
            QMLog.w("quickgame_optional_setter_missing method=" + methodName);
        }
    }

    private void invokeOptionalInstance(Object target, String methodName, int value) throws Exception {
        try {
            invokeInstance(target, methodName, value);
        } catch (NoSuchMethodException ignored) {
            QMLog.w("quickgame_optional_setter_missing method=" + methodName);
        }
    }

    /**
     * A missing vendor class surfaces as ClassNotFoundException in whichever caller needs it, and
     * that caller reports it under its own failed scene.
     */
    private Class<?> callbackClass() throws ClassNotFoundException {
        return Class.forName(QG_CALLBACK);
    }

    private Class<?> roleInfoClass() throws ClassNotFoundException {
        return Class.forName(QG_ROLE_INFO);
    }

    private Class<?> orderInfoClass() throws ClassNotFoundException {
        return Class.forName(QG_ORDER_INFO);
    }

    /**
     * A null activity is reported under failedScene instead of throwing. Anything the action
     * throws is caught by GuardedRunnable and reported under the same scene, whether it runs
     * inline or posted. Returns false when the action was neither run nor posted.
     */
    private boolean runOnUiThread(Activity activity, String failedScene, Runnable action) {
        if (activity == null) {
            notifyError(failedScene, new IllegalArgumentException("activity must not be null"));
            return false;
        }
        Runnable guarded = new GuardedRunnable(failedScene, action);
        try {
            // On the main thread the action runs inline and has finished when this returns. A true
            // result means only "run or posted", not that the action succeeded.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                guarded.run();
            } else {
                activity.runOnUiThread(guarded);
            }
            return true;
        } catch (Throwable error) {
            notifyError(failedScene, error);
            return false;
        }
    }

    /**
     * A null vendor result stays null; anything else goes through String.valueOf. With logValue
     * true, only whether the value is set and its length are logged, never the value itself.
     */
    private String getStaticString(String methodName, String failedScene, boolean logValue) {
        try {
            Object value = invokeStatic(QG_MANAGER, methodName, new Class<?>[0]);
            String stringValue = value == null ? null : String.valueOf(value);
            if (logValue) {
                QMLog.i("quickgame_getter method=" + methodName
                        + ", valueSet=" + (EventValidator.trimToNull(stringValue) != null)
                        + ", valueLength=" + (stringValue == null ? 0 : stringValue.length()));
            }
            return stringValue;
        } catch (Throwable error) {
            notifyError(failedScene, error);
            return null;
        }
    }

    /**
     * Non-Number values, including null, become 0 in the int variant.
     */
    private String getInstanceString(Object target, String methodName) throws Exception {
        Object value = invokeNoArgInstance(target, methodName);
        return value == null ? null : String.valueOf(value);
    }

    private int getInstanceInt(Object target, String methodName) throws Exception {
        Object value = invokeNoArgInstance(target, methodName);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /**
     * getMethod finds only public methods. setAccessible(true) lets the call go through when such
     * a method is declared on a class that is not itself public.
     */
    private Object invokeNoArgInstance(Object target, String methodName) throws Exception {
        Method method = target.getClass().getMethod(methodName);
        method.setAccessible(true);
        try {
            return method.invoke(target);
        } catch (InvocationTargetException error) {
            Throwable targetException = error.getTargetException();
            if (targetException instanceof Exception) {
                throw (Exception) targetException;
            }
            if (targetException instanceof Error) {
                throw (Error) targetException;
            }
            throw error;
        }
    }

    /**
     * Failures are only warned, so the pay success notification still goes out, with the SDK order
     * id flag false.
     */
    private String getSdkOrderId() {
        try {
            Object value = invokeStatic(QG_MANAGER, "getSDKOrderID", new Class<?>[0]);
            return value == null ? null : String.valueOf(value);
        } catch (Throwable error) {
            QMLog.w("quickgame_get_sdk_order_id_failed reason=" + sanitizeReason(error));
            return null;
        }
    }

    /**
     * Null when configure has not been called; otherwise whatever the config returns for the
     * product code.
     */
    private String getQuickGameProductCode() {
        QMLiveAttributionConfig currentConfig = config;
        return currentConfig == null ? null : currentConfig.getQuickGameProductCode();
    }

    /**
     * Loads the {@code qkcheck} native library once; a load failure is rethrown as an
     * {@link IllegalStateException} with ABI diagnostics.
     */
    private void ensureQkCheckNativeLoaded() {
        // The lock-free check skips synchronization once loaded. The second check inside the lock
        // makes two racing threads load the library once.
        if (qkCheckNativeLoaded) {
            return;
        }
        synchronized (QKCHECK_LOAD_LOCK) {
            if (qkCheckNativeLoaded) {
                return;
            }
            try {
                System.loadLibrary(QKCHECK_LIBRARY);
                qkCheckNativeLoaded = true;
                QMLog.i("quickgame_qkcheck_load_success library=" + QKCHECK_LIBRARY
                        + ", abi=" + supportedAbisForLog()
                        + ", osArch=" + safeOsArch());
            } catch (UnsatisfiedLinkError error) {
                // The flag stays false after any failure, so the next call attempts the load again
                // and throws again if it still fails.
                throw qkCheckLoadException(error);
            } catch (Throwable error) {
                throw qkCheckLoadException(error);
            }
        }
    }

    /**
     * Logs at error level with the cause, as well as returning the exception for the caller to
     * throw, so the diagnostics appear even if the caller reports it only briefly.
     */
    private IllegalStateException qkCheckLoadException(Throwable cause) {
        String message = "qkcheck native library failed to load. Confirm the main AAR contains"
                + " libqkcheck.so for the current ABI, or enable"
                + " android.packaging.jniLibs.useLegacyPackaging=true in the host app."
                + " Current delivery has no x86_64 libqkcheck.so; validate on ARM devices first."
                + " library=" + QKCHECK_LIBRARY
                + ", abi=" + supportedAbisForLog()
                + ", osArch=" + safeOsArch()
                + ", cause=" + sanitizeReason(cause);
        QMLog.e("quickgame_qkcheck_load_failed " + message, cause);
        return new IllegalStateException(message, cause);
    }

    /**
     * Joins the ABIs with commas, for example "arm64-v8a,armeabi-v7a"; a null or empty array gives
     * "unknown".
     */
    private String supportedAbisForLog() {
        String[] abis = Build.SUPPORTED_ABIS;
        if (abis == null || abis.length == 0) {
            return "unknown";
        }
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < abis.length; index++) {
            if (index > 0) {
                builder.append(',');
            }
            builder.append(abis[index]);
        }
        return builder.toString();
    }

    /**
     * A missing or empty property, or any exception while reading it, gives "unknown".
     */
    private String safeOsArch() {
        try {
            String osArch = System.getProperty("os.arch");
            return osArch == null || osArch.length() == 0 ? "unknown" : osArch;
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    /**
     * Writes the trace, logs, then forwards to the config callback, whose exceptions are logged
     * and swallowed. In the default login flow the scope is {false}, traceLoginUser turns it to
     * true, and this method then skips the trace record and only logs and calls back.
     */
    private void notifySuccess(String scene, String message) {
        boolean[] loginScope = loginTraceScope.get();
        // A login success already traced inside the current login scope is not recorded again.
        if (!"quickgame_login_success".equals(scene) || loginScope == null || !loginScope[0]) {
            // When login success is recorded here rather than by traceLoginUser, an empty session
            // is passed first, and the scope, if any, is marked so it is not recorded again.
            if ("quickgame_login_success".equals(scene)) {
                PaymentTraceLogger.updateQuickGameSession("");
            }
            PaymentTraceLogger.recordQuickGame(scene, message, null);
            if ("quickgame_login_success".equals(scene) && loginScope != null) {
                loginScope[0] = true;
            }
        }
        QMLog.i(scene + " " + message);
        QMAttributionCallback callback = getCallback();
        if (callback != null) {
            try {
                callback.onSuccess(scene, message);
            } catch (Throwable error) {
                QMLog.w("quickgame_callback_success_failed scene=" + scene
                        + ", reason=" + sanitizeReason(error));
            }
        }
    }

    /**
     * quickgame_init_failed goes to the dedicated init-failure recorder; other scenes record the
     * throwable's message, or the scene name when the throwable is null. It is then logged at
     * error level and forwarded, with callback exceptions swallowed.
     */
    private void notifyError(String scene, Throwable throwable) {
        if ("quickgame_init_failed".equals(scene)) {
            PaymentTraceLogger.recordQuickGameInitFailure(throwable);
        } else {
            PaymentTraceLogger.recordQuickGame(
                    scene, throwable == null ? scene : throwable.getMessage(), null);
        }
        QMLog.e(scene + " reason=" + sanitizeReason(throwable), throwable);
        QMAttributionCallback callback = getCallback();
        if (callback != null) {
            try {
                callback.onError(scene, throwable);
            } catch (Throwable error) {
                QMLog.w("quickgame_callback_error_failed scene=" + scene
                        + ", reason=" + sanitizeReason(error));
            }
        }
    }

    /**
     * Sets the session uid, then builds a JSON payload one field at a time, so one failing getter
     * drops only its own key. If building the payload fails entirely, the event is still recorded
     * without a payload. The thread's scope is marked afterwards, so notifySuccess skips its own
     * record.
     */
    private void traceLoginUser(QMQuickGameUserInfo userInfo) {
        updateTraceSession(userInfo);
        try {
            JSONObject payload = new JSONObject();
            if (userInfo != null) {
                putLoginField(payload, "uid", userInfo::getUid);
                putLoginField(payload, "userName", userInfo::getUserName);
                putLoginField(payload, "loginToken", userInfo::getLoginToken);
                putLoginField(payload, "loginType", userInfo::getLoginType);
                putLoginField(payload, "age", userInfo::getAge);
                putLoginField(payload, "realName", userInfo::isRealName);
            }
            PaymentTraceLogger.recordQuickGame(
                    "quickgame_login_success",
                    "quickgame_login_success",
                    payload);
        } catch (Throwable error) {
            QMLog.w("qm_tls_qg_trace_failed reason=" + error.getClass().getSimpleName());
            PaymentTraceLogger.recordQuickGame(
                    "quickgame_login_success",
                    "quickgame_login_success",
                    null);
        }
        boolean[] scope = loginTraceScope.get();
        if (scope != null) {
            scope[0] = true;
        }
    }

    /**
     * Each value is read through a Callable, so a getter that throws is logged by field name
     * without aborting the other fields.
     */
    private void putLoginField(
            JSONObject payload, String key, Callable<?> value) {
        try {
            Object field = value.call();
            // A null value is stored as an empty string because JSONObject.put with null removes
            // the key instead of storing it.
            payload.put(key, field == null ? "" : field);
        } catch (Throwable error) {
            QMLog.w("qm_tls_qg_trace_field_failed field=" + key
                    + ", reason=" + error.getClass().getSimpleName());
        }
    }

    /**
     * An empty string is passed when userInfo is null or getUid throws; a null uid from getUid is
     * passed through as-is.
     */
    private void updateTraceSession(QMQuickGameUserInfo userInfo) {
        String uid = "";
        if (userInfo != null) {
            try {
                uid = userInfo.getUid();
            } catch (Throwable error) {
                QMLog.w("qm_tls_qg_session_failed reason=" + error.getClass().getSimpleName());
            }
        }
        PaymentTraceLogger.updateQuickGameSession(uid);
    }

    /**
     * Null when no config is set, in which case notifications only log and trace.
     */
    private QMAttributionCallback getCallback() {
        QMLiveAttributionConfig currentConfig = config;
        return currentConfig == null ? null : currentConfig.getCallback();
    }

    /**
     * A proxy handler that returns null for a primitive return type makes the proxy throw. boolean
     * therefore gets false and float and double get a zero; reference types and void get null.
     */
    private Object defaultReturnValue(Class<?> returnType) {
        if (returnType == void.class) {
            return null;
        }
        if (returnType == boolean.class) {
            return false;
        }
        if (returnType == int.class || returnType == long.class || returnType == short.class
                || returnType == byte.class || returnType == char.class) {
            return 0;
        }
        if (returnType == float.class) {
            return 0f;
        }
        if (returnType == double.class) {
            return 0d;
        }
        return null;
    }

    /**
     * A null role is rejected here; all other checks are delegated to validateForQuickGame, where
     * null means valid.
     */
    private String validateRole(QMQuickGameRoleInfo roleInfo) {
        if (roleInfo == null) {
            return "roleInfo must not be null";
        }
        return roleInfo.validateForQuickGame();
    }

    private String validateOrder(QMQuickGameOrderInfo orderInfo) {
        if (orderInfo == null) {
            return "orderInfo must not be null";
        }
        return orderInfo.validateForQuickGame();
    }

    /**
     * The login callback's exceptions are logged and swallowed, so they cannot break the vendor
     * callback that triggered them.
     */
    private void notifyLoginCallbackSuccess(QMQuickGameLoginCallback loginCallback, QMQuickGameUserInfo userInfo) {
        if (loginCallback == null) {
            return;
        }
        try {
            loginCallback.onSuccess(userInfo);
        } catch (Throwable error) {
            QMLog.w("quickgame_login_callback_success_failed reason=" + sanitizeReason(error));
        }
    }

    private void notifyLoginCallbackError(QMQuickGameLoginCallback loginCallback, Throwable error) {
        if (loginCallback == null) {
            return;
        }
        try {
            loginCallback.onError(error);
        } catch (Throwable callbackError) {
            QMLog.w("quickgame_login_callback_error_failed reason=" + sanitizeReason(callbackError));
        }
    }

    /**
     * Order: trace session reset, float hidden, success scene, then the caller's logout callback.
     */
    private void handleLogoutCallbackSuccess(QMQuickGameLogoutCallback logoutCallback) {
        PaymentTraceLogger.updateQuickGameSession("");
        // hideFloat reports its own failures, such as not initialized or no current Activity,
        // through notifyError; this catch covers only unexpected throws, so the logout success
        // still follows.
        try {
            hideFloat();
        } catch (Throwable error) {
            QMLog.w("quickgame_logout_hide_float_failed reason=" + sanitizeReason(error));
        }
        notifySuccess("quickgame_logout_success",
                "QuickGame logout success. Float hidden. No Gravity user_set or event"
                        + " is submitted automatically.");
        notifyLogoutCallbackSuccess(logoutCallback);
    }

    private void handleLogoutCallbackFailed(QMQuickGameLogoutCallback logoutCallback, Throwable error) {
        notifyError("quickgame_logout_failed", error);
        notifyLogoutCallbackError(logoutCallback, error);
    }

    private void notifyLogoutCallbackSuccess(QMQuickGameLogoutCallback logoutCallback) {
        if (logoutCallback == null) {
            return;
        }
        try {
            logoutCallback.onSuccess();
        } catch (Throwable error) {
            QMLog.w("quickgame_logout_callback_success_failed reason=" + sanitizeReason(error));
        }
    }

    private void notifyLogoutCallbackError(QMQuickGameLogoutCallback logoutCallback, Throwable error) {
        if (logoutCallback == null) {
            return;
        }
        try {
            logoutCallback.onError(error);
        } catch (Throwable callbackError) {
            QMLog.w("quickgame_logout_callback_error_failed reason=" + sanitizeReason(callbackError));
        }
    }

    /**
     * Logs only whether uid, user name and login type are set and the token's state; raw values
     * never appear. A null user gives a fixed all-unset string.
     */
    private String formatUserForLog(QMQuickGameUserInfo userInfo) {
        if (userInfo == null) {
            return "uidSet=false, userNameSet=false, loginType=, tokenState=empty";
        }
        return "uidSet=" + (EventValidator.trimToNull(userInfo.getUid()) != null)
                + ", userNameSet=" + (EventValidator.trimToNull(userInfo.getUserName()) != null)
                + ", loginTypeSet=" + (EventValidator.trimToNull(userInfo.getLoginType()) != null)
                + ", tokenState=" + tokenState(userInfo.getLoginToken());
    }

    /**
     * Returns the first failing rule in parameter order, or null when all pass. For example, a
     * blank uid with a zero price reports only the uid message.
     */
    private String validateAdPayStatistics(
            String uid,
            String userName,
            String roleId,
            String orderId,
            String productId,
            String productName,
            float totalPriceYuan,
            String currency
    ) {
        if (EventValidator.trimToNull(uid) == null) {
            return "uid must not be blank";
        }
        if (EventValidator.trimToNull(userName) == null) {
            return "userName must not be blank";
        }
        if (EventValidator.trimToNull(roleId) == null) {
            return "roleId must not be blank";
        }
        if (EventValidator.trimToNull(orderId) == null) {
            return "orderId must not be blank";
        }
        if (EventValidator.trimToNull(productId) == null) {
            return "productId must not be blank";
        }
        if (EventValidator.trimToNull(productName) == null) {
            return "productName must not be blank";
        }
        if (totalPriceYuan <= 0f) {
            return "totalPriceYuan must be greater than 0";
        }
        if (EventValidator.trimToNull(currency) == null) {
            return "currency must not be blank";
        }
        return null;
    }

    /**
     * For example, "abc" gives "present,length=3", while null or "" gives "empty".
     */
    private String tokenState(String token) {
        return token == null || token.length() == 0 ? "empty" : "present,length=" + token.length();
    }

    private String defaultString(String value) {
        return value == null ? "" : value;
    }

    /**
     * Uses the message, or the class name when the message is null or empty. For example, new
     * IllegalStateException() gives "java.lang.IllegalStateException"; a null throwable gives
     * "unknown".
     */
    private String sanitizeReason(Throwable throwable) {
        if (throwable == null) {
            return "unknown";
        }
        String reason = throwable.getMessage();
        return reason == null || reason.length() == 0 ? throwable.getClass().getName() : reason;
    }

    /**
     * Optional failure hook run inside newCallback's onFailed before the error is reported; its
     * exceptions are logged.
     */
    private interface ErrorHandler {
        void onError(Throwable throwable);
    }

    /**
     * onRejected receives both vendor rejections and local failures, such as a null activity, a
     * failed post or a reflection error while showing the dialog.
     */
    public interface PrivacyListener {
        void onAccepted();

        void onRejected(Throwable error);
    }

    /**
     * Catches everything an action throws and reports it under the given scene, so a posted action
     * never throws out of the main looper's dispatch.
     */
    private final class GuardedRunnable implements Runnable {
        private final String failedScene;
        private final Runnable action;

        private GuardedRunnable(String failedScene, Runnable action) {
            this.failedScene = failedScene;
            this.action = action;
        }

        @Override
        public void run() {
            try {
                action.run();
            } catch (Throwable error) {
                notifyError(failedScene, error);
            }
        }
    }
}
