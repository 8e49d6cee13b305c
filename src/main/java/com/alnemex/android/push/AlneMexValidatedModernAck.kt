package com.alnemex.android.push

/** Values of a validated modern push acknowledgement. */
data class AlneMexValidatedModernAck(
    val senderAddress: String,
    val localWalletAddress: String,
    val acknowledgedAtMillis: Long,
    val observedNowMillis: Long,
)
