/*
 * Holds a wallet's private receive preference, together with whether that value was explicitly
 * configured.
 */
package com.alnemex.android.wallet

data class WalletPrivateReceiveSettings(
    val newAddressPerRequest: Boolean,
    val isExplicitlyConfigured: Boolean
)
