/*
 * When a provider status check reports an upload as accepted, reconciles the journal record as
 * authoritatively accepted and returns the status with the verification reference.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsMediaUploadCoordinator.recoverUnknownUploadAccepted(
    record: WalletKnsMediaUploadJournalRecord,
    result: WalletKnsImageProviderStatusResult.Accepted,
): WalletKnsMediaUploadRecoveryResult.Accepted = WalletKnsMediaUploadRecoveryResult.Accepted(
    journal.reconcileAuthoritativelyAccepted(
        record.status.handle,
        record.status.updatedAtMillis,
        result.verification,
    ),
    result.verification.reference,
)
