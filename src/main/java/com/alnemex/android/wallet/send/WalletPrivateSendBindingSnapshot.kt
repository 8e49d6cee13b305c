package com.alnemex.android.wallet.send

import com.alnemex.android.db.WalletAddressEntity

/**
 * Private-send data used when binding a change address.
 */
data class WalletPrivateSendBindingSnapshot(
    val candidates: WalletPrivateSendCandidateSnapshot,
    val changeRecords: List<WalletAddressEntity>,
    val feePolicy: WalletPrivateSendFeePolicy,
    val sha256: WalletPrivateSendSha256 = WalletPrivateSendSha256.jvm(),
) {
    /** Lifts this fixed snapshot into the loader shape used for revalidation. */
    fun revalidationLoaders(): WalletPrivateSendRevalidationLoaders {
        // Each loader returns the same captured values on every call, so revalidating against this
        // snapshot always sees the state it was built from.
        return WalletPrivateSendRevalidationLoaders(
            loadCandidates = { candidates },
            loadChangeRecords = { changeRecords },
            loadFeePolicy = { feePolicy },
            loadSha256 = { sha256 },
        )
    }
}
