package com.alnemex.android.wallet

/**
 * Detached reusable in-process wallet request selector. A live lease remains the execution gate.
 */
data class ActiveWalletGuardHandle(
    val walletBindingHash: String,
    val walletRevision: Long,
    val walletSessionEpochHash: String,
    val generation: Long,
)
