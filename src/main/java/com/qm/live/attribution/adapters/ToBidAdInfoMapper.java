/*
 * Turns a ToBid ad-info object of unknown class into an AdShowEvent by calling its public
 * no-argument getters through reflection. fromAdInfo reads the placement, network placement,
 * network id, ad type and eCPM through callString, callInt and callObject. It then maps the two
 * ids to labels and converts the eCPM from fen to yuan. A getter that is missing or throws never
 * aborts the mapping: the failure goes to a GetterFailureLogger and that field falls back to null
 * or -1. formatForLog renders the finished event as one key=value line.
 */
package com.qm.live.attribution.adapters;

import com.qm.live.attribution.diagnostics.QMLog;
import com.qm.live.attribution.events.AdShowEvent;
import com.qm.live.attribution.events.EventValidator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * 通过反射读取 ToBid adInfo 的字段并转换为 {@link AdShowEvent}。
 */
final class ToBidAdInfoMapper {
    private static final String AD_UNION_TYPE_TOBID = "tobid";
    /**
     * Divisor from fen to yuan: 100 fen make one yuan, so 1234 fen becomes 12.34.
     */
    private static final double FEN_TO_YUAN = 100.0D;

    private ToBidAdInfoMapper() {
    }

    /**
     * Default entry point, where each getter failure becomes a QMLog warning through
     * logGetterFailure.
     */
    static AdShowEvent fromAdInfo(Object adInfo) {
        return fromAdInfo(adInfo, new GetterFailureLogger() {
            @Override
            public void onGetterFailed(String methodName, Throwable throwable) {
                logGetterFailure(methodName, throwable);
            }
        });
    }

    /**
     * A null adInfo short-circuits every getter in callObject and no logger call is made, which
     * gives null placement ids, "other" for both type labels and an eCPM of 0.0.
     */
    static AdShowEvent fromAdInfo(Object adInfo, GetterFailureLogger logger) {
        String placementId = callString(adInfo, "getPlacementId", logger);
        String networkPlacementId = callString(adInfo, "getNetworkPlacementId", logger);
        // Prefers the network placement id and uses the ToBid placement id when that getter yields
        // null, e.g. network placement null and placement "p1" gives adSourceId "p1".
        String adSourceId = networkPlacementId == null ? placementId : networkPlacementId;
        // -1 is the result for a missing, failing or non-numeric getter, and both mappers turn it
        // into "other".
        int networkId = callInt(adInfo, "getNetworkId", -1, logger);
        int adType = callInt(adInfo, "getAdType", -1, logger);
        // Kept as a raw object so parseEcpmFenToYuan can accept either a Number or its text form.
        Object ecpm = callObject(adInfo, "geteCPM", logger);

        return AdShowEvent.create(
                AD_UNION_TYPE_TOBID,
                placementId,
                adSourceId,
                mapAdType(adType),
                mapAdnType(networkId),
                parseEcpmFenToYuan(ecpm)
        );
    }

    /**
     * Unlisted codes, including the -1 fallback, become "other".
     */
    static String mapAdType(int adType) {
        switch (adType) {
            case 1:
                return "reward";
            case 2:
                return "splash";
            case 4:
                return "interstitial";
            case 5:
                return "native";
            case 7:
                return "banner";
            default:
                return "other";
        }
    }

    /**
     * Codes without their own label, including the -1 fallback, return "other".
     */
    static String mapAdnType(int networkId) {
        switch (networkId) {
            case 13:
                return "csj";
            case 16:
                return "gdt";
            case 19:
                return "ks";
            case 21:
                return "baidu";
            case 1:
                return "mint";
            case 7:
            case 30:
                return "other";
            default:
                return "other";
        }
    }

