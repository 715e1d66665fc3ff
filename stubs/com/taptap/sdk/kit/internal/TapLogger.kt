// Replacement for the TapTap kit's logger: writes to the Android log.
package com.taptap.sdk.kit.internal

import android.util.Log

object TapLogger {
    fun loge(tag: String, message: String) {
        Log.e(tag, message)
    }
}
