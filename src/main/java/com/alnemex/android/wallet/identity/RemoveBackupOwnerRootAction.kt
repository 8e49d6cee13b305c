/*
 * Deletes every backup owner tied to one wallet root, then deletes contacts left with no owners,
 * and returns the backup snapshot taken before the changes, or null when the root had no owners.
 */
package com.alnemex.android.wallet.identity

internal class RemoveBackupOwnerRootAction(
    private val storage: RoomWalletIdentityStorage,
    private val walletRootId: String,
) : suspend () -> WalletIdentityBackupSnapshot? {
    override suspend fun invoke(): WalletIdentityBackupSnapshot? {
        val affectedOwners = storage.dao.backupOwnersForRoot(walletRootId)
        if (affectedOwners.isEmpty()) return null

        val before = storage.validatedBackupSnapshot(false)
        // The delete count must equal the number of owners read earlier; a different count fails
        // with StorageConflict.
        if (storage.dao.deleteBackupOwnersForRoot(walletRootId) != affectedOwners.size) {
            throw storage.failure(WalletIdentityStorageFailure.StorageConflict)
        }

        // Contacts left without any backup owner are deleted as well.
        affectedOwners.map(WalletIdentityBackupOwnerEntity::stableContactId).distinct().forEach { contactId ->
            if (storage.dao.backupOwners(contactId).isEmpty()) {
                if (storage.dao.deleteContact(contactId) != 1) {
                    throw storage.failure(WalletIdentityStorageFailure.StorageConflict)
                }
            }
        }

        val after = storage.validatedBackupSnapshot(false)
        // The after snapshot is used only as a check: any owner still on this root fails with
        // InvalidState.
        if (after.owners.any { owner -> owner.walletRootId == walletRootId }) {
            throw storage.failure(WalletIdentityStorageFailure.InvalidState)
        }
        return before
    }
}
