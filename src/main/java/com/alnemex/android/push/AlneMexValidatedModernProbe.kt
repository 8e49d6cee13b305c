package com.alnemex.android.push

/** Validated push probe metadata. */
internal data class AlneMexValidatedModernProbe(
    val senderAddress: String,
    val localWalletAddress: String,
    val probedAtMillis: Long,
    val observedNowMillis: Long,
)
