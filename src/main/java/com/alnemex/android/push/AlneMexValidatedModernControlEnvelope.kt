package com.alnemex.android.push

/** Validated push envelope for control frames. */
internal data class AlneMexValidatedModernControlEnvelope(
    val senderAddress: String,
    val localWalletAddress: String,
    val eventAtMillis: Long,
    val observedNowMillis: Long,
)
