/*
 * Activation states, ranging from no wallet to an integrity failure.
 */
package com.alnemex.android.wallet

enum class WalletV2ExperimentalActivationState {
    NoWallet,
    Inactive,
    Active,
    IntegrityFailure,
}
