/*
 * Supplies the programmable backup export with a material snapshot for one account by delegating
 * to the Room-backed material store. A null batch from the store is passed through unchanged.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupExportMaterialSource
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupMaterialBatch
import com.alnemex.android.wallet.programmablebackup.RoomProgrammableBackupMaterialStore

internal class WalletV2AdvancedBackupProgrammableMaterialSourceAdapter(
    private val store: RoomProgrammableBackupMaterialStore,
) : ProgrammableBackupExportMaterialSource {
    override suspend fun snapshot(
        walletAccountKey: String,
    ): ProgrammableBackupMaterialBatch? {
        return store.snapshot(walletAccountKey)
    }
}
