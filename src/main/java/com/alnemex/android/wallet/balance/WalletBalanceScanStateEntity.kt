/*
 * Holds one saved checkpoint of a balance scan: where to resume by account, chain and address
 * index, plus attempt and failure counters and timestamps.
 */
package com.alnemex.android.wallet.balance

data class WalletBalanceScanStateEntity(
    val walletRootId: String,
    val compartment: String,
    val runGeneration: Long,
    val afterAccount: Int?,
    val afterChain: Int?,
    val afterAddressIndex: Int?,
    val sourceId: String,
    val attemptedCount: Long,
    val failureCount: Long,
    val startedAtMillis: Long,
    val lastCompletedAtMillis: Long?,
    val updatedAtMillis: Long,
)
