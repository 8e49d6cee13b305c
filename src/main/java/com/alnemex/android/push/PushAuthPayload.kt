/*
 * Wallet key and address, a nonce, timestamp and expiry, plus a signature.
 */
package com.alnemex.android.push

data class PushAuthPayload(
    val walletPubkey: String,
    val walletAddress: String,
    val nonce: String,
    val timestampMs: ULong,
    val expiresAtMs: ULong,
    val signature: String,
)
