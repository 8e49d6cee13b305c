/*
 * Holds a derivation scheme version with account, chain and address index values.
 */
package com.alnemex.android.wallet.balance

internal data class RegistryPath(
    val derivationSchemeVersion: Int,
    val account: Int,
    val chain: Int,
    val addressIndex: Int,
)
