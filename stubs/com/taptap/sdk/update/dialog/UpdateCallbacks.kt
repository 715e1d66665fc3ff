// Replacement for the TapTap update module's callbacks of the update dialog manager: the update
// info answer, the close button, download progress, the browser-install link and the follow-up of
// an install request.
package com.taptap.sdk.update.dialog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.style.ClickableSpan
import android.view.View
import com.taptap.sdk.kit.internal.extensions.showToast
import com.taptap.sdk.update.bean.UIInformation
import com.taptap.sdk.update.bean.UpdateResult
import com.taptap.sdk.update.download.TapUpdateDownloadManager
import com.taptap.sdk.update.internal.TapUpdateApi
import com.taptap.sdk.update.internal.UpdateTracker
import java.io.File

/**
 * Answers startUpdateGame: every answer closes the loading dialog; an update that is needed opens
 * the update flow, anything else ends it.
 */
class StartUpdateGameCallback(private val activity: Activity) : TapUpdateApi.Callback {
    override fun onSuccess(result: UpdateResult) {
        TapUpdateDialogManager.hideLoadingDialog()
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        if (!result.needUpdate) {
            UpdateTracker.trackUpdateGameSuccess()
            return
        }
        TapUpdateDialogManager.updateInfo = result
        TapUpdateDialogManager.getUpdateDialog(activity).updateUIInformation(
            UIInformation.newBuilder()
                .setUpdateTitle("发现新版本，请更新游戏")
                .setAppInfo(result.appInfo)
                .setLinkList(result.links)
                .build()
        )
        UpdateTracker.trackUpdateDialogVisible()
        TapUpdateDialogManager.showConfirmDownloadDialog(activity)
    }

    override fun onError(message: String) {
        TapUpdateDialogManager.hideLoadingDialog()
        UpdateTracker.trackUpdateGameFail(-1, message)
        showToast("检查更新失败，请重试")
    }
}

/** The close button: the update is given up for now. */
class UpdateCancelListener {
    fun onCancel(dialog: TapUpdateDialog) {
        UpdateTracker.trackUpdateCancel()
    }
}

/** Shows download progress on the dialog, then the install panel, or the error with retry. */
class ShowDownloadDialogListener(private val context: Context, private val dialog: TapUpdateDialog) :
    TapUpdateDownloadManager.DownloadListener {

    override fun onProgress(progress: Int, bytesPerSecond: Long) {
        dialog.setProgress(progress)
        dialog.updateSpeed(
            when {
                bytesPerSecond >= 1 shl 20 -> "%.1f MB/s".format(bytesPerSecond / 1048576.0)
                bytesPerSecond >= 1 shl 10 -> "%.1f KB/s".format(bytesPerSecond / 1024.0)
                else -> "$bytesPerSecond B/s"
            }
        )
    }

    override fun onSuccess(file: File) {
        TapUpdateDialogManager.showInstallDialog(context, file)
    }

    override fun onFailure(code: Int, message: String) {
        UpdateTracker.trackDownloadFailed(code, message)
        TapUpdateDialogManager.showErrorAndRetry("下载失败，请检查网络后重试", context, true)
    }
}

/** The "链接" in the error and install tips: installs TapTap through the browser. */
class WebInstallClickableSpan(private val context: Context, private val fromInstall: Boolean) : ClickableSpan() {
    override fun onClick(widget: View) {
        UpdateTracker.trackWebInstallClick(fromInstall)
        val info = TapUpdateDialogManager.updateInfo
        val url = info?.webInstallUrl ?: info?.download?.urlTpl
        if (url == null) {
            showToast("暂无浏览器安装链接")
            return
        }
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** After an install request: asks whether the client was installed. */
class StartInstallAPKBlock(private val context: Context) : Runnable {
    override fun run() {
        if (context is Activity && (context.isFinishing || context.isDestroyed)) {
            return
        }
        TapUpdateDialogManager.installConfirmDialog?.dismiss()
        TapUpdateDialogManager.installConfirmDialog = TapUpdateInstallConfirmDialog(context).also { it.show() }
    }
}
