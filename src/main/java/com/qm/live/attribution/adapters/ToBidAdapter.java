/*
 * Drives an ad SDK that is reached only through reflection: one initialization after privacy
 * consent, then reward video load, show and destroy for each placement. Initialization moves
 * through initSubmitted, then initialized or initFailed, and these flags are flipped by a dynamic
 * proxy listener. Ad calls are rejected until initialized is true, so initAfterPrivacy must be
 * called and its success callback must fire before loadRewardVideo or showRewardVideo can work.
 * Each loaded ad lives in a RewardAdState kept in a concurrent map keyed by the trimmed placement
 * id, and a retired flag plus an identity check fence off callbacks from replaced instances.
 * Results go to the log, to the config's callback through notifySuccess and reportError, and to a
 * trace logger through traceAd.
 */
package com.qm.live.attribution.adapters;

import android.app.Activity;
import android.content.Context;

import com.qm.live.attribution.QMAttributionCallback;
import com.qm.live.attribution.QMLiveAttributionConfig;
import com.qm.live.attribution.diagnostics.QMLog;
import com.qm.live.attribution.events.AdShowEvent;
import com.qm.live.attribution.events.EventValidator;
import com.qm.live.attribution.tls.PaymentTraceLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Reflection bridge for the ToBid/WindMill SDK.
 *
 * <p>This class avoids a direct compile-time dependency on the ToBid SDK.
 */
public class ToBidAdapter {
    /**
     * Fully qualified names resolved with Class.forName at call time. If one is absent at runtime,
     * the ClassNotFoundException is caught by the calling method's catch block and reported as an
     * error instead of crashing.
     */
    private static final String WIND_MILL_AD = "com.windmill.sdk.WindMillAd";
    private static final String WIND_MILL_INIT_LISTENER = "com.windmill.sdk.WindMillAd$WindMillAdInitListener";
    private static final String WM_AD_CONFIG_BUILDER = "com.windmill.sdk.WMAdConfig$Builder";
    private static final String WM_REWARD_AD = "com.windmill.sdk.reward.WMRewardAd";
    private static final String WM_REWARD_AD_REQUEST = "com.windmill.sdk.reward.WMRewardAdRequest";
    private static final String WM_REWARD_AD_LISTENER = "com.windmill.sdk.reward.WMRewardAdListener";

    /**
     * Receives the AdShowEvent built when playback starts. It may be null, in which case the show
     * is traced as not reported. Its boolean result becomes adShowReported in the trace and in the
     * success message.
     */
    private final AdShowReporter adShowReporter;
    /**
     * Holds at most one current state per trimmed placement id. An entry is removed only after its
     * ad's destroy call succeeds. A state whose destroy failed therefore stays here, retired, so
     * the next destroy or load of that placement retries it.
     */
    private final Map<String, RewardAdState> rewardAds = new ConcurrentHashMap<>();

    /**
     * Methods copy this into a local before checking it, so a concurrent configure call cannot
     * swap the config between the null check and its use.
     */
    private volatile QMLiveAttributionConfig currentConfig;
    /**
     * The three flags are written both by initAfterPrivacy under the object lock and by the init
     * listener proxy on whatever thread the SDK calls back on, hence volatile. initFailed is
     * sticky: only a later onInitSuccess clears it.
     */
    private volatile boolean initSubmitted;
    private volatile boolean initialized;
    private volatile boolean initFailed;

    /**
     * Returns whether the show event was accepted. The adapter records the result but does not act
     * on it.
     */
    public interface AdShowReporter {
        boolean report(AdShowEvent event);
    }

    /**
     * Per-load bookkeeping for one reward ad instance. retired is set first whenever a destroy is
     * attempted and is never reset. destroying is a compare-and-set guard against concurrent
     * destroys. destroyed turns true only after the SDK destroy call returns. tlsUserId is the
     * resolved user id and may be an empty string.
     */
    private static final class RewardAdState {
        final String placementId;
        final String tlsUserId;
        final Object rewardAd;
        final AtomicBoolean destroying = new AtomicBoolean(false);
        volatile boolean destroyed;
        volatile boolean retired;

        RewardAdState(String placementId, Object rewardAd, String tlsUserId) {
            this.placementId = placementId;
            this.rewardAd = rewardAd;
            this.tlsUserId = tlsUserId;
        }
    }

    public ToBidAdapter(AdShowReporter adShowReporter) {
        this.adShowReporter = adShowReporter;
    }

    /**
     * Stores the config without validation. Replacing it does not reset the init flags, so a new
     * app id has no effect once init has been submitted or has succeeded.
     */
    public void configure(QMLiveAttributionConfig config) {
        currentConfig = config;
    }

