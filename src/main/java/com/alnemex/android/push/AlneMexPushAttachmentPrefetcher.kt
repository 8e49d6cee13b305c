/*
 * Makes sure a push's attachment is on local storage before the message is treated as received.
 * ensureDisplayReadyForReceived finds the stored message by normalized tx id and parses its
 * payload. It stops early when no attachment load is needed or an expired-download failure is
 * already recorded. Otherwise it reuses an existing local file or downloads to cache on the IO
 * dispatcher. Each outcome persists the local path or the failure through the state store and logs
 * a diagnostic event, and the Boolean result says whether receipt handling may go on.
 */
package com.alnemex.android.push

import android.content.Context
import android.util.Log

import com.alnemex.android.chat.AlneMexRelayMediaClient
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexReadReceiptPayload
import com.alnemex.android.ui.wallet.ChatAttachmentDownloadErrorPolicy
import com.alnemex.android.ui.wallet.ChatAttachmentPersistentStateStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AlneMexPushAttachmentPrefetcher {
    private const val TAG = "AlneMexPushAttachment"

    /**
     * Delegates unchanged to ensureDisplayReadyForReceived, so both entry points return the same
     * result.
     */
    suspend fun prefetchDisplayReadyAttachmentIfNeeded(context: Context, payload: AlneMexPushPayload): Boolean {
        return ensureDisplayReadyForReceived(context, payload)
    }

    suspend fun ensureDisplayReadyForReceived(context: Context, payload: AlneMexPushPayload): Boolean {
        // Returns false when the tx id does not normalize or no local message exists; apart from a
        // non-terminal download failure, these are the only false exits.
        val txId = AlneMexReadReceiptPayload.normalizedTargetTxId(payload.txId) ?: return false
        val appContext = context.applicationContext
        val db = AlneMexDatabaseProvider.get(appContext)
        val localMessage = db.messageDao().getByTxId(txId) ?: return false
        // A payload that fails to parse returns true rather than holding the message back.
        val parsedPayload = runCatching { AlneMexChatPayload.parse(localMessage.payload) }.getOrNull() ?: return true
        if (!AlneMexReadReceiptPayload.requiresAttachmentLoadBeforeReceived(parsedPayload)) return true
        val diagnostics = DiagnosticLogRepository(db)
        val relayClient = AlneMexRelayMediaClient()
        val attachmentStateStore = ChatAttachmentPersistentStateStore(appContext, relayClient)
        val previousState = attachmentStateStore.loadUsableStates(listOf(localMessage))[localMessage.id]
        // A previously persisted expired-download error is treated as terminal, so no new download
        // is tried and true is returned.
        if (ChatAttachmentDownloadErrorPolicy.isExpiredDownloadFailure(previousState?.error)) {
            diagnostics.log(
                level = "INFO",
                category = "attachment",
                event = "push_attachment_prefetch_terminal_failure_reused",
                conversationId = localMessage.conversationId,
                messageId = localMessage.id,
                txId = txId,
                details = "type=${payload.type}; kind=${parsedPayload.kind}",
            )
            return true
        }
        // A file already on disk is reused: its path is persisted without any network call.
        val existing = relayClient.existingLocalAttachmentFile(appContext, parsedPayload)
        if (existing != null) {
            attachmentStateStore.persistLocal(localMessage, parsedPayload, existing.absolutePath)
            diagnostics.log(
                level = "INFO",
                category = "attachment",
                event = "push_attachment_prefetch_cached",
                conversationId = localMessage.conversationId,
                messageId = localMessage.id,
                txId = txId,
                details = "type=${payload.type}; kind=${parsedPayload.kind}; path=${existing.name}",
            )
            return true
        }
        // Downloads on the IO dispatcher; any Throwable from the download or from persisting is
        // caught and recorded as a failed state with no local path.
        return withContext(Dispatchers.IO) {
            try {
                val cached = relayClient.resolveAttachmentToCache(appContext, parsedPayload)
                attachmentStateStore.persistLocal(localMessage, parsedPayload, cached.absolutePath)
                diagnostics.log(
                    level = "INFO",
                    category = "attachment",
                    event = "push_attachment_prefetch_ready",
                    conversationId = localMessage.conversationId,
                    messageId = localMessage.id,
                    txId = txId,
                    details = "type=${payload.type}; kind=${parsedPayload.kind}; bytes=${cached.length()}",
                )
                true
            } catch (error: Throwable) {
                val errorText = ChatAttachmentDownloadErrorPolicy.persistentErrorText(error)
                attachmentStateStore.persistFailed(
                    localMessage,
                    parsedPayload,
                    localPath = null,
                    errorText = errorText,
                )
                // Expired downloads are terminal: they are logged at INFO and return true, so they
                // do not block. Other failures return false and also go to Logcat, showing only
                // the first 12 characters of the tx id.
                val terminalFailure = ChatAttachmentDownloadErrorPolicy.isExpiredDownloadFailure(error)
                diagnostics.log(
                    level = if (terminalFailure) "INFO" else "WARN",
                    category = "attachment",
                    event = if (terminalFailure) "push_attachment_prefetch_terminal_failure" else "push_attachment_prefetch_failed",
                    conversationId = localMessage.conversationId,
                    messageId = localMessage.id,
                    txId = txId,
                        details = "type=${payload.type}; kind=${parsedPayload.kind}; error=${error.message?.take(160).orEmpty()}",
                )
                if (!terminalFailure) {
                    Log.w(TAG, "Push attachment prefetch failed for ${txId.take(12)}", error)
                }
                terminalFailure
            }
        }
    }
}
