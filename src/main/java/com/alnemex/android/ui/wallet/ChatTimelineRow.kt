/*
 * Defines the five kinds of row a chat timeline list can show: day headers, single or grouped
 * stored messages, and single or grouped fast messages. Each row can also report the SQL
 * presentation sources behind it.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.TimelinePresentationSourceKey

/**
 * A sealed hierarchy, so every when over a row must handle all five variants. The group variants
 * hold their member models in the order the builders collected them.
 */
sealed class ChatTimelineRow {
  data class DaySeparator(val key: String, val label: String) : ChatTimelineRow()
  data class Message(val model: ChatMessageRowModel) : ChatTimelineRow()
  data class MediaGroup(val models: List<ChatMessageRowModel>) : ChatTimelineRow()
  data class FastMessage(val model: FastChatMessageRowModel) : ChatTimelineRow()
  data class FastMediaGroup(val models: List<FastChatMessageRowModel>) : ChatTimelineRow()
}

/**
 * The SQL presentation sources a row was built from, without repeats; day separators have none.
 */
internal fun ChatTimelineRow.timelinePresentationSources(): List<TimelinePresentationSourceKey> =
    when (this) {
        is ChatTimelineRow.DaySeparator -> emptyList()
        is ChatTimelineRow.Message -> listOf(model)
        is ChatTimelineRow.MediaGroup -> models
        is ChatTimelineRow.FastMessage -> listOf(model.messageModel)
        is ChatTimelineRow.FastMediaGroup -> models.map { it.messageModel }
    }.mapNotNull { model ->
        model.sqlPresentation?.let { TimelinePresentationSourceKey(it.sourceKind, it.sourceId) }
    }.distinct()
