/*
 * Carries the fingerprints, sompi amounts, input count and expiry that a user reviews before a
 * safe send. Equality and hashing still use every field, unlike the fixed string form.
 */
package com.alnemex.android.wallet.send

/** Confirmation details for display; its string form is redacted. */
public data class WalletSafeSendConfirmationPresentation(
    val recipientAddressFingerprintSha256: String,
    val recipientScriptFingerprintSha256: String,
    val recipientCommitmentSha256: String,
    val transactionFingerprintSha256: String,
    val recipientAmountSompi: Long,
    val feeSompi: Long,
    val totalDebitSompi: Long,
    val inputCount: Int,
    val linksPreviouslySeparatedFunds: Boolean,
    val expiresAtMillis: Long,
) {
    override fun toString(): String = "WalletSafeSendConfirmationPresentation(value=[redacted])"
}
