/*
 * The read-only view is visible only when the foundation flag is on and a wallet exists.
 */
package com.alnemex.android.wallet

object WalletReadOnlyUIAvailability {
    fun isVisible(configuration: WalletV2FeatureConfiguration, hasWallet: Boolean): Boolean =
        configuration.foundationEnabled && hasWallet
}
