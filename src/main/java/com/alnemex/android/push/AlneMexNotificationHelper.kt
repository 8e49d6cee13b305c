/*
 * Shows a notification for one stored message row. It loads the row and drops it unless the
 * delivered-message identity policy accepts it. It then formats a preview under the stored preview
 * mode and hands a contextual push payload to the presenter, whose outcome it returns.
 */
package com.alnemex.android.push

import android.content.Context
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.protocol.AlneMexChatPayload

/**
 * Shows the notification for a message row that the current session has just stored.
 */
object AlneMexNotificationHelper {
    suspend fun presentForCurrentSession(context: Context, rowId: Long): AlneMexNotificationPresentationOutcome {
        val appContext = context.applicationContext
        val message = AlneMexDatabaseProvider.get(appContext).messageDao().getById(rowId)
        // Outbound, internal and technical rows get no notification identity and are not shown.
        if (message == null || DeliveredMessageNotificationIdentityPolicy.directMessage(message) == null) {
            return AlneMexNotificationPresentationOutcome.Suppressed
        }
        val previewMode = AlneMexNotificationSettingsStore(appContext).load().previewMode
        // A payload that fails to parse gives no preview, and the notification is still built with
        // a null body.
        val preview = runCatching { AlneMexChatPayload.parse(message.payload) }.getOrNull()
            ?.let { AlneMexNotificationPreviewFormatter.body(it, previewMode) }
        // The preview fills both body and previewText; the timestamp is the creation time in
        // milliseconds as a decimal string.
        val payload = AlneMexPushPayload(
            type = "contextual",
            txId = message.txId,
            sender = message.senderAddress,
            postId = null,
            actorDisplayName = null,
            body = preview,
            previewText = preview,
            timestamp = message.createdAtMillis.toString(),
            smokeId = null,
            hintBlob = null,
            contextualPayload = null,
        )
        return AlneMexNotificationPresenter.showNotification(appContext, payload)
    }
}
