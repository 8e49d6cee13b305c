/*
 * Shows the export format selector as a lazy list item, taking the selected format and busy flag
 * from shared export state.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.WalletV2PaymentExportFormatItem(
    controller: WalletV2PaymentExportController,
    stateDelegate: State<WalletV2PaymentExportState>
) {
    WalletV2PaymentExportFormatSelector(
        selected = stateDelegate.value.draft.format,
        enabled = !stateDelegate.value.isBusy,
        onSelect = remember(controller) { controller::selectFormat }
    )
}
