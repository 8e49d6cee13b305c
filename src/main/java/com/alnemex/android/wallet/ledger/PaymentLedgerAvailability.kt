/*
 * Decides whether the payment ledger is available from two feature flags.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.wallet.KaspaNetwork
import com.alnemex.android.wallet.WalletV2FeatureConfiguration

object PaymentLedgerAvailability {
    // The network does not currently affect availability.
    fun isEnabled(configuration: WalletV2FeatureConfiguration, network: KaspaNetwork): Boolean {
        // Both flags must be true, so a disabled foundation keeps the ledger off even when
        // paymentLedgerEnabled is set.
        return configuration.foundationEnabled && configuration.paymentLedgerEnabled
    }
}
