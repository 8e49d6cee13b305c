package com.alnemex.android.growth

import java.security.SecureRandom

/** Draws each vault nonce fresh from SecureRandom, in the length the vault cipher requires. */
class SecureRandomDirectInviteRecoveryV3NonceSource(
    private val random: SecureRandom = SecureRandom(),
) : DirectInviteRecoveryV3NonceSource {
    override fun freshNonce(): ByteArray =
        ByteArray(DirectInviteRecoveryV3VaultCryptoContract.nonceBytes).also(random::nextBytes)
}
