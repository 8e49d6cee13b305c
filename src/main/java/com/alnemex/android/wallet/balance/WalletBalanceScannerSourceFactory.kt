/*
 * Builds a scanner source for a given network and source id.
 */
package com.alnemex.android.wallet.balance

import com.alnemex.android.wallet.KaspaNetwork

interface WalletBalanceScannerSourceFactory {
    fun create(
        network: KaspaNetwork,
        sourceId: String,
    ): WalletBalanceScannerSource
}
