/*
 * Pairs a peer address with a local route address as one value compared by both fields.
 */
package com.alnemex.android.db

data class DurablePeerLocalRoute(
    val peerAddress: String,
    val localRouteAddress: String,
)
