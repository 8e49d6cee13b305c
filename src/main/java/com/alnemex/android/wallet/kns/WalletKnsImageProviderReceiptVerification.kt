/*
 * Turns a provider receipt into a verification result by delegating every check to
 * WalletKnsVerifiedMediaReference.verifyReceiptFields. It then keeps that call's reference and
 * upload response together with the provider identifiers.
 */
package com.alnemex.android.wallet.kns

/**
 * The constructor is private, so each instance comes from verifyReceipt, after verifyReceiptFields
 * has returned.
 */
class WalletKnsImageProviderReceiptVerification private constructor(
    val reference: WalletKnsVerifiedMediaReference,
    val uploadResponse: WalletKnsMediaUploadResponse,
    val providerIdempotencyId: String,
    val providerKeyId: String,
    val providerOrigin: String,
) {
    companion object {
        /**
         * verifiedChallenge defaults to null and is passed to the field verifier unchanged.
         */
        fun verifyReceipt(
            receipt: WalletKnsImageProviderReceipt,
            descriptor: WalletKnsMediaDescriptor,
            authorization: WalletKnsMediaAuthorization,
            providerIdempotencyId: String,
            endpoint: WalletKnsImageProviderEndpoint,
            trustSet: WalletKnsImageProviderTrustSet,
            observedAtMillis: Long,
            signatureVerifier: WalletKnsImageProviderSignatureVerifier,
            verifiedChallenge: WalletKnsVerifiedImageProviderChallenge? = null,
        ): WalletKnsImageProviderReceiptVerification {
            // All receipt checks are delegated to the shared media reference verifier.
            val verified = WalletKnsVerifiedMediaReference.verifyReceiptFields(
                receipt,
                descriptor,
                authorization,
                providerIdempotencyId,
                endpoint,
                trustSet,
                observedAtMillis,
                signatureVerifier,
                verifiedChallenge,
            )
            // The idempotency id is the caller's argument. The key id and origin are copied from
            // the receipt.
            return WalletKnsImageProviderReceiptVerification(
                reference = verified.reference,
                uploadResponse = verified.uploadResponse,
                providerIdempotencyId = providerIdempotencyId,
                providerKeyId = receipt.providerKeyId,
                providerOrigin = receipt.providerOrigin,
            )
        }
    }

    /**
     * Redacts both the proof and the identifiers from log output.
     */
    override fun toString(): String =
        "WalletKnsImageProviderReceiptVerification(proof=[redacted], identifiers=[redacted])"
}
