/*
 * Caches per-address wallet balances in Room: address snapshots, their UTXO rows and
 * per-compartment scan states, all keyed by a wallet root id. The protected queries are combined
 * by the open methods, which read by whole root, by compartment address list or by single address.
 * reconcileSuccess replaces an address's UTXO set and writes a new snapshot revision, while
 * recordFailure updates status, failure class and retry time on top of any earlier snapshot. Both
 * writers compute revisions through nextRevision and write the scan state last.
 */
package com.alnemex.android.wallet.balance

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Room supplies the bodies of the abstract queries; the open methods below are the entry points
 * that combine them.
 */
@Dao
abstract class WalletBalanceCacheDao {

    /**
     * Rows come back sorted by address, so the list order does not depend on insertion order.
     */
    @Query(
        """
        SELECT * FROM wallet_balance_snapshots
        WHERE wallet_root_id = :walletRootId
        ORDER BY address ASC
        """,
    )
    protected abstract suspend fun snapshotsForRoot(walletRootId: String): List<WalletBalanceAddressSnapshotEntity>

    /**
     * readCompartment skips this query when the address list is empty and returns an empty list
     * instead.
     */
    @Query(
        """
        SELECT * FROM wallet_balance_snapshots
        WHERE wallet_root_id = :walletRootId AND address IN (:addresses)
        ORDER BY address ASC
        """,
    )
    protected abstract suspend fun snapshotsForAddresses(
        walletRootId: String,
        addresses: List<String>,
    ): List<WalletBalanceAddressSnapshotEntity>

    /**
     * Returns null when the address has no snapshot row, which readAddress and both writers rely
     * on.
     */
    @Query(
        """
        SELECT * FROM wallet_balance_snapshots
        WHERE wallet_root_id = :walletRootId AND address = :address
        """,
    )
    protected abstract suspend fun snapshot(
        walletRootId: String,
        address: String,
    ): WalletBalanceAddressSnapshotEntity?

    @Query(
        """
        SELECT * FROM wallet_balance_utxos
        WHERE wallet_root_id = :walletRootId
        ORDER BY address ASC, transaction_id ASC, output_index ASC
        """,
    )
    /**
     * UTXOs are sorted by address, then transaction id, then output index, giving a stable order
     * across reads.
     */
    protected abstract suspend fun utxosForRoot(walletRootId: String): List<WalletBalanceUtxoEntity>

    @Query(
        """
        SELECT * FROM wallet_balance_utxos
        WHERE wallet_root_id = :walletRootId AND address IN (:addresses)
        ORDER BY address ASC, transaction_id ASC, output_index ASC
        """,
    )
    protected abstract suspend fun utxosForAddresses(
        walletRootId: String,
        addresses: List<String>,
    ): List<WalletBalanceUtxoEntity>

    @Query(
        """
        SELECT * FROM wallet_balance_utxos
        WHERE wallet_root_id = :walletRootId AND address = :address
        ORDER BY transaction_id ASC, output_index ASC
        """,
    )
    protected abstract suspend fun utxosForAddress(
        walletRootId: String,
        address: String,
    ): List<WalletBalanceUtxoEntity>

    /**
     * ABORT makes the insert throw on a conflicting row; reconcileSuccess deletes the address's
     * existing UTXOs first for this reason.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    protected abstract suspend fun insertUtxos(utxos: List<WalletBalanceUtxoEntity>)

    @Query(
        """
        DELETE FROM wallet_balance_utxos
        WHERE wallet_root_id = :walletRootId AND address = :address
        """,
    )
    protected abstract suspend fun deleteUtxosForAddress(walletRootId: String, address: String)

    @Query("DELETE FROM wallet_balance_utxos WHERE wallet_root_id = :walletRootId")
    protected abstract suspend fun deleteUtxosForRoot(walletRootId: String)

    @Query(
        """
        SELECT * FROM wallet_balance_scan_states
        WHERE wallet_root_id = :walletRootId
        ORDER BY compartment ASC
        """,
    )
    protected abstract suspend fun scanStatesForRoot(walletRootId: String): List<WalletBalanceScanStateEntity>

    @Query(
        """
        SELECT * FROM wallet_balance_scan_states
        WHERE wallet_root_id = :walletRootId AND compartment = :compartment
        """,
    )
    /**
     * Looks up one scan state by root and compartment, or null when none is stored.
     */
    protected abstract suspend fun scanState(
        walletRootId: String,
        compartment: String,
    ): WalletBalanceScanStateEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun upsertScanState(scanState: WalletBalanceScanStateEntity)

