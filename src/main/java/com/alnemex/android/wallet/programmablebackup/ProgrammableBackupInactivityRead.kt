/*
 * Reads up to 512 inactivity vault restore candidates for the request's wallet root, running the
 * source query inside the coordinator's readSource wrapper.
 */
package com.alnemex.android.wallet.programmablebackup

internal class ProgrammableBackupInactivityRead(
    private val coordinator: ProgrammableBackupExportCoordinator,
    private val request: ProgrammableBackupExportRequest,
) {
    suspend operator fun invoke(): List<ProgrammableBackupInactivityVaultRestoreCandidate> =
        coordinator.readSource {
            coordinator.inactivitySource.states(
                walletRootId = request.walletRootId,
                limit = 512
            )
        }
}
