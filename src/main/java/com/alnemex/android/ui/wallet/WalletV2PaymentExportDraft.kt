/*
 * Holds the user's unsubmitted export choices, defaulting to current calendar year, Summary
 * privacy, CSV and no ownership addresses. The custom bounds have no default and use an inclusive
 * start and exclusive end.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.ledger.PaymentExportFormat
import com.alnemex.android.wallet.ledger.PaymentExportPrivacyLevel

internal data class WalletV2PaymentExportDraft(
    val periodPreset: WalletV2PaymentExportPeriodPreset =
        WalletV2PaymentExportPeriodPreset.CurrentCalendarYear,
    val customStartInclusiveMillis: Long,
    val customEndExclusiveMillis: Long,
    val privacyLevel: PaymentExportPrivacyLevel = PaymentExportPrivacyLevel.Summary,
    val format: PaymentExportFormat = PaymentExportFormat.Csv,
    val selectedOwnershipAddresses: Set<String> = emptySet(),
)
