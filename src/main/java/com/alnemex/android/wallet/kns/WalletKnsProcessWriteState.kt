/*
 * Holds one intent execution ledger and one pending reveal recovery store, shared by all code in
 * the process.
 */
package com.alnemex.android.wallet.kns

internal object WalletKnsProcessWriteState {
    val intentExecutionLedger = WalletKnsIntentExecutionLedger()
    val pendingRevealRecoveryStore = WalletKnsPendingRevealRecoveryStore()
}
