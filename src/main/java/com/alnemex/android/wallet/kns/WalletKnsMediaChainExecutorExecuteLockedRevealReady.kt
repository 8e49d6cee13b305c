/*
 * Marks the ticket's commit as accepted in the pending store, using the given acceptance, and
 * returns the persisted snapshot the store produces.
 */
package com.alnemex.android.wallet.kns

private class WalletKnsMediaChainExecutorExecuteLockedRevealReady(
    private val executor: WalletKnsMediaChainExecutor,
    private val ticket: WalletKnsMediaChainExecutionTicket,
    private val acceptance: WalletKnsMediaChainAcceptance,
) {
    suspend operator fun invoke(): WalletKnsPersistedMediaChainExecutionSnapshot =
        executor.pendingStore.markMediaChainCommitAccepted(ticket, acceptance)
}
