/*
 * Result of peeking at recovery data: a canonical source, nothing present, or unavailable.
 */
package com.alnemex.android.growth

sealed interface GrowthPendingInviteRecoveryPeekResult {
    /**
     * Unlike the other cases, Present is a plain class, so equality goes by identity, not by
     * source.
     */
    class Present(
        val source: DirectInviteRecoveryV3B06CanonicalSource
    ) : GrowthPendingInviteRecoveryPeekResult

    data object Absent : GrowthPendingInviteRecoveryPeekResult
    data object Unavailable : GrowthPendingInviteRecoveryPeekResult
}
