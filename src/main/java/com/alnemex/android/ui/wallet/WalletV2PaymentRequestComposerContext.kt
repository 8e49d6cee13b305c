/*
 * Builds a payment-request composer context, normalising the identity address first and refusing
 * to build one when the address is blank.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.core.CoreNetwork
import java.util.Locale

data class WalletV2PaymentRequestComposerContext(val identityAddress: String, val network: CoreNetwork) {
    companion object {
        fun create(identityAddress: String, network: CoreNetwork): WalletV2PaymentRequestComposerContext? {
            // Trims, then lowercases with Locale.ROOT, so " AbC " becomes "abc"; blank input gives
            // null.
            val address = identityAddress.trim().lowercase(Locale.ROOT)
            return address.takeIf { it.isNotEmpty() }?.let { WalletV2PaymentRequestComposerContext(it, network) }
        }
    }
}
