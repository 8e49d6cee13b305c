/*
 * Lets the programmable backup export read vault lifecycle restore candidates from the shared
 * advanced stores. It forwards the account key and migration limit unchanged to the vault store's
 * programmableBackupStates.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupExportVaultSource
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupVaultLifecycleRestoreCandidate

internal class WalletV2AdvancedBackupProgrammableVaultSourceAdapter(
    private val stores: WalletV2AdvancedBackupCoordinator.AdvancedStores,
) : ProgrammableBackupExportVaultSource {
    override suspend fun states(
        walletAccountKey: String,
        migrationLimit: Int,
    ): List<ProgrammableBackupVaultLifecycleRestoreCandidate> {
        return stores.vault.programmableBackupStates(
            walletAccountKey,
            migrationLimit,
        )
    }
}
