/*
 * Shows the ownership-proof section header, whose supporting text summarises how many ownership
 * addresses the current draft has selected.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.alnemex.android.i18n.alnemexText

@Composable
internal fun LazyItemScope.WalletV2PaymentExportOwnershipHeaderItem(
    stateDelegate: State<WalletV2PaymentExportState>
) {
    WalletV2PaymentExportSectionHeader(
        title = alnemexText("Besitznachweise"),
        supportingText = if (stateDelegate.value.draft.selectedOwnershipAddresses.isEmpty()) {
            alnemexText("Keine Adresse ausgew\u00e4hlt")
        } else {
            "${stateDelegate.value.draft.selectedOwnershipAddresses.size} / 16"
        }
    )
}
