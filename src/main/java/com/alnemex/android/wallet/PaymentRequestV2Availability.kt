/*
 * Payment request v2 is on only when all three feature flags are set, and on Mainnet mainnet
 * transactions must also be enabled; other networks skip that last flag.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.CoreNetwork

object PaymentRequestV2Availability {
    fun isEnabled(configuration: WalletV2FeatureConfiguration, network: CoreNetwork): Boolean {
        return configuration.foundationEnabled &&
            configuration.privateReceiveEnabled &&
            configuration.paymentRequestV2Enabled &&
            (network != CoreNetwork.Mainnet || configuration.mainnetTransactionsEnabled)
    }
}
