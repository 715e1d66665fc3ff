/*
 * Reports a quick-game login: the user info on success, or the cause on failure.
 */
package com.qm.live.attribution.quickgame;

public interface QMQuickGameLoginCallback {

    void onSuccess(QMQuickGameUserInfo userInfo);

    void onError(Throwable error);
}
