package com.alnemex.android.wallet.kns

import com.alnemex.android.wallet.WalletAddressRoute

interface WalletKnsCommunicationIdentityRouteProvider {
    fun load(): WalletAddressRoute
}
