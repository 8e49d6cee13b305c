/*
 * Holds one observed unspent output for a wallet root, with its outpoint, amount in sompi,
 * optional DAA score and spend class.
 */
package com.alnemex.android.wallet.balance

data class WalletBalanceUtxoEntity(
    val walletRootId: String,
    val address: String,
    val transactionId: String,
    val outputIndex: Long,
    val amountSompi: Long,
    val blockDaaScore: Long?,
    val isCoinbase: Boolean = false,
    val observedAtMillis: Long,
    val spendClass: String = WalletBalanceSpendClass.Unknown.persistedValue,
)
