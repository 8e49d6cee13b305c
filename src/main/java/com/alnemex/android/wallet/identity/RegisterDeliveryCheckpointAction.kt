/*
 * Registers a delivery checkpoint idempotently inside one Room transaction: an identical stored
 * checkpoint is returned, a differing one is rejected, and otherwise the recipient is checked
 * against a stored contact, the row is inserted, and it is read back to confirm it matches.
 */
package com.alnemex.android.wallet.identity

import androidx.room.withTransaction

internal class RegisterDeliveryCheckpointAction(
    private val checkpoint: WalletIdentityDeliveryCheckpoint,
    private val storage: RoomWalletIdentityStorage,
) : suspend () -> WalletIdentityDeliveryCheckpoint {
    override suspend fun invoke(): WalletIdentityDeliveryCheckpoint {
        if (checkpoint.validatedOrNull() == null) {
            throw storage.failure(WalletIdentityStorageFailure.InvalidState)
        }
        return storage.database.withTransaction {
            // An already registered packet must match the requested checkpoint exactly.
            val existing = storage.dao.delivery(checkpoint.deliveryPacketId)?.let(storage::storedDelivery)
            if (existing != null) {
                if (existing != checkpoint) throw storage.failure(WalletIdentityStorageFailure.StorageConflict)
                return@withTransaction existing
            }

            // The contact must exist, be on the checkpoint's network, and contain the recipient
            // address and public key; any mismatch is a StorageConflict rather than a validation
            // failure.
            val contact = storage.dao.contact(checkpoint.stableContactId)?.let { storage.stored(it) }
            if (
                contact == null ||
                contact.state.network != checkpoint.network ||
                !storage.contactContains(contact.state, checkpoint.recipientAddress, checkpoint.recipientPublicKeyHex)
            ) {
                throw storage.failure(WalletIdentityStorageFailure.StorageConflict)
            }

            storage.dao.insertDelivery(with(storage) { checkpoint.toEntity() })
            // Reading back after the insert checks that the stored row converts back to an equal
            // checkpoint; a missing or different row fails with InvalidState.
            storage.dao.delivery(checkpoint.deliveryPacketId)?.let(storage::storedDelivery)?.also { registered ->
                if (registered != checkpoint) throw storage.failure(WalletIdentityStorageFailure.InvalidState)
            } ?: throw storage.failure(WalletIdentityStorageFailure.InvalidState)
        }
    }
}
