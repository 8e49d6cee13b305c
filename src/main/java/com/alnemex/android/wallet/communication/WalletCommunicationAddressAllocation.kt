/*
 * Snapshot of one communication address built from a stored address record and tagged with its
 * branch; the constructor is internal, so callers outside the module build it through from.
 */
package com.alnemex.android.wallet.communication

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.db.WalletAddressEntity

data class WalletCommunicationAddressAllocation internal constructor(
    val address: String,
    val publicKeyHex: String,
    val network: CoreNetwork,
    val branch: WalletCommunicationAddressBranch,
    val account: Int,
    val chain: Int,
    val index: Int,
) {
    companion object {
        fun from(
            record: WalletAddressEntity,
            branch: WalletCommunicationAddressBranch,
        ): WalletCommunicationAddressAllocation =
            WalletCommunicationAddressAllocation(
                address = record.address,
                publicKeyHex = record.publicKeyHex,
                network = if (record.network == CoreNetwork.Testnet.wireName) CoreNetwork.Testnet else CoreNetwork.Mainnet,
                branch = branch,
                account = record.account,
                chain = record.chain,
                index = record.addressIndex,
            )
    }
}
