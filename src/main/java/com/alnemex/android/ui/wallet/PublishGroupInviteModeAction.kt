package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.EnqueuedGroupAction
import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.protocol.AlneMexGroupsV2JoinAdmissionMode

/**
 * Passes the whole entity rather than its id, and forwards a null inviteMode unchanged.
 */
internal suspend fun publishGroupInviteModeAction(
  groupMessagingUseCase: GroupMessagingUseCase,
  group: GroupConversationEntity,
  inviteMode: AlneMexGroupsV2JoinAdmissionMode?,
): EnqueuedGroupAction? = groupMessagingUseCase.publishGroupInviteMode(group, inviteMode)
