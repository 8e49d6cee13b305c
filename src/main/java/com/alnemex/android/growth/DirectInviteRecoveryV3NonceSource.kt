/*
 * Supplies a new nonce as raw bytes on each call.
 */
package com.alnemex.android.growth

interface DirectInviteRecoveryV3NonceSource {
    fun freshNonce(): ByteArray
}
