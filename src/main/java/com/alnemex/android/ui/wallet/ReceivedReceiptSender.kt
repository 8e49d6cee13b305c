/*
 * Passes the plan's received action to the controller's attachment receipt send for this message,
 * or null when there is no plan.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity

private class ReceivedReceiptSender(
    private val controller: ChatAttachmentController,
    private val message: MessageEntity,
    private val plan: AttachmentInteractionPlan?
) {
    suspend operator fun invoke() {
        val action = plan?.receivedAction
        controller.sendAttachmentReceipt(message, action)
    }
}
