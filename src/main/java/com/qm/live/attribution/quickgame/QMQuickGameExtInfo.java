/*
 * Holds the OAuth id and OAuth type linked to a quick-game account.
 */
package com.qm.live.attribution.quickgame;

public class QMQuickGameExtInfo {

    public static final int OAUTH_TYPE_UNKNOWN = 0;
    public static final int OAUTH_TYPE_WECHAT = 4;
    public static final int OAUTH_TYPE_QQ = 5;

    private String oauthId;
    private int oauthType;

    public String getOauthId() {
        return oauthId;
    }

    public QMQuickGameExtInfo setOauthId(String oauthId) {
        this.oauthId = oauthId;
        return this;
    }

    public int getOauthType() {
        return oauthType;
    }

    public QMQuickGameExtInfo setOauthType(int oauthType) {
        // Negative types are clamped to OAUTH_TYPE_UNKNOWN, so -3 is stored as 0. Other values,
        // including unlisted ones such as 7, are kept as given.
        this.oauthType = Math.max(oauthType, OAUTH_TYPE_UNKNOWN);
        return this;
    }
}
