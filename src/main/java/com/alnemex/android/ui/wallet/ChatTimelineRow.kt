package com.alnemex.android.ui.wallet

/**
 * One row of the chat list; media groups hold several message models in one row.
 */
sealed class ChatTimelineRow {
  data class DaySeparator(val key: String, val label: String) : ChatTimelineRow()
  data class Message(val model: ChatMessageRowModel) : ChatTimelineRow()
  data class MediaGroup(val models: List<ChatMessageRowModel>) : ChatTimelineRow()
  data class FastMessage(val model: FastChatMessageRowModel) : ChatTimelineRow()
  data class FastMediaGroup(val models: List<FastChatMessageRowModel>) : ChatTimelineRow()
}
