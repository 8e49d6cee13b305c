/*
 * Restores a validated recovery snapshot of identity contacts and their history into Room storage
 * inside one transaction. If contacts already exist for the snapshot's network, an exact match
 * returns Unchanged and any difference fails as a conflict. Otherwise it checks for clashing
 * records, inserts contacts and then history, reads everything back to compare, and returns
 * Restored with contact and history counts.
 */
package com.alnemex.android.wallet.identity

import androidx.room.withTransaction

internal class RestoreRecoverySnapshotLambda(
    private val snapshot: WalletIdentityRecoverySnapshot,
    private val storage: RoomWalletIdentityStorage,
) : suspend () -> WalletIdentityRecoveryRestoreResult {
    override suspend fun invoke(): WalletIdentityRecoveryRestoreResult {
        // A snapshot that fails validation is rejected before the database is touched.
        if (snapshot.validatedOrNull() == null) throw storage.failure(WalletIdentityStorageFailure.InvalidState)
        return storage.database.withTransaction {
            val stored = storage.recoveryContacts(snapshot.network)
            val historyEntries = snapshot.contacts.sumOf { it.history.size }
            if (stored.isNotEmpty()) {
                // Stored contacts must equal the snapshot exactly, so a partial overlap is never
                // merged.
                if (stored != snapshot.contacts) throw storage.failure(WalletIdentityStorageFailure.StorageConflict)
                return@withTransaction WalletIdentityRecoveryRestoreResult.Unchanged(stored.size, historyEntries)
            }
            // Any contact, rotation or identity address already in storage blocks the restore.
            snapshot.contacts.forEach { contact ->
                val state = contact.storedContact.state
                // A contact clashes if its stable contact id is already stored, or if its last
                // rotation id, when set, is already stored.
                if (storage.dao.contact(state.stableContactId) != null || state.lastRotationId?.let { storage.dao.contactForLastRotationId(it) } != null) throw storage.failure(WalletIdentityStorageFailure.StorageConflict)
                (listOfNotNull(state.currentIdentityAddress, state.previousIdentityAddress) + contact.history.map { it.identityAddress }).forEach { address -> if (storage.owners(address).isNotEmpty()) throw storage.failure(WalletIdentityStorageFailure.StorageConflict) }
            }
            snapshot.contacts.forEach { contact -> storage.dao.insertContact(with(storage) { contact.storedContact.state.toEntity(contact.storedContact.createdAtMillis, contact.storedContact.updatedAtMillis) }) }
            // Each history row carries its contact's stable id, and all history rows are written
            // after every contact.
            snapshot.contacts.forEach { contact -> contact.history.forEach { history -> storage.dao.insertHistory(WalletIdentityHistoryEntity(contact.storedContact.state.stableContactId, history.identityAddress, history.identityPublicKeyHex, history.sequence, history.rotationId, history.disposition.wireValue, history.recordedAtMillis)) } }
            // Read back what was written and require it to match the snapshot.
            if (storage.recoveryContacts(snapshot.network) != snapshot.contacts) throw storage.failure(WalletIdentityStorageFailure.InvalidState)
            // The counts come from the snapshot: two contacts with three and one history entries
            // give Restored(2, 4).
            WalletIdentityRecoveryRestoreResult.Restored(snapshot.contacts.size, historyEntries)
        }
    }
}
