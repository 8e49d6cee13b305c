/*
 * Pairs a special message kind with its title, optional subtitle, action titles and payment card
 * state.
 */
package com.alnemex.android.ui.wallet

data class ChatSpecialMessageState(
    val kind: ChatSpecialMessageKind,
    val title: String,
    val subtitle: String?,
    val primaryActionTitle: String? = null,
    val secondaryActionTitle: String? = null,
    val paymentV2CardState: WalletV2PaymentCardState? = null,
)
