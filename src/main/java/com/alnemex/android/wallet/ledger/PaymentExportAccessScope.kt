package com.alnemex.android.wallet.ledger

/** Export access scope tied to a binding and a validity window. */
@ConsistentCopyVisibility
data class PaymentExportAccessScope internal constructor(
    val scopeId: String,
    val binding: PaymentExportAccessScopeBinding,
    val issuedAtMillis: Long,
    val expiresAtMillis: Long,
    val nonce: String,
    val canonicalPayload: String,
)
