/*
 * Names the preference store, key alias and per-address metadata keys.
 */
package com.alnemex.android.data

data class SecureWalletStoreConfiguration(
    val prefsName: String,
    val keyAlias: String,
    val walletRootMetadataPrefix: String = "wallet_v2_root_metadata_v1_"
) {
    /**
     * Trims, lowercases and swaps colons, so " Ab:C " gives the prefix plus "ab_c".
     */
    fun walletRootMetadataKey(address: String): String =
        walletRootMetadataPrefix + address.trim().lowercase().replace(':', '_')
}
