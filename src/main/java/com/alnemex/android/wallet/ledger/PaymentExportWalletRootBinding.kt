/*
 * Ties one wallet root id to a single network and the addresses bound under it.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.wallet.KaspaNetwork

data class PaymentExportWalletRootBinding(
    val walletRootId: String,
    val network: KaspaNetwork,
    val addresses: List<PaymentExportBoundAddress>,
)
