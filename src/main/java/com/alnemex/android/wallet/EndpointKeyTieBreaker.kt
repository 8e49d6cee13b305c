/*
 * Refines another endpoint ordering; endpoint keys are compared only when that comparator reports
 * a tie.
 */
package com.alnemex.android.wallet

private class EndpointKeyTieBreaker(
    private val previous: Comparator<KaspaGrpcEndpoint>,
) : Comparator<KaspaGrpcEndpoint> {
    override fun compare(left: KaspaGrpcEndpoint, right: KaspaGrpcEndpoint): Int =
        previous.compare(left, right).takeIf { it != 0 } ?: left.key.compareTo(right.key)
}
