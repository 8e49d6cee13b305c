/*
 * Opens a grouped attachment from the database in the fullscreen viewer. The attachment action is
 * resolved first; a missing one is logged and a stale one dropped without a log entry. The media
 * is then built, its identity reserved in the shared open state and its first frame prepared. It
 * is published only after cancellation, the source and the reservation are checked again.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.AlneMexDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun loadFullscreenSqlGroupMedia(
    database: AlneMexDatabase,
    request: GroupMediaViewerRequest,
    fullscreenMediaOpenState: FullscreenMediaOpenState,
    scope: CoroutineScope,
    diagnosticLogRepository: DiagnosticLogRepository?,
    context: Context
) {
    val action = loadSqlGroupAttachmentAction(
        database = database,
        message = request.message,
        presentation = request.presentation
    )
    // The log joins the source and group coordinates with semicolons, as
    // sourceKind=…;sourceId=…;sourceRevision=…;groupId=…, so the failed request can be identified.
    if (action == null) {
        logDiagnostic(
            scope = scope,
            logRepository = diagnosticLogRepository,
            level = "WARN",
            category = "chat_media",
            message = "fullscreen_sql_group_action_unavailable",
            messageId = request.messageId,
            details = listOf(
                "sourceKind=${request.sourceKind}",
                "sourceId=${request.sourceId}",
                "sourceRevision=${request.sourceRevision}",
                "groupId=${request.groupId}"
            ).joinToString(";")
        )
        return
    }
    if (!isSqlGroupAttachmentActionCurrent(database, action)) return
    // An absent local path becomes an empty string, and the scope is fixed to group with the
    // request's groupId. This media's identity is what the open state reserves and later compares.
    val baseMedia = ChatFullscreenMedia(
        messageId = request.messageId,
        localPath = action.presentation.localPath.orEmpty(),
        mimeType = request.mimeType,
        title = request.title,
        isVideo = request.isVideo,
        isPdf = request.isPdf,
        isGalleryOverlay = false,
        groupMediaState = null,
        groupMessage = request.message,
        groupActions = GroupFullscreenMediaActions(
            onReply = request.onReply,
            onReact = request.onReact,
            onSave = request.onSave,
            onDeleteForEveryone = request.onDeleteForEveryone
        ),
        scopeKind = "group",
        scopeId = request.groupId,
        sourceKind = request.sourceKind,
        sourceId = request.sourceId,
        sourceRevision = request.sourceRevision,
        presentation = action.presentation
    )
    // A cancelled load throws here, before anything is reserved.
    currentCoroutineContext().ensureActive()
    // Reserve the open slot so a newer request can supersede this one before publishing.
    fullscreenMediaOpenState.reserve(baseMedia.identity)
    // Seed failures are reported through this callback, which logs only the failure's class name.
    val media = prepareFullscreenMediaFirstFrame(
        database = database,
        baseMedia = baseMedia,
        onSeedFailed = { failure ->
            logDiagnostic(
                scope = scope,
                logRepository = diagnosticLogRepository,
                level = "WARN",
                category = "chat_media",
                message = "fullscreen_sql_gallery_seed_failed",
                messageId = request.messageId,
                details = failure.javaClass.simpleName
            )
        },
        firstFrameProvider = FirstFrameMediaLoader(context, database, action)
    )
    // Checked again because the first-frame work may have outlasted the caller.
    currentCoroutineContext().ensureActive()
    val stillCurrent = isSqlGroupAttachmentActionCurrent(database, action)
    // Publishing needs the reserved identity to still be this media's and the source to still be
    // current; otherwise the prepared media is discarded.
    if (shouldPublishFullscreenSqlGallerySeed(
            openedIdentity = baseMedia.identity,
            currentViewerIdentity = fullscreenMediaOpenState.reservedOpenIdentity,
            sourceRemainsCurrent = stillCurrent
        )
    ) {
        fullscreenMediaOpenState.publish(media)
    }
}
