/*
 * Stores and reads each message's attachment download state in the timeline presentation row keyed
 * by source kind "direct" and the message id as text. loadUsableStates turns media rows into
 * AttachmentBubbleState values. The three persist methods map an outcome to a status and all go
 * through writeSnapshot. writeSnapshot requires the row to exist already and writes only if the
 * row's source revision still matches what it just read. All database work runs on Dispatchers.IO.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.chat.AlneMexRelayMediaClient
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.TimelinePresentationThumbnailMaterializer
import com.alnemex.android.db.canPublishSettledMaterialization
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChatAttachmentPersistentStateStore(
    context: Context,
    private val mediaClient: AlneMexRelayMediaClient = AlneMexRelayMediaClient(),
    internal val database: AlneMexDatabase = AlneMexDatabaseProvider.get(context.applicationContext)
) {
    private val appContext = context.applicationContext
    internal val presentationThumbnails =
        TimelinePresentationThumbnailMaterializer(database)

    /**
     * Messages with the same id are read once, and a message gets no entry when it has no row, a
     * non-media kind or nothing usable. Paths are trimmed and blanks count as absent, so localPath
     * "  " with previewPath "p.jpg" gives a state with a null local path and preview "p.jpg".
     */
    suspend fun loadUsableStates(messages: List<MessageEntity>): Map<Long, AttachmentBubbleState> = withContext(Dispatchers.IO) {
        buildMap {
            messages
                .distinctBy { it.id }
                .forEach { message ->
                    val presentation = database.timelinePresentationDao().get(
                        "direct",
                        message.id.toString()
                    ) ?: return@forEach
                    if (presentation.presentationKind !in mediaPresentationKinds) return@forEach
                    val localPath = presentation.localPath?.trim()?.takeIf { it.isNotEmpty() }
                    val previewPath = presentation.previewPath?.trim()?.takeIf { it.isNotEmpty() }
                    when {
                        // In the path branches the stored error is copied untrimmed next to the
                        // paths, so a row with a file can still carry its error text.
                        localPath != null -> put(
                            message.id,
                            AttachmentBubbleState(
                                false,
                                localPath,
                                previewPath,
                                error = presentation.materializationError
                            )
                        )
                        previewPath != null -> put(
                            message.id,
                            AttachmentBubbleState(
                                false,
                                null,
                                previewPath,
                                error = presentation.materializationError
                            )
                        )
                        // Only this branch needs a nonblank error, so a row with neither path and
                        // a whitespace-only error gets no entry.
                        presentation.materializationError?.trim()?.takeIf { it.isNotEmpty() } != null -> {
                            put(
                                message.id,
                                AttachmentBubbleState(
                                    false,
                                    null,
                                    error = presentation.materializationError?.trim()?.takeIf { it.isNotEmpty() }
                                )
                            )
                        }
                    }
                }
        }
    }

    /**
     * Returns null whenever loadUsableStates gave no entry for this message.
     */
    suspend fun loadUsableState(message: MessageEntity): AttachmentBubbleState? {
        return loadUsableStates(listOf(message))[message.id]
    }

    /**
     * Carries the previous local path forward so that resolving again keeps a file already known
     * for this message, and clears any error.
     */
    suspend fun persistResolving(
        message: MessageEntity,
        payload: ParsedAlneMexChatPayload,
        previousState: AttachmentBubbleState?
    ) {
        writeSnapshot(
            message = message,
            payload = payload,
            localPath = previousState?.localPath,
            downloadState = "resolving",
            errorText = null,
            bindCompactMedia = false
        )
    }

    /**
     * This is the only persist call that sets bindCompactMedia, so a nonblank path here is settled
     * through the thumbnail materializer with status "ready".
     */
    suspend fun persistLocal(
        message: MessageEntity,
        payload: ParsedAlneMexChatPayload,
        localPath: String?
    ) {
        writeSnapshot(
            message = message,
            payload = payload,
            localPath = localPath,
            downloadState = "local",
            errorText = null,
            bindCompactMedia = true
        )
    }

    suspend fun persistFailed(
        message: MessageEntity,
        payload: ParsedAlneMexChatPayload,
        localPath: String?,
        errorText: String?
    ) {
        writeSnapshot(
            message = message,
            payload = payload,
            localPath = localPath,
            downloadState = "failed",
            errorText = errorText,
            bindCompactMedia = false
        )
    }

    /**
     * Throws IllegalStateException through check when the message is unsaved (id 0 or less), when
     * its row is missing, or when the write does not land. Callers must handle that instead of
     * expecting a silent no-op.
     */
    private suspend fun writeSnapshot(
        message: MessageEntity,
        payload: ParsedAlneMexChatPayload,
        localPath: String?,
        downloadState: String,
        errorText: String?,
        bindCompactMedia: Boolean
    ) = withContext(Dispatchers.IO) {
        check(message.id > 0L) {
            "Attachment persistence requires a stored message and typed SQL projection."
        }
        val dao = database.timelinePresentationDao()
        val current = checkNotNull(
            dao.get(
                "direct",
                message.id.toString()
            )
        ) {
            "Attachment persistence requires a typed SQL projection for ${message.id}."
        }
        // The preview path always comes from the current row, never from the caller, so every
        // write keeps the stored preview unchanged.
        val settlementPreviewPath = current.previewPath
        // Example: "local" becomes "ready", while an unknown value such as " Queued " would become
        // "queued".
        val normalizedState = when (downloadState) {
            "local" -> "ready"
            "resolving" -> "resolving"
            "failed" -> "failed"
            else -> downloadState.trim().lowercase()
        }
        // A "local" call with a blank path falls through to the plain update and still gets status
        // "ready".
        if (bindCompactMedia && !localPath.isNullOrBlank()) {
            val settled = presentationThumbnails.settleMaterializedFilePostimage(
                sourceKind = "direct",
                sourceId = message.id.toString(),
                localPath = localPath,
                previewPath = settlementPreviewPath,
                settledStatus = normalizedState,
                expectedSourceRevision = current.sourceRevision
            )
            check(settled.canPublishSettledMaterialization) {
                "Attachment persistence did not settle its exact SQL thumbnail postimage."
            }
        } else {
            // Exactly one row must match the id and the revision read above. A result of 0 means
            // the row changed or vanished between the read and the write.
            check(
                dao.updateMaterializationForRevision(
                    sourceKind = "direct",
                    sourceId = message.id.toString(),
                    expectedSourceRevision = current.sourceRevision,
                    localPath = localPath,
                    previewPath = settlementPreviewPath,
                    status = normalizedState,
                    error = errorText
                ) == 1
            ) {
                "Attachment persistence did not update the typed SQL projection for ${message.id}."
            }
        }
    }

    companion object {
        private const val snapshotKind = "media_attachment_state_v1"

        /**
         * Example: message 42 gives "media_attachment_state:v1:42".
         */
        fun snapshotKey(messageId: Long): String = "media_attachment_state:v1:$messageId"
    }
}
