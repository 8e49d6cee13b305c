/*
 * Wallet address, binding hash and revision that requireExpectedOwner expects the token to carry.
 */
package com.alnemex.android.chat

data class ProcessOwnedSendExpectedOwner(
    val walletAddress: String,
    val walletBindingHash: String,
    val walletRevision: Long,
)
