// Replacement for the TapTap update module's loading dialog, built in code.
package com.taptap.sdk.update.dialog

import android.app.Dialog
import android.content.Context
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class TapUpdateLoadingDialog(context: Context) : Dialog(context) {
    init {
        setCancelable(false)
        setContentView(LinearLayout(context).apply {
            setPadding(32, 32, 32, 32)
            addView(ProgressBar(context))
            addView(TextView(context).apply { text = "正在检查更新…" })
        })
    }
}
