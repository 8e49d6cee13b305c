/*
 * Produces 32-byte session nonces from one SecureRandom, locking on that instance so concurrent
 * callers take turns drawing bytes.
 */
package com.alnemex.android.wallet

import java.security.SecureRandom

class SecureRandomWalletSessionNonceSource(
    private val secureRandom: SecureRandom = SecureRandom(),
) : WalletSessionNonceSource {
    override fun nextNonce(): ByteArray =
        ByteArray(32).also { bytes ->
            synchronized(secureRandom) {
                secureRandom.nextBytes(bytes)
            }
        }
}
