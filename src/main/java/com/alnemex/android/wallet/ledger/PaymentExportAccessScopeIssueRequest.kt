/*
 * Issue input, checked by PaymentExportAccessScopeCanonical.normalizeIssueRequest before use.
 */
package com.alnemex.android.wallet.ledger

data class PaymentExportAccessScopeIssueRequest(
    val binding: PaymentExportAccessScopeBinding,
    val issuedAtMillis: Long,
    val expiresAtMillis: Long,
    val nonce: String,
)
