/*
 * Runs the in-game update flow through one shared update dialog, plus a loading dialog and an
 * install-confirm dialog held as fields of this singleton. startUpdateGame shows the loading
 * dialog and requests update info. showConfirmDownloadDialog either opens the TapTap app or
 * switches the dialog to a download page. Download failures go to showErrorAndRetry, and a
 * finished file goes to showInstallDialog. installSuccess then turns the same dialog into an "open
 * TapTap" prompt. updateInfo, forceUpdateInfo and retryCount are shared state, and dismissing the
 * update dialog resets the first and last.
 */
package com.taptap.sdk.update.dialog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.webkit.URLUtil
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.extensions.getTapVersionCode
import com.taptap.sdk.kit.internal.extensions.isTapInstalled
import com.taptap.sdk.kit.internal.extensions.showToast
import com.taptap.sdk.update.bean.ForceUpdateResult
import com.taptap.sdk.update.bean.UIInformation
import com.taptap.sdk.update.bean.UpdateFuncLink
import com.taptap.sdk.update.bean.UpdateResult
import com.taptap.sdk.update.download.TapUpdateDownloadManager
import com.taptap.sdk.update.extension.runOnMainWithDelay
import com.taptap.sdk.update.internal.TapUpdateApi
import com.taptap.sdk.update.internal.UpdateTracker
import java.io.File

object TapUpdateDialogManager {
    /**
     * Counts retry clicks since the current download started. It is reset to 0 by
     * showDownloadDialog and by the dialog's dismiss listener, and it sets the thresholds in
     * showErrorAndRetry.
     */
    private var retryCount: Int = 0
    private var loadingDialog: TapUpdateLoadingDialog? = null
    private var updateDialog: TapUpdateDialog? = null
    /**
     * This file only dismisses this dialog, in installSuccess, and never assigns it.
     */
    internal var installConfirmDialog: TapUpdateInstallConfirmDialog? = null
    /**
     * Fallback source for the deep-link URI, app info and links when updateInfo is null.
     */
    var forceUpdateInfo: ForceUpdateResult? = null
    internal var updateInfo: UpdateResult? = null

    /**
     * The old update dialog is hidden first, so the next getUpdateDialog builds a fresh one. The
     * session id is renewed before the start event is tracked, so that event carries the new
     * session.
     */
    fun startUpdateGame(activity: Activity) {
        // 初始化状态
        hideUpdateDialog()
        showLoadingDialog(activity)
        // 进行相关的更新逻辑
        UpdateTracker.updateSessionId()
        UpdateTracker.trackUpdateGameStart()

        val packageName = activity.packageName
        val versionCode = getTapVersionCode()

        TapUpdateApi.requestUpdateInfo(
            packageName,
            versionCode,
            StartUpdateGameCallback(activity)
        )
    }

    /**
     * Reuses an existing loading dialog. Because hideLoadingDialog nulls the field, the next call
     * builds a new one bound to the current context.
     */
    private fun showLoadingDialog(context: Context) {
        if (loadingDialog != null) {
            loadingDialog?.show()
        } else {
            loadingDialog = TapUpdateLoadingDialog(context)
            loadingDialog?.show()
        }
    }

    internal fun getUpdateDialog(context: Context): TapUpdateDialog {
        if (updateDialog == null) {
            updateDialog = TapUpdateDialog(context)
            // Dismissing the dialog ends the whole session state: the dialog, updateInfo and
            // retryCount are all cleared.
            updateDialog?.setOnDismissListener {
                updateDialog = null
                updateInfo = null
                retryCount = 0
            }
            updateDialog?.setUpdateCancelListener(UpdateCancelListener())
        }
        // The fallback instance has no dismiss or cancel listeners attached.
        return updateDialog ?: TapUpdateDialog(context)
    }

    internal fun hideLoadingDialog() {
        if (loadingDialog?.isShowing == true) {
            loadingDialog?.dismiss()
        }
        // Cleared even if it was never shown, so no stale context is kept.
        loadingDialog = null
    }

    internal fun showUpdateDialog() {
        hideLoadingDialog()
        // When updateDialog is null, the comparison is false and nothing is shown.
        if (updateDialog?.isShowing == false) {
            updateDialog?.show()
        }
    }

    internal fun hideUpdateDialog() {
        if (updateDialog?.isShowing == true) {
            // dismiss fires the listener from getUpdateDialog, which also clears updateInfo and
            // retryCount. The explicit null below covers a dialog that was not showing.
            updateDialog?.dismiss()
        }
        updateDialog = null
    }

