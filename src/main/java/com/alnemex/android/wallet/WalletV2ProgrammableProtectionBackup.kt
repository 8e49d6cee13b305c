/*
 * Holds a versioned backup of protection bundles for one wallet root and network.
 */
package com.alnemex.android.wallet

data class WalletV2ProgrammableProtectionBackup(
    val schemaVersion: Int,
    val walletRootId: String,
    val network: String,
    val bundles: List<WalletV2ProgrammableProtectionBundleBackup>
)
