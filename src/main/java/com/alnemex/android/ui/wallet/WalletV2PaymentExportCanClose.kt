/*
 * Forwards the controller's close result as whether the payment export may close.
 */
package com.alnemex.android.ui.wallet

internal suspend fun WalletV2PaymentExportController.canCloseWalletV2PaymentExport(): Boolean {
    return close()
}
