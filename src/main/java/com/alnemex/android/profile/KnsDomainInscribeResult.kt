/*
 * Outcome of a domain inscription, with the fee in sompi, both transaction ids and a verified
 * flag.
 */
package com.alnemex.android.profile

data class KnsDomainInscribeResult(
    val domain: String,
    val isReservedDomain: Boolean,
    val serviceFeeSompi: ULong,
    val commitTxId: String,
    val revealTxId: String,
    val verified: Boolean,
)
