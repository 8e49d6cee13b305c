/*
 * Carries the parameters of one export request as plain values: wallet root, network, period
 * bounds, quote currency and scale, privacy level, format and chosen ownership addresses.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.wallet.KaspaNetwork

data class PaymentExportProductSelection(
    val walletRootId: String,
    val network: KaspaNetwork,
    val periodStartMillis: Long,
    val periodEndExclusiveMillis: Long,
    val quoteCurrency: String,
    val outputScale: Int,
    val privacyLevel: PaymentExportPrivacyLevel,
    val format: PaymentExportFormat,
    val selectedOwnershipAddresses: List<String>,
)
