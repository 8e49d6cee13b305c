/*
 * Forwards the group's id, label and image path to updateGroupAvatar and returns its enqueued
 * action unchanged, including null.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.EnqueuedGroupAction
import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.db.GroupConversationEntity

internal suspend fun updateGroupAvatarAction(
  groupMessagingUseCase: GroupMessagingUseCase,
  group: GroupConversationEntity,
  label: String?,
  imagePath: String?,
): EnqueuedGroupAction? = groupMessagingUseCase.updateGroupAvatar(group.groupId, label, imagePath)
