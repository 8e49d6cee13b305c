package com.alnemex.android.wallet.send

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.wallet.WalletV2FeatureConfiguration

/** Fail-closed gate for safe-send transactions. */
public object WalletSafeSendAvailability {
    /**
     * Returns true only when all six feature flags are set. Any single false flag closes the gate
     * on every network.
     */
    public fun isEnabled(configuration: WalletV2FeatureConfiguration, network: CoreNetwork): Boolean =
        configuration.foundationEnabled &&
            configuration.privateReceiveEnabled &&
            configuration.balanceAggregationEnabled &&
            configuration.privacyClusterEnabled &&
            configuration.privateSendEnabled &&
            configuration.safeSendEnabled &&
            // Networks other than testnet additionally require the mainnet transactions flag.
            (network == CoreNetwork.Testnet || configuration.mainnetTransactionsEnabled)
}
