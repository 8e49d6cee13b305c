/*
 * Runs the whole create-group sequence from the UI: the group is created, its avatar is set if one
 * was chosen, the app opens the new group, the draft is cleared, the creation action is broadcast
 * and the status is cleared. The MutableState fields are the Compose state it writes. A throw at
 * any step stops the rest and puts a localized error in the status.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

import com.alnemex.android.chat.ChatOutboxBroadcastUseCase
import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.i18n.localizedUiError

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GroupCreationFlow(
    private val groupMessagingUseCase: GroupMessagingUseCase,
    private val name: String,
    private val selectedContacts: List<String>,
    private val avatarLabel: String?,
    private val avatarImagePath: String?,
    private val onCloseConversation: () -> Unit,
    private val selectedGroupJumpEventId: MutableState<String?>,
    private val selectedGroupId: MutableState<String?>,
    private val groupMessageDraft: MutableState<String>,
    private val contentOutboxBroadcastUseCase: ChatOutboxBroadcastUseCase,
    private val groupActionStatus: MutableState<String?>,
    private val groupChatStatusByGroupId: MutableState<Map<String, String>>,
) {
    suspend operator fun invoke() {
        runCatching {
            // Only the use case calls run on the IO dispatcher, and the state writes after them
            // stay on the caller's context.
            val creationAction = withContext(Dispatchers.IO) {
                GroupCreation(
                    groupMessagingUseCase = groupMessagingUseCase,
                    name = name,
                    selectedContacts = selectedContacts,
                ).invoke()
            }
            // With no group in the action, the avatar and navigation steps are skipped, but the
            // draft is still cleared and the action is still broadcast.
            creationAction.group?.let { group ->
                if (!avatarLabel.isNullOrBlank() || !avatarImagePath.isNullOrBlank()) {
                    withContext(Dispatchers.IO) {
                        GroupAvatarUpdate(
                            groupMessagingUseCase = groupMessagingUseCase,
                            group = group,
                            avatarLabel = avatarLabel,
                            avatarImagePath = avatarImagePath,
                        ).invoke()
                    }
                }
                // Navigation comes before the broadcast, so if the broadcast throws, the user is
                // already in the new group and sees the error status.
                openGroupRoute(
                    onCloseConversation = onCloseConversation,
                    selectedGroupJumpEventId = selectedGroupJumpEventId,
                    selectedGroupId = selectedGroupId,
                    groupId = group.groupId,
                )
            }
            groupMessageDraft.value = ""
            broadcastGroupAction(
                contentOutboxBroadcastUseCase = contentOutboxBroadcastUseCase,
                groupActionStatus = groupActionStatus,
                groupChatStatusByGroupId = groupChatStatusByGroupId,
                action = creationAction,
            )
            // This overwrites anything the broadcast wrote to the status, and it runs only if
            // every earlier step returned normally.
            groupActionStatus.value = null
        }.onFailure { error ->
            groupActionStatus.value = error.localizedUiError("Gruppe konnte nicht erstellt werden.")
        }
    }
}
