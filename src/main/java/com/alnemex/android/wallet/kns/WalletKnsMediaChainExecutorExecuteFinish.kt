/*
 * Hands the given key and its result to the execution gate's finish.
 */
package com.alnemex.android.wallet.kns

private class WalletKnsMediaChainExecutorExecuteFinish(
    private val key: String,
    private val result: WalletKnsMediaChainExecutionResult,
) {
    suspend operator fun invoke() {
        WalletKnsMediaChainExecutionGate.finish(key, result)
    }
}
