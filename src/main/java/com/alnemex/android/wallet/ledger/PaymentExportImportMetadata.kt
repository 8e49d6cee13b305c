package com.alnemex.android.wallet.ledger

import com.alnemex.android.wallet.KaspaNetwork

/** Metadata of an imported payment export. */
internal data class PaymentExportImportMetadata(
    val privacyLevel: PaymentExportPrivacyLevel,
    val network: KaspaNetwork,
    val quoteCurrency: String,
    val periodStartMillis: Long,
    val periodEndExclusiveMillis: Long,
    val exportedAtMillis: Long,
    val outputScale: Int
)
