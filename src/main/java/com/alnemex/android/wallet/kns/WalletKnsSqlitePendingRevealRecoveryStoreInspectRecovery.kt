/*
 * Builds an inspection summary of a plain pending-reveal record; a record that carries a
 * media-chain reservation goes to corruptRecord() instead.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsSqlitePendingRevealRecoveryStore.inspectRecovery(
    inspectedAtMillis: Long,
    recoveryHandle: String,
): WalletKnsPendingRevealRecoveryInspection {
    // Unlike the media-chain inspectors, no handle is passed here to be spared from pruning.
    pruneExpiredAuthenticated(inspectedAtMillis)
    val payload = decodeAndValidate(requiredRecord(recoveryHandle))
    if (payload.mediaChainReservation != null) {
        corruptRecord()
    }
    return WalletKnsPendingRevealRecoveryInspection(
        recoveryHandle = payload.recoveryHandle,
        state = payload.state,
        route = payload.route,
        identitySequence = payload.identitySequence,
        expectedCommitTransactionId = payload.expectedCommitTransactionId,
        recoveryExpiresAtMillis = payload.recoveryExpiresAtMillis,
    )
}
