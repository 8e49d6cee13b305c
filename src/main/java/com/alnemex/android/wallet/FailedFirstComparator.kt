/*
 * Puts endpoints with no recorded failure time before those with one. A missing health entry or a
 * zero timestamp counts as 0, and any failure counts as 1.
 */
package com.alnemex.android.wallet

private class FailedFirstComparator() : Comparator<KaspaGrpcEndpoint> {
    override fun compare(left: KaspaGrpcEndpoint, right: KaspaGrpcEndpoint): Int =
        compareValues(
            if ((KaspaGrpcNodeClient.endpointHealth[left.key]?.lastFailureAtMillis ?: 0L) != 0L) 1 else 0,
            if ((KaspaGrpcNodeClient.endpointHealth[right.key]?.lastFailureAtMillis ?: 0L) != 0L) 1 else 0,
        )
}
