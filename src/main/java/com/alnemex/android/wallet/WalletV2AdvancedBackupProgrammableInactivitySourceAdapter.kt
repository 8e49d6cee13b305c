/*
 * Lets the programmable backup export read inactivity restore candidates from the shared advanced
 * stores. Each call passes the account key and migration limit unchanged to the inactivity store
 * and returns its list as is.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupExportInactivitySource
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupInactivityVaultRestoreCandidate

internal class WalletV2AdvancedBackupProgrammableInactivitySourceAdapter(
    private val stores: WalletV2AdvancedBackupCoordinator.AdvancedStores,
) : ProgrammableBackupExportInactivitySource {
    override suspend fun states(
        walletAccountKey: String,
        migrationLimit: Int,
    ): List<ProgrammableBackupInactivityVaultRestoreCandidate> {
        return stores.inactivity.programmableBackupStates(
            walletAccountKey,
            migrationLimit,
        )
    }
}
