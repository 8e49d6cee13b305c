/*
 * Reads up to 512 vault lifecycle restore candidates for the request's wallet root, running the
 * source query inside the coordinator's readSource wrapper.
 */
package com.alnemex.android.wallet.programmablebackup

internal class ProgrammableBackupVaultRead(
    private val coordinator: ProgrammableBackupExportCoordinator,
    private val request: ProgrammableBackupExportRequest,
) {
    suspend operator fun invoke(): List<ProgrammableBackupVaultLifecycleRestoreCandidate> =
        coordinator.readSource {
            coordinator.vaultSource.states(
                walletRootId = request.walletRootId,
                limit = 512
            )
        }
}
