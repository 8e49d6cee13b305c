/*
 * Wallet figures for gifts, every field nullable when unknown.
 */
package com.alnemex.android.gift

data class AlneMexGiftWalletStats(
    val balanceSompi: ULong?,
    val payoutCount: Int?,
    val lastPayoutAt: String?,
    val updatedAt: String?,
)
