/*
 * Fetches up to ten messages that the repository places before the target in the same group, to
 * show alongside the target.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.GroupRepository

private suspend fun loadGroupContextMessages(
    repository: GroupRepository,
    group: GroupConversationEntity,
    target: GroupMessageEntity
): List<GroupMessageEntity> = repository.messagesBefore(group.groupId, target, 10)
