/*
 * Keeps a wallet balance cache in Room, sending every read and write through one DAO taken from
 * the database. Write methods turn reconciliation and scan-state models into entities and pass
 * them to a single DAO call, then map the returned rows back to models. Read methods check the
 * root ID and addresses first, then map the returned entities back to models. Each DAO call runs
 * inside readStorage or writeStorage, which let cancellation and the module's own exceptions
 * through unchanged and wrap anything else; writes also turn SQLite constraint failures into a
 * SourceInconsistent validation error.
 */
package com.alnemex.android.wallet.balance

import java.util.concurrent.CancellationException

/**
 * Room implementation of [WalletBalanceCacheStorage].
 *
 * Inputs are validated and mapped to entities before the DAO is called; DAO failures are
 * wrapped in [WalletBalanceStorageException].
 */
public class RoomWalletBalanceCacheStorage(
    database: WalletBalanceCacheDatabase,
) : WalletBalanceCacheStorage {
    /**
     * Fetched once at construction and shared by every method.
     */
    private val dao = database.cacheDao()

    override suspend fun reconcileSuccess(
        reconciliation: WalletBalanceSuccessfulReconciliation,
    ): WalletBalanceAddressSnapshot {
        // Both revision and lastSuccessGeneration below take the scan's runGeneration, so a fresh
        // snapshot's revision always equals its last successful generation.
        val totals = reconciliation.normalizedTotals()
        // A success resets failure tracking: the status becomes Fresh and the retry time and
        // failure class are cleared.
        val snapshotDraft = WalletBalanceAddressSnapshotEntity(
            walletRootId = reconciliation.walletRootId,
            address = reconciliation.address,
            totalSompi = totals.totalSompi.value,
            nonCoinbaseSompi = totals.nonCoinbaseSompi.value,
            coinbaseSompi = totals.coinbaseSompi.value,
            utxoCount = totals.utxoCount,
            snapshotHash = reconciliation.snapshotHash,
            revision = reconciliation.scanState.runGeneration,
            scanStatus = WalletBalanceScanStatus.Fresh.persistedValue,
            lastSuccessAtMillis = reconciliation.lastSuccessAtMillis,
            lastAttemptAtMillis = reconciliation.lastAttemptAtMillis,
            lastSuccessGeneration = reconciliation.scanState.runGeneration,
            nextRetryAtMillis = null,
            failureClass = null,
            lastSourceId = reconciliation.scanState.sourceId,
        )
        // These mappings run before writeStorage is entered, so an exception from them reaches the
        // caller unwrapped.
        val utxos = reconciliation.utxos.map(WalletBalanceUtxo::toEntity)
        val scanState = reconciliation.scanState.toEntity()
        return writeStorage {
            // Snapshot, UTXOs and scan state go to one DAO call, and the returned entity is mapped
            // inside the wrapper, so mapping errors there are wrapped too.
            dao.reconcileSuccess(
                snapshotDraft = snapshotDraft,
                utxos = utxos,
                scanState = scanState,
            ).toModel()
        }
    }

    override suspend fun recordFailure(
        reconciliation: WalletBalanceFailedReconciliation,
    ): WalletBalanceAddressSnapshot = writeStorage {
        // Unlike the success path, the failed reconciliation model is handed to the DAO as is,
        // with only its scan state converted to an entity.
        dao.recordFailure(reconciliation, reconciliation.scanState.toEntity()).toModel()
    }

    override suspend fun recordScanState(
        scanState: WalletBalanceScanState,
    ): WalletBalanceScanState = writeStorage {
        dao.recordScanState(scanState.toEntity()).toModel()
    }

    override suspend fun readRoot(walletRootId: String): WalletBalanceRootRead {
        // Validation sits outside readStorage, so whatever it throws is not turned into a storage
        // exception.
        validateWalletRootId(walletRootId)
        return readStorage {
            val root = dao.readRoot(walletRootId)
            WalletBalanceRootRead(
                walletRootId = walletRootId,
                addressSnapshots = root.snapshots.map(WalletBalanceAddressSnapshotEntity::toModel),
                utxos = root.utxos.map(WalletBalanceUtxoEntity::toModel),
                scanStates = root.scanStates.map(WalletBalanceScanStateEntity::toModel),
            )
        }
    }

    override suspend fun readCompartment(
        walletRootId: String,
        compartment: WalletBalanceCompartment,
        addresses: Set<String>,
    ): WalletBalanceCompartmentRead {
        validateWalletRootId(walletRootId)
        addresses.forEach(::validateAddress)
        // Sorting gives the DAO a stable order for the same set, for example {"b", "a"} becomes
        // ["a", "b"]; an empty set becomes an empty list.
        val canonicalAddresses = addresses.sorted()
        return readStorage {
            val read = dao.readCompartment(walletRootId, compartment.persistedValue, canonicalAddresses)
            WalletBalanceCompartmentRead(
                walletRootId = walletRootId,
                compartment = compartment,
                addressSnapshots = read.snapshots.map(WalletBalanceAddressSnapshotEntity::toModel),
                utxos = read.utxos.map(WalletBalanceUtxoEntity::toModel),
                scanState = read.scanState?.toModel(),
            )
        }
    }

    override suspend fun addressState(
        walletRootId: String,
        address: String,
    ): WalletBalanceAddressState? {
        validateWalletRootId(walletRootId)
        validateAddress(address)
        return readStorage {
            // Yields null when the DAO finds no row for this address; otherwise the snapshot and
            // its UTXOs are mapped together.
            dao.readAddress(walletRootId, address)?.run {
                WalletBalanceAddressState(snapshot.toModel(), utxos.map(WalletBalanceUtxoEntity::toModel))
            }
        }
    }

    /**
     * Validates the root ID before deleting, whereas clearAll takes no input to check.
     */
    override suspend fun clearRoot(walletRootId: String) {
        validateWalletRootId(walletRootId)
        writeStorage { dao.clearRoot(walletRootId) }
    }

    override suspend fun clearAll() {
        writeStorage { dao.clearAll() }
    }

    /**
     * Catch order matters: cancellation is rethrown first so coroutine cancellation is never
     * wrapped. Unlike writeStorage, a WalletBalanceValidationException raised here falls to the
     * last branch and is wrapped.
     */
    private suspend fun <T> readStorage(
        block: suspend () -> T,
    ): T = try {
        block()
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (error: WalletBalanceStorageException) {
        throw error
    } catch (error: Throwable) {
        throw WalletBalanceStorageException(cause = error)
    }

    // SQLite constraint violations are reported as source inconsistencies rather than storage failures.
    private suspend fun <T> writeStorage(
        block: suspend () -> T,
    ): T = try {
        block()
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (error: WalletBalanceValidationException) {
        throw error
    } catch (error: WalletBalanceStorageException) {
        throw error
    } catch (error: Throwable) {
        // Only errors for which hasSQLiteConstraintCause returns true take this path; all others
        // become storage exceptions below.
        if (error.hasSQLiteConstraintCause()) {
            throw WalletBalanceValidationException(
                WalletBalanceFailureClass.SourceInconsistent,
                "Reconciliation conflicts with an existing outpoint",
            )
        }
        throw WalletBalanceStorageException(cause = error)
    }
}
