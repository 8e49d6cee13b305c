package com.alnemex.android.wallet.kns

/**
 * Proof that the pending reveal row of a completed media chain was removed; issued only through
 * issue with the internal seal, and handed to the upload journal to acknowledge the cleanup.
 */
class WalletKnsMediaChainCleanupReceipt private constructor(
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
    internal fun hasValidProvenance(): Boolean =
        issuanceSeal === WalletKnsMediaChainCleanupReceiptIssuanceSeal

    override fun toString(): String = "WalletKnsMediaChainCleanupReceipt(value=[redacted])"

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
        ): WalletKnsMediaChainCleanupReceipt {
            if (issuer !== WalletKnsMediaChainCleanupReceiptIssuanceSeal) corruptRecord()
            return WalletKnsMediaChainCleanupReceipt(
                uploadJournalHandle, chainTicketUpdatedAtMillis, completionUpdatedAtMillis, recoveryHandle,
                chainIntentSha256, reservationFingerprintSha256, expectedCommitTransactionId,
                acceptedRevealTransactionId, issuer,
            )
        }
    }
}

/** Singleton seal that gates issuance of cleanup receipts. */
internal object WalletKnsMediaChainCleanupReceiptIssuanceSeal
