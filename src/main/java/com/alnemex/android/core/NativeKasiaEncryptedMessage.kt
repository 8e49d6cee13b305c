/*
 * Holds an encrypted value as two strings, one hex and one Base64.
 */
package com.alnemex.android.core

data class NativeKasiaEncryptedMessage(
    val encryptedHex: String,
    val encryptedBase64: String,
)