    @Query("DELETE FROM wallet_balance_snapshots WHERE wallet_root_id = :walletRootId")
    protected abstract suspend fun deleteSnapshotsForRoot(walletRootId: String)

    @Query("DELETE FROM wallet_balance_scan_states WHERE wallet_root_id = :walletRootId")
    protected abstract suspend fun deleteScanStatesForRoot(walletRootId: String)

    @Query("DELETE FROM wallet_balance_utxos")
    protected abstract suspend fun deleteAllUtxos()

    @Query("DELETE FROM wallet_balance_snapshots")
    protected abstract suspend fun deleteAllSnapshots()

    @Query("DELETE FROM wallet_balance_scan_states")
    protected abstract suspend fun deleteAllScanStates()

    /**
     * Issues three separate queries and returns every snapshot, UTXO and scan state stored for the
     * root.
     */
    open suspend fun readRoot(walletRootId: String): WalletBalanceRootEntities =
        WalletBalanceRootEntities(
            snapshots = snapshotsForRoot(walletRootId),
            utxos = utxosForRoot(walletRootId),
            scanStates = scanStatesForRoot(walletRootId),
        )

    /**
     * With an empty address list both address queries are skipped and their lists are empty, but
     * the compartment's scan state is still read.
     */
    open suspend fun readCompartment(
        walletRootId: String,
        compartment: String,
        addresses: List<String>,
    ): WalletBalanceCompartmentEntities =
        WalletBalanceCompartmentEntities(
            snapshots = if (addresses.isEmpty()) emptyList() else snapshotsForAddresses(walletRootId, addresses),
            utxos = if (addresses.isEmpty()) emptyList() else utxosForAddresses(walletRootId, addresses),
            scanState = scanState(walletRootId, compartment),
        )

    open suspend fun readAddress(
        walletRootId: String,
        address: String,
    ): WalletBalanceAddressEntities? {
        // A missing snapshot yields null even if UTXO rows exist for that address.
        val snapshot = snapshot(walletRootId, address) ?: return null
        return WalletBalanceAddressEntities(
            snapshot = snapshot,
            utxos = utxosForAddress(walletRootId, address),
        )
    }

    /**
     * Writes the scan state, then reads it back so the caller gets the stored row; requireNotNull
     * throws IllegalArgumentException if the read finds nothing.
     */
    open suspend fun recordScanState(
        value: WalletBalanceScanStateEntity,
    ): WalletBalanceScanStateEntity {
        upsertScanState(value)
        return requireNotNull(scanState(value.walletRootId, value.compartment))
    }

    /**
     * Revision follows the stored snapshot: previous revision 4 gives 5, and no previous row gives
     * 1. Draft fields other than revision are written as given.
     */
    open suspend fun reconcileSuccess(
        snapshotDraft: WalletBalanceAddressSnapshotEntity,
        utxos: List<WalletBalanceUtxoEntity>,
        scanState: WalletBalanceScanStateEntity,
    ): WalletBalanceAddressSnapshotEntity {
        val previous = snapshot(snapshotDraft.walletRootId, snapshotDraft.address)
        val nextSnapshot = snapshotDraft.copy(
            revision = nextRevision(previous?.revision),
        )
        // Removes the old UTXO set first, so the result holds exactly the given list; an empty
        // list leaves the address with no UTXO rows.
        deleteUtxosForAddress(snapshotDraft.walletRootId, snapshotDraft.address)
        if (utxos.isNotEmpty()) {
            insertUtxos(utxos)
        }
        upsertSnapshot(nextSnapshot)
        upsertScanState(scanState)
        return nextSnapshot
    }

