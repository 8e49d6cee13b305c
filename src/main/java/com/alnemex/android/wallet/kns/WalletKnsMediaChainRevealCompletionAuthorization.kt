/*
 * Bundles the upload journal handle, recovery handle, chain intent and reservation fingerprint
 * hashes and timestamps with an expected commit and an accepted reveal transaction ID. The
 * constructor is private, so instances come only from the companion's issue. It stores the seal
 * object it was given, which lets hasValidProvenance confirm later, by reference identity, that
 * the instance was built with the internal seal.
 */
package com.alnemex.android.wallet.kns

/** Completion authorization that can only be issued with the issuance seal; its values are redacted from [toString]. */
class WalletKnsMediaChainRevealCompletionAuthorization private constructor(
    val uploadJournalHandle: String,
    val journalUpdatedAtMillis: Long,
    val claimSourceUpdatedAtMillis: Long,
    val recoveryHandle: String,
    val chainIntentSha256: String,
    val reservationFingerprintSha256: String,
    val expectedCommitTransactionId: String,
    val acceptedRevealTransactionId: String,
    private val issuanceSeal: Any,
) {
    /**
     * Uses reference identity rather than equals, so only the singleton seal object satisfies it,
     * not a look-alike value.
     */
    internal fun hasValidProvenance(): Boolean =
        issuanceSeal === WalletKnsMediaChainRevealCompletionAuthorizationIssuanceSeal

    override fun toString(): String = "WalletKnsMediaChainRevealCompletionAuthorization(value=[redacted])"

    internal companion object {
        // Callers must present the issuance seal object itself; anything else is treated as a corrupt record.
        fun issue(
            issuer: Any,
            uploadJournalHandle: String,
            journalUpdatedAtMillis: Long,
            claimSourceUpdatedAtMillis: Long,
            recoveryHandle: String,
            chainIntentSha256: String,
            reservationFingerprintSha256: String,
            expectedCommitTransactionId: String,
            acceptedRevealTransactionId: String,
        ): WalletKnsMediaChainRevealCompletionAuthorization {
            // The identity check runs before construction, so a wrong issuer never produces an
            // instance, even briefly.
            if (issuer !== WalletKnsMediaChainRevealCompletionAuthorizationIssuanceSeal) {
                corruptRecord()
            }
            return WalletKnsMediaChainRevealCompletionAuthorization(
                uploadJournalHandle = uploadJournalHandle,
                journalUpdatedAtMillis = journalUpdatedAtMillis,
                claimSourceUpdatedAtMillis = claimSourceUpdatedAtMillis,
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

/**
 * A singleton marker object; being internal, only code in this module can name it and pass it to
 * issue.
 */
internal object WalletKnsMediaChainRevealCompletionAuthorizationIssuanceSeal
