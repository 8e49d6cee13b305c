/*
 * Bundles a signer and a signature verifier for acknowledgement signing.
 */
package com.alnemex.android.wallet.identity

data class WalletIdentityAcknowledgementSigningDependencies(
    val signRawUtf8: WalletIdentityAcknowledgementSigner,
    val verifyRawUtf8: WalletIdentitySignatureVerifier,
)
