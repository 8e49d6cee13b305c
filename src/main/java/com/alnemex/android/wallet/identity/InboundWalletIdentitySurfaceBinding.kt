/*
 * Immutable value holding the matched identity address, a nullable current address and the
 * accepted-address list, which equality compares element by element.
 */
package com.alnemex.android.wallet.identity

import com.alnemex.android.wallet.WalletAddressSurface

data class InboundWalletIdentitySurfaceBinding(
    val surface: WalletAddressSurface,
    val mode: WalletIdentitySurfaceBindingMode,
    val matchedIdentityAddress: String,
    val stableContactId: String?,
    val currentIdentityAddress: String?,
    val acceptedIdentityAddresses: List<String>
)
