package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.EnqueuedGroupAction
import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.protocol.AlneMexGroupsV2JoinAdmissionMode

/**
 * Passes the whole entity rather than its id; without an invite mode nothing is published.
 */
internal suspend fun publishGroupInviteModeAction(
  groupMessagingUseCase: GroupMessagingUseCase,
  group: GroupConversationEntity,
  inviteMode: AlneMexGroupsV2JoinAdmissionMode?,
): EnqueuedGroupAction? = inviteMode?.let { groupMessagingUseCase.publishGroupInviteMode(group, it) }
