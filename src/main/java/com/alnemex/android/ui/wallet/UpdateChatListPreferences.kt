package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatListPreferences

/** Shows the preferences the store just saved. */
internal fun updateChatListPreferences(prefs: MutableState<ChatListPreferences>, next: ChatListPreferences) {
    prefs.value = next
}

internal fun setShowArchivedChats(showArchivedChats: MutableState<Boolean>, next: Boolean) {
    showArchivedChats.value = next
}

/**
 * The count is taken before the unarchive, so it still holds the row just restored: the archive
 * view is left when that row was the last one.
 */
internal fun shouldExitChatArchiveAfterUnarchive(remainingArchivedRowCount: Int): Boolean =
    remainingArchivedRowCount <= 1

internal fun readChatListPreferences(state: MutableState<ChatListPreferences>): ChatListPreferences = state.value
