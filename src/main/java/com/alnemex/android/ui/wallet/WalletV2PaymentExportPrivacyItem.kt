/*
 * Shows the privacy level selector as a lazy list item, disabled while the export is busy, with
 * choices sent to the controller.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.WalletV2PaymentExportPrivacyItem(
    controller: WalletV2PaymentExportController,
    stateDelegate: State<WalletV2PaymentExportState>
) {
    WalletV2PaymentExportPrivacySelector(
        selected = stateDelegate.value.draft.privacyLevel,
        enabled = !stateDelegate.value.isBusy,
        onSelect = remember(controller) { controller::selectPrivacy }
    )
}
