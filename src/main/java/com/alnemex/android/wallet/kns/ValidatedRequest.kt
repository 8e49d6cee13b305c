/*
 * Holds an intent SHA-256 string together with raw payload bytes.
 */
package com.alnemex.android.wallet.kns

internal data class ValidatedRequest(
    val intentSha256: String,
    val payloadBytes: ByteArray,
)
