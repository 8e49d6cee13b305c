/*
 * Closed set of states for the safe-send confirmation step; only Failed carries data, its failure
 * code, while the other four are singletons.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.send.WalletSafeSendFailureCode

internal sealed interface WalletSafeSendConfirmationPhase {
    data object Idle : WalletSafeSendConfirmationPhase
    data object Authenticating : WalletSafeSendConfirmationPhase
    data object Authorized : WalletSafeSendConfirmationPhase
    data object Disabled : WalletSafeSendConfirmationPhase
    data class Failed(val code: WalletSafeSendFailureCode) : WalletSafeSendConfirmationPhase
}
