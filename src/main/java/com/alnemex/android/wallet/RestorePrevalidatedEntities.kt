package com.alnemex.android.wallet

import com.alnemex.android.db.WalletAddressEntity
import com.alnemex.android.db.WalletCommunicationReceiveStateEntity

suspend fun WalletAddressRegistry.restorePrevalidated(
    candidates: List<WalletAddressEntity>,
    receiveStates: List<WalletCommunicationReceiveStateEntity>,
    absentStateRootIds: List<String>,
): List<WalletAddressEntity> {
    // Every candidate and state is checked before any write, so a failed check leaves nothing
    // inserted.
    candidates.forEach { entity -> entity.validateLocalConflict() }
    receiveStates.forEach { state ->
        state.validateCommunicationReceiveStateRestoreCandidate(candidates)
    }
    // These roots are only checked; nothing is written for them.
    absentStateRootIds.forEach { walletRootId ->
        walletRootId.validateCommunicationReceiveStateAbsenceRestoreCandidate(candidates)
    }
    val inserted = candidates.map { entity -> restore(entity) }
    val stateDao = database.walletCommunicationReceiveStateDao()
    // An existing receive state for a root is kept, not overwritten.
    receiveStates.forEach { state ->
        if (stateDao.get(state.walletRootId) == null) stateDao.insert(state)
    }
    return inserted
}
