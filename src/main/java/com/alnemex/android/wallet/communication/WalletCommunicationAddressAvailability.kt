/*
 * Communication addresses are enabled only when all three feature flags are on, and on mainnet
 * only if mainnet transactions are also enabled.
 */
package com.alnemex.android.wallet.communication

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.wallet.WalletV2FeatureConfiguration

object WalletCommunicationAddressAvailability {
    fun isEnabled(
        configuration: WalletV2FeatureConfiguration,
        network: CoreNetwork,
    ): Boolean =
        configuration.foundationEnabled &&
            configuration.balanceAggregationEnabled &&
            configuration.communicationCompartmentEnabled &&
            (network == CoreNetwork.Testnet || configuration.mainnetTransactionsEnabled)
}
