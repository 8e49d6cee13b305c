/*
 * A nonce with its issue and expiry times, both held as unsigned values.
 */
package com.alnemex.android.push

data class PushChallenge(
    val nonce: String,
    val issuedAtMs: ULong,
    val expiresAtMs: ULong,
)
