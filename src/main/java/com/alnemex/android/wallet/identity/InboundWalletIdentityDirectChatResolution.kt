/*
 * Immutable value that keeps the peer address apart from the wire sender address; stableContactId
 * may be null.
 */
package com.alnemex.android.wallet.identity

import com.alnemex.android.wallet.WalletAddressSurface

data class InboundWalletIdentityDirectChatResolution(
    val surface: WalletAddressSurface,
    val mode: WalletIdentitySurfaceBindingMode,
    val peerAddress: String,
    val wireSenderAddress: String,
    val stableContactId: String?
)
