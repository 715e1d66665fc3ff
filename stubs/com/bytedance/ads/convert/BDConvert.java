// Stand-in for the ByteDance ad conversion SDK (its server can't be had): init answers
// onInitSuccess on the main looper and is logged under the tag "ByteDance".
package com.bytedance.ads.convert;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback;
import com.bytedance.ads.convert.config.BDConvertConfig;

public final class BDConvert {
    public static final BDConvert INSTANCE = new BDConvert();

    private volatile BDConvertConfig config;

    private BDConvert() {
    }

    public void init(Context context, BDConvertConfig config, Activity activity) {
        Log.i("ByteDance", "init " + config);
        new Handler(Looper.getMainLooper()).post(() -> {
            this.config = config;
            BDConvertLifecycleCallback callback = config.getLifecycleCallback();
            if (callback != null) {
                callback.onInitSuccess();
            }
            if (config.isAutoSendLaunchEvent()) {
                sent("launch", "");
            }
        });
    }

    /** Logs a sent event and answers it; throws before init, as the SDK refuses events then. */
    public void sent(String eventName, String detail) {
        BDConvertConfig current = config;
        if (current == null) {
            throw new IllegalStateException("BDConvert is not initialized");
        }
        Log.i("ByteDance", eventName + " " + detail);
        if (current.getLifecycleCallback() != null) {
            current.getLifecycleCallback().onEventSendSuccess(eventName, detail);
        }
    }
}
