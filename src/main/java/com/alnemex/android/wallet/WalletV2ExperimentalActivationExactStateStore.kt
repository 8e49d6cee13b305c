/*
 * Reads and writes an optional string payload per wallet root.
 */
package com.alnemex.android.wallet

interface WalletV2ExperimentalActivationExactStateStore {
    fun captureExactPayload(walletRootId: String): String?

    fun restoreExactPayload(walletRootId: String, payload: String?)
}
