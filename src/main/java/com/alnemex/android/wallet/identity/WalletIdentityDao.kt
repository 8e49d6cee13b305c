/*
 * Room data access for five identity tables: contacts, rotation history, deliveries, chat bindings
 * and backup owners. Every insert aborts on conflict instead of replacing. Each state change is a
 * compare-and-swap UPDATE that returns the number of affected rows, so a result of 0 tells the
 * caller that the row changed since it was read, or is missing, and must be reloaded. Bulk reads
 * for backup use fixed orderings so that exports are deterministic. Deliveries move between the
 * admitted, retry_scheduled and claimed states and end as acknowledged or quarantined.
 */
package com.alnemex.android.wallet.identity

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface WalletIdentityDao {
    /**
     * A row that clashes with an existing key or unique constraint throws instead of overwriting;
     * on success the new rowid is returned.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertContact(contact: WalletIdentityContactEntity): Long

    /**
     * Room runs a list insert in one transaction, so a single conflicting contact leaves none of
     * the list inserted.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertBackupContacts(contacts: List<WalletIdentityContactEntity>)

    /**
     * Returns null when no contact has this ID.
     */
    @Query("SELECT * FROM wallet_identity_contacts WHERE stableContactId = :stableContactId")
    suspend fun contact(stableContactId: String): WalletIdentityContactEntity?

    @Query("SELECT * FROM wallet_identity_contacts WHERE :identityAddress IN (currentIdentityAddress, previousIdentityAddress)")
    suspend fun contactsForRoute(identityAddress: String): List<WalletIdentityContactEntity>

    /**
     * Matches either address in either column, so a grace-period contact is found by its old
     * address too. A NULL previous address never satisfies IN. Passing the same address twice
     * searches for one address, and several contacts can come back.
     */
    @Query("SELECT * FROM wallet_identity_contacts WHERE (currentIdentityAddress IN (:firstAddress, :secondAddress)) OR (previousIdentityAddress IN (:firstAddress, :secondAddress))")
    suspend fun contactsForEnvelope(firstAddress: String, secondAddress: String): List<WalletIdentityContactEntity>

    /**
     * Takes the least recently updated contacts first, breaks ties by ID, and caps the result at
     * limit rows for the given network string.
     */
    @Query("SELECT * FROM wallet_identity_contacts WHERE network = :network ORDER BY updatedAtMillis ASC, stableContactId ASC LIMIT :limit")
    suspend fun contactsForRecovery(network: String, limit: Int): List<WalletIdentityContactEntity>

    /**
     * Reads the whole table in ID order so a backup lists contacts the same way on every run.
     */
    @Query("SELECT * FROM wallet_identity_contacts ORDER BY stableContactId ASC")
    suspend fun allBackupContacts(): List<WalletIdentityContactEntity>

    /**
     * Rewrites every mutable column and increments version, but only if sequence, current address,
     * status and updatedAtMillis still equal the values the caller read.
     */
    @Query(
        """
        UPDATE wallet_identity_contacts
        SET sequence = :sequence, currentIdentityAddress = :currentIdentityAddress,
            currentIdentityPublicKeyHex = :currentIdentityPublicKeyHex,
            previousIdentityAddress = :previousIdentityAddress,
            previousIdentityPublicKeyHex = :previousIdentityPublicKeyHex,
            activeRotationId = :activeRotationId, lastRotationId = :lastRotationId,
            graceUntilMillis = :graceUntilMillis, status = :status, updatedAtMillis = :updatedAtMillis,
            version = version + 1
        WHERE stableContactId = :stableContactId AND network = :network AND sequence = :expectedSequence
            AND currentIdentityAddress = :expectedCurrentIdentityAddress
            AND status = :expectedStatus AND updatedAtMillis = :expectedUpdatedAtMillis
        """,
    )
    /**
     * Returns 1 on success and 0 when the guard fails. For example, if the caller read sequence 4
     * and another writer has already stored 5, passing expectedSequence 4 changes nothing and
     * returns 0.
     */
    suspend fun compareAndSwapContact(
        stableContactId: String,
        network: String,
        sequence: Long,
        currentIdentityAddress: String,
        currentIdentityPublicKeyHex: String,
        previousIdentityAddress: String?,
        previousIdentityPublicKeyHex: String?,
        activeRotationId: String?,
        lastRotationId: String?,
        graceUntilMillis: Long?,
        status: String,
        updatedAtMillis: Long,
        expectedSequence: Long,
        expectedCurrentIdentityAddress: String,
        expectedStatus: String,
        expectedUpdatedAtMillis: Long,
    ): Int

    /**
     * Returns the number of deleted rows, which is 0 when the ID is unknown; only the contacts
     * table is named in this statement.
     */
    @Query("DELETE FROM wallet_identity_contacts WHERE stableContactId = :stableContactId")
    suspend fun deleteContact(stableContactId: String): Int

    /**
     * The literal 'grace' is the same string as Grace.wireValue. The deadline is inclusive, rows
     * with a NULL deadline never match, and the earliest deadlines come first.
     */
    @Query("SELECT stableContactId FROM wallet_identity_contacts WHERE status = 'grace' AND graceUntilMillis <= :dueAtMillis ORDER BY graceUntilMillis ASC, stableContactId ASC LIMIT :limit")
    suspend fun dueGraceContactIds(dueAtMillis: Long, limit: Int): List<String>

    /**
     * Throws on a conflicting history row and returns the new rowid.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertHistory(entry: WalletIdentityHistoryEntity): Long

    /**
     * Restores history in one transaction, so a single conflict leaves none of the rows inserted.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertBackupHistory(history: List<WalletIdentityHistoryEntity>)

    /**
     * Lists one contact's history newest first, with rotationId breaking ties between equal
     * timestamps.
     */
    @Query("SELECT * FROM wallet_identity_history WHERE stableContactId = :stableContactId ORDER BY createdAtMillis DESC, rotationId DESC")
    suspend fun historyForContact(stableContactId: String): List<WalletIdentityHistoryEntity>

    /**
     * Lists history oldest first for one network, capped at limit rows.
     */
    @Query("SELECT * FROM wallet_identity_history WHERE network = :network ORDER BY createdAtMillis ASC, rotationId ASC LIMIT :limit")
    suspend fun historyForRecovery(network: String, limit: Int): List<WalletIdentityHistoryEntity>

    /**
     * Groups history by contact and orders each group chronologically, so the export is stable.
     */
    @Query("SELECT * FROM wallet_identity_history ORDER BY stableContactId ASC, createdAtMillis ASC, rotationId ASC")
    suspend fun allBackupHistory(): List<WalletIdentityHistoryEntity>

    /**
     * Returns a single nullable row; if several rows share the address, Room returns the first one
     * it reads.
     */
    @Query("SELECT * FROM wallet_identity_history WHERE identityAddress = :identityAddress")
    suspend fun history(identityAddress: String): WalletIdentityHistoryEntity?

    @Query("SELECT * FROM wallet_identity_contacts WHERE lastRotationId = :rotationId ORDER BY stableContactId ASC")
    suspend fun contactForLastRotationId(rotationId: String): WalletIdentityContactEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertDelivery(delivery: WalletIdentityDeliveryEntity): Long

    /**
     * Restores deliveries in one transaction, so a single conflict leaves none inserted.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertBackupDeliveries(deliveries: List<WalletIdentityDeliveryEntity>)

    /**
     * Returns null when no delivery has this packet ID.
     */
    @Query("SELECT * FROM wallet_identity_deliveries WHERE deliveryPacketId = :deliveryPacketId")
    suspend fun delivery(deliveryPacketId: String): WalletIdentityDeliveryEntity?

    @Query(
        """
        UPDATE wallet_identity_deliveries
        SET state = 'quarantined', nextAttemptAtMillis = NULL, updatedAtMillis = :updatedAtMillis, version = version + 1
        WHERE deliveryPacketId = :deliveryPacketId AND state IN ('admitted', 'retry_scheduled', 'claimed')
        """,
    )
    /**
     * Moves a delivery in any live state to quarantined and clears its next attempt. An
     * acknowledged or already quarantined row is left alone and the call returns 0, so an ID that
     * went stale after expiredDeliveryIds is skipped safely.
     */
    suspend fun expireDelivery(deliveryPacketId: String, updatedAtMillis: Long): Int

    @Query(
        """
        SELECT deliveryPacketId
        FROM wallet_identity_deliveries
        WHERE state IN ('admitted', 'retry_scheduled', 'claimed') AND notAfterMillis <= :nowMillis
        ORDER BY notAfterMillis ASC, deliveryPacketId ASC LIMIT :limit
        """,
    )
    /**
     * Finds live deliveries whose notAfterMillis is at or before now. The limit is inclusive, so
     * notAfter 1000 counts as expired at 1000, and the oldest limits come first.
     */
    suspend fun expiredDeliveryIds(nowMillis: Long, limit: Int): List<String>

    @Query(
        """
        UPDATE wallet_identity_deliveries
        SET state = 'retry_scheduled', attemptCount = attemptCount + 1, nextAttemptAtMillis = :nextAttemptAtMillis,
            updatedAtMillis = :updatedAtMillis, version = version + 1
        WHERE deliveryPacketId = :deliveryPacketId AND state = :expectedState AND attemptCount = :expectedAttemptCount
            AND updatedAtMillis = :expectedUpdatedAtMillis
        """,
    )
    /**
     * Schedules a retry and increments attemptCount only if state, attempt count and
     * updatedAtMillis all match what was read. For example, with expectedAttemptCount 2 the count
     * becomes 3 and the call returns 1; if another worker already moved it to 3, the call returns
     * 0.
     */
    suspend fun compareAndSwapDeliveryAttempt(
        deliveryPacketId: String,
        nextAttemptAtMillis: Long,
        updatedAtMillis: Long,
        expectedState: String,
        expectedAttemptCount: Long,
        expectedUpdatedAtMillis: Long,
    ): Int

    @Query(
        """
        UPDATE wallet_identity_deliveries
        SET state = 'acknowledged', nextAttemptAtMillis = NULL, acknowledgedAtMillis = :acknowledgedAtMillis,
            updatedAtMillis = :updatedAtMillis, version = version + 1
        WHERE deliveryPacketId = :deliveryPacketId AND state = :expectedState AND updatedAtMillis = :expectedUpdatedAtMillis
        """,
    )
    /**
     * Guarded on state and updatedAtMillis only, not on attempt count. Clears nextAttemptAtMillis
     * so the row drops out of the resumable query.
     */
    suspend fun compareAndSwapDeliveryAcknowledged(
        deliveryPacketId: String,
        acknowledgedAtMillis: Long,
        updatedAtMillis: Long,
        expectedState: String,
        expectedUpdatedAtMillis: Long,
    ): Int

    @Query(
        """
        SELECT deliveryPacketId FROM wallet_identity_deliveries WHERE state = 'admitted'
        OR (state = 'retry_scheduled' AND nextAttemptAtMillis <= :dueAtMillis)
        ORDER BY createdAtMillis ASC, deliveryPacketId ASC LIMIT :limit
        """,
    )
    /**
     * Returns admitted rows at any time and retry_scheduled rows once their next attempt is due,
     * inclusive. Claimed rows are excluded, and the oldest created rows come first.
     */
    suspend fun resumableDeliveryIds(dueAtMillis: Long, limit: Int): List<String>

    /**
     * Throws on a conflicting binding and returns the new rowid.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertChatBinding(binding: WalletIdentityChatBindingEntity): Long

    /**
     * Restores chat bindings in one transaction.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertBackupChatBindings(bindings: List<WalletIdentityChatBindingEntity>)

    /**
     * Returns null when the contact has no binding.
     */
    @Query("SELECT * FROM wallet_identity_chat_bindings WHERE stableContactId = :stableContactId")
    suspend fun chatBinding(stableContactId: String): WalletIdentityChatBindingEntity?

    @Query("SELECT * FROM wallet_identity_chat_bindings WHERE peerAddress = :peerAddress")
    suspend fun chatBindingForPeerAddress(peerAddress: String): WalletIdentityChatBindingEntity?

    @Query("SELECT * FROM wallet_identity_chat_bindings ORDER BY stableContactId ASC")
    suspend fun allBackupChatBindings(): List<WalletIdentityChatBindingEntity>

    /**
     * Orders the delivery export by contact, then sequence, then packet ID.
     */
    @Query("SELECT * FROM wallet_identity_deliveries ORDER BY stableContactId ASC, sequence ASC, deliveryPacketId ASC")
    suspend fun allBackupDeliveries(): List<WalletIdentityDeliveryEntity>

    /**
     * Restores owners in one transaction, and any conflict aborts the whole list.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertBackupOwners(owners: List<WalletIdentityBackupOwnerEntity>)

    /**
     * Reads every owner in contact order for a stable backup.
     */
    @Query("SELECT * FROM wallet_identity_backup_owners ORDER BY stableContactId ASC")
    suspend fun allBackupOwners(): List<WalletIdentityBackupOwnerEntity>

    /**
     * Returns one wallet root's owners in rotationId order.
     */
    @Query("SELECT * FROM wallet_identity_backup_owners WHERE walletRootId = :walletRootId ORDER BY rotationId ASC")
    suspend fun backupOwnersForRoot(walletRootId: String): List<WalletIdentityBackupOwnerEntity>

    /**
     * Returns how many owners of this root were removed.
     */
    @Query("DELETE FROM wallet_identity_backup_owners WHERE walletRootId = :walletRootId")
    suspend fun deleteBackupOwnersForRoot(walletRootId: String): Int

    /**
     * Returns one contact's owners in rotationId order.
     */
    @Query("SELECT * FROM wallet_identity_backup_owners WHERE stableContactId = :stableContactId ORDER BY rotationId ASC")
    suspend fun backupOwners(stableContactId: String): List<WalletIdentityBackupOwnerEntity>

    /**
     * Each clear statement empties exactly one table and runs on its own; making a full reset
     * all-or-nothing is left to a transaction in the caller.
     */
    @Query("DELETE FROM wallet_identity_backup_owners")
    suspend fun clearBackupOwners()

    @Query("DELETE FROM wallet_identity_chat_bindings")
    suspend fun clearChatBindings()

    @Query("DELETE FROM wallet_identity_contacts")
    suspend fun clearContacts()

    @Query("DELETE FROM wallet_identity_history")
    suspend fun clearHistory()

    @Query("DELETE FROM wallet_identity_deliveries")
    suspend fun clearDeliveries()
}
