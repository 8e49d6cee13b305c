package com.alnemex.android.push

/** Validated push probe metadata. */
data class AlneMexValidatedModernProbe(
    val senderAddress: String,
    val localWalletAddress: String,
    val probedAtMillis: Long,
    val observedNowMillis: Long,
)
