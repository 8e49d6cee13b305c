package com.alnemex.android.wallet.kns

import java.util.UUID

internal fun broadcastException(
    stage: WalletKnsBroadcastStage,
    reason: WalletKnsBroadcastFailureReason,
    expectedTransactionId: String?,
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

/**
 * Returning Nothing lets callers use this in expression position, for example after an elvis
 * operator.
 */
private fun recoveryFail(failure: WalletKnsPendingRevealRecoveryFailure): Nothing {
    throw WalletKnsPendingRevealRecoveryException(failure)
}

/**
 * True only if the string parses and prints back identically, so uppercase or unpadded forms fail;
 * "1-1-1-1-1" parses but prints padded.
 */
private fun String.isCanonicalUuid(): Boolean = try {
    UUID.fromString(this).toString() == this
} catch (e: IllegalArgumentException) {
    false
}

private fun fail(failure: WalletKnsOperationFailure): Nothing {
    throw WalletKnsOperationException(failure)
}