    /**
     * Runs its checks in a fixed order: context, config, enabled flag, app id, then the state
     * flags. A duplicate call returns true with a success callback. After a failure every call
     * returns false until onInitSuccess arrives or the process restarts. A return of true means
     * only that init was submitted; readiness is signalled later through tobid_init_success.
     */
    public synchronized boolean initAfterPrivacy(Context context) {
        Context appContext = appContext(context, "initTobidAfterPrivacy");
        if (appContext == null) {
            return false;
        }
        QMLiveAttributionConfig config = currentConfig;
        if (config == null) {
            reportError("initTobidAfterPrivacy",
                    "QMLiveAttributionSDK.init or initTobidAfterPrivacy(context, config) must be called before ToBid initialization.");
            return false;
        }
        if (!config.isTobidEnabled()) {
            QMLog.i("qm_tobid_init_skipped enabled=false");
            return false;
        }
        // The trimmed id is passed to the SDK, so surrounding spaces in the configured value are
        // dropped.
        String appId = EventValidator.trimToNull(config.getTobidAppId());
        if (appId == null) {
            reportError("initTobidAfterPrivacy", "tobidAppId must not be blank.");
            return false;
        }
        if (initialized) {
            QMLog.i("qm_tobid_init_duplicate_ignored state=initialized");
            notifySuccess("tobid_init_duplicate_ignored", "ToBid SDK is already initialized. Duplicate call ignored.");
            return true;
        }
        if (initSubmitted) {
            QMLog.i("qm_tobid_init_duplicate_ignored state=submitted");
            notifySuccess("tobid_init_duplicate_ignored", "ToBid SDK initialization has already been submitted.");
            return true;
        }
        if (initFailed) {
            reportError("initTobidAfterPrivacy",
                    "ToBid SDK initialization already failed in this process. Fix configuration/runtime dependencies and restart the process.");
            return false;
        }
        try {
            Class<?> windMillAdClass = Class.forName(WIND_MILL_AD);
            Object windMillAd = windMillAdClass.getMethod("sharedAds").invoke(null);
            // Global setters are applied before startWithAppId, so debug mode, user id and similar
            // options are in place before the SDK starts.
            applyGlobalConfig(windMillAd, config);
            Object wmAdConfig = buildWmAdConfig();
            Class<?> initListenerClass = Class.forName(WIND_MILL_INIT_LISTENER);
            Object initListener = Proxy.newProxyInstance(
                    initListenerClass.getClassLoader(),
                    new Class[]{initListenerClass},
                    new InitListenerHandler()
            );
            // Chosen by the runtime types of the actual arguments. The proxy implements the
            // listener interface, so it matches a parameter of that interface type.
            Method startWithAppId = findCompatibleMethod(
                    windMillAdClass,
                    "startWithAppId",
                    appContext,
                    appId,
                    wmAdConfig,
                    initListener
            );
            // The flags are set before invoking, because the SDK may call onInitSuccess
            // synchronously inside startWithAppId. Setting initialized=false afterwards would
            // overwrite that success.
            initSubmitted = true;
            initialized = false;
            QMLog.i("qm_tobid_init_start appIdSet=true, debug=" + config.isDebug());
            startWithAppId.invoke(windMillAd, appContext, appId, wmAdConfig, initListener);
            notifySuccess("tobid_init_submitted", "ToBid SDK initialization submitted after privacy consent.");
            return true;
        } catch (Throwable throwable) {
            initSubmitted = false;
            initialized = false;
            initFailed = true;
            reportError("initTobidAfterPrivacy", throwable);
            return false;
        }
    }

