/*
 * Both checks defer to PaymentExportAvailability.isEnabled with the same configuration and differ
 * only in which network they pass.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.wallet.KaspaNetwork
import com.alnemex.android.wallet.WalletV2FeatureConfiguration

object PaymentExportProductEntryAvailability {
    /**
     * Ignores whichever network is active and always evaluates Testnet, so the result depends only
     * on the configuration.
     */
    fun isConfigured(configuration: WalletV2FeatureConfiguration): Boolean =
        PaymentExportAvailability.isEnabled(
            configuration = configuration,
            network = KaspaNetwork.Testnet,
        )

    fun isVisible(
        configuration: WalletV2FeatureConfiguration,
        network: KaspaNetwork,
    ): Boolean =
        PaymentExportAvailability.isEnabled(
            configuration = configuration,
            network = network,
        )
}
