/*
 * Private receive is enabled only when the foundation and private-receive flags are both set;
 * mainnet also needs the mainnet-transactions flag, while testnet does not.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.CoreNetwork

object WalletPrivateAddressAvailability {
    fun isEnabled(
        configuration: WalletV2FeatureConfiguration,
        network: CoreNetwork
    ): Boolean = configuration.foundationEnabled &&
        configuration.privateReceiveEnabled &&
        (
            network == CoreNetwork.Testnet ||
                configuration.mainnetTransactionsEnabled
        )
}