    /**
     * Returns 0.0 instead of throwing for null, blank, unparseable, NaN, infinite or negative
     * input, and otherwise divides by 100, e.g. 1234 gives 12.34 and "250" gives 2.5.
     */
    static double parseEcpmFenToYuan(Object ecpmFen) {
        if (ecpmFen == null) {
            return 0.0D;
        }
        double fen;
        if (ecpmFen instanceof Number) {
            fen = ((Number) ecpmFen).doubleValue();
        } else {
            String normalized = EventValidator.trimToNull(String.valueOf(ecpmFen));
            if (normalized == null) {
                return 0.0D;
            }
            try {
                fen = Double.parseDouble(normalized);
            } catch (NumberFormatException ignored) {
                return 0.0D;
            }
        }
        // Double.parseDouble accepts the text "NaN" and "Infinity", so this check guards string
        // input as well as Number input.
        if (Double.isNaN(fen) || Double.isInfinite(fen) || fen < 0.0D) {
            return 0.0D;
        }
        return fen / FEN_TO_YUAN;
    }

    private static String callString(Object target, String methodName, GetterFailureLogger logger) {
        Object value = callObject(target, methodName, logger);
        return EventValidator.trimToNull(value == null ? null : String.valueOf(value));
    }

    /**
     * A Number is truncated by intValue, so 5.9 becomes 5. Text is parsed as a plain integer, so
     * "7" gives 7, while "7.0" or a blank result returns the fallback.
     */
    private static int callInt(Object target, String methodName, int fallback, GetterFailureLogger logger) {
        Object value = callObject(target, methodName, logger);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String text = EventValidator.trimToNull(value == null ? null : String.valueOf(value));
        if (text == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * getMethod finds only public no-argument methods, inherited ones included. Because Throwable
     * is caught, a missing method, an access failure and an exception inside the getter all end
     * the same way: a null result and one logger notice.
     */
    private static Object callObject(Object target, String methodName, GetterFailureLogger logger) {
        if (target == null) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (Throwable throwable) {
            // Unwrapping hands the logger the getter's own exception rather than the reflection
            // wrapper.
            notifyGetterFailure(logger, methodName, unwrapInvocationTarget(throwable));
            return null;
        }
    }

    /**
     * A null logger turns reporting off. An exception from the logger is caught and logged as its
     * own warning, so it cannot break the mapping.
     */
    private static void notifyGetterFailure(GetterFailureLogger logger, String methodName, Throwable throwable) {
        if (logger == null) {
            return;
        }
        try {
            logger.onGetterFailed(methodName, throwable);
        } catch (Throwable loggerError) {
            QMLog.w("qm_tobid_adinfo_getter_log_failed method=" + methodName
                    + ", reason=" + reasonOf(loggerError));
        }
    }

    private static Throwable unwrapInvocationTarget(Throwable throwable) {
        if (throwable instanceof InvocationTargetException) {
            Throwable target = ((InvocationTargetException) throwable).getTargetException();
            // Keeps the wrapper when it has no target, so the reported throwable is never null.
            return target == null ? throwable : target;
        }
        return throwable;
    }

    private static void logGetterFailure(String methodName, Throwable throwable) {
        QMLog.w("qm_tobid_adinfo_getter_failed method=" + methodName + ", reason=" + reasonOf(throwable));
    }

    /**
     * Uses the trimmed message, or the exception class name when trimToNull yields null; a null
     * throwable gives "unknown".
     */
    private static String reasonOf(Throwable throwable) {
        if (throwable == null) {
            return "unknown";
        }
        String message = EventValidator.trimToNull(throwable.getMessage());
        return message == null ? throwable.getClass().getName() : message;
    }

    /**
     * A null event yields a fixed line with every field null, so callers can log without a null
     * check; the eCPM is boxed to fill a %s slot.
     */
    static String formatForLog(AdShowEvent event) {
        if (event == null) {
            return "adUnionType=null, adPlacementId=null, adSourceId=null, adType=null, adnType=null, ecpmYuan=null";
        }
        return String.format(
                Locale.US,
                "adUnionType=%s, adPlacementId=%s, adSourceId=%s, adType=%s, adnType=%s, ecpmYuan=%s",
                event.getAdUnionType(),
                event.getAdPlacementId(),
                event.getAdSourceId(),
                event.getAdType(),
                event.getAdnType(),
                Double.valueOf(event.getEcpmYuan())
        );
    }

    /**
     * Receives the getter name and the unwrapped failure for each getter call that fails on a
     * non-null adInfo.
     */
    interface GetterFailureLogger {
        void onGetterFailed(String methodName, Throwable throwable);
    }
}
