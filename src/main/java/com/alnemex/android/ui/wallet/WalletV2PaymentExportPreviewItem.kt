/*
 * Renders the export preview as a lazy-list item from shared export state, turning its prepare,
 * load and cancel callbacks into controller calls on the given scope.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.alnemex.android.wallet.ledger.PaymentExportPreview
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class WalletV2PaymentExportPreviewItem(
    private val scope: CoroutineScope,
    private val controller: WalletV2PaymentExportController,
    private val stateDelegate: State<WalletV2PaymentExportState>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading value here makes the item recompose whenever the export state changes.
        val state = stateDelegate.value
        // Throws IllegalArgumentException when preview is null, so compose this item only once the
        // state holds a preview.
        val preview: PaymentExportPreview = requireNotNull(state.preview)
        // Every tap launches a new coroutine; preparePreview stays on the scope's own dispatcher.
        WalletV2PaymentExportPreviewContent(
            preview = preview,
            phase = state.phase,
            error = state.error,
            onPrepare = { scope.launch { controller.preparePreview() } },
            // Controller work runs on the IO dispatcher
            onLoad = { scope.launch { withContext(Dispatchers.IO) { controller.materializeSharePackage() } } },
            onCancel = { scope.launch { withContext(Dispatchers.IO) { controller.cancelToSelection() } } },
        )
    }
}
