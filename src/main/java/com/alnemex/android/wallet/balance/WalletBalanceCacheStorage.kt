/*
 * Declares the suspend storage contract for the balance cache, together with mappers between
 * domain models and Room entities. Writes go through reconcileSuccess, recordFailure and
 * recordScanState, each returning the stored result. Reads serve one address, a compartment or a
 * whole root, and clears drop one root or everything. Enums and compartments are stored as
 * persistedValue strings and decoded with fromPersistedValue. Amounts cross as raw Long sompi
 * wrapped by SompiAmount.of. hasSQLiteConstraintCause lets callers detect a constraint violation
 * wrapped inside other exceptions.
 */
package com.alnemex.android.wallet.balance

import android.database.sqlite.SQLiteConstraintException

interface WalletBalanceCacheStorage {
    suspend fun reconcileSuccess(reconciliation: WalletBalanceSuccessfulReconciliation): WalletBalanceAddressSnapshot
    suspend fun recordFailure(reconciliation: WalletBalanceFailedReconciliation): WalletBalanceAddressSnapshot
    suspend fun recordScanState(scanState: WalletBalanceScanState): WalletBalanceScanState
    suspend fun addressState(walletRootId: String, address: String): WalletBalanceAddressState?
    suspend fun readCompartment(
        walletRootId: String,
        compartment: WalletBalanceCompartment,
        addresses: Set<String>,
    ): WalletBalanceCompartmentRead
    suspend fun readRoot(walletRootId: String): WalletBalanceRootRead
    suspend fun clearRoot(walletRootId: String)
    suspend fun clearAll()
}

/**
 * Stores compartment as its persisted string and copies all other fields unchanged.
 */
internal fun WalletBalanceScanState.toEntity(): WalletBalanceScanStateEntity =
    WalletBalanceScanStateEntity(
        walletRootId = walletRootId,
        compartment = compartment.persistedValue,
        runGeneration = runGeneration,
        afterAccount = afterAccount,
        afterChain = afterChain,
        afterAddressIndex = afterAddressIndex,
        sourceId = sourceId,
        attemptedCount = attemptedCount,
        failureCount = failureCount,
        startedAtMillis = startedAtMillis,
        lastCompletedAtMillis = lastCompletedAtMillis,
        updatedAtMillis = updatedAtMillis,
    )

/**
 * Unwraps amountSompi to its raw Long and stores spendClass as its persisted string, the column
 * that migration 2 to 3 added.
 */
internal fun WalletBalanceUtxo.toEntity(): WalletBalanceUtxoEntity =
    WalletBalanceUtxoEntity(
        walletRootId = walletRootId,
        address = address,
        transactionId = transactionId,
        outputIndex = outputIndex,
        amountSompi = amountSompi.value,
        blockDaaScore = blockDaaScore,
        isCoinbase = isCoinbase,
        observedAtMillis = observedAtMillis,
        spendClass = spendClass.persistedValue,
    )

/**
 * A null amount column maps to a null amount rather than zero, which keeps a missing value
 * distinct from a zero balance. failureClass is decoded only when it is non-null.
 */
internal fun WalletBalanceAddressSnapshotEntity.toModel(): WalletBalanceAddressSnapshot =
    WalletBalanceAddressSnapshot(
        walletRootId = walletRootId,
        address = address,
        totalSompi = totalSompi?.let { SompiAmount.of(it) },
        nonCoinbaseSompi = nonCoinbaseSompi?.let { SompiAmount.of(it) },
        coinbaseSompi = coinbaseSompi?.let { SompiAmount.of(it) },
        utxoCount = utxoCount,
        snapshotHash = snapshotHash,
        lastSuccessGeneration = lastSuccessGeneration,
        scanStatus = WalletBalanceScanStatus.fromPersistedValue(scanStatus),
        lastSuccessAtMillis = lastSuccessAtMillis,
        lastAttemptAtMillis = lastAttemptAtMillis,
        nextRetryAtMillis = nextRetryAtMillis,
        failureClass = failureClass?.let(WalletBalanceFailureClass::fromPersistedValue),
        revision = revision,
        lastSourceId = lastSourceId,
    )

/**
 * Rebuilds SompiAmount from the stored Long and decodes spendClass, so rows holding the migration
 * default 'unknown' go through fromPersistedValue like any other value.
 */
internal fun WalletBalanceUtxoEntity.toModel(): WalletBalanceUtxo =
    WalletBalanceUtxo(
        walletRootId = walletRootId,
        address = address,
        transactionId = transactionId,
        outputIndex = outputIndex,
        amountSompi = SompiAmount.of(amountSompi),
        blockDaaScore = blockDaaScore,
        isCoinbase = isCoinbase,
        spendClass = WalletBalanceSpendClass.fromPersistedValue(spendClass),
        observedAtMillis = observedAtMillis,
    )

/**
 * Reverses the scan-state toEntity above by decoding the compartment string back to
 * WalletBalanceCompartment.
 */
internal fun WalletBalanceScanStateEntity.toModel(): WalletBalanceScanState =
    WalletBalanceScanState(
        walletRootId = walletRootId,
        compartment = WalletBalanceCompartment.fromPersistedValue(compartment),
        runGeneration = runGeneration,
        afterAccount = afterAccount,
        afterChain = afterChain,
        afterAddressIndex = afterAddressIndex,
        sourceId = sourceId,
        attemptedCount = attemptedCount,
        failureCount = failureCount,
        startedAtMillis = startedAtMillis,
        lastCompletedAtMillis = lastCompletedAtMillis,
        updatedAtMillis = updatedAtMillis,
    )

/**
 * Walks the cause chain from the receiver and returns true at the first SQLiteConstraintException.
 * A null receiver, or a chain that ends without one, gives false. For example, an
 * IllegalStateException whose cause is a SQLiteConstraintException returns true.
 */
internal fun Throwable?.hasSQLiteConstraintCause(): Boolean {
    var cursor = this
    while (cursor != null) {
        if (cursor is SQLiteConstraintException) return true
        cursor = cursor.cause
    }
    return false
}
