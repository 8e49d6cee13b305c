/*
 * Holds the validated wallet, peer and advertisement fields used to build and dedupe one
 * capability advertisement.
 */
package com.alnemex.android.fast

internal data class FastDirectAuxiliaryCapabilityBinding(
    val walletScope: String,
    val senderAddress: String,
    val peerAddress: String,
    val advertisementInstanceId: String,
    val advertisedCapabilities: List<String>,
    val capabilityInstanceId: String?,
    val capabilityExpiresAtMillis: Long?,
)