    /**
     * Returns true once loadAd has been submitted; load success or failure arrives later through
     * the listener proxy. Every rejected or failed path leaves tlsReported false, so the finally
     * block traces exactly one failed load using the arguments as passed.
     */
    public boolean loadRewardVideo(Activity activity, String placementId, String userId, Map<String, String> options) {
        boolean tlsReported = false;
        try {
        if (!isReadyForAdApi(activity, placementId, "loadTobidRewardVideo")) {
            return false;
        }
        String trimmedPlacementId = EventValidator.trimToNull(placementId);
        // An explicit user id wins over the configured one. Both values are trimmed, and if both
        // are blank the request gets an empty string instead of null.
        String resolvedUserId = firstNonBlank(userId, currentConfig.getTobidUserId());
        if (resolvedUserId == null) {
            resolvedUserId = "";
        }
        HashMap<String, Object> nativeOptions = copyOptions(options);
        // Replace any previous reward ad for this slot. Callbacks of older instances are fenced
        // by placementId + state instance so they cannot mutate a newer ad for the same slot.
        if (!destroyCachedRewardAd(trimmedPlacementId, "loadTobidRewardVideo_replace")) {
            return false;
        }
        // Kept outside the try so the catch block can destroy a state that was created before a
        // later step threw.
        RewardAdState rewardAdState = null;
        try {
            Class<?> rewardRequestClass = Class.forName(WM_REWARD_AD_REQUEST);
            Constructor<?> requestConstructor = findCompatibleConstructor(
                    rewardRequestClass,
                    trimmedPlacementId,
                    resolvedUserId,
                    nativeOptions
            );
            Object rewardRequest = requestConstructor.newInstance(
                    trimmedPlacementId,
                    resolvedUserId,
                    nativeOptions
            );

            Class<?> rewardAdClass = Class.forName(WM_REWARD_AD);
            Constructor<?> adConstructor = findCompatibleConstructor(rewardAdClass, activity, rewardRequest);
            Object rewardAd = adConstructor.newInstance(activity, rewardRequest);
            rewardAdState = new RewardAdState(trimmedPlacementId, rewardAd, resolvedUserId);
            // Registered in the map before the listener is attached, so any callback already sees
            // this state as current. The listener is attached before loadAd so no load callback is
            // missed.
            rewardAds.put(trimmedPlacementId, rewardAdState);
            setRewardAdListener(rewardAdState);
            // Another thread may have replaced or destroyed this placement since the put. In that
            // case the stale ad is not loaded.
            if (!isCurrentRewardAd(rewardAdState)) {
                return false;
            }
            invokeNoArg(rewardAd, "loadAd");
            QMLog.i("qm_tobid_reward_load_submitted placementId=" + trimmedPlacementId
                    + ", userIdSet=" + (EventValidator.trimToNull(resolvedUserId) != null));
            // A synchronous failure callback during loadAd may already have retired the state, and
            // then no submitted message is sent.
            if (isCurrentRewardAd(rewardAdState)) {
                notifySuccess("tobid_reward_video_load_submitted", "ToBid reward video load submitted. placementId=" + trimmedPlacementId);
            }
            tlsReported = true;
            return true;
        } catch (Throwable throwable) {
            reportError("loadTobidRewardVideo", throwable);
            if (rewardAdState != null) {
                destroyRewardAd(rewardAdState, "loadTobidRewardVideo_failed_destroy");
            }
            return false;
        }
        } finally {
            if (!tlsReported) {
                traceAd("load", false, placementId, userId, null, false, "loadRewardVideo rejected or failed");
            }
        }
    }

    /**
     * Shows the current ad for the placement only if the SDK reports it ready. Any exception
     * destroys the state, so the caller must load again before the next show.
     */
    public boolean showRewardVideo(Activity activity, String placementId) {
        boolean tlsReported = false;
        try {
        if (!isReadyForAdApi(activity, placementId, "showTobidRewardVideo")) {
            return false;
        }
        String trimmedPlacementId = EventValidator.trimToNull(placementId);
        RewardAdState rewardAdState = rewardAds.get(trimmedPlacementId);
        // A state that is still in the map but retired, because an earlier destroy failed, is
        // treated as not loaded.
        if (rewardAdState == null || !isCurrentRewardAd(rewardAdState)) {
            reportError("showTobidRewardVideo", "ToBid reward ad is not loaded or is pending cleanup for placementId=" + trimmedPlacementId);
            return false;
        }
        Object rewardAd = rewardAdState.rewardAd;
        try {
            Object ready = invokeNoArg(rewardAd, "isReady");
            // A null or non-Boolean result counts as not ready.
            boolean isReady = ready instanceof Boolean && (Boolean) ready;
            if (!isReady) {
                reportError("showTobidRewardVideo", "ToBid reward ad is not ready for placementId=" + trimmedPlacementId);
                return false;
            }
            // Checked again because a callback or another thread may have retired the state while
            // isReady ran.
            if (!isCurrentRewardAd(rewardAdState)) {
                return false;
            }
            // An empty options map is passed. It also serves as the runtime type used to pick the
            // two-argument showAd overload.
            HashMap<String, String> showOptions = new HashMap<>();
            Method showAd = findCompatibleMethod(rewardAd.getClass(), "showAd", activity, showOptions);
            showAd.invoke(rewardAd, activity, showOptions);
            QMLog.i("qm_tobid_reward_show_submitted placementId=" + trimmedPlacementId);
            if (isCurrentRewardAd(rewardAdState)) {
                notifySuccess("tobid_reward_video_show_submitted", "ToBid reward video show submitted. placementId=" + trimmedPlacementId);
            }
            tlsReported = true;
            return true;
        } catch (Throwable throwable) {
            reportError("showTobidRewardVideo", throwable);
            destroyRewardAd(rewardAdState, "showTobidRewardVideo_failed_destroy");
            return false;
        }
        } finally {
            if (!tlsReported) {
                traceAd("show", false, placementId, null, null, false, "showRewardVideo rejected or failed");
            }
        }
    }

