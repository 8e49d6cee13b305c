/*
 * Holds an alias and a ciphertext string together as one value.
 */
package com.alnemex.android.growth

internal data class DirectInviteRecoveryV3StrictOuterEnvelope(
    val alias: String,
    val ciphertext: String,
)
