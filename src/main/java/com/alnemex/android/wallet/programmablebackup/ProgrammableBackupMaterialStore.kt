/*
 * Holds a null-aware content comparison of two backup batches and a helper that throws a restore
 * exception for a given failure.
 */
package com.alnemex.android.wallet.programmablebackup

internal fun ProgrammableBackupMaterialBatch?.contentEqualsNullable(
    other: ProgrammableBackupMaterialBatch?
): Boolean {
    // Two nulls are equal, and exactly one null is unequal.
    if (this == null || other == null) return this == null && other == null
    if (
        walletRootId != other.walletRootId ||
        network != other.network ||
        artifacts.size != other.artifacts.size ||
        contracts.size != other.contracts.size
    ) return false
    // Sizes are checked first because zip stops at the shorter list, and items are compared
    // pairwise in order.
    return artifacts.zip(other.artifacts).all { (expected, actual) ->
        expected.contentEquals(actual)
    } && contracts.zip(other.contracts).all { (expected, actual) ->
        expected.contentEquals(actual)
    }
}

/**
 * Its Nothing return type allows use in expression position, for example after an elvis operator.
 */
internal fun restoreMaterialFailure(
    failure: ProgrammableBackupMaterialRestoreFailure,
    cause: Throwable? = null
): Nothing = throw ProgrammableBackupMaterialRestoreException(failure, cause)