    open suspend fun recordFailure(
        failure: WalletBalanceFailedReconciliation,
        scanState: WalletBalanceScanStateEntity,
    ): WalletBalanceAddressSnapshotEntity {
        val previous = snapshot(failure.walletRootId, failure.address)
        // True only when a stored row exists, has a total balance and is marked Fresh or Stale;
        // this is passed to persistedStatus to choose the new status.
        val previousWasFresh = previous != null &&
            previous.totalSompi != null &&
            previous.scanStatus in setOf(
                WalletBalanceScanStatus.Fresh.persistedValue,
                WalletBalanceScanStatus.Stale.persistedValue,
            )
        // A transient source failure keeps an already invalid snapshot invalid.
        val preserveInvalid = previous?.scanStatus == WalletBalanceScanStatus.Invalid.persistedValue &&
            failure.failureClass.isTransientSourceFailure()
        val nextStatus = if (preserveInvalid) {
            WalletBalanceScanStatus.Invalid
        } else {
            failure.failureClass.persistedStatus(previousWasFresh)
        }
        val nextFailureClass = if (preserveInvalid) {
            // Keeps the earlier failure class; requireNotNull throws if that stored Invalid row
            // has none.
            requireNotNull(previous?.failureClass)
        } else {
            failure.failureClass.persistedValue
        }
        // Invalid rows get no retry time, so a failure that ends Invalid drops nextRetryAtMillis
        // even when the failure supplied one.
        val nextRetryAt = if (nextStatus == WalletBalanceScanStatus.Invalid) null else failure.nextRetryAtMillis
        // With no prior row, a placeholder snapshot is created with null balances, zero UTXOs and
        // revision 1.
        val value = if (previous == null) {
            WalletBalanceAddressSnapshotEntity(
                walletRootId = failure.walletRootId,
                address = failure.address,
                totalSompi = null,
                coinbaseSompi = null,
                nonCoinbaseSompi = null,
                utxoCount = 0,
                snapshotHash = null,
                lastSuccessAtMillis = null,
                scanStatus = nextStatus.persistedValue,
                lastSuccessGeneration = null,
                lastAttemptAtMillis = failure.lastAttemptAtMillis,
                nextRetryAtMillis = nextRetryAt,
                failureClass = nextFailureClass,
                revision = 1,
                lastSourceId = scanState.sourceId,
            )
        } else {
            // Balance fields, hash and last-success data are kept from the previous row; only
            // status, attempt, retry, failure class, revision and source change.
            previous.copy(
                scanStatus = nextStatus.persistedValue,
                lastAttemptAtMillis = failure.lastAttemptAtMillis,
                nextRetryAtMillis = nextRetryAt,
                failureClass = nextFailureClass,
                revision = nextRevision(previous.revision),
                lastSourceId = scanState.sourceId,
            )
        }
        upsertSnapshot(value)
        upsertScanState(scanState)
        return value
    }

    /**
     * Deletes UTXOs, then snapshots, then scan states for one root; other roots are untouched.
     */
    open suspend fun clearRoot(walletRootId: String) {
        deleteUtxosForRoot(walletRootId)
        deleteSnapshotsForRoot(walletRootId)
        deleteScanStatesForRoot(walletRootId)
    }

    /**
     * Empties all three tables for every root.
     */
    open suspend fun clearAll() {
        deleteAllUtxos()
        deleteAllSnapshots()
        deleteAllScanStates()
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun upsertSnapshot(snapshot: WalletBalanceAddressSnapshotEntity)

    /**
     * Null counts as 0, so the first revision is 1; at Long.MAX_VALUE, addExact throws
     * ArithmeticException, which is rethrown as WalletBalanceStorageException.
     */
    private fun nextRevision(current: Long?): Long =
        try {
            Math.addExact(current ?: 0L, 1L)
        } catch (e: ArithmeticException) {
            throw WalletBalanceStorageException("Wallet balance cache revision overflow")
        }
}
