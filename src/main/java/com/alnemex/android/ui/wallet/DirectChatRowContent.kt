/*
 * Renders one direct-chat row of the combined chat list by giving ConversationRow its avatar, pin
 * and sort flags, move bounds and four callbacks. The avatar comes from a map looked up by peer
 * address. Each callback is an action object that holds the shared preferences state and store, so
 * clicks go through updateChatListPreferences or ChatsTabCallbacks. Remembering each action keyed
 * on its inputs keeps one instance across recompositions until an input changes.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.alnemex.android.chat.ChatListPreferences
import com.alnemex.android.chat.ChatListPreferencesStore
import com.alnemex.android.chat.ChatListSortMode
import com.alnemex.android.db.ProfileAvatarPresentationRenderModel
import java.util.Locale

internal class DirectChatRowContent(
    private val sqlRemoteAvatarsByAddress: Map<String, ProfileAvatarPresentationRenderModel>,
    private val row: CombinedChatListRow,
    private val index: Int,
    private val visibleRows: List<CombinedChatListRow>,
    private val chatListPreferences: MutableState<ChatListPreferences>,
    private val chatListPreferencesStore: ChatListPreferencesStore,
    private val combinedKeys: List<String>,
    private val callbacks: ChatsTabCallbacks,
) {
    @Composable
    operator fun invoke() {
        // The row must be a Direct row, and this cast also smart-casts row for the later row.row
        // reads.
        val peerAddress = (row as CombinedChatListRow.Direct).row.conversation.peerAddress
        // Avatars are keyed by the normalized (trimmed, lower-case) peer address
        val sqlProfile = sqlRemoteAvatarsByAddress[peerAddress.trim().lowercase(Locale.US)]
        val directRow = row.row
        val avatarBitmap = sqlProfile?.avatarBitmap
        // When no profile matches, the bitmap and emoji are null, and the emoji falls back from
        // avatarEmoji to emoji. The move bounds come from the position in visibleRows: with 3
        // rows, index 0 can only move down and index 2 only up, and a single row can move neither
        // way.
        ConversationRow(
            row = directRow,
            avatarBitmap = avatarBitmap,
            avatarEmoji = sqlProfile?.row?.avatarEmoji ?: sqlProfile?.row?.emoji,
            isPinnedDirect = readChatListPreferences(chatListPreferences).isPinnedDirect(row.row.conversation.peerAddress),
            isManualSort = readChatListPreferences(chatListPreferences).sortMode == ChatListSortMode.Manual,
            canMoveUp = index > 0,
            canMoveDown = index < visibleRows.lastIndex,
            onTogglePin = remember(chatListPreferences, chatListPreferencesStore, row) {
                TogglePinnedDirectAction(
                    chatListPreferencesStore = chatListPreferencesStore,
                    row = row,
                    chatListPreferences = chatListPreferences,
                )
            },
            onMoveUp = remember(chatListPreferences, chatListPreferencesStore, row, combinedKeys) {
                // This is also keyed on combinedKeys because the action holds that list as the
                // visible order. Without the key, a stale order would be reused after the list
                // changes.
                MoveManualChatUpAction(
                    chatListPreferencesStore = chatListPreferencesStore,
                    row = row,
                    combinedKeys = combinedKeys,
                    chatListPreferences = chatListPreferences,
                )
            },
            onMoveDown = remember(chatListPreferences, chatListPreferencesStore, row, combinedKeys) {
                MoveManualChatDownAction(
                    chatListPreferencesStore = chatListPreferencesStore,
                    row = row,
                    combinedKeys = combinedKeys,
                    chatListPreferences = chatListPreferences,
                )
            },
            onSelect = remember(callbacks, row) {
                SelectDirectConversationAction(
                    callbacks = callbacks,
                    row = row,
                )
            },
        )
    }
}
