/*
 * Applies a rotation envelope to its contact inside one transaction. The contact is loaded, the
 * rotation state machine computes the outcome from the contact's current state, and only an
 * Applied result is persisted, stamped with updatedAtMillis.
 */
package com.alnemex.android.wallet.identity

import androidx.room.withTransaction

internal suspend fun RoomWalletIdentityStorage.applyRotationChecked(
    nowMillis: Long,
    updatedAtMillis: Long,
    envelope: WalletIdentityRotationEnvelope,
    dependencies: WalletIdentityRotationVerificationDependencies,
): WalletIdentityRotationApplyResult {
    require(nowMillis > 0 && updatedAtMillis >= nowMillis) {
        throw failure(WalletIdentityStorageFailure.InvalidState)
    }
    return database.withTransaction {
        val contact = contactForEnvelope(envelope)
        val result = WalletIdentityRotationStateMachine.apply(
            envelope = envelope,
            state = contact.state,
            nowMillis = nowMillis,
            dependencies = dependencies,
        )
        when (result) {
            is WalletIdentityRotationApplyResult.Duplicate -> {
                // Duplicate writes nothing and reports the contact state as stored, not the state
                // machine's copy.
                WalletIdentityRotationApplyResult.Duplicate(contact.state)
            }
            is WalletIdentityRotationApplyResult.Applied -> {
                replaceState(contact, result.state, updatedAtMillis)
                result
            }
        }
    }
}
