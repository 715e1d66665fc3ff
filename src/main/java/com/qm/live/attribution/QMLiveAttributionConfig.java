/*
 * Holds the SDK's settings as a fluent builder in which every setter returns the same instance, so
 * calls can be chained after create. String setters pass their input through EventValidator
 * helpers as it is stored. Nullable Boolean fields let a getter tell "never set" apart from false.
 * validate re-checks the rules that cannot be enforced at set time, including fields required only
 * in combination, so it is meant to run once the whole config has been built.
 */
package com.qm.live.attribution;

import com.qm.live.attribution.events.EventValidator;

/**
 * 归因 SDK 配置。
 *
 * gravityAccessToken 为必填参数。
 */
public class QMLiveAttributionConfig {
    /**
     * Starts null when the object is built with new rather than create, which is why validate
     * checks it again even though its setter already runs requireNotBlank.
     */
    private String gravityAccessToken;
    private QMAttributionCallback callback;
    /**
     * Has no setter-side requirement, yet validate demands it through requireNotBlank, so a config
     * without a product code fails validation.
     */
    private String quickGameProductCode;
    private boolean autoInitQuickGame = true;
    private boolean jpushEnabled;
    /**
     * Boxed on purpose: null means "not set", and isJpushDebug then falls back to the debug flag.
     */
    private Boolean jpushDebug;
    private boolean jpushAutoInitAfterPrivacy;
    private boolean tobidEnabled;
    private String tobidAppId;
    private String tobidUserId;
    /**
     * Boxed, like the next field, and stays null until its setter is called; the getter returns
     * that null unchanged, so callers can see the value was never chosen.
     */
    private Boolean tobidPersonalizedAdvertisingOn;
    private Boolean tobidSupportMultiProcess;
    private String tobidWxOpenAppId;
    private String appName;
    private boolean debug;
    private boolean enableLog = true;
    /**
     * Default of 15000 ms is 15 seconds; both the setter and validate keep the value above zero.
     */
    private long dryRunTimeoutMillis = 15000L;

    /**
     * Shortcut for the one required field; a blank token makes this call fail at once in
     * setGravityAccessToken rather than later in validate.
     */
    public static QMLiveAttributionConfig create(String gravityAccessToken) {
        return new QMLiveAttributionConfig().setGravityAccessToken(gravityAccessToken);
    }

    public String getGravityAccessToken() {
        return gravityAccessToken;
    }

    public QMLiveAttributionConfig setGravityAccessToken(String gravityAccessToken) {
        this.gravityAccessToken = EventValidator.requireNotBlank(gravityAccessToken, "gravityAccessToken");
        return this;
    }

    public String getAppName() {
        return appName;
    }

    public QMLiveAttributionConfig setAppName(String appName) {
        this.appName = EventValidator.trimToNull(appName);
        return this;
    }

    public boolean isDebug() {
        return debug;
    }

    public QMLiveAttributionConfig setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public boolean isEnableLog() {
        return enableLog;
    }

    public QMLiveAttributionConfig setEnableLog(boolean enableLog) {
        this.enableLog = enableLog;
        return this;
    }

    public long getDryRunTimeoutMillis() {
        return dryRunTimeoutMillis;
    }

    public QMLiveAttributionConfig setDryRunTimeoutMillis(long dryRunTimeoutMillis) {
        // Zero or a negative value throws before assignment, so the previous timeout (15000 by
        // default) stays in place.
        if (dryRunTimeoutMillis <= 0L) {
            throw new IllegalArgumentException("dryRunTimeoutMillis must be greater than 0");
        }
        this.dryRunTimeoutMillis = dryRunTimeoutMillis;
        return this;
    }

    public QMAttributionCallback getCallback() {
        return callback;
    }

    public QMLiveAttributionConfig setCallback(QMAttributionCallback callback) {
        this.callback = callback;
        return this;
    }

    public String getQuickGameProductCode() {
        return quickGameProductCode;
    }

    public QMLiveAttributionConfig setQuickGameProductCode(String quickGameProductCode) {
        this.quickGameProductCode = EventValidator.trimToNull(quickGameProductCode);
        return this;
    }

