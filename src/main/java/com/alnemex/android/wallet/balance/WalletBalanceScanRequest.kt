/*
 * Bundles a scan's inputs: wallet root, compartment, network, source id, a freshness TTL in
 * milliseconds and a limit.
 */
package com.alnemex.android.wallet.balance

import com.alnemex.android.wallet.KaspaNetwork

data class WalletBalanceScanRequest(
    val walletRootId: String,
    val compartment: WalletBalanceCompartment,
    val network: KaspaNetwork,
    val sourceId: String,
    val freshnessTtlMillis: Long,
    val limit: Int,
)