    /**
     * With TapTap installed, control leaves through the deep link. Otherwise a notify result waits
     * for the confirm click, while a non-notify result starts the download at once. With
     * updateInfo null, only an already existing dialog is shown.
     */
    internal fun showConfirmDownloadDialog(context: Context) {
        if (isTapInstalled()) {
            updateInTapApp(context, "tap_update")
            return
        }
        updateInfo?.let { updateResult ->
            if (updateResult.notify) {
                val dialog = getUpdateDialog(context)
                dialog.onDownloadReady(true) {
                    UpdateTracker.trackUpdateConfirmButtonClick()
                    val appInfo = updateResult.appInfo
                    val links = updateResult.links
                    // A missing download URL becomes an empty string, which fails the network-URL
                    // check below and ends on a non-retryable error page.
                    val url = updateResult.download?.urlTpl ?: ""
                    showDownloadDialog(context, appInfo, links, url)
                }
            } else {
                val appInfo = updateResult.appInfo
                val links = updateResult.links
                val url = updateResult.download?.urlTpl ?: ""
                showDownloadDialog(context, appInfo, links, url)
            }
        }
        showUpdateDialog()
    }

    fun showDownloadDialog(
        context: Context,
        appInfo: String = "",
        links: List<UpdateFuncLink> = emptyList(),
        downloadUrl: String = ""
    ) {
        // Only a live Activity proceeds; any other context returns silently.
        if (context !is Activity) {
            return
        }
        if (context.isDestroyed || context.isFinishing) {
            return
        }
        try {
            val dialog = getUpdateDialog(context)
            dialog.updateUIInformation(
                UIInformation.newBuilder()
                    .setUpdateTitle("更新游戏，需安装 TapTap 客户端")
                    .setAppInfo(appInfo)
                    .setLinkList(links)
                    .build()
            )
            dialog.showDownloadPage()
            // The close button stays hidden while downloading and is shown again by
            // showErrorAndRetry.
            dialog.showCloseButton(false)
            dialog.updateDownloadContentTitle("正在下载 TapTap")
            // Clears any error tips left from an earlier attempt.
            dialog.showDownloadErrorTips(null, false, null, null)
            dialog.setMaxProgress(100)
            dialog.updateSpeed("0 B/s")
            if (!dialog.isShowing) {
                dialog.show()
            }
            retryCount = 0
            UpdateTracker.trackDownloadDialogVisible()
            // The cache is cleared before every fresh download, not only on errors.
            TapUpdateDownloadManager.clearCache(context)
            if (URLUtil.isNetworkUrl(downloadUrl)) {
                TapUpdateDownloadManager.download(
                    context,
                    downloadUrl,
                    null,
                    ShowDownloadDialogListener(context, dialog)
                )
            } else {
                UpdateTracker.trackDownloadFailed(-20, "download url is not valid :$downloadUrl")
                // Passing false shows the close button and the browser link at once, with no retry
                // button.
                showErrorAndRetry("文件下载链接异常,请通过浏览器链接重试", context, false)
            }
        } catch (e: Exception) {
            // Exceptions are only logged, so the dialog may be left half configured.
            TapLogger.loge("TapUpdateLog", "showDownloadDialog error: ${e.message}")
        }
    }

    /**
     * 展示下载失败
     * @param errorTips 错误信息
     */
    internal fun showErrorAndRetry(errorTips: String?, context: Context, needRetry: Boolean) {
        // Example with needRetry true: at retryCount 0 only the tips show. At 1 the close button
        // appears. At 2 the browser link is added too. At 3 and 6 the cache is also cleared, since
        // the count is above 2 and divisible by 3. With needRetry false, the close button and link
        // show regardless of the count.
        var webInstallSS: SpannableString? = null
        // 第一次失败后 需要展示关闭按钮
        if (retryCount >= 1 || !needRetry) {
            getUpdateDialog(context).showCloseButton(true)
        }
        // 第二次开始失败后,需要携带浏览器安装
        if (retryCount >= 2 || !needRetry) {
            webInstallSS = getWebInstallSpannableString(
                "或点击此 链接 前往浏览器安装",
                4, 8,
                context,
                false
            )
        }
        // 重试次数为3的倍数时,清除下载文件
        if (retryCount > 2 && retryCount % 3 == 0) {
            TapUpdateDownloadManager.clearCache(context)
        }
        // 展示错误页面
        getUpdateDialog(context).showDownloadErrorTips(
            errorTips,
            needRetry,
            webInstallSS
        ) {
            UpdateTracker.trackDownloadRetryButtonClick()
            // The count is raised before the task restarts, so the next failure is judged against
            // the higher value.
            retryCount++
            TapUpdateDownloadManager.restartTask()
        }
    }

