/*
 * Room data access for the wallet_addresses table, where each row is one derived address grouped
 * by wallet root, account, chain and addressIndex. Reads answer existence, count and ordering
 * questions about the activeForReceive (payment) and activeForIdentity (communication) flags. The
 * conditional UPDATE queries return how many rows changed, so callers can tell whether a claim or
 * demotion matched. Every method is suspend, so it must be called from a coroutine.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface WalletAddressDao {
    /**
     * Inserts the row, or updates the existing row when its primary key address is already stored.
     */
    @Upsert
    suspend fun upsert(address: WalletAddressEntity)

    /**
     * ABORT makes the call throw on a duplicate address, or on a duplicate
     * walletRootId/account/chain/addressIndex path under the unique index, instead of overwriting.
     * The returned Long is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(address: WalletAddressEntity): Long

    /**
     * address is the primary key, so at most one row matches. The result is null when the address
     * is unknown.
     */
    @Query("SELECT * FROM wallet_addresses WHERE address = :address LIMIT 1")
    suspend fun get(address: String): WalletAddressEntity?

    @Query(
        "SELECT * FROM wallet_addresses " +
            "WHERE walletRootId = :walletRootId AND account = :account AND chain = :chain " +
            "ORDER BY addressIndex ASC"
    )
    /**
     * Sorted by addressIndex, so the lowest index comes first. The list is empty when the branch
     * has no rows.
     */
    suspend fun listForBranch(
        walletRootId: String,
        account: Int,
        chain: Int
    ): List<WalletAddressEntity>

    /**
     * Newest rows come first. Rows with equal createdAtMillis have no defined order.
     */
    @Query("SELECT * FROM wallet_addresses WHERE walletRootId = :walletRootId ORDER BY createdAtMillis DESC")
    suspend fun listForRoot(walletRootId: String): List<WalletAddressEntity>

    @Query(
        "SELECT EXISTS(" +
            "SELECT 1 FROM wallet_addresses WHERE walletRootId = :walletRootId AND activeForReceive = 1" +
            ")"
    )
    /**
     * EXISTS yields 0 or 1, which Room maps to false or true.
     */
    suspend fun hasPaymentAddressForRoot(walletRootId: String): Boolean

    @Query(
        "SELECT COUNT(*) FROM wallet_addresses " +
            "WHERE walletRootId = :walletRootId AND account = :account " +
            "AND chain = :chain AND role = :role AND activeForReceive = 1"
    )
    /**
     * Counts only rows flagged activeForReceive within one account, chain and role. The result is
     * 0 when none match.
     */
    suspend fun countReservedPaymentBranch(
        walletRootId: String,
        account: Int,
        chain: Int,
        role: String
    ): Int

    @Query(
        "SELECT * FROM wallet_addresses " +
            "WHERE walletRootId = :walletRootId AND account = :account " +
            "AND chain = :chain AND role = :role AND activeForReceive = 1 " +
            "ORDER BY addressIndex ASC LIMIT 1"
    )
    /**
     * Uses the same filter as countReservedPaymentBranch but returns the match with the lowest
     * addressIndex. For example, with matches at indexes 3 and 1 it returns index 1, and it
     * returns null when there is none.
     */
    suspend fun firstReservedPaymentBranch(
        walletRootId: String,
        account: Int,
        chain: Int,
        role: String
    ): WalletAddressEntity?

    @Query(
        "SELECT EXISTS(" +
            "SELECT 1 FROM wallet_addresses WHERE walletRootId = :walletRootId AND clusterId IS NOT NULL" +
            ")"
    )
    /**
     * True when any row of the root has a non-null clusterId.
     */
    suspend fun hasClusteredAddressForRoot(walletRootId: String): Boolean

    @Query(
        "SELECT EXISTS(" +
            "SELECT 1 FROM wallet_addresses " +
            "WHERE walletRootId = :walletRootId AND activeForIdentity = 1" +
            ")"
    )
    suspend fun hasCommunicationIdentityAddressForRoot(walletRootId: String): Boolean

    @Query(
        "SELECT COUNT(*) FROM wallet_addresses " +
            "WHERE walletRootId = :walletRootId AND activeForIdentity = 1"
    )
    /**
     * Counts the same rows that hasCommunicationIdentityAddressForRoot tests for.
     */
    suspend fun countActiveCommunicationIdentities(walletRootId: String): Int

    @Query(
        "SELECT * FROM wallet_addresses " +
            "WHERE walletRootId = :walletRootId AND activeForIdentity = 1 " +
            "ORDER BY createdAtMillis DESC, address DESC"
    )
    /**
     * The address DESC tie-break fixes the order of rows that share a createdAtMillis.
     */
    suspend fun listActiveCommunicationIdentities(walletRootId: String): List<WalletAddressEntity>

    @Query(
        "UPDATE wallet_addresses " +
            "SET activeForIdentity = 0, exposedToContacts = 1 " +
            "WHERE address = :address AND walletRootId = :walletRootId AND activeForIdentity = 1"
    )
    /**
     * Changes the row only while activeForIdentity is still 1, and sets exposedToContacts at the
     * same time. It returns 1 on change and 0 if the row is absent or already demoted, so
     * repeating the call changes nothing.
     */
    suspend fun demoteCommunicationIdentityIfCurrent(
        address: String,
        walletRootId: String
    ): Int

    @Query(
        "SELECT COUNT(*) FROM wallet_addresses " +
            "WHERE walletRootId = :walletRootId " +
            "AND chain = :chain AND role = :role"
    )
    /**
     * Unlike the payment count, this ignores account and both active flags. It counts every row on
     * the chain with the role.
     */
    suspend fun countReservedCommunicationBranch(
        walletRootId: String,
        chain: Int,
        role: String
    ): Int

    @Query(
        "UPDATE wallet_addresses " +
            "SET activeForReceive = :activeForReceive " +
            "WHERE address = :address AND walletRootId = :walletRootId " +
            "AND account = :account AND chain = :chain AND role = :role"
    )
    /**
     * Sets activeForReceive only when address, root, account, chain and role all match. Since
     * address is the primary key, the result is 0 or 1, and 0 tells the caller that the address is
     * not in the expected branch.
     */
    suspend fun claimPaymentAddressIfReserved(
        address: String,
        walletRootId: String,
        account: Int,
        chain: Int,
        role: String,
        activeForReceive: Boolean
    ): Int

    @Query(
        "SELECT * FROM wallet_addresses " +
            "WHERE walletRootId = :walletRootId AND account = :account " +
            "AND chain = :chain AND addressIndex = :addressIndex LIMIT 1"
    )
    /**
     * The unique index on these four columns allows at most one match.
     */
    suspend fun getByPath(
        walletRootId: String,
        account: Int,
        chain: Int,
        addressIndex: Int
    ): WalletAddressEntity?

    @Query(
        "UPDATE wallet_addresses " +
            "SET activeForIdentity = :activeForIdentity " +
            "WHERE address = :address AND walletRootId = :walletRootId " +
            "AND chain = :chain AND role = :role"
    )
    /**
     * Works like claimPaymentAddressIfReserved but sets activeForIdentity and has no account
     * condition.
     */
    suspend fun claimCommunicationAddressIfReserved(
        address: String,
        walletRootId: String,
        chain: Int,
        role: String,
        activeForIdentity: Boolean
    ): Int

    /**
     * Returns the number of rows removed, which is 0 when the root has none.
     */
    @Query("DELETE FROM wallet_addresses WHERE walletRootId = :walletRootId")
    suspend fun deleteForRoot(walletRootId: String): Int
}
