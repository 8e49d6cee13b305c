package com.alnemex.android.wallet.programmablebackup

/**
 * The batch carries walletRootId and network, which batchContentEquals compares.
 */
interface ProgrammableBackupExportMaterialSource {
    /** Returns the material snapshot for one wallet root. */
    suspend fun snapshot(walletRootId: String): ProgrammableBackupMaterialBatch?
}
