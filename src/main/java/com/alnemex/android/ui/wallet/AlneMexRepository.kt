package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.chat.ChatListPreferences
import com.alnemex.android.chat.ChatListPreferencesStore
import com.alnemex.android.db.AlneMexDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Outcome of storing a group read cursor. */
internal data class GroupReadCursorStoreResult(
    val preferences: ChatListPreferences,
    val markedRead: Boolean,
    val remoteCursorAccepted: Boolean,
)

internal object AlneMexRepository {
    /**
     * Advances the group's read cursor in the chat list preferences and in the database overview.
     * markedRead is true only when the preferences cursor moved forward; remoteCursorAccepted only
     * when the database took the cursor.
     */
    suspend fun storeGroupReadCursor(
        context: Context,
        groupId: String,
        lastReadMessageId: Long,
        lastReadMessageMillis: Long,
        preferencesStore: ChatListPreferencesStore,
        localDatabase: AlneMexDatabase,
    ): GroupReadCursorStoreResult = withContext(Dispatchers.IO) {
        val previous = preferencesStore.load().groupReadCursor(groupId)
        val preferences = preferencesStore.markGroupRead(groupId, lastReadMessageMillis, lastReadMessageId)
        val remoteCursorAccepted = runCatching {
            localDatabase.chatOverviewDao().advanceGroupReadCursor(
                groupId = groupId,
                messageCreatedAtMillis = lastReadMessageMillis,
                localMessageId = lastReadMessageId,
                updatedAtMillis = System.currentTimeMillis(),
            )
        }.isSuccess
        GroupReadCursorStoreResult(
            preferences = preferences,
            markedRead = preferences.groupReadCursor(groupId) != previous,
            remoteCursorAccepted = remoteCursorAccepted,
        )
    }
}
