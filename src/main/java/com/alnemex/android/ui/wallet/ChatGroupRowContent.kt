package com.alnemex.android.ui.wallet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatListPreferences
import com.alnemex.android.chat.ChatListPreferencesStore
import com.alnemex.android.chat.ChatListSortMode
import com.alnemex.android.db.GroupAvatarPresentationRenderModel
import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.features.AlneMexFeature
import java.util.Locale

/**
 * Renders one group row of the combined chat list. The row at construction must be a
 * CombinedChatListRow.Group, or the casts below throw ClassCastException.
 */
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
        val composer = currentComposer
        val group = (row as CombinedChatListRow.Group).row
        // Avatar lookup keys are trimmed and lowercased with Locale.US, so an id differing only in
        // case or surrounding spaces still finds its avatar. Pin and label lookups use the raw id.
        val avatarModel = sqlGroupAvatarsById[group.group.groupId.trim().lowercase(Locale.US)]
        val avatarBitmap: SqlCompactBitmap? = avatarModel?.avatarBitmap
        val preferences = readChatListPreferences(state = chatListPreferencesState)
        val isPinnedGroup = preferences.isPinnedGroup(group.group.groupId)
        // The label falls back in order: stored avatar emoji, the group's own emoji, then the
        // preferences label.
        val avatarLabel = avatarModel?.row?.avatarEmoji ?: group.group.avatarEmoji ?: readChatListPreferences(state = chatListPreferencesState).groupAvatarLabel(group.group.groupId)
        val pendingJoinRequestCount = group.pendingJoinRequestCount
        val sortMode = readChatListPreferences(state = chatListPreferencesState).sortMode
        val isManual = sortMode == ChatListSortMode.Manual
        // Move flags follow position in visibleRows. With 3 rows, index 0 cannot move up and index
        // 2 cannot move down.
        val canMoveUp = index > 0
        val canMoveDown = index < visibleRows.lastIndex
        // Each callback is remembered in its own replace group, so the four group keys must stay
        // distinct. A callback is rebuilt only when one of the values it captures changes.
        composer.startReplaceGroup(669854838)
        val pinInvalid = composer.changed(value = chatListPreferencesState) or composer.changedInstance(value = chatListPreferencesStore) or composer.changed(value = row)
        var onTogglePin = composer.rememberedValue()
        if (pinInvalid || onTogglePin === Composer.Companion.Empty) {
            onTogglePin = {
                updateChatListPreferences(
                    chatListPreferencesState,
                    chatListPreferencesStore.togglePinnedGroup(
                        (row as CombinedChatListRow.Group).row.group.groupId
                    )
                )
            }
            composer.updateRememberedValue(onTogglePin)
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(669863194)
        val moveUpInvalid = composer.changed(value = chatListPreferencesState) or composer.changedInstance(value = chatListPreferencesStore) or composer.changed(value = row) or composer.changedInstance(value = combinedKeys)
        var onMoveUp = composer.rememberedValue()
        if (moveUpInvalid || onMoveUp === Composer.Companion.Empty) {
            onMoveUp = {
                updateChatListPreferences(
                    chatListPreferencesState,
                    chatListPreferencesStore.moveManualChatKey(
                        (row as CombinedChatListRow.Group).key,
                        -1,
                        combinedKeys
                    )
                )
            }
            composer.updateRememberedValue(onMoveUp)
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(669871737)
        val moveDownInvalid = composer.changed(value = chatListPreferencesState) or composer.changedInstance(value = chatListPreferencesStore) or composer.changed(value = row) or composer.changedInstance(value = combinedKeys)
        var onMoveDown = composer.rememberedValue()
        if (moveDownInvalid || onMoveDown === Composer.Companion.Empty) {
            onMoveDown = {
                updateChatListPreferences(
                    chatListPreferencesState,
                    chatListPreferencesStore.moveManualChatKey(
                        (row as CombinedChatListRow.Group).key,
                        1,
                        combinedKeys
                    )
                )
            }
            composer.updateRememberedValue(onMoveDown)
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(669880293)
        val openInvalid = composer.changed(value = groupsEnabled) or composer.changed(value = chatsTabCallbacks) or composer.changed(value = row) or composer.changed(value = lockedFeatureNoticeState)
        var onOpen = composer.rememberedValue()
        if (openInvalid || onOpen === Composer.Companion.Empty) {
            onOpen = {
                if (groupsEnabled) {
                    chatsTabCallbacks.onSelectGroup(
                        (row as CombinedChatListRow.Group).row.group.groupId
                    )
                } else {
                    showLockedFeature(lockedFeatureNoticeState, AlneMexFeature.Groups)
                }
            }
            composer.updateRememberedValue(onOpen)
        }
        composer.endReplaceGroup()
        GroupConversationRow(
            group,
            isPinnedGroup,
            avatarBitmap,
            avatarLabel,
            pendingJoinRequestCount,
            isManual,
            canMoveUp,
            canMoveDown,
            onTogglePin as () -> Unit,
            onMoveUp as () -> Unit,
            onMoveDown as () -> Unit,
            onOpen as () -> Unit,
        )
    }
}

/** A locked feature leaves its key for the tab's notice. */
private fun showLockedFeature(lockedFeatureNoticeState: MutableState<String?>, feature: AlneMexFeature) {
    lockedFeatureNoticeState.value = feature.key
}
