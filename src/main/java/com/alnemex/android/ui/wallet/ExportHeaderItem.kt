package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope

// Header row; its back action closes the export screen.
@Composable
internal fun LazyItemScope.ExportHeaderItem(
    scope: CoroutineScope,
    controller: WalletV2PaymentExportController,
    onBack: () -> Unit,
) {
    // Back goes through closeScreen with the scope and controller rather than calling onBack
    // directly.
    WalletV2PaymentExportHeader(onBack = { closeScreen(scope, onBack, controller) })
}
