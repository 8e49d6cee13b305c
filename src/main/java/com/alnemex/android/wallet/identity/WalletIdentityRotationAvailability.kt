/*
 * Enables identity rotation only when four feature flags are on, and off Testnet only when mainnet
 * transactions are also enabled.
 */
package com.alnemex.android.wallet.identity

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.wallet.WalletV2FeatureConfiguration

object WalletIdentityRotationAvailability {
    /**
     * With every flag on except mainnetTransactionsEnabled, Testnet yields true and any other
     * network yields false.
     */
    fun isEnabled(
        configuration: WalletV2FeatureConfiguration,
        network: CoreNetwork,
    ): Boolean =
        configuration.foundationEnabled &&
            configuration.balanceAggregationEnabled &&
            configuration.communicationCompartmentEnabled &&
            configuration.identityRotationEnabled &&
            (network == CoreNetwork.Testnet || configuration.mainnetTransactionsEnabled)
}
