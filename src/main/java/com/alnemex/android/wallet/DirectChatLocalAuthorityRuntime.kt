/*
 * Shares one controller that gets its authority from WalletGuardRuntimeProvider.
 */
package com.alnemex.android.wallet

internal object DirectChatLocalAuthorityRuntime {
    val controller = DirectChatLocalAuthorityController {
        WalletGuardRuntimeProvider.currentGuardedAuthorityOrNull()
    }
}
