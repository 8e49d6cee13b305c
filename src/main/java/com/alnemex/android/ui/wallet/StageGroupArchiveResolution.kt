/*
 * Turns a group media message into a source that the chat composer can archive. It loads the
 * attachment action from the database, copies the file to a local path, and publishes progress
 * into a shared map of bubble states keyed by message id. Each bubble moves from resolving to
 * either a local path or an error text. Progress callbacks run as separate coroutines in the given
 * scope. It returns null without touching state when no action exists or, with openEditor set,
 * when the payload isn't editable. Other failures are recorded and rethrown.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.AlneMexDatabase
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class StageGroupArchiveResolution(
    private val database: AlneMexDatabase,
    private val openEditor: Boolean,
    private val appContext: Context?,
    private val groupAttachmentBubbleStates: MutableState<Map<Long, AttachmentBubbleState>>,
    private val scope: CoroutineScope,
) {
    suspend operator fun invoke(
        item: GroupMediaEditorArchiveItem
    ): ChatComposerAttachmentArchiveSource? {
        val message: GroupMessageEntity = item.message
        val presentation = item.presentation
        val action = loadSqlGroupAttachmentAction(database, message, presentation)
        if (action == null ||
            (openEditor && !groupMediaEditorArchivePayloadIsEditable(action.payload))
        ) {
            return null
        }
        // Clears any earlier path and error before staging, so the bubble shows only the
        // in-progress state.
        updateGroupAttachmentState(groupAttachmentBubbleStates, message.id) {
            it.orEmpty().copy(isResolving = true, localPath = null, error = null)
        }
        return try {
            // A null appContext throws here, and the generic catch below records it as an error
            // like any other failure.
            val staged: File = materializeSqlGroupAttachmentForExplicitUse(
                context = appContext!!,
                database = database,
                attachment = action,
                onSourceSnapshotMaterialized = { bytesCopied, totalBytes ->
                    scope.launch {
                        updateGroupAttachmentFileProgress(
                            database,
                            action,
                            message,
                            bytesCopied,
                            totalBytes,
                            groupAttachmentBubbleStates,
                        )
                    }
                },
            ) ?: throw IllegalStateException("group_attachment_missing")
            // Re-checks the action after the copy, so a file staged from an attachment that
            // changed during copying is never bound.
            if (!isSqlGroupAttachmentActionCurrent(database, action)) {
                throw IllegalStateException("Typed SQL group attachment changed before archive binding.")
            }
            updateGroupAttachmentState(groupAttachmentBubbleStates, message.id) {
                it.orEmpty().copy(
                    isResolving = false,
                    localPath = staged.absolutePath,
                    error = null,
                    progress = null,
                )
            }
            sqlGroupAttachmentArchiveSource(action, staged, openEditor)
                ?: throw IllegalStateException("group_composer_archive_source_unavailable")
        } catch (error: CancellationException) {
            // Cancellation propagates untouched, so the bubble is not marked as failed.
            throw error
        } catch (error: Throwable) {
            val errorText = ChatAttachmentDownloadErrorPolicy.persistentErrorText(error)
            // The error is written only while the action is still current. This keeps a stale
            // failure from overwriting the bubble of a changed attachment.
            if (isSqlGroupAttachmentActionCurrent(database, action)) {
                updateGroupAttachmentState(groupAttachmentBubbleStates, message.id) {
                    it.orEmpty().copy(isResolving = false, error = errorText, progress = null)
                }
            }
            throw error
        }
    }
}
