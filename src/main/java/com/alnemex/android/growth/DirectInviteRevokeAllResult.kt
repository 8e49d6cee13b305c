/*
 * Summarizes a revoke-all run by counting item outcomes.
 */
package com.alnemex.android.growth

internal data class DirectInviteRevokeAllResult(
    val snapshot: DirectInviteRevokeAllSnapshot,
    val items: List<DirectInviteRevokeAllItemResult>
) {
    val revokedCount: Int
        get() = items.count {
            it.outcome == DirectInviteRevokeAllItemOutcome.Revoked
        }

    val terminalCount: Int
        get() = items.count {
            it.outcome == DirectInviteRevokeAllItemOutcome.AlreadyTerminal
        }

    /**
     * Anything neither Revoked nor AlreadyTerminal counts as failed, so 5 items with 2 revoked and
     * 1 terminal gives 2.
     */
    val failedCount: Int
        get() = items.size - revokedCount - terminalCount
}