    /**
     * Returns true when nothing is cached for the placement. Returns false only for a blank id, a
     * failed SDK destroy, or a destroy already running on another thread.
     */
    public boolean destroyRewardVideo(String placementId) {
        String trimmedPlacementId = EventValidator.trimToNull(placementId);
        if (trimmedPlacementId == null) {
            reportError("destroyTobidRewardVideo", "placementId must not be blank.");
            return false;
        }
        return destroyCachedRewardAd(trimmedPlacementId, "destroyTobidRewardVideo");
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Each setter is optional. Null or blank values are skipped, and a setter missing from the SDK
     * is logged, not reported, so older SDK builds still initialize.
     */
    private void applyGlobalConfig(Object windMillAd, QMLiveAttributionConfig config) {
        invokeOptional(windMillAd, "setDebugEnable", config.isDebug());
        invokeOptional(windMillAd, "setSupportMultiProcess", config.getTobidSupportMultiProcess());
        invokeOptional(windMillAd, "setUserId", config.getTobidUserId());
        invokeOptional(windMillAd, "setWxOpenAppId", config.getTobidWxOpenAppId());
        invokeOptional(windMillAd, "setPersonalizedAdvertisingOn", config.getTobidPersonalizedAdvertisingOn());
    }

    /**
     * Builds a default config with no options set through the builder's public no-arg constructor.
     * Any reflection failure propagates to initAfterPrivacy's catch.
     */
    private Object buildWmAdConfig() throws Exception {
        Class<?> builderClass = Class.forName(WM_AD_CONFIG_BUILDER);
        Object builder = builderClass.getDeclaredConstructor().newInstance();
        return invokeNoArg(builder, "build");
    }

    /**
     * The proxy is bound to this particular state, which is how callbacks can tell whether they
     * come from the current instance.
     */
    private void setRewardAdListener(RewardAdState rewardAdState) throws Exception {
        Class<?> rewardListenerClass = Class.forName(WM_REWARD_AD_LISTENER);
        Object rewardListener = Proxy.newProxyInstance(
                rewardListenerClass.getClassLoader(),
                new Class[]{rewardListenerClass},
                new RewardAdListenerHandler(rewardAdState)
        );
        Method setRewardAdListener = findCompatibleMethod(rewardAdState.rewardAd.getClass(), "setRewardAdListener", rewardListener);
        setRewardAdListener.invoke(rewardAdState.rewardAd, rewardListener);
    }

    /**
     * Rejections are logged but not sent to the callback, except a disabled SDK, which is logged
     * at info level as a skip. The initialized check comes last, so a blank placement is reported
     * as blank even before init.
     */
    private boolean isReadyForAdApi(Activity activity, String placementId, String scene) {
        if (activity == null) {
            logAdApiRejected(scene, "activity must not be null.");
            return false;
        }
        QMLiveAttributionConfig config = currentConfig;
        if (config == null) {
            logAdApiRejected(scene, "QMLiveAttributionSDK.init must be called before ToBid ad API.");
            return false;
        }
        if (!config.isTobidEnabled()) {
            QMLog.i("qm_tobid_ad_call_skipped scene=" + scene + ", enabled=false");
            return false;
        }
        if (EventValidator.trimToNull(placementId) == null) {
            logAdApiRejected(scene, "placementId must not be blank.");
            return false;
        }
        if (!initialized) {
            logAdApiRejected(scene, "ToBid SDK is not initialized. Wait for tobid_init_success.");
            return false;
        }
        return true;
    }

    /**
     * The exception is built only to give the log entry a stack trace. It is not thrown.
     */
    private void logAdApiRejected(String scene, String reason) {
        IllegalStateException error = new IllegalStateException(reason);
        QMLog.e("qm_tobid_ad_call_rejected scene=" + scene + ", reason=" + reason, error);
    }

    /**
     * Needs an exact public method(String) signature. A missing method is logged as unavailable,
     * while an exception thrown by the setter is reported through the callback.
     */
    private void invokeOptional(Object target, String methodName, String value) {
        String trimmedValue = EventValidator.trimToNull(value);
        if (trimmedValue == null) {
            return;
        }
        try {
            Method method = target.getClass().getMethod(methodName, String.class);
            method.invoke(target, trimmedValue);
            QMLog.i("qm_tobid_config_set method=" + methodName + ", valueSet=true");
        } catch (NoSuchMethodException ignored) {
            QMLog.i("qm_tobid_config_skipped method=" + methodName + ", reason=api_unavailable");
        } catch (Throwable throwable) {
            reportError("tobid_config_" + methodName, throwable);
        }
    }

    /**
     * A null Boolean means the option is unset and no setter is called.
     */
    private void invokeOptional(Object target, String methodName, Boolean value) {
        if (value == null) {
            return;
        }
        invokeOptional(target, methodName, value.booleanValue());
    }

    /**
     * Looks up the primitive boolean parameter type, so a setter declared with a Boolean parameter
     * is not found and is logged as unavailable.
     */
    private void invokeOptional(Object target, String methodName, boolean value) {
        try {
            Method method = target.getClass().getMethod(methodName, boolean.class);
            method.invoke(target, value);
            QMLog.i("qm_tobid_config_set method=" + methodName + ", value=" + value);
        } catch (NoSuchMethodException ignored) {
            QMLog.i("qm_tobid_config_skipped method=" + methodName + ", reason=api_unavailable");
        } catch (Throwable throwable) {
            reportError("tobid_config_" + methodName, throwable);
        }
    }

    /**
     * Only public no-arg methods, including inherited ones, are found. Exceptions thrown by the
     * target are unwrapped so callers see the SDK's own exception.
     */
    private Object invokeNoArg(Object target, String methodName) throws Exception {
        Method method = target.getClass().getMethod(methodName);
        try {
            return method.invoke(target);
        } catch (InvocationTargetException exception) {
            throw unwrapInvocation(exception);
        }
    }

    /**
     * Returns the first public method, inherited ones included, whose name and arity match and
     * whose parameters accept the arguments. getMethods has no guaranteed order, so with two
     * matching overloads of the same arity either one may be picked.
     */
    private Method findCompatibleMethod(Class<?> owner, String methodName, Object... args) throws NoSuchMethodException {
        for (Method method : owner.getMethods()) {
            if (!methodName.equals(method.getName())) {
                continue;
            }
            Class<?>[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length != args.length) {
                continue;
            }
            if (areArgumentsCompatible(parameterTypes, args)) {
                return method;
            }
        }
        throw new NoSuchMethodException(owner.getName() + "." + methodName);
    }

    /**
     * Same matching as findCompatibleMethod, applied to public constructors.
     */
    private Constructor<?> findCompatibleConstructor(Class<?> owner, Object... args) throws NoSuchMethodException {
        for (Constructor<?> constructor : owner.getConstructors()) {
            Class<?>[] parameterTypes = constructor.getParameterTypes();
            if (parameterTypes.length != args.length) {
                continue;
            }
            if (areArgumentsCompatible(parameterTypes, args)) {
                return constructor;
            }
        }
        throw new NoSuchMethodException(owner.getName() + " constructor");
    }

    /**
     * A null argument matches any reference parameter but never a primitive. Primitive parameters
     * are compared through their wrapper. For example, a boolean parameter becomes Boolean.class,
     * which accepts a Boolean.TRUE argument.
     */
    private boolean areArgumentsCompatible(Class<?>[] parameterTypes, Object[] args) {
        for (int i = 0; i < parameterTypes.length; i++) {
            Object arg = args[i];
            if (arg == null) {
                if (parameterTypes[i].isPrimitive()) {
                    return false;
                }
                continue;
            }
            Class<?> parameterType = wrap(parameterTypes[i]);
            if (!parameterType.isAssignableFrom(arg.getClass())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps a primitive type to its wrapper so isAssignableFrom can compare it with a boxed
     * argument's class. Non-primitives pass through unchanged.
     */
    private Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == boolean.class) return Boolean.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return Void.class;
    }

    /**
     * Errors are thrown straight away instead of being returned. A null target, or a Throwable
     * that is neither Exception nor Error, leaves the original InvocationTargetException to be
     * returned.
     */
    private Exception unwrapInvocation(InvocationTargetException exception) {
        Throwable target = exception.getTargetException();
        if (target instanceof Exception) {
            return (Exception) target;
        }
        if (target instanceof Error) {
            throw (Error) target;
        }
        return exception;
    }

    /**
     * Succeeds trivially when no state is cached. Otherwise it delegates, so a retired state whose
     * earlier destroy failed gets another attempt here.
     */
    private boolean destroyCachedRewardAd(String placementId, String scene) {
        String trimmedPlacementId = EventValidator.trimToNull(placementId);
        if (trimmedPlacementId == null) {
            reportError(scene, "placementId must not be blank.");
            return false;
        }
        RewardAdState previous = rewardAds.get(trimmedPlacementId);
        if (previous == null) {
            QMLog.i("qm_tobid_reward_destroy_skipped scene=" + scene
                    + ", placementId=" + trimmedPlacementId
                    + ", reason=not_loaded");
            return true;
        }
        return destroyRewardAd(previous, scene);
    }

    /**
     * Both checks are needed. retired covers a state still in the map after a failed destroy, and
     * the identity check covers a state replaced by a newer load for the same placement.
     */
    private boolean isCurrentRewardAd(RewardAdState rewardAdState) {
        return !rewardAdState.retired && rewardAds.get(rewardAdState.placementId) == rewardAdState;
    }

    /**
     * retired is set before anything else, so this instance's callbacks stop acting even if the
     * SDK destroy then fails. Returns false if another thread holds the destroying guard or if the
     * SDK destroy throws. In both cases the state stays in the map.
     */
    private boolean destroyRewardAd(RewardAdState rewardAdState, String scene) {
        rewardAdState.retired = true;
        if (rewardAdState.destroyed) {
            return true;
        }
        if (!rewardAdState.destroying.compareAndSet(false, true)) {
            reportError(scene, "ToBid reward ad cleanup is already in progress. placementId=" + rewardAdState.placementId);
            return false;
        }
        try {
            // Rechecked after winning the guard, because another thread may have finished
            // destroying between the first check and the compare-and-set.
            if (rewardAdState.destroyed) {
                return true;
            }
            invokeNoArg(rewardAdState.rewardAd, "destroy");
            rewardAdState.destroyed = true;
            // The two-argument remove deletes the entry only if it still maps to this state, so a
            // newer ad loaded for the same placement is not evicted.
            rewardAds.remove(rewardAdState.placementId, rewardAdState);
            QMLog.i("qm_tobid_reward_destroy_success scene=" + scene
                    + ", placementId=" + rewardAdState.placementId);
            notifySuccess("tobid_reward_video_destroyed",
                    "ToBid reward video destroyed. placementId=" + rewardAdState.placementId);
            return true;
        } catch (Throwable throwable) {
            QMLog.w("qm_tobid_reward_destroy_failed scene=" + scene
                    + ", placementId=" + rewardAdState.placementId
                    + ", retainedForRetry=true");
            reportError(scene, throwable);
            return false;
        } finally {
            // The guard is released on every path so a failed destroy can be retried later.
            rewardAdState.destroying.set(false);
        }
    }

    /**
     * Returns a new map even for null input. Keys are trimmed and blank keys dropped, and null
     * values become empty strings. If two keys trim to the same text, such as " a" and "a",
     * whichever the input map yields last wins.
     */
    private HashMap<String, Object> copyOptions(Map<String, String> options) {
        HashMap<String, Object> nativeOptions = new HashMap<>();
        if (options == null) {
            return nativeOptions;
        }
        for (Map.Entry<String, String> entry : options.entrySet()) {
            String key = EventValidator.trimToNull(entry.getKey());
            if (key != null) {
                nativeOptions.put(key, entry.getValue() == null ? "" : entry.getValue());
            }
        }
        return nativeOptions;
    }

    /**
     * Falls back to the given context if it has no application context. Only a null context is
     * rejected.
     */
    private Context appContext(Context context, String scene) {
        if (context == null) {
            reportError(scene, "context must not be null.");
            return null;
        }
        Context appContext = context.getApplicationContext();
        return appContext == null ? context : appContext;
    }

    /**
     * Returns the trimmed first value if it is not blank, otherwise the trimmed second value, or
     * null when both are blank.
     */
    private String firstNonBlank(String first, String second) {
        String firstTrimmed = EventValidator.trimToNull(first);
        if (firstTrimmed != null) {
            return firstTrimmed;
        }
        return EventValidator.trimToNull(second);
    }

    /**
     * Tracing must never disturb ad flow, so every exception is swallowed with a warning. Nothing
     * is recorded when the config is absent or the SDK is disabled.
     */
    private void traceAd(String event, boolean success, String placementId, String userId,
                         AdShowEvent showEvent, boolean adShowReported, String detail) {
        try {
            QMLiveAttributionConfig config = currentConfig;
            if (config == null || !config.isTobidEnabled()) {
                return;
            }
            String resolvedUserId = firstNonBlank(userId, config.getTobidUserId());
            // When no explicit user id is given, a cached state's resolved id overrides the
            // configured one, so show traces carry the id used at load time.
            if (userId == null && placementId != null) {
                RewardAdState state = rewardAds.get(placementId);
                if (state != null) {
                    resolvedUserId = state.tlsUserId;
                }
            }
            JSONObject extension = new JSONObject();
            // Only show events carry the ad_show_reported flag.
            if ("show".equals(event)) {
                extension.put("ad_show_reported", adShowReported);
            }
            PaymentTraceLogger.recordAd(true, event, success, placementId, resolvedUserId,
                    showEvent, extension, detail);
        } catch (Throwable throwable) {
            QMLog.w("qm_tls_ad_trace_failed reason=" + throwable.getClass().getSimpleName());
        }
    }

    /**
     * Init success is also traced here, since the listener proxy reports it only through this
     * method. A throwing callback is logged and swallowed so the SDK callback thread and the
     * caller continue.
     */
    private void notifySuccess(String action, String message) {
        if ("tobid_init_success".equals(action)) {
            traceAd("init", true, null, null, null, false, message);
        }
        QMLog.i(action + " " + message);
        QMAttributionCallback callback = getCallback();
        if (callback == null) {
            return;
        }
        try {
            callback.onSuccess(action, message);
        } catch (Throwable callbackThrowable) {
            QMLog.w("qm_tobid_callback_success_failed action=" + action
                    + ", reason=" + sanitizeReason(callbackThrowable));
        }
    }

    /**
     * Unwraps reflection wrappers so the log and callback get the SDK's own exception. Only the
     * two init scenes are traced, with the exception message as detail.
     */
    private void reportError(String scene, Throwable throwable) {
        Throwable sourceThrowable = unwrapThrowable(throwable);
        if ("tobid_init_failed".equals(scene) || "initTobidAfterPrivacy".equals(scene)) {
            traceAd("init", false, null, null, null, false,
                    sourceThrowable == null ? scene : sourceThrowable.getMessage());
        }
        QMLog.e("qm_tobid_error scene=" + scene + ", reason=" + sanitizeReason(sourceThrowable), sourceThrowable);
        QMAttributionCallback callback = getCallback();
        if (callback == null) {
            return;
        }
        try {
            callback.onError(scene, sourceThrowable);
        } catch (Throwable callbackThrowable) {
            QMLog.w("qm_tobid_callback_error_failed action=" + scene
                    + ", reason=" + sanitizeReason(callbackThrowable));
        }
    }

    private void reportError(String scene, String message) {
        reportError(scene, new IllegalStateException(message));
    }

    /**
     * Returns null when no config is set, and then notifications go only to the log.
     */
    private QMAttributionCallback getCallback() {
        QMLiveAttributionConfig config = currentConfig;
        return config == null ? null : config.getCallback();
    }

    /**
     * Never returns null. A null input becomes an IllegalStateException with message unknown, so
     * callback receivers always get a throwable.
     */
    private Throwable unwrapThrowable(Throwable throwable) {
        if (throwable instanceof InvocationTargetException) {
            Throwable target = ((InvocationTargetException) throwable).getTargetException();
            return target == null ? throwable : target;
        }
        return throwable == null ? new IllegalStateException("unknown") : throwable;
    }

    /**
     * Uses the message, or the class name when the message is blank, and replaces the configured
     * app id text. For example, with app id abc a message like "bad abc" becomes "bad
     * [hidden_tobid_app_id]".
     */
    private String sanitizeReason(Throwable throwable) {
        if (throwable == null) {
            return "unknown";
        }
        String reason = throwable.getMessage();
        if (EventValidator.trimToNull(reason) == null) {
            reason = throwable.getClass().getName();
        }
        QMLiveAttributionConfig config = currentConfig;
        String appId = config == null ? null : config.getTobidAppId();
        if (appId != null && appId.length() > 0) {
            reason = reason.replace(appId, "[hidden_tobid_app_id]");
        }
        return reason;
    }

    /**
     * Backs the dynamic proxy for the SDK's init listener. Only onInitSuccess and onInitFailed
     * change state; any other method just returns a default value.
     */
    private final class InitListenerHandler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if ("onInitSuccess".equals(name)) {
                // Clearing initFailed lets a success that arrives after a failure be honoured, so
                // later init calls are treated as duplicates.
                initSubmitted = false;
                initialized = true;
                initFailed = false;
                QMLog.i("qm_tobid_init_success");
                notifySuccess("tobid_init_success", "ToBid SDK init success.");
                return defaultReturnValue(method.getReturnType());
            }
            if ("onInitFailed".equals(name)) {
                initSubmitted = false;
                initialized = false;
                initFailed = true;
                // The error code is read from the first argument if it is a Number, otherwise it
                // is -1. The message comes from the second argument if present.
                int errorCode = args != null && args.length > 0 && args[0] instanceof Number ? ((Number) args[0]).intValue() : -1;
                String errorMessage = args != null && args.length > 1 ? String.valueOf(args[1]) : "unknown";
                reportError("tobid_init_failed", "ToBid SDK init failed. errorCode=" + errorCode + ", errorMsg=" + errorMessage);
                return defaultReturnValue(method.getReturnType());
            }
            return defaultReturnValue(method.getReturnType());
        }
    }

