/*
 * Declares a single-method interface, usable as a lambda, for authorizing against a binding with a
 * title and subtitle.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletV2ExperimentalAuthorizationBinding
import com.alnemex.android.wallet.WalletV2ExperimentalAuthorizationPermit

fun interface AlneMexWalletV2ExperimentalAuthorizationRequest {
    /**
     * The result comes back through the onDenied or onAuthorized callback, not a return value.
     */
    fun authorize(
        binding: WalletV2ExperimentalAuthorizationBinding,
        title: String,
        subtitle: String,
        onDenied: (String) -> Unit,
        onAuthorized: (WalletV2ExperimentalAuthorizationPermit) -> Unit,
    )
}
