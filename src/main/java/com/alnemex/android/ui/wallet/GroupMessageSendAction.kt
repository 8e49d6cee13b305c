/*
 * Turns a prepared draft into a group message payload and passes it to sendGroupPayload, returning
 * the enqueued action. The branches are checked in order, so an edit wins over a reply when both
 * are set, and a plain send uses the draft text unchanged.
 */
package com.alnemex.android.ui.wallet

import android.content.Context

import com.alnemex.android.chat.EnqueuedGroupAction
import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.wallet.WalletSummary

internal suspend fun groupMessageSendAction(
    editToSend: GroupMessageEntity?,
    boundedPreparedDraft: String,
    currentWallet: WalletSummary,
    replyToSend: GroupMessageEntity?,
    context: Context,
    groupMessagingUseCase: GroupMessagingUseCase,
    currentGroupId: String
): EnqueuedGroupAction {
    val payloadText = if (editToSend != null) {
        buildGroupEditPayload(
            message = editToSend,
            editedText = boundedPreparedDraft,
            senderAddress = currentWallet.address
        )
    } else if (replyToSend != null) {
        // The reply reference snapshot is built with the application context before the reply
        // payload, which embeds it.
        val replyReferenceSnapshot = buildPersistentGroupReplyReferenceSnapshot(
            context = context.applicationContext,
            replyToSend = replyToSend
        )
        buildGroupReplyPayload(
            replyToSend = replyToSend,
            replyText = boundedPreparedDraft,
            replyReferenceSnapshot = replyReferenceSnapshot
        )
    } else {
        boundedPreparedDraft
    }
    // Sent under the same wallet address that an edit payload records as its sender.
    return groupMessagingUseCase.sendGroupPayload(
        groupId = currentGroupId,
        senderAddress = currentWallet.address,
        payload = payloadText
    )
}
