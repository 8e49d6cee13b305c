/*
 * Wraps the id string that issue returns and consume looks up.
 */
package com.alnemex.android.wallet

data class WalletV2ExperimentalAuthorizationPermit(
    val permitId: String,
)
