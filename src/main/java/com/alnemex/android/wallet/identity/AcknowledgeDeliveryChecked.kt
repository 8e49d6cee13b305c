/*
 * Validates a peer acknowledgement against the stored delivery row and marks that row
 * acknowledged. The cheap checks on the proof run before the transaction. Inside it, the row is
 * read, compared field by field with the proof, updated through a compare-and-swap keyed on the
 * status and update time that were read, and then read back.
 */
package com.alnemex.android.wallet.identity

import androidx.room.withTransaction

/**
 * Checks that the stored delivery checkpoint matches the peer acknowledgement proof (packet
 * digest, rotation, sequence, network, recipient and time bounds), then records the
 * acknowledgement in one transaction.
 */
internal suspend fun RoomWalletIdentityStorage.acknowledgeDeliveryChecked(
    acknowledgement: WalletIdentityRotationAcknowledgementEnvelope,
    receivedAtMillis: Long,
    updatedAtMillis: Long,
): WalletIdentityDeliveryCheckpoint {
    val proof = acknowledgement.proof
    // Requires acceptedAt ≤ receivedAt ≤ updatedAt; the lambda throws the storage failure itself,
    // so callers get InvalidState instead of IllegalArgumentException.
    require(
        receivedAtMillis >= proof.acceptedAtMillis &&
            updatedAtMillis >= receivedAtMillis &&
            WalletIdentityDeliveryCheckpoint.lowerHex(acknowledgement.acknowledgerSignatureHex, 64),
    ) { throw failure(WalletIdentityStorageFailure.InvalidState) }
    return database.withTransaction {
        // A missing delivery row is reported as StorageConflict, not InvalidState.
        val checkpoint = dao.delivery(proof.deliveryPacketId)?.let { storedDelivery(it) }
            ?: throw failure(WalletIdentityStorageFailure.StorageConflict)
        require(
            checkpoint.packetDigestHex == proof.deliveryPacketDigestHex &&
                checkpoint.rotationId == proof.rotationId &&
                checkpoint.sequence == proof.sequence &&
                checkpoint.network == proof.network &&
                checkpoint.recipientAddress == proof.acknowledgerAddress &&
                checkpoint.recipientPublicKeyHex == proof.acknowledgerPublicKeyHex &&
                proof.acceptedAtMillis <= checkpoint.expiresAtMillis &&
                updatedAtMillis >= checkpoint.updatedAtMillis,
        ) { throw failure(WalletIdentityStorageFailure.StorageConflict) }
        // A replay of an already recorded acknowledgement returns the row unchanged when the
        // accepted time matches; any other accepted time is a conflict.
        if (checkpoint.status == WalletIdentityDeliveryCheckpointStatus.Acknowledged) {
            require(checkpoint.acknowledgedAtMillis == proof.acceptedAtMillis) {
                throw failure(WalletIdentityStorageFailure.StorageConflict)
            }
            return@withTransaction checkpoint
        }
        require(
            checkpoint.status in setOf(
                WalletIdentityDeliveryCheckpointStatus.Prepared,
                WalletIdentityDeliveryCheckpointStatus.Transported,
            ),
        ) { throw failure(WalletIdentityStorageFailure.StorageConflict) }
        // If another writer changed the status or update time after the read, no row matches,
        // changed is 0, and the call fails with StorageConflict.
        val changed = dao.compareAndSwapDeliveryAcknowledged(
            deliveryPacketId = proof.deliveryPacketId,
            acknowledgedAtMillis = proof.acceptedAtMillis,
            updatedAtMillis = updatedAtMillis,
            expectedState = checkpoint.status.wireValue,
            expectedUpdatedAtMillis = checkpoint.updatedAtMillis,
        )
        require(changed == 1) {
            throw failure(WalletIdentityStorageFailure.StorageConflict)
        }
        // Reads the row back so the result is what was actually written.
        dao.delivery(proof.deliveryPacketId)?.let { storedDelivery(it) }
            ?: throw failure(WalletIdentityStorageFailure.InvalidState)
    }
}
