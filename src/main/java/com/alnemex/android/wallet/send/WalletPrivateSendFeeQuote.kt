/*
 * Result of WalletPrivateSendMass.quote: byte size, compute mass, fee basis and buffered minimum
 * fee.
 */
package com.alnemex.android.wallet.send

internal data class WalletPrivateSendFeeQuote(
    val encodedBytes: Long,
    val computeMass: Long,
    val feeBasisUnits: Long,
    val minimumFeeSompi: Long,
)
