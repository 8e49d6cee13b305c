/*
 * Replaces a group's member list. groupAction checks that a messaging use case and a wallet are
 * present, then enqueues updateParticipants with the wallet address as owner. updateGroupMembers
 * runs that step on the IO dispatcher, broadcasts the enqueued action, and stores any failure text
 * under the group's id.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatOutboxBroadcastUseCase
import com.alnemex.android.chat.EnqueuedGroupAction
import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateGroupMembers(
  group: GroupConversationEntity,
  groupMessagingUseCase: GroupMessagingUseCase?,
  currentWallet: WalletSummary?,
  participantAddresses: List<String>,
  contentOutboxBroadcastUseCase: ChatOutboxBroadcastUseCase?,
  groupActionStatus: MutableState<String?>,
  groupChatStatusByGroupId: MutableState<Map<String, String>>,
) {
  // Failures while enqueuing or broadcasting both end up as the group's chat status.
  runCatching {
    // groupAction returns a non-null action, so on success broadcastGroupAction always receives
    // one.
    val enqueued = withContext(Dispatchers.IO) {
      groupAction(
        groupMessagingUseCase = groupMessagingUseCase,
        group = group,
        currentWallet = currentWallet,
        participantAddresses = participantAddresses,
      )
    }
    // Unlike the avatar save, success here does not reset the group's chat status.
    broadcastGroupAction(
      contentOutboxBroadcastUseCase = contentOutboxBroadcastUseCase,
      action = enqueued,
      groupActionStatus = groupActionStatus,
      groupChatStatusByGroupId = groupChatStatusByGroupId,
    )
  }.onFailure { throwable ->
    setGroupChatStatus(groupChatStatusByGroupId, group.groupId, throwable.localizedUiError("Gruppenmitglieder konnten nicht aktualisiert werden."))
  }
}

/**
 * Enqueues the new member list with the current wallet as the owner. A missing use case or wallet
 * throws, so the caller reports it under the group.
 */
internal suspend fun groupAction(
  groupMessagingUseCase: GroupMessagingUseCase?,
  group: GroupConversationEntity,
  currentWallet: WalletSummary?,
  participantAddresses: List<String>,
): EnqueuedGroupAction {
  // checkNotNull throws IllegalStateException with this message, and runCatching in
  // updateGroupMembers turns it into the group's error status.
  val useCase = checkNotNull(groupMessagingUseCase) { "group_messaging_unavailable" }
  val wallet = checkNotNull(currentWallet) { "wallet_missing" }
  // participantAddresses passes through unchanged, and an empty list is not rejected here.
  return useCase.updateParticipants(
    group = group,
    ownerAddress = wallet.address,
    participantAddresses = participantAddresses,
  )
}
