/*
 * Reports whether launching the share failed, asking the controller directly.
 */
package com.alnemex.android.ui.wallet

internal fun isShareLaunchFailed(controller: WalletV2PaymentExportController): Boolean =
    controller.shareLaunchFailed()
