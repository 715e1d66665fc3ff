// Replacement for the TapTap kit's logger: writes to the Android log.
package com.taptap.sdk.kit.internal

import android.util.Log

object TapLogger {
    fun logd(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun loge(tag: String, message: String) {
        Log.e(tag, message)
    }
}
