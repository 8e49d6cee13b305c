/*
 * Revokes every record id in a snapshot through the caller's function and folds each product
 * result into a per-item outcome, keeping snapshot order.
 */
package com.alnemex.android.growth

/** Sequential best-effort revoke-all helper; the caller supplies revokeOne. */
internal object DirectInviteRevokeAllExecutor {
    suspend fun execute(
        snapshot: DirectInviteRevokeAllSnapshot,
        revokeOne: suspend (String) -> DirectInviteProductResult,
    ): DirectInviteRevokeAllResult =
        DirectInviteRevokeAllResult(
            snapshot = snapshot,
            items = snapshot.recordIds.map { recordId ->
                val outcome = when (revokeOne(recordId)) {
                    DirectInviteProductResult.Revoked -> DirectInviteRevokeAllItemOutcome.Revoked
                    DirectInviteProductResult.TerminalConsumed,
                    DirectInviteProductResult.TerminalExpired,
                    DirectInviteProductResult.TerminalRevoked -> DirectInviteRevokeAllItemOutcome.AlreadyTerminal

                    DirectInviteProductResult.RecoveryRequired,
                    DirectInviteProductResult.GatePaused -> DirectInviteRevokeAllItemOutcome.RecoveryRequired

                    else -> DirectInviteRevokeAllItemOutcome.Failed
                }
                DirectInviteRevokeAllItemResult(recordId = recordId, outcome = outcome)
            },
        )
}
