/*
 * Keeps private-receive flags in a map keyed by address after trimming and US-locale lowercasing,
 * so case and whitespace variants share one entry. Every mutation reports true.
 */
package com.alnemex.android.wallet

import java.util.Locale

class InMemoryWalletPrivateReceiveSettingsStore : WalletPrivateReceiveSettingsStore {
    private val values = mutableMapOf<String, Boolean>()

    override fun value(walletAddress: String): Boolean? =
        values[walletAddress.normalizedAddress()]

    override fun registerNewWallet(walletAddress: String): Boolean {
        // putIfAbsent keeps any existing flag, so registering a wallet again does not undo an
        // earlier setValue(false).
        values.putIfAbsent(walletAddress.normalizedAddress(), true)
        return true
    }

    override fun setValue(enabled: Boolean, walletAddress: String): Boolean {
        values[walletAddress.normalizedAddress()] = enabled
        return true
    }

    override fun remove(walletAddress: String): Boolean {
        values.remove(walletAddress.normalizedAddress())
        return true
    }

    private fun String.normalizedAddress(): String = trim().lowercase(Locale.US)
}
