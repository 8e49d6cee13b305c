/*
 * Holds an already obtained completion receipt and passes it to the executor's cleanup when
 * invoked.
 */
package com.alnemex.android.wallet.kns

private class WalletKnsMediaChainExecutorExecuteLockedFinishCleanup(
    private val executor: WalletKnsMediaChainExecutor,
    private val completion: WalletKnsMediaChainCompletionReceipt,
) {
    suspend operator fun invoke(): WalletKnsMediaChainExecutionResult = executor.finishCleanup(completion)
}
