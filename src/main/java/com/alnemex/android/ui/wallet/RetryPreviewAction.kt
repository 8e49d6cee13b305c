package com.alnemex.android.ui.wallet

/** Retries the export through the controller. */
internal class RetryPreviewAction(private val controller: WalletV2PaymentExportController) {
    /** Calls the controller's retry. */
    suspend operator fun invoke() {
        // No dispatcher switch here, so the call runs in the caller's context.
        controller.retry()
    }
}
