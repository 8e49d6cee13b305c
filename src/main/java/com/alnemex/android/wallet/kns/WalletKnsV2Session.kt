/*
 * An immutable bundle of a controller and a network; the owner address and profile provider may be
 * null.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.CoreNetwork

data class WalletKnsV2Session(
    val controller: WalletKnsV2Controller,
    val network: CoreNetwork,
    val ownerAddress: String?,
    val profileProvider: WalletKnsV2ProfileProvider?,
)
