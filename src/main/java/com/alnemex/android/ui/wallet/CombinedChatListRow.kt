/*
 * Gives direct and group chat list rows one shared type, exposing each row's last-activity time
 * and a key built from its id.
 */
package com.alnemex.android.ui.wallet

sealed class CombinedChatListRow {
    abstract val lastActivityAtMillis: Long?
    abstract val key: String

    data class Direct(val row: ChatListRowModel) : CombinedChatListRow() {
        override val lastActivityAtMillis = row.lastActivityAtMillis
        /**
         * The direct_ and group_ prefixes keep keys distinct even when a conversation id equals a
         * group id.
         */
        override val key = "direct_${row.conversation.id}"
    }

    data class Group(val row: GroupChatListRowModel) : CombinedChatListRow() {
        override val lastActivityAtMillis = row.lastActivityAtMillis
        override val key = "group_${row.group.groupId}"
    }
}
