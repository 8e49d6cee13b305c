/*
 * Holds one past identity key with its sequence, rotation ID, disposition and the time it was
 * recorded in milliseconds.
 */
package com.alnemex.android.wallet.identity

data class WalletIdentityRecoveryHistoryEntry(
    val identityAddress: String,
    val identityPublicKeyHex: String,
    val sequence: Long,
    val rotationId: String,
    val disposition: WalletIdentityRecoveryHistoryDisposition,
    val recordedAtMillis: Long,
)
