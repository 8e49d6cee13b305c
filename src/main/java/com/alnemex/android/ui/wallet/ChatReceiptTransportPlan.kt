/*
 * Flags saying whether a receipt is already complete and whether to send it by direct push,
 * on-chain, or both.
 */
package com.alnemex.android.ui.wallet

data class ChatReceiptTransportPlan(
    val alreadyComplete: Boolean,
    val sendDirectPush: Boolean,
    val sendOnChain: Boolean
)
