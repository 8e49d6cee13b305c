/*
 * Ranks endpoints by the latency in KaspaGrpcNodeClient's shared health map, fastest first; an
 * endpoint without a recorded latency counts as Double.MAX_VALUE and sorts behind the measured
 * ones.
 */
package com.alnemex.android.wallet

private class EndpointLatencyComparator : Comparator<KaspaGrpcEndpoint> {
    override fun compare(left: KaspaGrpcEndpoint, right: KaspaGrpcEndpoint): Int {
        val leftLatency = KaspaGrpcNodeClient.endpointHealth[left.key]?.latencyMillis ?: Double.MAX_VALUE
        val rightLatency = KaspaGrpcNodeClient.endpointHealth[right.key]?.latencyMillis ?: Double.MAX_VALUE
        return leftLatency.compareTo(rightLatency)
    }
}
