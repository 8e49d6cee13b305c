/*
 * Shows the period selector as a lazy list item, passing the current draft, busy flag and clock
 * time, and routing preset and custom start/end choices to the controller.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.WalletV2PaymentExportPeriodItem(
    currentPeriod: WalletV2PaymentExportPeriod,
    controller: WalletV2PaymentExportController,
    stateDelegate: State<WalletV2PaymentExportState>
) {
    WalletV2PaymentExportPeriodSelector(
        stateDelegate.value.draft,
        enabled = !stateDelegate.value.isBusy,
        nowMillis = System.currentTimeMillis(),
        currentPeriod = currentPeriod,
        onSelectPeriod = remember(controller) { controller::selectPeriod },
        onSelectCustomStart = remember(controller) { controller::setCustomPeriodStart },
        onSelectCustomEnd = remember(controller) { controller::setCustomPeriodEndExclusive }
    )
}
