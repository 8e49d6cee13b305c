/*
 * Holds per-wallet root metadata tied to a stored wallet's address and network. create builds a
 * normalized record, and validatedFor re-normalizes a loaded record and checks it against its
 * wallet. Both lowercase the root id and the trimmed address with Locale.ROOT, so a record from
 * create passes validatedFor for the same wallet.
 */
package com.alnemex.android.data

import java.util.Locale
import java.util.UUID

data class WalletRootMetadata(
    val walletRootId: String,
    val derivationSchemeVersion: Int,
    val legacyAddress: String,
    val network: String,
    val createdAtMillis: Long,
) {
    /**
     * Throws IllegalArgumentException on a malformed UUID or on any mismatch, and otherwise
     * returns a canonical copy; for example, legacyAddress " ABc " becomes "abc".
     */
    fun validatedFor(wallet: StoredWallet): WalletRootMetadata {
        val id = UUID.fromString(walletRootId).toString().lowercase(Locale.ROOT)
        val address = legacyAddress.trim().lowercase(Locale.ROOT)
        val expectedAddress = wallet.address.trim().lowercase(Locale.ROOT)
        require(derivationSchemeVersion == currentDerivationSchemeVersion)
        require(address == expectedAddress)
        require(network == wallet.network)
        require(createdAtMillis >= 0)
        return copy(walletRootId = id, legacyAddress = address)
    }

    companion object {
        const val currentDerivationSchemeVersion = 1

        fun create(
            wallet: StoredWallet,
            walletRootId: UUID = UUID.randomUUID(),
            createdAtMillis: Long,
        ): WalletRootMetadata =
            WalletRootMetadata(
                walletRootId = walletRootId.toString().lowercase(Locale.ROOT),
                derivationSchemeVersion = currentDerivationSchemeVersion,
                legacyAddress = wallet.address.trim().lowercase(Locale.ROOT),
                network = wallet.network,
                createdAtMillis = createdAtMillis.coerceAtLeast(0),
            )
    }
}
