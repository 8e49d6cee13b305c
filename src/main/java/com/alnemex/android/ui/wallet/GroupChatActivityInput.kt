/*
 * Carries a group's id, timestamps and invite flag, taken from a chat list row.
 */
package com.alnemex.android.ui.wallet

internal data class GroupChatActivityInput(
    val groupId: String,
    val lastActivityAtMillis: Long?,
    val groupCreatedAtMillis: Long,
    val pendingInvite: Boolean
) {
    companion object {
        /**
         * Copies the fields unchanged. lastActivityAtMillis stays null when the row has none,
         * while the creation time and invite flag come from the row's group entity.
         */
        fun fromRow(row: GroupChatListRowModel): GroupChatActivityInput {
            return GroupChatActivityInput(
                groupId = row.group.groupId,
                lastActivityAtMillis = row.lastActivityAtMillis,
                groupCreatedAtMillis = row.group.createdAtMillis,
                pendingInvite = row.group.pendingInvite
            )
        }
    }
}
