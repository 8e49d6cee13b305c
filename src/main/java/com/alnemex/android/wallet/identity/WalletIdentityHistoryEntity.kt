package com.alnemex.android.wallet.identity

/**
 * History row recording one identity snapshot of a stable contact.
 */
data class WalletIdentityHistoryEntity(
    val stableContactId: String,
    val identityAddress: String,
    val identityPublicKeyHex: String,
    val sequence: Long,
    val rotationId: String,
    val disposition: String,
    val recordedAtMillis: Long,
)