    /**
     * Backs the reward listener proxy for one state. Every callback first checks that the state is
     * still current, so a replaced or destroyed instance cannot trace, notify or destroy on behalf
     * of a newer ad.
     */
    private final class RewardAdListenerHandler implements InvocationHandler {
        private final RewardAdState rewardAdState;

        private RewardAdListenerHandler(RewardAdState rewardAdState) {
            this.rewardAdState = rewardAdState;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if (!isCurrentRewardAd(rewardAdState)) {
                QMLog.i("qm_tobid_reward_callback_ignored method=" + name
                        + ", placementId=" + rewardAdState.placementId
                        + ", reason=inactive_instance");
                return defaultReturnValue(method.getReturnType());
            }
            // Exceptions are caught and reported instead of propagating back into the SDK's
            // callback.
            try {
                if ("onVideoAdLoadSuccess".equals(name)) {
                    traceAd("load", true, rewardAdState.placementId, rewardAdState.tlsUserId,
                            null, false, "onVideoAdLoadSuccess: " + firstArgForLog(args));
                    QMLog.i("qm_tobid_reward_load_success placementId=" + placementIdFromArgs(args));
                    notifySuccess("tobid_reward_video_load_success", "ToBid reward video load success. placementId=" + placementIdFromArgs(args));
                } else if ("onVideoAdLoadError".equals(name)) {
                    traceAd("load", false, rewardAdState.placementId, rewardAdState.tlsUserId,
                            null, false, "onVideoAdLoadError: " + firstArgForLog(args));
                    reportError("tobid_reward_video_load_failed", "placementId=" + placementIdFromArgs(args) + ", error=" + firstArgForLog(args));
                    // A load error destroys the instance, so showRewardVideo rejects the placement
                    // until a new load.
                    destroyRewardAd(rewardAdState, "tobid_reward_video_load_error_destroy");
                } else if ("onVideoAdPlayStart".equals(name)) {
                    handleRewardVideoShow(args);
                } else if ("onVideoAdPlayError".equals(name)) {
                    traceAd("show", false, rewardAdState.placementId, rewardAdState.tlsUserId,
                            null, false, "onVideoAdPlayError: " + firstArgForLog(args));
                    reportError("tobid_reward_video_show_failed", "placementId=" + placementIdFromArgs(args) + ", error=" + firstArgForLog(args));
                    destroyRewardAd(rewardAdState, "tobid_reward_video_play_error_destroy");
                } else if ("onVideoAdPlayEnd".equals(name)) {
                    notifySuccess("tobid_reward_video_play_end", "ToBid reward video play ended.");
                } else if ("onVideoAdClicked".equals(name)) {
                    notifySuccess("tobid_reward_video_clicked", "ToBid reward video clicked.");
                } else if ("onVideoRewarded".equals(name)) {
                    traceAd("reward", true, rewardAdState.placementId, rewardAdState.tlsUserId,
                            null, false, "onVideoRewarded: " + firstArgForLog(args));
                    notifySuccess("tobid_reward_video_rewarded", "ToBid reward callback received.");
                } else if ("onVideoAdClosed".equals(name)) {
                    traceAd("close", true, rewardAdState.placementId, rewardAdState.tlsUserId,
                            null, false, "onVideoAdClosed: " + firstArgForLog(args));
                    notifySuccess("tobid_reward_video_closed", "ToBid reward video closed.");
                    // Destroying on close means each loaded ad can be shown once; the next show
                    // needs a fresh load.
                    destroyRewardAd(rewardAdState, "tobid_reward_video_closed_destroy");
                }
            } catch (Throwable throwable) {
                reportError("tobid_reward_video_callback_failed", throwable);
            }
            return defaultReturnValue(method.getReturnType());
        }

