/*
 * Records backup owners that link wallet roots to contacts, skipping owners already stored, then
 * returns a backup snapshot that requires complete ownership.
 */
package com.alnemex.android.wallet.identity

internal suspend fun RoomWalletIdentityStorage.assignBackupOwners(owners: List<WalletIdentityBackupOwnerEntity>): WalletIdentityBackupSnapshot {
    val sortedOwners = owners.sortedWith(compareBy({ it.walletRootId }, { it.stableContactId }))
    // A repeated (walletRootId, stableContactId) pair in the input fails as InvalidState; for
    // example, two entries for root A with contact C.
    if (sortedOwners.map { it.walletRootId to it.stableContactId }.toSet().size != sortedOwners.size) {
        throw failure(WalletIdentityStorageFailure.InvalidState)
    }
    // Every owner is checked before anything is inserted, so a failure here writes nothing.
    val ownersToInsert = buildList {
        sortedOwners.forEach { owner ->
            validateBackupOwner(owner)
            val contact = dao.contact(owner.stableContactId)
                ?: throw failure(WalletIdentityStorageFailure.InvalidState)
            if (contact.network != owner.network) {
                throw failure(WalletIdentityStorageFailure.InvalidState)
            }
            // An owner equal to one already stored for its contact is skipped, so repeating a call
            // inserts nothing new.
            if (dao.backupOwners(owner.stableContactId).any { it == owner }) {
                return@forEach
            }
            add(owner)
        }
    }
    if (ownersToInsert.isNotEmpty()) {
        dao.insertBackupOwners(ownersToInsert)
    }
    return validatedBackupSnapshot(requireCompleteOwnership = true)
}
