/*
 * Creates the first stored record for a contact, or returns the already stored contact when its
 * state equals the input, so repeating a call with the same input succeeds without a second
 * insert.
 */
package com.alnemex.android.wallet.identity

import androidx.room.withTransaction

internal suspend fun RoomWalletIdentityStorage.bootstrap(
    initialState: WalletIdentityContactState,
    createdAtMillis: Long
): WalletIdentityStoredContact {
    val state = initialState.validatedOrNull()
        ?: throw failure(WalletIdentityStorageFailure.InvalidState)
    // A freshly bootstrapped contact must be current, unrotated and without revocations.
    if (
        state.sequence != 0L ||
        state.status != WalletIdentityContactStatus.Current ||
        state.lastRotationId != null ||
        state.revokedIdentityAddresses.isNotEmpty() ||
        createdAtMillis <= 0L
    ) {
        throw failure(WalletIdentityStorageFailure.InvalidState)
    }
    return database.withTransaction {
        // A stored row whose state differs from the input is a conflict, while an equal state is
        // returned unchanged.
        dao.contact(state.stableContactId)?.let { stored(it) }?.also { existing ->
            if (existing.state != state) {
                throw failure(WalletIdentityStorageFailure.StorageConflict)
            }
        } ?: run {
            // Any owner already recorded for the new contact's current address blocks the insert.
            if (owners(state.currentIdentityAddress).isNotEmpty()) {
                throw failure(WalletIdentityStorageFailure.StorageConflict)
            }
            dao.insertContact(state.toEntity(createdAtMillis, createdAtMillis))
            // Reads the row back and returns it only if it matches the input.
            dao.contact(state.stableContactId)?.let { stored(it) }
                ?.takeIf { stored -> stored.state == state }
                ?: throw failure(WalletIdentityStorageFailure.InvalidState)
        }
    }
}
