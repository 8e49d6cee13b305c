/*
 * Computes and checks HMAC-SHA256 codes over a preimage that GuardedMainnetHighWaterContract
 * builds from a scope digest and a snapshot. The constructor initialises a Mac once so an unusable
 * key fails early as KeyUnusable. mac then computes the code, and validates compares a supplied
 * code against it.
 */
package com.alnemex.android.wallet

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.SecretKey

class GuardedMainnetHighWaterAuthenticator(private val key: SecretKey) {
    init {
        try {
            Mac.getInstance(HmacAlgorithm).init(key)
        } catch (reason: Exception) {
            guardedMainnetHighWaterFailure(GuardedMainnetHighWaterFailure.KeyUnusable, reason)
        }
    }

    fun mac(scopeDigest: ByteArray, snapshot: GuardedMainnetHighWaterSnapshot): ByteArray {
        try {
            // A fresh Mac is created per call, so no Mac state is shared between calls.
            val mac = Mac.getInstance(HmacAlgorithm)
            mac.init(key)
            return mac.doFinal(GuardedMainnetHighWaterContract.recordPreimage(scopeDigest, snapshot))
        } catch (reason: GuardedMainnetHighWaterException) {
            throw reason
        } catch (reason: Exception) {
            guardedMainnetHighWaterFailure(GuardedMainnetHighWaterFailure.KeyUnusable, reason)
        }
    }

    fun validates(
        authenticationCode: ByteArray,
        scopeDigest: ByteArray,
        snapshot: GuardedMainnetHighWaterSnapshot,
    ): Boolean {
        // HMAC-SHA256 codes are 32 bytes long.
        if (authenticationCode.size != 32) return false
        // MessageDigest.isEqual compares without stopping at the first differing byte.
        return MessageDigest.isEqual(authenticationCode, mac(scopeDigest, snapshot))
    }

    private companion object {
        const val HmacAlgorithm = "HmacSHA256"
    }
}
