package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.db.AlneMexDatabase

/** Replaces one group message's attachment state with what [transform] makes of the current one. */
internal fun updateGroupAttachmentState(
    state: MutableState<Map<Long, AttachmentBubbleState>>,
    messageId: Long,
    transform: (AttachmentBubbleState?) -> AttachmentBubbleState,
) {
    state.value = state.value + (messageId to transform(state.value[messageId]))
}

/**
 * Whether the group attachment an action was built for is still the one stored: the presentation
 * row still carries the same attachment authority and the transport row the same revision. Like
 * the direct-chat check, the presentation is read again after the transport.
 */
internal suspend fun isSqlGroupAttachmentActionCurrent(
    database: AlneMexDatabase,
    action: SqlGroupAttachmentAction,
): Boolean {
    val expected = action.presentation
    val dao = database.timelinePresentationDao()
    dao.get(expected.sourceKind, expected.sourceId)
        ?.takeIf { it.matchesSqlAttachmentSourceAuthority(expected) }
        ?: return false
    dao.attachmentTransport(sourceKind = expected.sourceKind, sourceId = expected.sourceId)
        ?.takeIf { it.sourceRevision == expected.sourceRevision }
        ?: return false
    val revalidated = dao.get(expected.sourceKind, expected.sourceId) ?: return false
    return revalidated.matchesSqlAttachmentSourceAuthority(expected)
}
