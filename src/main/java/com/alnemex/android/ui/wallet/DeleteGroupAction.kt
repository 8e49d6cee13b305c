/*
 * Deletes the row's group through GroupRepository as a suspend call, so callers must run it from a
 * coroutine.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.GroupRepository

internal class DeleteGroupAction(
    private val groupRepository: GroupRepository,
    private val row: CombinedChatListRow,
) {
    suspend operator fun invoke() {
        groupRepository.deleteGroup((row as CombinedChatListRow.Group).row.group.groupId)
    }
}
