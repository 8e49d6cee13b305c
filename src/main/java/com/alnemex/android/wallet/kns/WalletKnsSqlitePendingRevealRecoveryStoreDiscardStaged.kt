/*
 * Removes a staged pending-reveal record by handle after pruning expired ones; a missing record or
 * one no longer Staged is left alone and the call returns quietly.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsSqlitePendingRevealRecoveryStore.discardStaged(
    discardedAtMillis: Long,
    recoveryHandle: String,
) {
    pruneExpiredAuthenticated(discardedAtMillis)
    val entity = dao.record(recoveryHandle) ?: return
    val payload = decodeAndValidate(entity)
    if (payload.mediaChainReservation != null) {
        corruptRecord()
    }
    if (payload.state != WalletKnsPendingRevealState.Staged) return
    // Deleting only when the stored state and timestamp still match what was read catches a
    // concurrent change to the row.
    val deleted = dao.deleteExact(
        recoveryHandle = entity.recoveryHandle,
        expectedState = entity.state,
        expectedUpdatedAtMillis = entity.updatedAtMillis,
    )
    // Exactly one row must match the record as it was read.
    if (deleted != 1) {
        corruptRecord()
    }
}
