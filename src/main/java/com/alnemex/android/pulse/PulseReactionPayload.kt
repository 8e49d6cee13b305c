/*
 * Reaction record carrying actor address, emoji, timestamp, client-made id, network and signature
 * strings.
 */
package com.alnemex.android.pulse

data class PulseReactionPayload(
    val actorAddress: String,
    val emoji: String,
    val createdAt: String,
    val clientGeneratedId: String,
    val network: String,
    val signature: String
)
