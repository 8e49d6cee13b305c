/*
 * Budget check result for one wallet root, with its status and amounts in sompi.
 */
package com.alnemex.android.wallet.communication

data class WalletCommunicationBudgetAssessment internal constructor(
    val walletRootId: String,
    val identityAddress: String,
    val status: WalletCommunicationBudgetStatus,
    val knownTotalSompi: Long,
    val spendableSompi: Long,
    val topUpSompi: Long,
    val overBudgetSompi: Long,
)
