/*
 * Result of ChatReceiptLifecycleEngine.stateFor, with flags derived from its stage.
 */
package com.alnemex.android.ui.wallet

data class ChatReceiptLifecycleState(
    val stage: ChatReceiptLifecycleStage,
    val normalizedTxId: String?,
    val canonicalReceipt: String?,
    val outboxStatus: String?,
) {
    val hasTxId: Boolean get() = normalizedTxId != null
    /**
     * Open means the stage is TxConfirmed or Delivered, but not Complete.
     */
    val receiptOpen: Boolean get() = stage == ChatReceiptLifecycleStage.TxConfirmed ||
        stage == ChatReceiptLifecycleStage.Delivered
    val receiptComplete: Boolean get() = stage == ChatReceiptLifecycleStage.Complete
}
