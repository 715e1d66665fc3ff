/*
 * Holds the parameters of one ad-show event, built through chained setters that store each text
 * field through trimToNull, and checks them in validate(), which returns the first problem as a
 * message string instead of throwing. validate() runs in a fixed order: union type, placement ID,
 * source ID, ad type, network type, then the price. It returns null only when every check passes.
 * The price is kept as a double but must fit a float, because getEcpmYuanAsFloat() narrows it for
 * the Gravity float parameter named in the error text.
 */
package com.qm.live.attribution.events;

import java.util.Arrays;
import java.util.List;

/**
 * 广告展示事件参数。
 *
 * <p>该模型只校验基础结构和客户端可确定的参数。</p>
 */
public class AdShowEvent {

    /**
     * Accepted union types; requireAllowed matches with List.contains, so the check is exact and
     * case-sensitive, and "topon" passes while "TopOn" fails.
     */
    private static final List<String> ALLOWED_AD_UNION_TYPES =
            Arrays.asList("topon", "gromore", "admore", "self", "tobid");

    private static final List<String> ALLOWED_AD_TYPES =
            Arrays.asList("reward", "banner", "native", "interstitial", "splash", "other");

    private static final List<String> ALLOWED_ADN_TYPES =
            Arrays.asList("csj", "gdt", "ks", "mint", "baidu", "other");

    private String adUnionType;
    private String adPlacementId;
    private String adSourceId;
    private String adType;
    private String adnType;
    private double ecpmYuan;

    /**
     * 创建广告展示事件参数对象。
     *
     * @param adUnionType  广告联盟/渠道平台：topon、gromore、admore、self 或 tobid
     * @param adPlacementId 广告位 ID
     * @param adSourceId   广告源 ID
     * @param adType       广告类型：reward、banner、native、interstitial、splash 或 other
     * @param adnType      广告变现平台：csj、gdt、ks、mint、baidu 或 other
     * @param ecpmYuan     单价，单位：元
     */
    public static AdShowEvent create(String adUnionType,
                                     String adPlacementId,
                                     String adSourceId,
                                     String adType,
                                     String adnType,
                                     double ecpmYuan) {
        // Each setter returns this, so the chain fills every field, but nothing is validated here;
        // callers must run validate() before using the event.
        return new AdShowEvent()
                .setAdUnionType(adUnionType)
                .setAdPlacementId(adPlacementId)
                .setAdSourceId(adSourceId)
                .setAdType(adType)
                .setAdnType(adnType)
                .setEcpmYuan(ecpmYuan);
    }

    public String getAdUnionType() {
        return adUnionType;
    }

    public AdShowEvent setAdUnionType(String adUnionType) {
        // Stores whatever trimToNull returns; validate() reports a null or blank result as
        // "adUnionType must not be blank".
        this.adUnionType = EventValidator.trimToNull(adUnionType);
        return this;
    }

    public String getAdPlacementId() {
        return adPlacementId;
    }

    public AdShowEvent setAdPlacementId(String adPlacementId) {
        this.adPlacementId = EventValidator.trimToNull(adPlacementId);
        return this;
    }

    public String getAdSourceId() {
        return adSourceId;
    }

    public AdShowEvent setAdSourceId(String adSourceId) {
        this.adSourceId = EventValidator.trimToNull(adSourceId);
        return this;
    }

    public String getAdType() {
        return adType;
    }

    public AdShowEvent setAdType(String adType) {
        this.adType = EventValidator.trimToNull(adType);
        return this;
    }

    public String getAdnType() {
        return adnType;
    }

    public AdShowEvent setAdnType(String adnType) {
        this.adnType = EventValidator.trimToNull(adnType);
        return this;
    }

    public double getEcpmYuan() {
        return ecpmYuan;
    }

    public AdShowEvent setEcpmYuan(double ecpmYuan) {
        // Not checked on set; NaN, infinite, negative or above-float values are rejected only by
        // validate().
        this.ecpmYuan = ecpmYuan;
        return this;
    }

    /**
     * Narrowing cast; validate() caps the value at Float.MAX_VALUE so the result stays finite,
     * though precision drops, e.g. 0.1 becomes the nearest float.
     */
    public float getEcpmYuanAsFloat() {
        return (float) ecpmYuan;
    }

    /**
     * Returns the first failing rule's message or null when valid; since nothing is thrown,
     * callers must treat any non-null result as a rejection.
     */
    public String validate() {
        String unionError = requireAllowed(adUnionType, "adUnionType", ALLOWED_AD_UNION_TYPES);
        if (unionError != null) {
            return unionError;
        }
        if (EventValidator.trimToNull(adPlacementId) == null) {
            return "adPlacementId must not be blank";
        }
        if (EventValidator.trimToNull(adSourceId) == null) {
            return "adSourceId must not be blank";
        }
        String typeError = requireAllowed(adType, "adType", ALLOWED_AD_TYPES);
        if (typeError != null) {
            return typeError;
        }
        String adnError = requireAllowed(adnType, "adnType", ALLOWED_ADN_TYPES);
        if (adnError != null) {
            return adnError;
        }
        // NaN needs its own test because NaN < 0 is false and would pass the range check; exactly
        // 0 is allowed.
        if (Double.isNaN(ecpmYuan) || Double.isInfinite(ecpmYuan) || ecpmYuan < 0D) {
            return "ecpmYuan must be a finite number greater than or equal to 0";
        }
        // Keeps the later float cast finite: 1e39 exceeds Float.MAX_VALUE (about 3.4e38) and would
        // otherwise become Infinity.
        if (ecpmYuan > Float.MAX_VALUE) {
            return "ecpmYuan is too large for Gravity trackAdShowEvent float parameter";
        }
        return null;
    }

    /**
     * Returns null when the trimToNull form of value is in allowed; otherwise a message naming the
     * field, and for a non-member the list too, e.g. "adType must be one of [reward, banner,
     * native, interstitial, splash, other]".
     */
    private static String requireAllowed(String value, String field, List<String> allowed) {
        String normalized = EventValidator.trimToNull(value);
        if (normalized == null) {
            return field + " must not be blank";
        }
        if (!allowed.contains(normalized)) {
            return field + " must be one of " + allowed;
        }
        return null;
    }

}
