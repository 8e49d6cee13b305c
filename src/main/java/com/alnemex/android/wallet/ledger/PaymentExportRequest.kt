/*
 * Carries one export's inputs: wallet root, network, millisecond period bounds, export time, quote
 * currency, output scale and privacy level.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.wallet.KaspaNetwork

data class PaymentExportRequest(
    val walletRootId: String,
    val network: KaspaNetwork,
    val periodStartMillis: Long,
    val periodEndExclusiveMillis: Long,
    val exportedAtMillis: Long,
    val quoteCurrency: String,
    val outputScale: Int,
    val privacyLevel: PaymentExportPrivacyLevel,
)
