/*
 * Returns true only when both configuration flags are enabled and a wallet exists.
 */
package com.alnemex.android.wallet

object ProtectedFundsPreviewAvailability {
    fun isVisible(configuration: WalletV2FeatureConfiguration, hasWallet: Boolean): Boolean {
        return configuration.foundationEnabled && configuration.toccataReadOnlyEnabled && hasWallet
    }
}
