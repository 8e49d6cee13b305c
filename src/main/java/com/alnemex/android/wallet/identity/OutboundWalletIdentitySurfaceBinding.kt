/*
 * Immutable value pairing an outbound address surface and its binding mode with a wallet address
 * route.
 */
package com.alnemex.android.wallet.identity

import com.alnemex.android.wallet.WalletAddressRoute
import com.alnemex.android.wallet.WalletAddressSurface

data class OutboundWalletIdentitySurfaceBinding(
    val surface: WalletAddressSurface,
    val mode: WalletIdentitySurfaceBindingMode,
    val route: WalletAddressRoute
)
