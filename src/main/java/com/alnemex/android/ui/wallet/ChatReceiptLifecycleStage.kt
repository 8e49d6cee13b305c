/*
 * Stages that ChatReceiptLifecycleEngine assigns; Inbound covers every non-outbound message.
 */
package com.alnemex.android.ui.wallet

enum class ChatReceiptLifecycleStage {
    Inbound,
    LocalPending,
    Broadcasting,
    Stale,
    TxConfirmed,
    Delivered,
    Complete,
}
