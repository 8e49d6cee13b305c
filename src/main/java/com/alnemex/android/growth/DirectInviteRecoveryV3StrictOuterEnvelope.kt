package com.alnemex.android.growth

/**
 * Holds one alias and its ciphertext, both as raw strings.
 */
private data class DirectInviteRecoveryV3StrictOuterEnvelope(
    val alias: String,
    val ciphertext: String,
)
