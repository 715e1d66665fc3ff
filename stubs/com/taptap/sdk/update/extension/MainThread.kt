// Replacement for the TapTap update module's main-thread helper.
package com.taptap.sdk.update.extension

import android.os.Handler
import android.os.Looper

private val mainHandler = Handler(Looper.getMainLooper())

fun runOnMain(block: Runnable) {
    mainHandler.post(block)
}

fun runOnMainWithDelay(delayMillis: Long, block: Runnable) {
    mainHandler.postDelayed(block, delayMillis)
}
