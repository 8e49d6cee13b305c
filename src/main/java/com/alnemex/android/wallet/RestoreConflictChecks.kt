/*
 * Runs the restore conflict checks on a WalletAddressRegistry within the caller's transaction:
 * first each candidate address, then each receive state, then each absent state root id, with the
 * last two checked against the candidates.
 */
package com.alnemex.android.wallet

import com.alnemex.android.db.WalletAddressEntity
import com.alnemex.android.db.WalletCommunicationReceiveStateEntity

internal suspend fun WalletAddressRegistry.validateRestoreConflictsInTransaction(
    candidates: List<WalletAddressEntity>,
    receiveStates: List<WalletCommunicationReceiveStateEntity>,
    absentStateRootIds: List<String>
) {
    candidates.forEach { validateLocalConflict(it) }
    receiveStates.forEach { validateCommunicationReceiveStateRestoreCandidate(it, candidates) }
    absentStateRootIds.forEach { stateRootId ->
        validateCommunicationReceiveStateAbsenceRestoreCandidate(stateRootId, candidates)
    }
}
