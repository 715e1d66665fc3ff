// Replacement for the TapTap update module's install confirmation, built in code: asks whether
// the TapTap client was installed; "已安装" goes on with TapUpdateDialogManager.installSuccess.
package com.taptap.sdk.update.dialog

import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class TapUpdateInstallConfirmDialog(context: Context) : Dialog(context) {
    val installedButton = Button(context).apply { text = "已安装" }

    init {
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            addView(TextView(context).apply { text = "TapTap 安装完成了吗？" })
            addView(installedButton)
            addView(Button(context).apply {
                text = "还没有"
                setOnClickListener { dismiss() }
            })
        })
        installedButton.setOnClickListener { TapUpdateDialogManager.installSuccess(context) }
    }
}
