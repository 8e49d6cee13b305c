/*
 * Holds one recipient that passed admission for a send: the network, source and transport, address
 * and script key, the amount, optional payment-request and allowlist fields, and SHA-256
 * fingerprints.
 */
package com.alnemex.android.wallet.send

import com.alnemex.android.core.CoreNetwork

/**
 * The internal constructor lets only code in the same module create an instance.
 */
data class WalletSafeSendRecipientAdmission internal constructor(
    val network: CoreNetwork,
    val sourceKind: WalletSafeSendSourceKind,
    val transport: WalletSafeSendTransport,
    val recipientAddress: String,
    val recipientScriptPublicKeyHex: String,
    val recipientScriptPublicKeyHash: String,
    val amountSompi: Long,
    val paymentRequestId: String?,
    val paymentRequestIdentityAddress: String?,
    val paymentRequestCanonicalHash: String?,
    val paymentRequestExpiresAtMillis: Long?,
    val allowlistEntryId: String?,
    val addressFingerprintSha256: String,
    val scriptFingerprintSha256: String,
    val recipientCommitmentSha256: String,
    val admittedAtMillis: Long,
) {
    /**
     * Replaces the generated data-class text, which would list every field, so the string form
     * shows no address, amount or hash.
     */
    override fun toString(): String {
        return "WalletSafeSendRecipientAdmission(value=[redacted])"
    }
}
