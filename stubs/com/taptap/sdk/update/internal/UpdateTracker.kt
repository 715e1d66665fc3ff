// Replacement for the TapTap update module's tracker: each step is logged under "TapUpdateTrack".
package com.taptap.sdk.update.internal

import android.util.Log
import java.util.UUID

object UpdateTracker {
    private var sessionId = ""

    private fun track(event: String) {
        Log.i("TapUpdateTrack", "$sessionId $event")
    }

    fun updateSessionId() {
        sessionId = UUID.randomUUID().toString()
    }

    fun trackUpdateGameStart() = track("update_game_start")
    fun trackUpdateDialogVisible() = track("update_dialog_visible")
    fun trackUpdateConfirmButtonClick() = track("update_confirm_click")
    fun trackUpdateCancel() = track("update_cancel")
    fun trackDownloadDialogVisible() = track("download_dialog_visible")
    fun trackDownloadFailed(code: Int, message: String) = track("download_failed $code $message")
    fun trackDownloadRetryButtonClick() = track("download_retry_click")
    fun trackInstallDialogVisible() = track("install_dialog_visible")
    fun trackInstallConfirmButtonClick() = track("install_confirm_click")
    fun trackInstallComplete() = track("install_complete")
    fun trackWebInstallClick(fromInstall: Boolean) = track("web_install_click fromInstall=$fromInstall")
    fun trackOpenTapClient(objectType: String) = track("open_tap_client $objectType")
    fun trackToTapUpdateButtonClick() = track("to_tap_update_click")
    fun trackUpdateGameSuccess() = track("update_game_success")
    fun trackUpdateGameFail(code: Int, message: String) = track("update_game_fail $code $message")
}
