/*
 * Builds a private address allocation from a stored address record plus the branch the caller says
 * it belongs to, copying the key fields and index fields and turning the record's network text
 * into a network value.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.db.WalletAddressEntity

data class WalletPrivateAddressAllocation(
    val address: String,
    val publicKeyHex: String,
    val network: CoreNetwork,
    val branch: WalletPrivateAddressBranch,
    val account: Int,
    val chain: Int,
    val index: Int
) {
    companion object {
        /**
         * Any network string other than the testnet wire name, including empty or unknown text,
         * maps to Mainnet; the branch argument is not checked against the record's chain.
         */
        fun from(
            record: WalletAddressEntity,
            branch: WalletPrivateAddressBranch
        ): WalletPrivateAddressAllocation =
            WalletPrivateAddressAllocation(
                address = record.address,
                publicKeyHex = record.publicKeyHex,
                network = if (record.network == CoreNetwork.Testnet.wireName) {
                    CoreNetwork.Testnet
                } else {
                    CoreNetwork.Mainnet
                },
                branch = branch,
                account = record.account,
                chain = record.chain,
                index = record.addressIndex
            )
    }
}
