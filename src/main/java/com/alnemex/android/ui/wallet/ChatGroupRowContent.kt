/*
 * Builds one group row of the combined chat list from the row, its position and the shared list
 * preferences, then hands everything to GroupConversationRow. Preferences are read from the shared
 * state. Each pin or move callback asks ChatListPreferencesStore for new preferences and writes
 * them back into that same state through updateChatListPreferences. Opening a row either selects
 * the group through the tab callbacks or, while groups are off, leaves the Groups feature key in
 * the notice state.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatListPreferences
import com.alnemex.android.chat.ChatListPreferencesStore
import com.alnemex.android.chat.ChatListSortMode
import com.alnemex.android.db.GroupAvatarPresentationRenderModel
import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.features.AlneMexFeature
import java.util.Locale

class ChatGroupRowContent(
    private val sqlGroupAvatarsById: Map<String, GroupAvatarPresentationRenderModel>,
    private val row: CombinedChatListRow,
    private val index: Int,
    private val visibleRows: List<CombinedChatListRow>,
    private val chatListPreferencesState: MutableState<ChatListPreferences>,
    private val chatListPreferencesStore: ChatListPreferencesStore,
    private val combinedKeys: List<String>,
    private val groupsEnabled: Boolean,
    private val chatsTabCallbacks: ChatsTabCallbacks,
    private val lockedFeatureNoticeState: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        // The row must be a Group; any other variant makes this cast throw.
        val group = (row as CombinedChatListRow.Group).row
        // Avatars are keyed by a trimmed, lower-cased id, so " AbC " looks up "abc"; Locale.US
        // keeps the case mapping independent of the device language.
        val avatarModel = sqlGroupAvatarsById[group.group.groupId.trim().lowercase(Locale.US)]
        val avatarBitmap: SqlCompactBitmap? = avatarModel?.avatarBitmap
        val preferences = readChatListPreferences(state = chatListPreferencesState)
        val isPinnedGroup = preferences.isPinnedGroup(group.group.groupId)
        // The label falls back in order: the stored avatar emoji, then the group's own emoji, then
        // the label kept in the preferences.
        val avatarLabel = avatarModel?.row?.avatarEmoji ?: group.group.avatarEmoji ?: readChatListPreferences(state = chatListPreferencesState).groupAvatarLabel(group.group.groupId)
        val pendingJoinRequestCount = group.pendingJoinRequestCount
        val sortMode = readChatListPreferences(state = chatListPreferencesState).sortMode
        val isManual = sortMode == ChatListSortMode.Manual
        // Move limits follow the position in visibleRows: with three rows, index 0 can only move
        // down and index 2, the lastIndex, can only move up.
        val canMoveUp = index > 0
        val canMoveDown = index < visibleRows.lastIndex
        // A callback is rebuilt only when one of the values it captures changes.
        val groupId = (row as CombinedChatListRow.Group).row.group.groupId
        val onTogglePin = remember(chatListPreferencesState, chatListPreferencesStore, row) {
            { updateChatListPreferences(chatListPreferencesState, chatListPreferencesStore.togglePinnedGroup(groupId)) }
        }
        // Moves shift the row's key by -1 or +1 within combinedKeys, so the callback is rebuilt
        // whenever those keys change.
        val onMoveUp = remember(chatListPreferencesState, chatListPreferencesStore, row, combinedKeys) {
            { updateChatListPreferences(chatListPreferencesState, chatListPreferencesStore.moveManualChatKey(row.key, -1, combinedKeys)) }
        }
        val onMoveDown = remember(chatListPreferencesState, chatListPreferencesStore, row, combinedKeys) {
            { updateChatListPreferences(chatListPreferencesState, chatListPreferencesStore.moveManualChatKey(row.key, 1, combinedKeys)) }
        }
        // groupsEnabled is captured when the callback is remembered and is also a key, so toggling
        // it rebuilds the callback with the new value.
        val onOpen = remember(groupsEnabled, chatsTabCallbacks, row, lockedFeatureNoticeState) {
            {
                if (groupsEnabled) {
                    chatsTabCallbacks.onSelectGroup(groupId)
                } else {
                    showLockedFeature(lockedFeatureNoticeState, AlneMexFeature.Groups)
                }
            }
        }
        GroupConversationRow(
            group,
            isPinnedGroup,
            avatarBitmap,
            avatarLabel,
            pendingJoinRequestCount,
            isManual,
            canMoveUp,
            canMoveDown,
            onTogglePin,
            onMoveUp,
            onMoveDown,
            onOpen,
        )
    }
}

/** A locked feature leaves its key for the tab's notice. */
private fun showLockedFeature(lockedFeatureNoticeState: MutableState<String?>, feature: AlneMexFeature) {
    lockedFeatureNoticeState.value = feature.key
}
