/*
 * Four outcomes an upload recovery can report, each carrying the journal status; only Accepted
 * also carries a verified media reference, so callers match on the subtype.
 */
package com.alnemex.android.wallet.kns

sealed interface WalletKnsMediaUploadRecoveryResult {
    class Accepted(
        val status: WalletKnsMediaUploadJournalStatus,
        val reference: WalletKnsVerifiedMediaReference,
    ) : WalletKnsMediaUploadRecoveryResult

    class Pending(val status: WalletKnsMediaUploadJournalStatus) : WalletKnsMediaUploadRecoveryResult

    class Unchanged(val status: WalletKnsMediaUploadJournalStatus) : WalletKnsMediaUploadRecoveryResult

    class Cancelled(val status: WalletKnsMediaUploadJournalStatus) : WalletKnsMediaUploadRecoveryResult
}
