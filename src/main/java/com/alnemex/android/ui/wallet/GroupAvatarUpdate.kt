/*
 * Wraps one avatar change for an existing group as a suspending call that returns the enqueued
 * action from the group messaging use case.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.EnqueuedGroupAction
import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.db.GroupConversationEntity

internal class GroupAvatarUpdate(
    private val groupMessagingUseCase: GroupMessagingUseCase,
    private val group: GroupConversationEntity,
    private val avatarLabel: String?,
    private val avatarImagePath: String?,
) {
    /**
     * The label goes in as the avatarEmoji argument, and either value may be null.
     */
    suspend operator fun invoke(): EnqueuedGroupAction = groupMessagingUseCase.updateGroupAvatar(
        groupId = group.groupId,
        avatarEmoji = avatarLabel,
        avatarImagePath = avatarImagePath,
    )
}
