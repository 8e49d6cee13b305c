/*
 * Records a wallet's address, public key hex, network wire name and creation time. It checks
 * whether a WalletSummary or StoredWallet is that same wallet, comparing address and key without
 * regard to case and the network and timestamp exactly. encode and decode convert it to and from a
 * four-string list.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.wallet.WalletSummary

data class ChatWalletProvenance(
    val address: String,
    val publicKeyHex: String,
    val network: String,
    val createdAtMillis: Long,
) {
    /**
     * The network is compared with its wireName, the same string that from stores.
     */
    fun matches(wallet: WalletSummary?): Boolean = wallet != null &&
        address.equals(wallet.address, ignoreCase = true) &&
        publicKeyHex.equals(wallet.publicKeyHex, ignoreCase = true) &&
        network == wallet.network.wireName &&
        createdAtMillis == wallet.createdAtMillis

    fun matches(wallet: StoredWallet?): Boolean = wallet != null &&
        address.equals(wallet.address, ignoreCase = true) &&
        publicKeyHex.equals(wallet.publicKeyHex, ignoreCase = true) &&
        network == wallet.network &&
        createdAtMillis == wallet.createdAtMillis

    /**
     * decode reads the same four positions in this order, so the two must change together.
     */
    fun encode(): List<String> = listOf(
        address,
        publicKeyHex,
        network,
        createdAtMillis.toString(),
    )

    companion object {
        fun from(wallet: WalletSummary): ChatWalletProvenance = ChatWalletProvenance(
            address = wallet.address,
            publicKeyHex = wallet.publicKeyHex,
            network = wallet.network.wireName,
            createdAtMillis = wallet.createdAtMillis,
        )

        fun decode(values: List<String>): ChatWalletProvenance? {
            // Any list that is not exactly four long yields null.
            if (values.size != 4) return null
            // A non-numeric timestamp makes toLong throw, and runCatching turns that into null.
            val provenance = runCatching {
                ChatWalletProvenance(
                    address = values[0],
                    publicKeyHex = values[1],
                    network = values[2],
                    createdAtMillis = values[3].toLong(),
                )
            }.getOrNull()
            // A well-formed list is still rejected unless hasValidPublicIdentity accepts it.
            return provenance?.takeIf { it.hasValidPublicIdentity() }
        }
    }
}
