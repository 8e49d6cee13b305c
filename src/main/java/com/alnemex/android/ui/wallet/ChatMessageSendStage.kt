/*
 * Lists the delivery stages a chat row can show for a message.
 */
package com.alnemex.android.ui.wallet

enum class ChatMessageSendStage {
    Inbound,
    LocalPending,
    Broadcasting,
    Stale,
    TxConfirmed,
    ReceiptDelivered,
    ReceiptRead,
}
