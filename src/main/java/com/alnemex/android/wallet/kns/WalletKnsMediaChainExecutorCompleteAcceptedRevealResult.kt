/*
 * Finishes an accepted reveal through three dependent steps, each taking the previous step's
 * output, and returns what cleanup produces.
 */
package com.alnemex.android.wallet.kns

private class WalletKnsMediaChainExecutorCompleteAcceptedRevealResult(
    private val executor: WalletKnsMediaChainExecutor,
    private val ticket: WalletKnsMediaChainExecutionTicket,
    private val acceptance: WalletKnsMediaChainAcceptance,
) {
    suspend operator fun invoke(): WalletKnsMediaChainExecutionResult {
        val authorization = executor.pendingStore.authorizeMediaChainRevealCompletion(ticket, acceptance)
        // The journal takes the store's authorization, so the authorization step has to run first.
        val receipt = executor.journal.completeMediaChainExecution(authorization)
        return executor.finishCleanup(receipt)
    }
}
