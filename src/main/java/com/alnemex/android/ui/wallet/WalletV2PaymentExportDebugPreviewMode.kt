/*
 * Debug modes selectable by a string wire value that alter the preview lifecycle's results.
 */
package com.alnemex.android.ui.wallet

internal enum class WalletV2PaymentExportDebugPreviewMode(val wireValue: String) {
    Standard("standard"),
    Empty("empty"),
    PreviewError("preview-error"),
    CleanupError("cleanup-error");

    companion object {
        fun resolve(raw: String?): WalletV2PaymentExportDebugPreviewMode? = null
    }
}
