package com.alnemex.android.wallet

interface WalletV2ExperimentalActivationStore {
    /**
     * A null result means no record is held for this root.
     */
    fun load(walletRootId: String): WalletV2ExperimentalActivationRecord?

    fun merge(
        record: WalletV2ExperimentalActivationRecord,
        walletRootId: String,
    ): WalletV2ExperimentalActivationRecord
}
