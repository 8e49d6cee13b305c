/*
 * Refines another endpoint comparator; only on a tie are the two endpoints ordered by the
 * positions the client's endpointOrder assigns them.
 */
package com.alnemex.android.wallet

private class EndpointOrderTieBreaker(
    private val previous: Comparator<KaspaGrpcEndpoint>,
    private val client: KaspaGrpcNodeClient,
) : Comparator<KaspaGrpcEndpoint> {
    override fun compare(left: KaspaGrpcEndpoint, right: KaspaGrpcEndpoint): Int =
        previous.compare(left, right).takeIf { it != 0 }
            ?: client.endpointOrder(left).compareTo(client.endpointOrder(right))
}
