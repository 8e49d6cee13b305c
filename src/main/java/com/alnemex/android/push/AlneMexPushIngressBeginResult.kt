/*
 * Starting push ingress either acquires a claim or reports a duplicate with its reason.
 */
package com.alnemex.android.push

sealed interface AlneMexPushIngressBeginResult {
    data class Acquired(
        val claim: AlneMexPushIngressClaim,
    ) : AlneMexPushIngressBeginResult

    data class Duplicate(
        val reason: AlneMexPushIngressDuplicateReason,
    ) : AlneMexPushIngressBeginResult
}
