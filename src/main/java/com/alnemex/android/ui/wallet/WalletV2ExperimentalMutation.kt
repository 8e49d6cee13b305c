/*
 * Lists two experimental mutation kinds, Activate and AcceptAdditions, with no extra data.
 */
package com.alnemex.android.ui.wallet

enum class WalletV2ExperimentalMutation {
    Activate,
    AcceptAdditions
}
