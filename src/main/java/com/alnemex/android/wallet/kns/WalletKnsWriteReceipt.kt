/*
 * Pairs a KNS write's operation, address route, identity sequence and intent SHA-256 hash with the
 * outcome it reached.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.wallet.WalletAddressRoute

data class WalletKnsWriteReceipt(
    val operation: WalletKnsOperation,
    val route: WalletAddressRoute,
    val identitySequence: Long,
    val intentSha256: String,
    val outcome: WalletKnsWriteOutcome,
)
