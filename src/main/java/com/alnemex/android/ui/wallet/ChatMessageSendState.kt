package com.alnemex.android.ui.wallet

internal data class ChatMessageSendState(
    val stage: ChatMessageSendStage,
    val label: String?,
    val hasTxId: Boolean,
    val receiptOpen: Boolean,
    val receiptComplete: Boolean,
    val outboxStatus: String?,
) {
    /**
     * Stale and receipt stages count as outbound, not only pending sends.
     */
    val isOutbound: Boolean
        get() = stage != ChatMessageSendStage.Inbound
}
