/*
 * Immutable holder for the prefix, version and payload of a decoded Bech32 string.
 */
package com.alnemex.android.wallet

data class KaspaBech32Decoded(
    val hrp: String,
    val version: Int,
    val payload: ByteArray,
)
