package com.alnemex.android.ui.wallet

import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.TimelinePayloadPresentationEntity
import com.alnemex.android.db.toParsedChatPayload
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import java.io.File

/**
 * Bundles a group message with its presentation and parsed payload.
 */
internal data class SqlGroupAttachmentAction(
    val message: GroupMessageEntity,
    val presentation: TimelinePayloadPresentationEntity,
    val payload: ParsedAlneMexChatPayload,
)

/**
 * The action of a displayed group attachment: the presentation must be the message's group source
 * at a known revision. As for direct chats, the row is read before and after its transport, and
 * the action is built from the re-read row; any change in between gives null.
 */
internal suspend fun loadSqlGroupAttachmentAction(
    database: AlneMexDatabase,
    message: GroupMessageEntity,
    presentation: TimelinePayloadPresentationEntity,
): SqlGroupAttachmentAction? {
    if (presentation.sourceKind != "group" || presentation.scopeKind != "group" ||
        presentation.scopeId != message.groupId || presentation.sourceId.toLongOrNull() != message.id ||
        presentation.sourceRevision.isBlank()
    ) return null
    val dao = database.timelinePresentationDao()
    dao.get(presentation.sourceKind, presentation.sourceId)
        ?.takeIf { it.matchesSqlAttachmentSourceAuthority(presentation) }
        ?: return null
    val transport = dao.attachmentTransport(presentation.sourceKind, presentation.sourceId)
        ?.takeIf { it.sourceRevision == presentation.sourceRevision }
        ?: return null
    val current = dao.get(presentation.sourceKind, presentation.sourceId)
        ?.takeIf { it.matchesSqlAttachmentSourceAuthority(presentation) }
        ?: return null
    return SqlGroupAttachmentAction(message, current, current.toParsedChatPayload(transport))
}

/**
 * A staged group attachment as a composer archive source with its name and type. Null for
 * non-media payloads, and for the editor unless the payload is editable.
 */
internal fun sqlGroupAttachmentArchiveSource(
    action: SqlGroupAttachmentAction,
    staged: File,
    openEditor: Boolean,
): ChatComposerAttachmentArchiveSource? {
    val payload = action.payload
    if (!payload.isMedia || openEditor && !groupMediaEditorArchivePayloadIsEditable(payload)) return null
    return ChatComposerAttachmentArchiveSource(
        localPath = staged.absolutePath,
        mimeType = payload.mimeType?.takeIf(String::isNotBlank) ?: "application/octet-stream",
        fileName = payload.fileName?.takeIf(String::isNotBlank) ?: staged.name,
    )
}
