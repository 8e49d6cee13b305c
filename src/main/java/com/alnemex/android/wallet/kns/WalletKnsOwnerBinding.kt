/*
 * Pairs an owner binding mode with the address route it binds.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.wallet.WalletAddressRoute

data class WalletKnsOwnerBinding(
    val mode: WalletKnsOwnerBindingMode,
    val route: WalletAddressRoute
)
