/*
 * Holds the identifiers of a finished media chain run (journal and recovery handles, intent and
 * reservation digests, expected commit and accepted reveal transaction ids, and two timestamps).
 * Only code that holds the internal issuance seal object can create one through issue. The seal is
 * kept in the instance so that hasValidProvenance can later confirm, by identity, that the receipt
 * came from issue.
 */
package com.alnemex.android.wallet.kns

class WalletKnsMediaChainCompletionReceipt private constructor(
    val uploadJournalHandle: String,
    val chainTicketUpdatedAtMillis: Long,
    val completionUpdatedAtMillis: Long,
    val recoveryHandle: String,
    val chainIntentSha256: String,
    val reservationFingerprintSha256: String,
    val expectedCommitTransactionId: String,
    val acceptedRevealTransactionId: String,
    private val issuanceSeal: Any,
) {
    /**
     * Compares by reference (===), so only the singleton seal object itself passes.
     */
    internal fun hasValidProvenance(): Boolean =
        issuanceSeal === WalletKnsMediaChainCompletionReceiptIssuanceSeal

    /**
     * Redacted so handles, digests and transaction ids stay out of logs and string dumps.
     */
    override fun toString(): String = "WalletKnsMediaChainCompletionReceipt(value=[redacted])"

    companion object {
        fun issue(
            issuer: Any,
            uploadJournalHandle: String,
            chainTicketUpdatedAtMillis: Long,
            completionUpdatedAtMillis: Long,
            recoveryHandle: String,
            chainIntentSha256: String,
            reservationFingerprintSha256: String,
            expectedCommitTransactionId: String,
            acceptedRevealTransactionId: String,
        ): WalletKnsMediaChainCompletionReceipt {
            // The seal object is internal, so only code in this module can pass it; any other
            // issuer reports CorruptRecord through journalFail before a receipt is built.
            if (issuer !== WalletKnsMediaChainCompletionReceiptIssuanceSeal) {
                journalFail(WalletKnsMediaUploadJournalFailure.CorruptRecord)
            }
            return WalletKnsMediaChainCompletionReceipt(
                uploadJournalHandle = uploadJournalHandle,
                chainTicketUpdatedAtMillis = chainTicketUpdatedAtMillis,
                completionUpdatedAtMillis = completionUpdatedAtMillis,
                recoveryHandle = recoveryHandle,
                chainIntentSha256 = chainIntentSha256,
                reservationFingerprintSha256 = reservationFingerprintSha256,
                expectedCommitTransactionId = expectedCommitTransactionId,
                acceptedRevealTransactionId = acceptedRevealTransactionId,
                issuanceSeal = issuer,
            )
        }
    }
}
