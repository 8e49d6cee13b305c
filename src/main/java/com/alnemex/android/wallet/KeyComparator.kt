/*
 * Final tie-breaker: when the earlier comparator reports equality, endpoints are ordered by
 * natural ascending comparison of their key.
 */
package com.alnemex.android.wallet

private class KeyComparator(
    private val previous: Comparator<KaspaGrpcEndpoint>,
) : Comparator<KaspaGrpcEndpoint> {
    override fun compare(left: KaspaGrpcEndpoint, right: KaspaGrpcEndpoint): Int {
        val baseComparison = previous.compare(left, right)
        if (baseComparison != 0) return baseComparison
        return compareValues(left.key, right.key)
    }
}
