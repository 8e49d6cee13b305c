/*
 * Draws one row of the chat list for a given index and wraps it in a swipe container whose
 * gestures archive, restore or remove that chat. The row's type decides which row content and
 * which three action objects are built; each action is remembered against the state, store,
 * repositories and row it uses, so it is rebuilt only when one of those changes. The archive
 * toggle in showArchivedChatsState is read on every composition and decides what a rightward swipe
 * does and which label the swipe background shows. A divider follows the row unless it is the
 * final visible row with nothing archived below it.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.alnemex.android.chat.ChatListPreferences
import com.alnemex.android.chat.ChatListPreferencesStore
import com.alnemex.android.chat.ChatListSortMode
import com.alnemex.android.db.ProfileAvatarPresentationRenderModel
import com.alnemex.android.features.AlneMexFeature
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexMint
import java.util.Locale
import com.alnemex.android.db.ContactRequestRepository

/**
 * A function object used as lazy-list item content. It keeps no state of its own: all mutable data
 * lives in the passed MutableState objects and repositories, and each call renders the single
 * entry items[index].
 */
internal class ChatListItemContent(
    private val items: List<CombinedChatListRow>,
    private val chatListPreferencesState: androidx.compose.runtime.MutableState<ChatListPreferences>,
    private val chatListPreferencesStore: com.alnemex.android.chat.ChatListPreferencesStore,
    private val archivedRows: List<CombinedChatListRow>,
    private val showArchivedChatsState: androidx.compose.runtime.MutableState<Boolean>,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val contactRequestRepository: ContactRequestRepository,
    private val conversationRepository: com.alnemex.android.db.ConversationRepository,
    private val groupRepository: com.alnemex.android.db.GroupRepository,
    private val visibleRows: List<CombinedChatListRow>,
    private val sqlRemoteAvatarsByAddress: Map<String, com.alnemex.android.db.ProfileAvatarPresentationRenderModel>,
    private val combinedKeys: List<String>,
    private val callbacks: ChatsTabCallbacks,
    private val sqlGroupAvatarsById: Map<String, com.alnemex.android.db.GroupAvatarPresentationRenderModel>,
    private val groupsEnabled: Boolean,
    private val lockedFeatureNoticeState: androidx.compose.runtime.MutableState<String?>,
) : @Composable ((LazyItemScope, Int) -> Unit) {
    /**
     * Runs once per composed item. The index must be valid for items, because the lookup below
     * throws for any other value.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        when (row) {
                is CombinedChatListRow.Direct -> {
                    // Reading the state here, during composition, subscribes this item to it, so
                    // toggling the archive view recomposes the row and changes the swipe
                    // behaviour.
                    val isManageMode = isShowArchivedChats(showArchivedChatsState)
                val actionAnchor = row
                // Keyed on the row as well as the preferences, so each row keeps its own action
                // instance across recompositions. A fresh one is built only when one of these keys
                // no longer equals its previous value.
                val onLeadingAction = remember(chatListPreferencesState, chatListPreferencesStore, actionAnchor) {
                    ChatsTabArchiveDirect(chatListPreferencesStore, actionAnchor, chatListPreferencesState)
                }
                // The restore action also receives archivedRows and the archive-toggle state, so
                // it must be rebuilt when either of these changes.
                val onMiddleAction = remember(chatListPreferencesState, chatListPreferencesStore, actionAnchor, archivedRows, showArchivedChatsState) {
                    ChatsTabUnarchiveDirect(chatListPreferencesStore, actionAnchor, archivedRows, chatListPreferencesState, showArchivedChatsState)
                }
                // Removing needs the coroutine scope and both repositories, which is why they join
                // the remember keys here.
                val onTrailingAction = remember(chatListPreferencesState, chatListPreferencesStore, actionAnchor, coroutineScope, contactRequestRepository, conversationRepository) {
                    RemoveDirectChatAction(chatListPreferencesStore, actionAnchor, coroutineScope, chatListPreferencesState, contactRequestRepository, conversationRepository)
                }
                    // The direct row's content is passed as a lambda so the swipe box can place it
                    // above its own background.
                    ChatSwipeActionContainer(
                        isManageMode = isManageMode,
                        onLeadingAction = onLeadingAction,
                        onMiddleAction = onMiddleAction,
                        onTrailingAction = onTrailingAction,
                        content = {
DirectChatRowContent(
                        sqlRemoteAvatarsByAddress = sqlRemoteAvatarsByAddress,
                        row = row,
                        index = index,
                        visibleRows = visibleRows,
                        chatListPreferences = chatListPreferencesState,
                        chatListPreferencesStore = chatListPreferencesStore,
                        combinedKeys = combinedKeys,
                        callbacks = callbacks,
                    )()
                        },
                    )
                    }
                is CombinedChatListRow.Group -> {
                    // This mirrors the direct branch but builds group-specific actions. The
                    // trailing action here depends on groupRepository instead of the contact and
                    // conversation repositories.
                    val isManageMode = isShowArchivedChats(showArchivedChatsState)
                val actionAnchor = row
                val onLeadingAction = remember(chatListPreferencesState, chatListPreferencesStore, actionAnchor) {
                    ArchiveGroupAction(chatListPreferencesStore, actionAnchor, chatListPreferencesState)
                }
                val onMiddleAction = remember(chatListPreferencesState, chatListPreferencesStore, actionAnchor, archivedRows, showArchivedChatsState) {
                    UnarchiveGroupAction(chatListPreferencesStore, actionAnchor, archivedRows, chatListPreferencesState, showArchivedChatsState)
                }
                val onTrailingAction = remember(chatListPreferencesState, chatListPreferencesStore, actionAnchor, coroutineScope, groupRepository) {
                    ChatListRemoveGroupAction(chatListPreferencesStore, actionAnchor, coroutineScope, chatListPreferencesState, groupRepository)
                }
                    // Unlike direct rows, group content also receives groupsEnabled and the
                    // locked-feature notice state.
                    ChatSwipeActionContainer(
                        isManageMode = isManageMode,
                        onLeadingAction = onLeadingAction,
                        onMiddleAction = onMiddleAction,
                        onTrailingAction = onTrailingAction,
                        content = {
ChatGroupRowContent(
                        sqlGroupAvatarsById = sqlGroupAvatarsById,
                        row = row,
                        index = index,
                        visibleRows = visibleRows,
                        chatListPreferencesState = chatListPreferencesState,
                        chatListPreferencesStore = chatListPreferencesStore,
                        combinedKeys = combinedKeys,
                        groupsEnabled = groupsEnabled,
                        chatsTabCallbacks = callbacks,
                        lockedFeatureNoticeState = lockedFeatureNoticeState,
                    )()
                        },
                    )
                    }
                    }
                // A divider goes under every visible row except the last one. The last row still
                // gets one when the archive is hidden and archivedRows is not empty. Example: with
                // 3 visible rows, lastIndex is 2, so indexes 0 and 1 always get a divider, and
                // index 2 gets one only in that case. With no visible rows, lastIndex is -1 and
                // the first test never passes.
                if (
            index < visibleRows.lastIndex ||
                (
                    !isShowArchivedChats(showArchivedChatsState) &&
                        archivedRows.isNotEmpty()
                    )
        ) {
            // The 68dp start inset keeps the line clear of the row's leading area.
            androidx.compose.material3.HorizontalDivider(
                modifier = Modifier.padding(start = 68.dp),
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.18f),
            )
        }
    }
}

/**
 * Reading .value inside a composable records the read, so any caller recomposes when the flag
 * flips.
 */
private fun isShowArchivedChats(showArchivedChats: MutableState<Boolean>): Boolean = showArchivedChats.value

/**
 * A swipe to the right archives the row (unarchives it while the archive is shown); a swipe to the
 * left removes it. The row springs back, since the list itself drops or moves it.
 */
@Composable
private fun ChatSwipeActionContainer(
    isManageMode: Boolean,
    onLeadingAction: () -> Unit,
    onMiddleAction: () -> Unit,
    onTrailingAction: () -> Unit,
    content: @Composable () -> Unit,
) {
    // rememberSwipeToDismissBoxState keeps the confirmValueChange lambda from its first
    // composition. Wrapping the callbacks in updated state lets that lambda still call the current
    // actions.
    val latestActions = rememberUpdatedState(Triple(onLeadingAction, onMiddleAction, onTrailingAction))
    // This is held for the same reason, so a swipe made after the archive view toggles runs the
    // matching action.
    val latestManageMode = rememberUpdatedState(isManageMode)
    // confirmValueChange always returns false, so the box never settles in a dismissed position.
    // The chosen action runs each time a swipe passes the threshold.
    val dismissState = rememberSwipeToDismissBoxState(
        confirmValueChange = { value ->
            val (leading, middle, trailing) = latestActions.value
            when (value) {
                // A rightward swipe restores the row while the archive is shown and archives it
                // otherwise.
                SwipeToDismissBoxValue.StartToEnd -> if (latestManageMode.value) middle() else leading()
                // A leftward swipe removes the row in both modes.
                SwipeToDismissBoxValue.EndToStart -> trailing()
                SwipeToDismissBoxValue.Settled -> Unit
            }
            false
        },
    )
    // The background reads dismissDirection while the user drags, so its colour, alignment and
    // label follow the current swipe direction.
    SwipeToDismissBox(
        state = dismissState,
        backgroundContent = {
            val removing = dismissState.dismissDirection == SwipeToDismissBoxValue.EndToStart
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(if (removing) AlneMexAuthErrorRed.copy(alpha = 0.72f) else AlneMexMint.copy(alpha = 0.32f))
                    .padding(horizontal = 20.dp),
                contentAlignment = if (removing) Alignment.CenterEnd else Alignment.CenterStart,
            ) {
                // The label is chosen by the same rules as confirmValueChange: the remove text for
                // a leftward drag, otherwise the restore text in manage mode and the archive text
                // outside it.
                Text(
                    alnemexText(
                        when {
                            removing -> "Entfernen"
                            isManageMode -> "Wiederherstellen"
                            else -> "Archivieren"
                        }
                    ),
                    color = Color.White,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        },
        content = { content() },
    )
}
