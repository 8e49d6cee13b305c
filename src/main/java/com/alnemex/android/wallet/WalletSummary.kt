/*
 * Holds one wallet's address, public key hex, network, creation time in milliseconds and kind,
 * which defaults to SOFTWARE.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.CoreNetwork

data class WalletSummary(
    val address: String,
    val publicKeyHex: String,
    val network: CoreNetwork,
    val createdAtMillis: Long,
    val kind: AlnemexWalletKind = AlnemexWalletKind.SOFTWARE,
)
