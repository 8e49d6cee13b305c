/*
 * Restores address rows and receive states in two phases. All candidates, states and absent roots
 * are checked first, so if a check throws, this call has written nothing yet.
 */
package com.alnemex.android.wallet

import com.alnemex.android.db.WalletAddressEntity
import com.alnemex.android.db.WalletCommunicationReceiveStateEntity

internal suspend fun WalletAddressRegistry.restorePrevalidatedInTransaction(
    candidates: List<WalletAddressEntity>,
    receiveStates: List<WalletCommunicationReceiveStateEntity>,
    absentStateRootIds: List<String>,
): List<WalletAddressEntity> {
    candidates.forEach { entity -> validateLocalConflict(entity) }
    receiveStates.forEach { state ->
        validateCommunicationReceiveStateRestoreCandidate(state, candidates)
    }
    absentStateRootIds.forEach { walletRootId ->
        validateCommunicationReceiveStateAbsenceRestoreCandidate(walletRootId, candidates)
    }
    // Restored entities come back in candidate order.
    val inserted = candidates.map { entity -> restore(entity) }
    val stateDao = database.walletCommunicationReceiveStateDao()
    // An existing receive state for a root is kept. A state is inserted only when its root has
    // none stored.
    receiveStates.forEach { state ->
        if (stateDao.get(state.walletRootId) == null) stateDao.insert(state)
    }
    return inserted
}
