/*
 * Holds the user returned by a quick-game login: uid, name, token, login type, age and real-name
 * flag. String fields are stored as given, without trimming or checks, and each setter returns
 * this for chaining.
 */
package com.qm.live.attribution.quickgame;

public class QMQuickGameUserInfo {

    private String uid;
    private String userName;
    private String loginToken;
    private String loginType;
    /**
     * Reads 0 both when the age was never set and when a negative age was passed to setAge.
     */
    private int age;
    private boolean realName;

    public String getUid() {
        return uid;
    }

    public QMQuickGameUserInfo setUid(String uid) {
        this.uid = uid;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public QMQuickGameUserInfo setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public String getLoginToken() {
        return loginToken;
    }

    public QMQuickGameUserInfo setLoginToken(String loginToken) {
        this.loginToken = loginToken;
        return this;
    }

    public String getLoginType() {
        return loginType;
    }

    public QMQuickGameUserInfo setLoginType(String loginType) {
        this.loginType = loginType;
        return this;
    }

    public int getAge() {
        return age;
    }

    public QMQuickGameUserInfo setAge(int age) {
        // Negative ages are clamped to 0, so -1 becomes 0; there is no upper bound.
        this.age = Math.max(age, 0);
        return this;
    }

    public boolean isRealName() {
        return realName;
    }

    public QMQuickGameUserInfo setRealName(boolean realName) {
        this.realName = realName;
        return this;
    }
}