    /**
     * 展示安装面板
     */
    internal fun showInstallDialog(context: Context, file: File?) {
        // The panel triggers one automatic install below (isManualClick false), and its button
        // repeats it with true. With a null file the panel shows but nothing installs.
        getUpdateDialog(context).showCloseButton(true)
        getUpdateDialog(context).showFuncViewWithTips(
            "安装 TapTap",
            getWebInstallSpannableString(
                "安装失败？可点击此 链接 前往浏览器安装",
                9, 13,
                context,
                true
            )
        ) {
            if (file != null) {
                startInstallAPK(context, file, true)
            }
            UpdateTracker.trackInstallConfirmButtonClick()
        }
        getUpdateDialog(context).setDialogState(TapUpdateDialogState.INSTALL)
        UpdateTracker.trackInstallDialogVisible()

        startInstallAPK(context, file, false)
    }

    private fun startInstallAPK(context: Context, file: File?, isManualClick: Boolean) {
        if (file == null) {
            return
        }
        TapUpdateDownloadManager.installAPK(context, file, isManualClick)
        // Runs StartInstallAPKBlock on the main thread 300 ms after the install request.
        runOnMainWithDelay(300, StartInstallAPKBlock(context))
    }

    fun updateInTapApp(context: Context, objectType: String) {
        try {
            UpdateTracker.trackOpenTapClient(objectType)
            // updateInfo wins over forceUpdateInfo. If both are null, the intent is built with
            // null data.
            val uri = when {
                updateInfo != null -> Uri.parse(updateInfo?.updateUriTpl)
                forceUpdateInfo != null -> Uri.parse(forceUpdateInfo?.updateUri)
                else -> null
            }
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
            // Success is tracked as soon as startActivity returns without throwing. Any throwable
            // instead gives a toast and a failure event.
            UpdateTracker.trackUpdateGameSuccess()
        } catch (throwable: Throwable) {
            showToast("打开失败，请重试")
            UpdateTracker.trackUpdateGameFail(-1, "open taptap client failed")
        }
    }

    /**
     * start and end are character indices. In "或点击此 链接 前往浏览器安装", 4..8 covers the space, 链接 and the
     * next space. The install text uses 9..13 for the same span. EXCLUSIVE_EXCLUSIVE keeps text
     * inserted at either edge out of the clickable span.
     */
    private fun getWebInstallSpannableString(
        text: String,
        start: Int,
        end: Int,
        context: Context,
        fromInstall: Boolean
    ): SpannableString {
        val ss = SpannableString(text)
        ss.setSpan(
            WebInstallClickableSpan(context, fromInstall),
            start,
            end,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return ss
    }

    /**
     * The confirm dialog is dismissed and the event tracked before the same update dialog is
     * repurposed. The cache is cleared last.
     */
    fun installSuccess(context: Context) {
        // 隐藏安装二次确认弹窗
        installConfirmDialog?.dismiss()

        // 埋点
        UpdateTracker.trackInstallComplete()

        // 显示打开弹窗
        showOpenDialog(context)

        // 清除缓存
        TapUpdateDownloadManager.clearCache(context)
    }

    private fun showOpenDialog(context: Context) {
        // Each field falls back to forceUpdateInfo on its own, so app info and links can come from
        // different results.
        var appInfo = updateInfo?.appInfo
        if (appInfo == null) {
            appInfo = forceUpdateInfo?.appInfo
        }
        var links = updateInfo?.links
        if (links == null) {
            links = forceUpdateInfo?.links
        }
        val dialog = getUpdateDialog(context)
        dialog.updateUIInformation(
            UIInformation.newBuilder()
                .setUpdateTitle("更新游戏，需使用 TapTap 客户端")
                .setAppInfo(appInfo)
                .setLinkList(links)
                .build()
        )
        dialog.showFuncViewWithTips(
            "打开 TapTap 去更新"
        ) {
            updateInTapApp(context, "gototap_update_but")
            UpdateTracker.trackToTapUpdateButtonClick()
        }
        // The reused dialog is switched to UPDATE state, replacing the INSTALL state set in
        // showInstallDialog.
        dialog.setDialogState(TapUpdateDialogState.UPDATE)
        UpdateTracker.trackUpdateDialogVisible()
    }
}
