/*
 * Bundles the signer and the verifier so recovery signing and checking share one dependency.
 */
package com.alnemex.android.wallet.identity

data class WalletIdentityRecoverySigningDependencies(
    val signRawUtf8: WalletIdentityRecoverySigner,
    val verifyRawUtf8: WalletIdentitySignatureVerifier,
)
