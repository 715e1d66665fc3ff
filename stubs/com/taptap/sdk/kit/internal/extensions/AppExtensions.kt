// Replacement for the TapTap kit's app extensions: facts about the TapTap client on this device,
// read through the running application, and a toast.
package com.taptap.sdk.kit.internal.extensions

import android.app.Application
import android.content.pm.PackageManager
import android.widget.Toast

/** The TapTap client's package. */
const val TAP_PACKAGE = "com.taptap"

internal fun application(): Application =
    Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application

/** The installed TapTap client's version code, or -1 without the client. */
fun getTapVersionCode(): Long = try {
    application().packageManager.getPackageInfo(TAP_PACKAGE, 0).longVersionCode
} catch (e: PackageManager.NameNotFoundException) {
    -1L
}

fun isTapInstalled(): Boolean = getTapVersionCode() >= 0

fun showToast(message: String) {
    Toast.makeText(application(), message, Toast.LENGTH_SHORT).show()
}
