package com.alnemex.android.ui.wallet

/**
 * Every stage except Inbound makes ChatMessageSendState.isOutbound true.
 */
internal enum class ChatMessageSendStage {
    Inbound,
    LocalPending,
    Broadcasting,
    Stale,
    TxConfirmed,
    ReceiptDelivered,
    ReceiptRead,
}
