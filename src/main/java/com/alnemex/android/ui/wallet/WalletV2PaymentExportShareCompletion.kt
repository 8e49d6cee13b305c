/*
 * Runs the controller's shareCompleted on the IO dispatcher and suspends the caller until it
 * finishes.
 */
package com.alnemex.android.ui.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WalletV2PaymentExportController.completeShareOnIo() {
    withContext(Dispatchers.IO) { shareCompleted() }
}
