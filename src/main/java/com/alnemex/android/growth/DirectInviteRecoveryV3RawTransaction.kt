package com.alnemex.android.growth

/**
 * A raw upstream recovery transaction: its id, the exact-wire payload and the previous-output
 * [resolvedInputAddresses] of its inputs.
 */
internal data class DirectInviteRecoveryV3RawTransaction(
    val transactionId: String,
    val payload: DirectInviteRecoveryV3ExactWire,
    val resolvedInputAddresses: List<String>,
)
