/*
 * Passes a cancelled share on to the controller, on the caller's thread.
 */
package com.alnemex.android.ui.wallet

internal fun handleShareCancelled(controller: WalletV2PaymentExportController) {
    controller.shareCancelled()
}
