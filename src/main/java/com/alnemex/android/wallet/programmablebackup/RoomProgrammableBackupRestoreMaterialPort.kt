/*
 * Implements the restore material port by forwarding each call unchanged to the material store.
 * Preflight and restore both use the store's fresh-or-exact variants.
 */
package com.alnemex.android.wallet.programmablebackup

internal class RoomProgrammableBackupRestoreMaterialPort(
    private val store: RoomProgrammableBackupMaterialStore,
) : ProgrammableBackupRestoreMaterialPort {
    override suspend fun preflight(batch: ProgrammableBackupMaterialBatch): ProgrammableBackupMaterialRestorePlan =
        store.preflightRestoreFreshOrExact(batch)

    override suspend fun restore(
        batch: ProgrammableBackupMaterialBatch,
    ): ProgrammableBackupMaterialRestoreWriteResult = store.restoreFreshOrExact(batch)

    override suspend fun containsExactSubset(batch: ProgrammableBackupMaterialBatch): Boolean =
        store.containsExactSubset(batch)

    /**
     * The block body makes this function return Unit whatever the store call returns.
     */
    override suspend fun replaceBackupPostimage(
        walletRootId: String,
        batch: ProgrammableBackupMaterialBatch,
    ) { store.replaceBackupPostimage(walletRootId, batch) }
}
