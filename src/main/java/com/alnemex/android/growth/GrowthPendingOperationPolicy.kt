/*
 * Lets a deferred pending-invite operation run only if ingestion is allowed and both the
 * generation and the stored invite still equal the token's.
 */
package com.alnemex.android.growth

object GrowthPendingOperationPolicy {
    fun canApply(
        token: GrowthPendingOperationToken,
        current: GrowthPendingInvite?,
        currentGeneration: Long,
        snapshot: GrowthGateSnapshot,
    ): Boolean = GrowthPendingInviteIngestPolicy.shouldIngest(snapshot) &&
        currentGeneration == token.generation &&
        current == token.expected
}
