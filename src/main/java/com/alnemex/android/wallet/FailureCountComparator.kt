/*
 * Breaks ties left by an earlier comparator using failure counts from the shared endpointHealth
 * map, ascending, so endpoints that failed less often sort first. An endpoint with no entry counts
 * as zero.
 */
package com.alnemex.android.wallet

private class FailureCountComparator(
    private val previous: Comparator<KaspaGrpcEndpoint>,
) : Comparator<KaspaGrpcEndpoint> {
    override fun compare(left: KaspaGrpcEndpoint, right: KaspaGrpcEndpoint): Int {
        val baseComparison = previous.compare(left, right)
        if (baseComparison != 0) return baseComparison
        return compareValues(
            KaspaGrpcNodeClient.endpointHealth[left.key]?.failureCount ?: 0,
            KaspaGrpcNodeClient.endpointHealth[right.key]?.failureCount ?: 0,
        )
    }
}
