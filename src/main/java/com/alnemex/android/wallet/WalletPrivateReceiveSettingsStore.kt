/*
 * Stores the new-address-per-request flag for each wallet address; value may return null, while
 * the other calls report a Boolean result.
 */
package com.alnemex.android.wallet

interface WalletPrivateReceiveSettingsStore {
    fun value(walletAddress: String): Boolean?
    fun setValue(enabled: Boolean, walletAddress: String): Boolean
    fun registerNewWallet(walletAddress: String): Boolean
    fun remove(walletAddress: String): Boolean
}
