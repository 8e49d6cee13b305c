/*
 * Reports payment valuation as enabled only when the foundation, payment ledger and payment
 * valuation flags are all true.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.wallet.WalletV2FeatureConfiguration

object PaymentValuationAvailability {
    fun isEnabled(configuration: WalletV2FeatureConfiguration): Boolean =
        configuration.foundationEnabled &&
            configuration.paymentLedgerEnabled &&
            configuration.paymentValuationEnabled
}
