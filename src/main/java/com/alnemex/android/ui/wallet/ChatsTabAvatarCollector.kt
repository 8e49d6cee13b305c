/*
 * Flow collector that takes the chat list's visible avatar owners, visible group chat ids and an
 * interaction flag. It tells the avatar runtime, under the "chat-list" key, whether the list is
 * being interacted with, and then copies the two sets into Compose state.
 */
package com.alnemex.android.ui.wallet

import kotlinx.coroutines.flow.FlowCollector

internal class ChatsTabAvatarCollector(
    private val avatarSnapshotRuntime: com.alnemex.android.profile.AlneMexProfileAvatarSnapshotRuntime,
    private val visibleChatListAvatarOwners: androidx.compose.runtime.MutableState<Set<String>>,
    private val visibleChatListGroupAvatarIds: androidx.compose.runtime.MutableState<Set<String>>,
    private val idleChatListAvatarOwners: androidx.compose.runtime.MutableState<Set<String>>,
) : FlowCollector<Triple<Set<String>, Set<String>, Boolean>> {
    override suspend fun emit(value: Triple<Set<String>, Set<String>, Boolean>) {
        val (avatarOwnerIds, groupChatIds, isInteracting) = value
        avatarSnapshotRuntime.setInteractionActive("chat-list", isInteracting)
        visibleChatListAvatarOwners.value = avatarOwnerIds
        visibleChatListGroupAvatarIds.value = groupChatIds
        // The idle set changes only at rest: while the user scrolls, it keeps the last owners seen
        // before the scroll began.
        if (!isInteracting) idleChatListAvatarOwners.value = avatarOwnerIds
    }
}
