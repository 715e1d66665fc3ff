// Stand-in for the ByteDance ad conversion SDK: its lifecycle listener.
package com.bytedance.ads.convert.callback;

public interface BDConvertLifecycleCallback {
    void onInitSuccess();

    void onInitFailure(int reason, Throwable throwable);

    void onEventSendSuccess(String eventName, String message);

    void onEventSendFailure(String eventName, int reason, String message, Throwable throwable);

    void onOtherError(int reason, Throwable throwable);
}
