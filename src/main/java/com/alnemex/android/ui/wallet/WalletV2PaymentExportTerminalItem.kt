/*
 * Renders the terminal export state as a lazy-list item whose retry callback calls the controller
 * through the given scope.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class WalletV2PaymentExportTerminalItem(
    private val scope: CoroutineScope,
    private val controller: WalletV2PaymentExportController,
    private val stateDelegate: State<WalletV2PaymentExportState>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading value subscribes this item to recomposition on every state change.
        val state = stateDelegate.value
        // Each retry tap launches its own coroutine on the scope.
        WalletV2PaymentExportTerminalContent(
            state = state,
            // Retry runs on the IO dispatcher
            onRetry = { scope.launch { withContext(Dispatchers.IO) { controller.retry() } } },
        )
    }
}
