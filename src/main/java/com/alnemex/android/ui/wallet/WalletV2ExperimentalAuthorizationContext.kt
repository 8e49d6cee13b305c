package com.alnemex.android.ui.wallet

/**
 * Current experimental security preferences for one wallet instance.
 */
data class WalletV2ExperimentalAuthorizationContext(
    val generalProtectionEnabled: Boolean,
    val authorizerAvailable: Boolean,
    val deviceSecure: Boolean
)
