/*
 * Marks the ticket's commit as accepted in the pending store and returns the persisted snapshot,
 * making the same call as the reveal-ready variant.
 */
package com.alnemex.android.wallet.kns

private class WalletKnsMediaChainExecutorExecuteLockedRevealReadyAlternate(
    private val executor: WalletKnsMediaChainExecutor,
    private val ticket: WalletKnsMediaChainExecutionTicket,
    private val acceptance: WalletKnsMediaChainAcceptance,
) {
    suspend operator fun invoke(): WalletKnsPersistedMediaChainExecutionSnapshot =
        executor.pendingStore.markMediaChainCommitAccepted(ticket, acceptance)
}
