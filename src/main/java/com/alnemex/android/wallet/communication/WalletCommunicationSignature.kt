/*
 * Pairs a hex-encoded signature with the address route it belongs to.
 */
package com.alnemex.android.wallet.communication

import com.alnemex.android.wallet.WalletAddressRoute

data class WalletCommunicationSignature(
    val route: WalletAddressRoute,
    val signatureHex: String,
)
