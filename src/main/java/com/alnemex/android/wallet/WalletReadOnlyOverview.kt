/*
 * Builds a read-only snapshot of a stored wallet's addresses grouped by compartment. make keeps
 * validated records on the wallet's network and buckets them by compartment. It ensures the
 * wallet's own address appears under Legacy, then emits one summary per compartment in enum order,
 * empty ones included.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.WalletAddressEntity

data class WalletReadOnlyOverview(
    val network: CoreNetwork,
    val hasPersistedRoot: Boolean,
    val compartments: List<WalletReadOnlyCompartmentSummary>,
) {
    val totalAddressCount: Int
        get() = compartments.sumOf { it.addresses.size }

    companion object {
        fun make(
            wallet: StoredWallet,
            records: List<WalletAddressEntity>,
            hasPersistedRoot: Boolean,
        ): WalletReadOnlyOverview {
            val grouped = mutableMapOf<WalletReadOnlyCompartment, MutableList<WalletReadOnlyAddress>>()
            // Records that WalletAddressRegistry.validated throws on are dropped silently, as are
            // records whose compartment string matches no entry.
            records.mapNotNull { runCatching { WalletAddressRegistry.validated(it) }.getOrNull() }
                .filter { it.network == wallet.network }
                .forEach { entity ->
                    val compartment = WalletReadOnlyCompartment.fromWire(entity.compartment)
                        ?: return@forEach
                    grouped.getOrPut(compartment) { mutableListOf() }.add(
                        WalletReadOnlyAddress(
                            address = entity.address,
                            account = entity.account,
                            chain = entity.chain,
                            index = entity.addressIndex,
                        ),
                    )
                }
            // Legacy always gets the wallet's primary address. The case-insensitive check prevents
            // a second copy, and a missing address is added at account, chain and index 0.
            grouped.getOrPut(WalletReadOnlyCompartment.Legacy) { mutableListOf() }.apply {
                if (none { it.address.equals(wallet.address, ignoreCase = true) }) {
                    add(WalletReadOnlyAddress(wallet.address, 0, 0, 0))
                }
            }
            return WalletReadOnlyOverview(
                network = if (wallet.network == CoreNetwork.Testnet.wireName) CoreNetwork.Testnet else CoreNetwork.Mainnet,
                hasPersistedRoot = hasPersistedRoot,
                compartments = WalletReadOnlyCompartment.entries.map { value ->
                    WalletReadOnlyCompartmentSummary(
                        compartment = value,
                        addresses = grouped[value].orEmpty()
                            .distinctBy { it.address.lowercase(java.util.Locale.US) }
                            .sortedWith(compareBy({ it.account }, { it.chain }, { it.index }, { it.address })),
                    )
                },
            )
        }
    }
}
