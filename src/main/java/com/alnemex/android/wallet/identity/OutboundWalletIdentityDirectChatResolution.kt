/*
 * Value holder pairing a surface and binding mode with local and wire recipient addresses and a
 * nullable contact id.
 */
package com.alnemex.android.wallet.identity

import com.alnemex.android.wallet.WalletAddressSurface

data class OutboundWalletIdentityDirectChatResolution(
    val surface: WalletAddressSurface,
    val mode: WalletIdentitySurfaceBindingMode,
    val localPeerAddress: String,
    val wireRecipientAddress: String,
    val stableContactId: String?
)
