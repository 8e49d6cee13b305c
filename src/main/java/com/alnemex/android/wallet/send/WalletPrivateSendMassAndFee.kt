/*
 * Holds the four figures of WalletPrivateSendFeeQuote plus an effective fee and a storage mass.
 */
package com.alnemex.android.wallet.send

data class WalletPrivateSendMassAndFee(
    val encodedBytes: Long,
    val computeMass: Long,
    val feeBasisUnits: Long,
    val minimumFeeSompi: Long,
    val effectiveFeeSompi: Long,
    val storageMass: Long,
)
