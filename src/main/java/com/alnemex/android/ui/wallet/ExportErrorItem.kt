/*
 * Shows the payment export error inside a lazy list item and wires its retry action to the
 * controller through the coroutine scope the caller passes in.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Error row; retrying runs the controller's retry on the IO dispatcher.
@Composable
internal fun LazyItemScope.ExportErrorItem(
    error: WalletV2PaymentExportError,
    scope: CoroutineScope,
    controller: WalletV2PaymentExportController,
) {
    val e = error
    // The launch returns at once, so a tap never blocks the UI while the retry runs, and
    // cancelling the scope cancels a pending retry.
    WalletV2PaymentExportErrorContent(
        error = e,
        onRetry = {
            scope.launch { withContext(Dispatchers.IO) { controller.retry() } }
        },
    )
}
