/*
 * Takes one attachment from its SQL presentation to a ready cache file. invoke saves the old SQL
 * fields and bubble state in a snapshot, then persists "resolving" and shows zero progress. It
 * then downloads through ChatAttachmentResolveStep while ChatAttachmentProgressStep reports
 * progress, re-reads the presentation, checks the file and settles it as "ready". The current and
 * cancellationRollback references are written here and shared with the caller.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.TimelinePayloadPresentationEntity
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive

/**
 * Resolves one chat attachment to the cache: marks it as resolving, downloads it
 * with progress, checks the file against its SQL content authority and publishes
 * it as ready.
 */
internal class ChatAttachmentCacheResolution(
    private val current: Ref.ObjectRef<TimelinePayloadPresentationEntity>,
    private val controller: ChatAttachmentController,
    private val expected: TimelinePayloadPresentationEntity,
    private val parsedPayload: ParsedAlneMexChatPayload,
    private val message: MessageEntity,
    private val isStillRelevant: () -> Boolean,
    private val onStateChanged: (AttachmentBubbleState) -> Unit,
    private val cancellationRollback: Ref.ObjectRef<ChatAttachmentResolutionRollbackSnapshot?>
) {
    suspend operator fun invoke(): File {
        // Fails early unless the SQL row still matches expected; the caller also sees the result
        // through current.
        current.element = controller.requireExactSqlAttachmentPresentation(expected)
        val snapshot = ChatAttachmentResolutionRollbackSnapshot(
            current.element.localPath,
            current.element.previewPath,
            current.element.materializationStatus,
            current.element.materializationError,
            controller.getAttachmentState(message.id)
        )
        // The snapshot is stored before the persist below, so the values from before this run stay
        // available if the run stops later.
        cancellationRollback.element = snapshot
        // A cancelled run stops here before touching SQL, and again after the persist before the
        // bubble changes.
        coroutineContext.ensureActive()
        controller.persistSqlAttachmentState(expected, null, "resolving", null, false)
        coroutineContext.ensureActive()
        val current2 = snapshot.bubbleState.orEmpty()
        val currentProgress = snapshot.bubbleState?.progress
        // A missing or non-positive size falls back to 1, so sizeBytes 0 gives a total of 1.
        val progressTotal = parsedPayload.sizeBytes?.takeIf { it > 0L } ?: 1L
        val resolving = current2.copy(
            isResolving = true,
            localPath = null,
            error = null,
            progress = updateChatAttachmentTransferProgress(currentProgress, 0L, progressTotal, System.currentTimeMillis())
        )
        controller.updateStateForSingleFlight(message, onStateChanged, resolving)
        val file = resolveAttachmentWithJoinedProgress(
            ChatAttachmentResolveStep(controller, parsedPayload)::invoke,
            ChatAttachmentProgressStep(controller, message, expected, isStillRelevant, onStateChanged)::invoke
        )
        coroutineContext.ensureActive()
        // The presentation is read again after the download, so the content check below uses the
        // row as it is after the download.
        current.element = controller.requireExactSqlAttachmentPresentation(expected)
        val contentAuthority = current.element.sqlAttachmentContentAuthority()
        // A mismatch throws IllegalStateException here, so a wrong file is never settled as ready.
        check(file.matchesSqlAttachmentContentAuthority(contentAuthority, false)) {
            "Resolved attachment does not match its SQL content authority."
        }
        // Re-check that the SQL presentation is still the expected one before publishing.
        controller.requireExactSqlAttachmentPresentation(expected)
        val settlement = ChatAttachmentSettlement(controller, expected, file)
        completeChatAttachmentSettlement {
            settlement.invoke()
        }
        // The final bubble drops progress and points at the absolute cache path.
        controller.updateStateForSingleFlight(
            message,
            onStateChanged,
            AttachmentBubbleState(isResolving = false, localPath = file.absolutePath, progress = null)
        )
        return file
    }
}
