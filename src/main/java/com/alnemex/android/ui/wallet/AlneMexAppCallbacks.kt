/*
 * Holds the hooks the wallet UI calls into the app as function-typed properties; every default
 * does nothing, so callers set only those they handle.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.GrowthPromptReadiness

class AlneMexAppCallbacks(
    val onGrowthDirectInviteHandled: (String, Int, Long) -> Unit = { _, _, _ -> },
    val onGrowthDirectInviteSuperseded: (Long) -> Unit = {},
    val onRetryPushRegistration: () -> Unit = {},
    val onBeforeDeleteWallet: suspend () -> Unit = {},
    val onWalletAvailable: () -> Unit = {},
    val onGrowthPromptReadinessChanged: (GrowthPromptReadiness) -> Unit = {},
    val onSensitiveContentVisibilityChanged: (Boolean) -> Unit = {},
    val onHomeGraphStable: () -> Unit = {}
) {
    companion object {
        /**
         * One shared instance whose hooks all do nothing.
         */
        val Empty = AlneMexAppCallbacks()
    }
}
