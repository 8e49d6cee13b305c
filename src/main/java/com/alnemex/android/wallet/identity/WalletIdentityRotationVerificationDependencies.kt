package com.alnemex.android.wallet.identity

/**
 * Verifies the old identity's signature over the raw UTF-8 signable message.
 */
data class WalletIdentityRotationVerificationDependencies(
    val verifyRawUtf8: WalletIdentitySignatureVerifier
)