    public boolean isAutoInitQuickGame() {
        return autoInitQuickGame;
    }

    /**
     * 设置是否自动初始化 QuickGame，默认开启。
     */
    public QMLiveAttributionConfig setAutoInitQuickGame(boolean autoInitQuickGame) {
        this.autoInitQuickGame = autoInitQuickGame;
        return this;
    }

    public boolean isJpushEnabled() {
        return jpushEnabled;
    }

    /**
     * Opt-in to the JPush optional provider. JPush is disabled by default.
     */
    public QMLiveAttributionConfig setJpushEnabled(boolean jpushEnabled) {
        this.jpushEnabled = jpushEnabled;
        return this;
    }

    public boolean isJpushDebug() {
        // With debug=true and jpushDebug never set, this returns true; after setJpushDebug(false)
        // it returns false whatever debug holds.
        return jpushDebug == null ? debug : jpushDebug;
    }

    /**
     * 设置极光 SDK 日志开关。
     *
     * 未设置时跟随 debug。
     */
    public QMLiveAttributionConfig setJpushDebug(boolean debug) {
        this.jpushDebug = debug;
        return this;
    }

    public boolean isJpushAutoInitAfterPrivacy() {
        return jpushAutoInitAfterPrivacy;
    }

    /**
     * 设置极光是否在隐私协议同意后自动 init。
     *
     * 默认为 false。
     */
    public QMLiveAttributionConfig setJpushAutoInitAfterPrivacy(boolean jpushAutoInitAfterPrivacy) {
        this.jpushAutoInitAfterPrivacy = jpushAutoInitAfterPrivacy;
        return this;
    }

    public boolean isTobidEnabled() {
        return tobidEnabled;
    }

    public QMLiveAttributionConfig setTobidEnabled(boolean tobidEnabled) {
        this.tobidEnabled = tobidEnabled;
        return this;
    }

    public String getTobidAppId() {
        return tobidAppId;
    }

    public QMLiveAttributionConfig setTobidAppId(String tobidAppId) {
        this.tobidAppId = EventValidator.trimToNull(tobidAppId);
        return this;
    }

    public String getTobidUserId() {
        return tobidUserId;
    }

    public QMLiveAttributionConfig setTobidUserId(String tobidUserId) {
        this.tobidUserId = EventValidator.trimToNull(tobidUserId);
        return this;
    }

    public Boolean getTobidPersonalizedAdvertisingOn() {
        return tobidPersonalizedAdvertisingOn;
    }

    public QMLiveAttributionConfig setTobidPersonalizedAdvertisingOn(boolean personalizedAdvertisingOn) {
        this.tobidPersonalizedAdvertisingOn = personalizedAdvertisingOn;
        return this;
    }

    public Boolean getTobidSupportMultiProcess() {
        return tobidSupportMultiProcess;
    }

    public QMLiveAttributionConfig setTobidSupportMultiProcess(boolean supportMultiProcess) {
        this.tobidSupportMultiProcess = supportMultiProcess;
        return this;
    }

    public String getTobidWxOpenAppId() {
        return tobidWxOpenAppId;
    }

    public QMLiveAttributionConfig setTobidWxOpenAppId(String tobidWxOpenAppId) {
        this.tobidWxOpenAppId = EventValidator.trimToNull(tobidWxOpenAppId);
        return this;
    }

    /**
     * Checks run in order and the first failure throws: token, product code, timeout, then the
     * Tobid app id.
     */
    public void validate() {
        EventValidator.requireNotBlank(gravityAccessToken, "gravityAccessToken");
        EventValidator.requireNotBlank(quickGameProductCode, "quickGameProductCode");
        if (dryRunTimeoutMillis <= 0L) {
            throw new IllegalArgumentException("dryRunTimeoutMillis must be greater than 0");
        }
        // The Tobid app id is required only when Tobid is switched on; with tobidEnabled false a
        // missing id passes.
        if (tobidEnabled) {
            EventValidator.requireNotBlank(tobidAppId, "tobidAppId");
        }
    }
}
