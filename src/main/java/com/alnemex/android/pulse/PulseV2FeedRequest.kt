/*
 * Describes one feed query and derives its normalized values once, at construction.
 */
package com.alnemex.android.pulse

import java.util.Locale

data class PulseV2FeedRequest(
    val scope: PulseV2FeedScope,
    val walletAddress: String,
    val network: String,
    val limit: Int = 30
) {
    /**
     * Trimmed and lowercased, so " 0xAB " and "0xab" give the same endpointIdentity.
     */
    val normalizedWalletAddress: String = walletAddress.trim().lowercase(Locale.ROOT)
    val normalizedNetwork: String = network.trim().lowercase(Locale.ROOT)
    /**
     * Clamped by the same limit rule that bounds merged pages; limit is left out of
     * endpointIdentity, so requests differing only in limit share it.
     */
    val safeLimit: Int = limit.coerceForPulseV2FeedLimit()

    /** Stable identity built from the scope, wallet address and network only. */
    val endpointIdentity: String = listOf(
        "pulse-v2",
        scope.name.lowercase(Locale.ROOT),
        normalizedWalletAddress,
        normalizedNetwork
    ).joinToString(separator = ":")
}
