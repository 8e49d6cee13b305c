/*
 * Records a provider-accepted upload in the journal and returns the resulting status together with
 * the verification's reference.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsMediaUploadCoordinator.recordAcceptedUploadExecution(
    attempt: WalletKnsMediaUploadAttempt,
    result: WalletKnsImageProviderUploadResult.Accepted,
): WalletKnsMediaUploadExecutionResult.Accepted {
    // The write uses the attempt's handle and stored updatedAtMillis, not the current time.
    val status = journal.recordUploadAccepted(
        attempt.status.handle,
        attempt.status.updatedAtMillis,
        result.verification,
    )
    return WalletKnsMediaUploadExecutionResult.Accepted(
        status,
        result.verification.reference,
    )
}
