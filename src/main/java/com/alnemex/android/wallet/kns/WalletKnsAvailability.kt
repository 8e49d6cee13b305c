/*
 * Decides whether the KNS identity feature may run: every listed feature flag must be on, and the
 * overload taking a network also needs either testnet or mainnetTransactionsEnabled.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.wallet.WalletV2FeatureConfiguration

object WalletKnsAvailability {
    fun isEnabled(configuration: WalletV2FeatureConfiguration): Boolean =
        configuration.foundationEnabled &&
            configuration.balanceAggregationEnabled &&
            configuration.communicationCompartmentEnabled &&
            configuration.identityRotationEnabled &&
            configuration.knsIdentityEnabled

    /**
     * Example: all flags on but mainnetTransactionsEnabled false gives true for Testnet and false
     * for any other network.
     */
    fun isEnabled(
        configuration: WalletV2FeatureConfiguration,
        network: CoreNetwork,
    ): Boolean = isEnabled(configuration) &&
        (network == CoreNetwork.Testnet || configuration.mainnetTransactionsEnabled)
}
