/*
 * Holds the values a media chain execution must match: upload journal and recovery handles,
 * journal and claim-source timestamps, intent and reservation digests, and the expected commit and
 * reveal transaction ids. It can be built only with the internal issuance seal object. The seal is
 * checked in issue and again in init, then stored so that hasValidProvenance can confirm the
 * ticket's origin later.
 */
package com.alnemex.android.wallet.kns

class WalletKnsMediaChainExecutionTicket private constructor(
    val uploadJournalHandle: String,
    val journalUpdatedAtMillis: Long,
    val claimSourceUpdatedAtMillis: Long,
    val recoveryHandle: String,
    val chainIntentSha256: String,
    val reservationFingerprintSha256: String,
    val expectedCommitTransactionId: String,
    val expectedRevealTransactionId: String,
    private val issuanceSeal: Any,
) {
    /**
     * Repeats the seal check during construction itself, so the check applies whichever path
     * builds the instance.
     */
    init {
        if (issuanceSeal !== WalletKnsMediaChainExecutionTicketIssuanceSeal) {
            journalFail(WalletKnsMediaUploadJournalFailure.CorruptRecord)
        }
    }

    /**
     * Reference comparison, so only the singleton seal object counts.
     */
    internal fun hasValidProvenance(): Boolean =
        issuanceSeal === WalletKnsMediaChainExecutionTicketIssuanceSeal

    /**
     * Redacted so handles, digests and transaction ids never appear in logs.
     */
    override fun toString(): String = "WalletKnsMediaChainExecutionTicket(value=[redacted])"

    companion object {
        internal fun issue(
            issuer: Any,
            uploadJournalHandle: String,
            journalUpdatedAtMillis: Long,
            claimSourceUpdatedAtMillis: Long,
            recoveryHandle: String,
            chainIntentSha256: String,
            reservationFingerprintSha256: String,
            expectedCommitTransactionId: String,
            expectedRevealTransactionId: String,
        ): WalletKnsMediaChainExecutionTicket {
            // Since issue is internal, only this module can call it; an issuer other than the seal
            // reports CorruptRecord through journalFail.
            if (issuer !== WalletKnsMediaChainExecutionTicketIssuanceSeal) {
                journalFail(WalletKnsMediaUploadJournalFailure.CorruptRecord)
            }
            return WalletKnsMediaChainExecutionTicket(
                uploadJournalHandle = uploadJournalHandle,
                journalUpdatedAtMillis = journalUpdatedAtMillis,
                claimSourceUpdatedAtMillis = claimSourceUpdatedAtMillis,
                recoveryHandle = recoveryHandle,
                chainIntentSha256 = chainIntentSha256,
                reservationFingerprintSha256 = reservationFingerprintSha256,
                expectedCommitTransactionId = expectedCommitTransactionId,
                expectedRevealTransactionId = expectedRevealTransactionId,
                issuanceSeal = issuer,
            )
        }
    }
}
