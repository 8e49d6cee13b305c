/*
 * Carries a finished domain transfer: domain, recipient, commit and reveal transaction ids.
 */
package com.alnemex.android.profile

data class KnsDomainTransferResult(
    val domain: String,
    val recipientAddress: String,
    val commitTxId: String,
    val revealTxId: String,
)
