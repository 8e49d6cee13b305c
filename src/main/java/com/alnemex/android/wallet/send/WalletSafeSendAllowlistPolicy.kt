package com.alnemex.android.wallet.send

import com.alnemex.android.core.CoreNetwork

/** Recipient allowlist for safe sends; only Enforced restricts recipients and amounts. */
sealed interface WalletSafeSendAllowlistPolicy {
    data object NotEnforced : WalletSafeSendAllowlistPolicy

    data class Enforced(val entries: List<Entry>) : WalletSafeSendAllowlistPolicy

    /** A null maximumAmountSompi means no cap for this recipient. */
    data class Entry(
        val entryId: String,
        val network: CoreNetwork,
        val recipientScriptPublicKeyHash: String,
        val maximumAmountSompi: Long?,
    )
}
