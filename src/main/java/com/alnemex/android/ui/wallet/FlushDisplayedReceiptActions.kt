package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.SentReadReceiptRepository
import com.alnemex.android.db.SentReadReceiptTransport
import com.alnemex.android.protocol.AlneMexReadReceiptPayload
import com.alnemex.android.protocol.AlneMexReadReceiptState
import com.alnemex.android.push.AlneMexNotificationSettingsStore
import com.alnemex.android.wallet.DirectChatLocalAuthorityRuntime

/**
 * The displayed-receipt steps of the open direct chat: the shown inbound messages that earn a
 * receipt (ChatDisplayedReceiptPlanner) go, oldest first, to [sendReceipt], which answers a Fast
 * message through Fast and any other through [sendDisplayedReceipt].
 */
internal suspend fun flushDisplayedReceiptActions(
    conversationId: String,
    candidates: List<VisibleReadReceiptCandidate>,
    sendReceipt: suspend (MessageEntity, ChatReceiptStateAction) -> Unit,
) {
    val actions = ChatDisplayedReceiptPlanner.actionsFor(conversationId, candidates)
    for (action in actions) sendReceipt(action.message, ChatReceiptStateAction(action.state, action.trigger))
}

/**
 * One chain message's receipt under the wallet that owns the chat: a read message is marked read
 * here, then the receipt goes out on each channel of the read-receipt mode not yet used for it,
 * as a push hint (markDisplayedReceipts) and into the chain outbox (MarkDisplayedReceiptsPayloadSender)
 * with its marker staged for the broadcast.
 */
internal suspend fun ChatReceiptController.sendDisplayedReceipt(
    context: Context,
    database: AlneMexDatabase,
    message: MessageEntity,
    action: ChatReceiptStateAction,
    sentReceipts: SentReadReceiptRepository,
    sendPayload: MarkDisplayedReceiptsPayloadSender,
) {
    val targetTxId = AlneMexReadReceiptPayload.normalizedTargetTxId(message.txId) ?: return
    val conversation = database.conversationDao().get(message.conversationId) ?: return
    val authority = DirectChatLocalAuthorityRuntime.controller
    val token = authority.captureCurrent(database) ?: return
    val pin = authority.acquireOperationPin(database, token) ?: return
    pin.use {
        val state = action.state
        if (state == AlneMexReadReceiptState.Read) {
            markLocalReadAndLog(message, token, pin, targetTxId, state, action.trigger.name, "targets=1")
        }
        val plan = chatReceiptTransportPlan(
            AlneMexNotificationSettingsStore(context).load().readReceiptMode,
            state,
            sentReceipts.hasSent(targetTxId, state.wireValue),
            sentReceipts.hasSent(targetTxId, state.wireValue, SentReadReceiptTransport.DirectPush),
            sentReceipts.hasSent(targetTxId, state.wireValue, SentReadReceiptTransport.OnChain),
        )
        if (plan.sendDirectPush && markDisplayedReceipts(context, conversation, listOf(targetTxId), state)) {
            sentReceipts.markSent(targetTxId, state.wireValue, SentReadReceiptTransport.DirectPush)
        }
        if (plan.sendOnChain) {
            val prepared = ChatReceiptController.PreparedDisplayedReceipt(action, targetTxId, "$targetTxId:${state.wireValue}")
            sendPayload(conversation, AlneMexReadReceiptPayload.build(targetTxId, state), false) { entity ->
                stageDisplayedReceiptOutbox(pin, prepared, state, entity)
            }
            logReceiptDiagnostic("receipt_chain_queued", conversation.id, message.id, targetTxId, "state=${state.wireValue}")
        }
    }
}
