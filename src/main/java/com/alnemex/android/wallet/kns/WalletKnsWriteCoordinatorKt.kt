/*
 * Builds a WalletKnsBroadcastException that wraps a WalletKnsBroadcastFailure made from the stage,
 * reason and transaction ids of a failed broadcast.
 */
package com.alnemex.android.wallet.kns

import java.util.UUID

/**
 * The ids are nullable for stages not yet reached, and cause defaults to null when there is no
 * underlying error.
 */
internal fun broadcastException(
    stage: WalletKnsBroadcastStage,
    reason: WalletKnsBroadcastFailureReason,
    expectedTransactionId: String,
    submittedTransactionId: String?,
    acceptedCommitTransactionId: String?,
    recoveryHandle: String?,
    cause: Throwable? = null,
): WalletKnsBroadcastException = WalletKnsBroadcastException(
    failure = WalletKnsBroadcastFailure(
        stage = stage,
        reason = reason,
        expectedTransactionId = expectedTransactionId,
        submittedTransactionId = submittedTransactionId,
        acceptedCommitTransactionId = acceptedCommitTransactionId,
        recoveryHandle = recoveryHandle,
    ),
    cause = cause,
)
