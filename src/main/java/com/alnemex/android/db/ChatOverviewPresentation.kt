/*
 * Stamps direct, fast and group message rows with the overview columns the chat list reads. Each
 * row gets them from its own timeline projection bundle, together with the projection version, so
 * rows written under an older version can be found.
 */
package com.alnemex.android.db

/** Version of the overview columns written below; rows under it are backfilled. */
const val ChatOverviewProjectionVersion = 3

private class ChatOverviewPresentation(
    val kind: String,
    val text: String?,
    val visible: Boolean,
    val unreadEligible: Boolean,
)

/**
 * A "text" presentation shows as "message". The display text is trimmed and cut to 280 characters,
 * and stays null when there is none.
 */
private fun TimelineProjectionBundle.overview(): ChatOverviewPresentation = ChatOverviewPresentation(
    kind = presentation.presentationKind.takeIf { it != "text" } ?: "message",
    text = presentation.displayText?.trim()?.take(280),
    visible = presentation.visible,
    unreadEligible = presentation.unreadEligible,
)

/** The message with the overview columns the chat list reads: preview kind and text, visibility. */
fun MessageEntity.withChatOverviewPresentation(): MessageEntity {
    val overview = toTimelineProjectionBundle(id, 0L).overview()
    return copy(
        overviewProjectionVersion = ChatOverviewProjectionVersion,
        overviewPreviewKind = overview.kind,
        overviewPreviewText = overview.text,
        overviewVisible = overview.visible,
        overviewUnreadEligible = overview.unreadEligible,
    )
}

fun FastMessageEntity.withChatOverviewPresentation(): FastMessageEntity {
    // Fast messages pass null where direct and group messages pass their own id; all three pass 0L
    // as the second argument.
    val overview = toTimelineProjectionBundle(null, 0L).overview()
    return copy(
        overviewProjectionVersion = ChatOverviewProjectionVersion,
        overviewPreviewKind = overview.kind,
        overviewPreviewText = overview.text,
        overviewVisible = overview.visible,
        overviewUnreadEligible = overview.unreadEligible,
    )
}

fun GroupMessageEntity.withChatOverviewPresentation(): GroupMessageEntity {
    val overview = toTimelineProjectionBundle(id, 0L).overview()
    return copy(
        overviewProjectionVersion = ChatOverviewProjectionVersion,
        overviewPreviewKind = overview.kind,
        overviewPreviewText = overview.text,
        overviewVisible = overview.visible,
        overviewUnreadEligible = overview.unreadEligible,
    )
}
