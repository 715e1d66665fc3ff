// Replacement for the TapTap update module: which page the update dialog is on.
package com.taptap.sdk.update.dialog

enum class TapUpdateDialogState {
    UPDATE,
    DOWNLOAD,
    INSTALL
}
