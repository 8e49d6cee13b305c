/*
 * Marks a group as read up to the newest visible message, then updates UI state and notifications
 * to match the stored result. The stored write runs on the IO dispatcher. Once withContext
 * returns, the remaining steps run on the caller's context. Notifications are dismissed only when
 * the stored cursor actually changed, and receipts are sent only when a sender address is given.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatListPreferences
import com.alnemex.android.chat.ChatListPreferencesStore
import com.alnemex.android.chat.GroupReadCursor
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.groups.GroupLocalNotificationPresenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun chatsTabReadReceiptSync(
    receiptGroupId: String,
    appContext: Context,
    chatsTabState: ChatsTabState,
    visibleMessages: List<GroupMessageEntity>,
    receiptSenderAddress: String?,
    callbacks: ChatsTabCallbacks,
    remoteReadCandidates: List<GroupMessageEntity>,
    chatListPreferencesStore: ChatListPreferencesStore,
    localDatabase: AlneMexDatabase,
    newestVisibleMessage: GroupMessageEntity,
    chatListPreferences: MutableState<ChatListPreferences>,
) {
    // Yields the read cursor from before the update together with the updated preferences.
    val (previousGroupReadCursor, updatedPreferences) = withContext(NonCancellable + Dispatchers.IO) {
        // The write runs NonCancellable so it finishes even if the caller is cancelled. The
        // cursor is loaded before markGroupRead so the check below can tell whether this call
        // moved it.
        val previousGroupReadCursor: GroupReadCursor =
            chatListPreferencesStore.load().groupReadCursor(receiptGroupId)
        previousGroupReadCursor to chatListPreferencesStore.markGroupRead(
            groupId = receiptGroupId,
            readAtMillis = newestVisibleMessage.createdAtMillis,
            messageId = newestVisibleMessage.id,
        )
    }
    // Assigning to the MutableState hands the persisted preferences to Compose readers, so the UI
    // shows exactly what markGroupRead returned.
    chatListPreferences.value = updatedPreferences
    val observedGroupReadCursor =
        updatedPreferences.groupReadCursor(receiptGroupId)
    // Equal cursors mean this call did not move the stored position, so there is nothing new to
    // dismiss.
    if (observedGroupReadCursor != previousGroupReadCursor) {
        // The two message lists are merged and deduplicated by id, keeping the first occurrence. A
        // message present in both lists is therefore passed once, together with the old and new
        // cursors.
        GroupLocalNotificationPresenter.dismissReadMessages(
            context = appContext,
            messages = (chatsTabState.selectedGroupMessages + visibleMessages).distinctBy(GroupMessageEntity::id),
            previousCursor = previousGroupReadCursor,
            nextCursor = observedGroupReadCursor,
        )
    }
    // With a null sender address the local read state is still updated, but no receipts are sent.
    if (receiptSenderAddress != null) {
        callbacks.onSendGroupReadReceipts(receiptGroupId, receiptSenderAddress, remoteReadCandidates)
    }
}
