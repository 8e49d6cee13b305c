/*
 * Module-internal enum of two confirmation kinds: Activation and Additions.
 */
package com.alnemex.android.ui.wallet

internal enum class WalletV2ExperimentalConfirmation {
    Activation,
    Additions
}
