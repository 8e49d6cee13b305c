/*
 * Saves a group's avatar by enqueuing the update on the IO dispatcher and handing the resulting
 * action to broadcastGroupAction. The group's entry in groupChatStatusByGroupId then gets null on
 * success or a localized save error on failure.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatOutboxBroadcastUseCase
import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.i18n.alnemexText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveGroupAvatar(
  group: GroupConversationEntity,
  groupMessagingUseCase: GroupMessagingUseCase,
  label: String?,
  imagePath: String?,
  contentOutboxBroadcastUseCase: ChatOutboxBroadcastUseCase?,
  groupActionStatus: MutableState<String?>,
  groupChatStatusByGroupId: MutableState<Map<String, String>>,
) {
  // Any failure along the way, including the broadcast, shows the save error.
  runCatching {
    // enqueued may be null, and it is passed to broadcastGroupAction unchanged.
    val enqueued = withContext(Dispatchers.IO) {
      updateGroupAvatarAction(
        groupMessagingUseCase = groupMessagingUseCase,
        group = group,
        label = label,
        imagePath = imagePath,
      )
    }
    broadcastGroupAction(
      contentOutboxBroadcastUseCase = contentOutboxBroadcastUseCase,
      action = enqueued,
      groupActionStatus = groupActionStatus,
      groupChatStatusByGroupId = groupChatStatusByGroupId,
    )
    // Reached only when neither step threw, so null is set for this group only after a successful
    // save.
    setGroupChatStatus(groupChatStatusByGroupId, group.groupId, null)
  }.onFailure {
    // Cancellation is rethrown so runCatching does not swallow it, and a cancelled save shows no
    // error.
    if (it is CancellationException) throw it
    setGroupChatStatus(groupChatStatusByGroupId, group.groupId, alnemexText("Bild konnte nicht gespeichert werden."))
  }
}
