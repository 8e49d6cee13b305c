/*
 * Immutable value that keeps the stable peer address apart from the wire owner address;
 * stableContactId may be null.
 */
package com.alnemex.android.wallet.identity

data class InboundWalletIdentityProfileResolution(
    val mode: WalletIdentitySurfaceBindingMode,
    val stablePeerAddress: String,
    val wireOwnerAddress: String,
    val stableContactId: String?
)
