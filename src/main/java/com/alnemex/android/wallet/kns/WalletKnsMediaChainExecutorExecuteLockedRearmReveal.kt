/*
 * Re-arms a reveal after an authoritative not-found status, passing the ticket, the NotFound
 * decision's capability and the acceptance to the pending store and returning its persisted
 * snapshot.
 */
package com.alnemex.android.wallet.kns

/**
 * Any decision other than NotFound makes the cast throw ClassCastException.
 */
private class WalletKnsMediaChainExecutorExecuteLockedRearmReveal(
    private val executor: WalletKnsMediaChainExecutor,
    private val ticket: WalletKnsMediaChainExecutionTicket,
    private val decision: WalletKnsMediaChainExecutor.StatusDecision,
    private val acceptance: WalletKnsMediaChainAcceptance,
) {
    // The caller only builds this for a NotFound reveal status.
    suspend operator fun invoke(): WalletKnsPersistedMediaChainExecutionSnapshot =
        executor.pendingStore.rearmMediaChainRevealAfterAuthoritativeNotFound(
            ticket,
            (decision as WalletKnsMediaChainExecutor.StatusDecision.NotFound).capability,
            acceptance,
        )
}
