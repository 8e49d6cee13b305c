/*
 * Marks a delete-for-everyone as pending for a target transaction, using German status text.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.MessageEntity
import com.alnemex.android.protocol.AlneMexChatPayload

internal suspend fun ChatSendUseCase.markDeleteForEveryonePendingFor(
    target: MessageEntity,
    targetTxId: String
): Int {
    // Media payloads get the attachment wording; every other payload gets the general deletion
    // wording.
    val pendingError = if (AlneMexChatPayload.parse(target.payload).isMedia) {
        "Anhang wird fuer alle geloescht..."
    } else {
        "Loeschen fuer alle laeuft..."
    }
    return messageRepository.markDeleteForEveryonePending(targetTxId, pendingError)
}
