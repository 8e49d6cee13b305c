/*
 * Turns a provider status result into a Cancelled recovery result by asking the coordinator's
 * journal to reconcile the record, identified by its handle and its last update time.
 */
package com.alnemex.android.wallet.kns

@SensitiveAndroidWallet
internal class WalletKnsMediaUploadCoordinatorRecoverUnknownCancelled(
    private val coordinator: WalletKnsMediaUploadCoordinator,
    private val record: WalletKnsMediaUploadJournalRecord,
    private val result: WalletKnsImageProviderStatusResult,
) {
    /**
     * The caller must pass a NotAccepted result; any other variant makes the cast throw
     * ClassCastException.
     */
    suspend operator fun invoke(): WalletKnsMediaUploadRecoveryResult.Cancelled =
        WalletKnsMediaUploadRecoveryResult.Cancelled(
            coordinator.journal.reconcileAuthoritativelyNotAccepted(
                handle = record.status.handle,
                expectedUpdatedAtMillis = record.status.updatedAtMillis,
                result = (result as WalletKnsImageProviderStatusResult.NotAccepted).result,
            ),
        )
}
