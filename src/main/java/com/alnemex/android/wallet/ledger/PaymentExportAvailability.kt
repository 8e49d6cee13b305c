package com.alnemex.android.wallet.ledger

import com.alnemex.android.wallet.KaspaNetwork
import com.alnemex.android.wallet.WalletV2FeatureConfiguration

/**
 * Example: paymentExportEnabled alone is not enough; foundationEnabled false still makes isEnabled
 * return false.
 */
object PaymentExportAvailability {
    // Export needs every prerequisite feature flag; the network does not affect the result.
    fun isEnabled(configuration: WalletV2FeatureConfiguration, network: KaspaNetwork): Boolean =
        configuration.foundationEnabled &&
            configuration.paymentLedgerEnabled &&
            configuration.paymentValuationEnabled &&
            configuration.paymentExportEnabled
}
