/*
 * Models the two outcomes of running an upload: Accepted carries the journal status and a verified
 * media reference, while Pending carries only the status.
 */
package com.alnemex.android.wallet.kns

@OptIn(ExperimentalContentDrainGate::class)
@SensitiveAndroidWallet
internal sealed interface WalletKnsMediaUploadExecutionResult {
    class Accepted(
        val status: WalletKnsMediaUploadJournalStatus,
        val reference: WalletKnsVerifiedMediaReference,
    ) : WalletKnsMediaUploadExecutionResult

    class Pending(
        val status: WalletKnsMediaUploadJournalStatus,
    ) : WalletKnsMediaUploadExecutionResult
}
