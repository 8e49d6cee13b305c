/*
 * Fee settings read by WalletPrivateSendMass.quote; the rate and byte factor apply only in Toccata
 * mode.
 */
package com.alnemex.android.wallet.send

data class WalletPrivateSendFeePolicy(
    val mode: WalletPrivateSendFeeMode,
    val minStandardFeeSompiPerUnit: Long = 1L,
    val byteFactor: Long = 1L,
    val feeMultiplier: Double = 1.0,
)
