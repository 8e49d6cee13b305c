/*
 * Suspending lookup of an address's activity on a given network.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.CoreNetwork

interface WalletAddressActivitySource {
    suspend fun activity(
        address: String,
        network: CoreNetwork,
    ): WalletAddressActivity
}
