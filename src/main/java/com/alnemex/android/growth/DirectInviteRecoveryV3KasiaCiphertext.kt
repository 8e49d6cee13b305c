/*
 * Holds hex and Base64 strings for encrypted data, and compares them by value.
 */
package com.alnemex.android.growth

data class DirectInviteRecoveryV3KasiaCiphertext(
    val encryptedHex: String,
    val encryptedBase64: String
)
