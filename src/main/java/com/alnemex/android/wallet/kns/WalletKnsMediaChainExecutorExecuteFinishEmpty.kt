/*
 * Finishes the execution gate for a key with a null result.
 */
package com.alnemex.android.wallet.kns

private class WalletKnsMediaChainExecutorExecuteFinishEmpty(private val key: String) {
    suspend operator fun invoke() {
        WalletKnsMediaChainExecutionGate.finish(key, null)
    }
}
