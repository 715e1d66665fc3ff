// Replacement for the TapTap update module's update dialog, built in code: a close button and the
// title, app info and links above an update page (confirm), a download page (progress, speed,
// error tips with retry and browser link) and a function button page (install / open TapTap).
package com.taptap.sdk.update.dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.taptap.sdk.update.bean.UIInformation

class TapUpdateDialog(context: Context) : Dialog(context) {
    val titleView = TextView(context)
    val appInfoView = TextView(context)
    val linksView = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    val confirmButton = Button(context).apply { text = "立即更新" }
    val contentTitleView = TextView(context)
    val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    val speedView = TextView(context)
    val errorTipsView = TextView(context)
    val webInstallView = TextView(context).apply { movementMethod = LinkMovementMethod.getInstance() }
    val retryButton = Button(context).apply { text = "重试" }
    val funcTipsView = TextView(context).apply { movementMethod = LinkMovementMethod.getInstance() }
    val funcButton = Button(context)
    val closeButton = Button(context).apply { text = "关闭" }
    var dialogState = TapUpdateDialogState.UPDATE
        private set

    private val updatePage = page(confirmButton)
    private val downloadPage = page(contentTitleView, progressBar, speedView, errorTipsView, webInstallView, retryButton)
    private val funcPage = page(funcTipsView, funcButton)
    private var cancelListener: UpdateCancelListener? = null

    init {
        setCancelable(false)
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            addView(closeButton)
            addView(titleView)
            addView(appInfoView)
            addView(linksView)
            addView(updatePage)
            addView(downloadPage)
            addView(funcPage)
        })
        closeButton.visibility = View.GONE
        closeButton.setOnClickListener {
            cancelListener?.onCancel(this)
            dismiss()
        }
        showPage(updatePage)
    }

    private fun page(vararg views: View) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        views.forEach { addView(it) }
    }

    private fun showPage(shown: View) {
        listOf(updatePage, downloadPage, funcPage).forEach { it.visibility = if (it === shown) View.VISIBLE else View.GONE }
    }

    fun setUpdateCancelListener(listener: UpdateCancelListener) {
        cancelListener = listener
    }

    fun updateUIInformation(information: UIInformation) {
        titleView.text = information.updateTitle
        appInfoView.text = information.appInfo ?: ""
        linksView.removeAllViews()
        information.linkList.forEach { link ->
            linksView.addView(TextView(context).apply {
                text = link.title
                setOnClickListener {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            })
        }
    }

    /** The update page; its confirm button runs onConfirm once ready. */
    fun onDownloadReady(ready: Boolean, onConfirm: () -> Unit) {
        showPage(updatePage)
        confirmButton.isEnabled = ready
        confirmButton.setOnClickListener { onConfirm() }
    }

    fun showDownloadPage() {
        showPage(downloadPage)
        dialogState = TapUpdateDialogState.DOWNLOAD
    }

    fun showCloseButton(show: Boolean) {
        closeButton.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun updateDownloadContentTitle(title: String) {
        contentTitleView.text = title
    }

    /** Shows tips (none: hides the error views), a retry button when needRetry, and the browser link. */
    fun showDownloadErrorTips(tips: String?, needRetry: Boolean, webInstall: SpannableString?, onRetry: (() -> Unit)?) {
        errorTipsView.text = tips ?: ""
        errorTipsView.visibility = if (tips == null) View.GONE else View.VISIBLE
        retryButton.visibility = if (tips != null && needRetry) View.VISIBLE else View.GONE
        retryButton.setOnClickListener {
            showDownloadErrorTips(null, false, null, null)
            onRetry?.invoke()
        }
        webInstallView.text = webInstall ?: ""
        webInstallView.visibility = if (webInstall == null) View.GONE else View.VISIBLE
    }

    fun setMaxProgress(max: Int) {
        progressBar.max = max
    }

    fun setProgress(progress: Int) {
        progressBar.progress = progress
    }

    fun updateSpeed(speed: String) {
        speedView.text = speed
    }

    fun showFuncViewWithTips(buttonText: String, tips: SpannableString? = null, onClick: () -> Unit) {
        showPage(funcPage)
        funcButton.text = buttonText
        funcButton.setOnClickListener { onClick() }
        funcTipsView.text = tips ?: ""
        funcTipsView.visibility = if (tips == null) View.GONE else View.VISIBLE
    }

    fun setDialogState(state: TapUpdateDialogState) {
        dialogState = state
    }
}
