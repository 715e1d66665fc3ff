/*
 * Receives an action tag with a message on success, or a Throwable on error.
 */
package com.qm.live.attribution;

public interface QMAttributionCallback {
    void onSuccess(String action, String message);

    void onError(String action, Throwable throwable);
}
