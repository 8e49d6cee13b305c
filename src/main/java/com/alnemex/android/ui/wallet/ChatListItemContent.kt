package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.alnemex.android.chat.ChatListPreferences
import com.alnemex.android.db.ContactRequestRepository

/**
 * Renders one chat list row by position, wraps it in swipe actions, and draws a divider beneath it
 * when more content follows.
 */
internal class ChatListItemContent(
    private val items: List<CombinedChatListRow>,
    private val chatListPreferencesState: androidx.compose.runtime.MutableState<ChatListPreferences>,
    private val chatListPreferencesStore: com.alnemex.android.chat.ChatListPreferencesStore,
    private val archivedRows: List<Any>,
    private val showArchivedChatsState: androidx.compose.runtime.MutableState<Boolean>,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val contactRequestRepository: ContactRequestRepository,
    private val conversationRepository: com.alnemex.android.db.ConversationRepository,
    private val groupRepository: com.alnemex.android.db.GroupRepository,
    private val visibleRows: List<Any>,
    private val sqlRemoteAvatarsByAddress: Map<String, com.alnemex.android.rendezvous.RendezvousPeerProfileAvatar>,
    private val combinedKeys: List<String>,
    private val callbacks: ChatsTabCallbacks,
    private val sqlGroupAvatarsById: Map<String, String?>,
    private val groupsEnabled: Boolean,
    private val lockedFeatureNoticeState: androidx.compose.runtime.MutableState<String?>,
) : @Composable ((LazyItemScope, Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so index must come from the same list this item was
        // built for.
        val row = items[index]
        when (row) {
                is CombinedChatListRow.Direct -> {
                    // Archived chats being shown switches the row into manage mode.
                    val isManageMode = isShowArchivedChats(showArchivedChatsState)
                val actionAnchor = row
                // Each action is remembered against the row it acts on, so a slot reused for
                // another row rebuilds its callbacks instead of acting on the old row.
                val onLeadingAction = remember(chatListPreferencesState, chatListPreferencesStore, actionAnchor) {
                    directSwipeAction1(chatListPreferencesStore, actionAnchor, chatListPreferencesState)
                }
                // Keyed on archivedRows and the show-archived state too, since this action reads
                // both.
                val onMiddleAction = remember(chatListPreferencesState, chatListPreferencesStore, actionAnchor, archivedRows, showArchivedChatsState) {
                    directSwipeAction2(chatListPreferencesStore, actionAnchor, archivedRows, chatListPreferencesState, showArchivedChatsState)
                }
                // The trailing action also needs the scope and repositories, so a change to any of
                // them rebuilds it.
                val onTrailingAction = remember(chatListPreferencesState, chatListPreferencesStore, actionAnchor, coroutineScope, contactRequestRepository, conversationRepository) {
                    directSwipeAction3(chatListPreferencesStore, actionAnchor, coroutineScope, chatListPreferencesState, contactRequestRepository, conversationRepository)
                }
                    ChatSwipeActionContainer(
                        isManageMode = isManageMode,
                        onLeadingAction = onLeadingAction,
                        onMiddleAction = onMiddleAction,
                        onTrailingAction = onTrailingAction,
                        content = {
directChatRowContent(
                        sqlRemoteAvatarsByAddress = sqlRemoteAvatarsByAddress,
                        direct = row,
                        index = index,
                        visibleRows = visibleRows,
                        chatListPreferencesState = chatListPreferencesState,
                        chatListPreferencesStore = chatListPreferencesStore,
                        combinedKeys = combinedKeys,
                        callbacks = callbacks,
                    )
                        },
                    )
                    }
                is CombinedChatListRow.Group -> {
                    val isManageMode = isShowArchivedChats(showArchivedChatsState)
                val actionAnchor = row
                val onLeadingAction = remember(chatListPreferencesState, chatListPreferencesStore, actionAnchor) {
                    groupSwipeAction1(chatListPreferencesStore, actionAnchor, chatListPreferencesState)
                }
                val onMiddleAction = remember(chatListPreferencesState, chatListPreferencesStore, actionAnchor, archivedRows, showArchivedChatsState) {
                    groupSwipeAction2(chatListPreferencesStore, actionAnchor, archivedRows, chatListPreferencesState, showArchivedChatsState)
                }
                // Groups use groupRepository here rather than the contact request and conversation
                // repositories.
                val onTrailingAction = remember(chatListPreferencesState, chatListPreferencesStore, actionAnchor, coroutineScope, groupRepository) {
                    groupSwipeAction3(chatListPreferencesStore, actionAnchor, coroutineScope, chatListPreferencesState, groupRepository)
                }
                    ChatSwipeActionContainer(
                        isManageMode = isManageMode,
                        onLeadingAction = onLeadingAction,
                        onMiddleAction = onMiddleAction,
                        onTrailingAction = onTrailingAction,
                        content = {
groupChatRowContent(
                        sqlGroupAvatarsById = sqlGroupAvatarsById,
                        group = row,
                        index = index,
                        visibleRows = visibleRows,
                        chatListPreferencesState = chatListPreferencesState,
                        chatListPreferencesStore = chatListPreferencesStore,
                        combinedKeys = combinedKeys,
                        groupsEnabled = groupsEnabled,
                        callbacks = callbacks,
                        lockedFeatureNoticeState = lockedFeatureNoticeState,
                    )
                        },
                    )
                    }
                    }
                // The divider is drawn under every row except the last visible one. The last row
                // still gets one when archived rows exist but are hidden. The index is checked
                // against visibleRows, not items.
                if (
            index < visibleRows.lastIndex ||
                (
                    !isShowArchivedChats(showArchivedChatsState) &&
                        archivedRows.isNotEmpty()
                    )
        ) {
            androidx.compose.material3.HorizontalDivider(
                modifier = Modifier.padding(start = 68.dp),
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.18f),
            )
        }
    }
}