        /**
         * The show is reported before the second currency check, so an impression is still
         * reported if the state was retired meanwhile. The gravity_show trace sits in a finally
         * block, so it is recorded even if the reporter throws. That exception then reaches the
         * handler's catch in invoke and skips the remaining steps.
         */
        private void handleRewardVideoShow(Object[] args) {
            Object adInfo = args != null && args.length > 0 ? args[0] : null;
            AdShowEvent event = ToBidAdInfoMapper.fromAdInfo(adInfo);
            boolean reported = false;
            try {
                if (adShowReporter != null) {
                    reported = adShowReporter.report(event);
                }
            } finally {
                traceAd("gravity_show", reported, rewardAdState.placementId,
                        rewardAdState.tlsUserId, event, reported, "automatic reportAdShow");
            }
            if (!isCurrentRewardAd(rewardAdState)) {
                QMLog.i("qm_tobid_reward_callback_ignored method=onVideoAdPlayStart"
                        + ", placementId=" + rewardAdState.placementId
                        + ", reason=inactive_instance"
                        + ", stage=after_ad_show_report");
                return;
            }
            traceAd("show", true, rewardAdState.placementId, rewardAdState.tlsUserId,
                    event, reported, "onVideoAdPlayStart");
            QMLog.i("qm_tobid_reward_show_success " + ToBidAdInfoMapper.formatForLog(event)
                    + ", adShowReported=" + reported);
            notifySuccess("tobid_reward_video_show_success",
                    "ToBid reward video show success. SDK auto reportAdShow result=" + reported);
        }

        /**
         * Returns the first non-blank String argument, which may be untrimmed, and falls back to
         * the state's own placement id.
         */
        private String placementIdFromArgs(Object[] args) {
            if (args == null) {
                return rewardAdState.placementId;
            }
            for (Object arg : args) {
                if (arg instanceof String && EventValidator.trimToNull((String) arg) != null) {
                    return (String) arg;
                }
            }
            return rewardAdState.placementId;
        }

        /**
         * Formats the first argument for logs, or returns unknown when it is missing or null.
         */
        private String firstArgForLog(Object[] args) {
            if (args == null || args.length == 0 || args[0] == null) {
                return "unknown";
            }
            return String.valueOf(args[0]);
        }
    }

    /**
     * Supplies the proxy's return value for listener methods. void and reference types get null,
     * and every primitive return type gets a non-null boxed value, because a proxy returning null
     * for a primitive would throw.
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
}
