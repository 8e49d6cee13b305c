/*
 * Single-method interface that supplies a WalletAddressRoute on demand and can be written as a
 * lambda.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.wallet.WalletAddressRoute

fun interface WalletKnsCommunicationIdentityRouteProvider {
    fun load(): WalletAddressRoute
}
