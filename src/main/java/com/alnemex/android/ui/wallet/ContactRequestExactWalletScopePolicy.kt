/*
 * Checks that the active wallet's address, public key and network wire name match the expected
 * summary, trimmed and ignoring case, and that the creation times are equal. Any null active value
 * gives false.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletSummary

object ContactRequestExactWalletScopePolicy {
    fun matches(
        activeAddress: String?,
        activePublicKeyHex: String?,
        activeNetworkWireName: String?,
        activeCreatedAtMillis: Long?,
        expected: WalletSummary,
    ): Boolean =
        activeAddress?.trim()?.equals(expected.address.trim(), ignoreCase = true) == true &&
            activePublicKeyHex?.trim()?.equals(expected.publicKeyHex.trim(), ignoreCase = true) == true &&
            activeNetworkWireName?.trim()?.equals(expected.network.wireName, ignoreCase = true) == true &&
            activeCreatedAtMillis == expected.createdAtMillis
}
