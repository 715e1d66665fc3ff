/*
 * Reports a quick-game logout: success with no data, or the cause on failure.
 */
package com.qm.live.attribution.quickgame;

public interface QMQuickGameLogoutCallback {

    void onSuccess();

    void onError(Throwable error);
}
