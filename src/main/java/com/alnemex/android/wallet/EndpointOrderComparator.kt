/*
 * Chains a tie-breaker onto an earlier endpoint comparator: only when that comparator reports
 * equality are endpoints ordered by the client's endpointOrder value, ascending.
 */
package com.alnemex.android.wallet

private class EndpointOrderComparator(
    private val previous: Comparator<KaspaGrpcEndpoint>,
    private val client: KaspaGrpcNodeClient,
) : Comparator<KaspaGrpcEndpoint> {
    override fun compare(left: KaspaGrpcEndpoint, right: KaspaGrpcEndpoint): Int {
        val baseComparison = previous.compare(left, right)
        if (baseComparison != 0) return baseComparison
        return compareValues(client.endpointOrder(left), client.endpointOrder(right))
    }
}
