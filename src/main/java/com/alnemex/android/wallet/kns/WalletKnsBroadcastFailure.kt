/*
 * Describes a failed broadcast by stage and reason, with transaction ids and a recovery handle
 * that may each be null.
 */
package com.alnemex.android.wallet.kns

data class WalletKnsBroadcastFailure(
    val stage: WalletKnsBroadcastStage,
    val reason: WalletKnsBroadcastFailureReason,
    val expectedTransactionId: String?,
    val submittedTransactionId: String?,
    val acceptedCommitTransactionId: String?,
    val recoveryHandle: String?,
)
