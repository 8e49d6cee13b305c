/*
 * Bundles an on/off switch, an optional composer context and two suspend callbacks that first
 * prepare a payment request and then send it.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.PreparedPaymentRequestV2

class WalletV2PaymentRequestChatActions(
    val enabled: Boolean,
    val context: WalletV2PaymentRequestComposerContext?,
    val prepare: suspend (WalletV2PaymentRequestComposerInput) -> PreparedPaymentRequestV2?,
    val sendPrepared: suspend (PreparedPaymentRequestV2) -> Unit
) {
    init {
        // An enabled instance must carry a context; only disabled ones may omit it.
        require(!enabled || context != null)
    }

    companion object {
        val Disabled = WalletV2PaymentRequestChatActions(
            enabled = false,
            context = null,
            prepare = { null },
            sendPrepared = {}
        )
    }
}
