/*
 * Pairs a derived public key and address with its wallet root, scheme version, derivation path and
 * network.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.CoreNetwork

data class WalletV2DerivedAddress(
    val walletRootId: String,
    val derivationSchemeVersion: Int,
    val account: Int,
    val chain: Int,
    val index: Int,
    val publicKeyHex: String,
    val address: String,
    val network: CoreNetwork,
)
