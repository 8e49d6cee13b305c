/*
 * Reads the group's locally stored fast-feed state on the IO dispatcher and publishes an invite
 * link and join mode into Compose state for the caller.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.SyncStateRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadGroupInviteState(
    syncStateRepository: SyncStateRepository,
    database: AlneMexDatabase,
    group: GroupConversationEntity,
    groupInviteLink: MutableState<String?>,
    groupInviteMode: MutableState<String?>,
) {
    val localGroupState =
        withContext(Dispatchers.IO) {
            loadGroupLocalState(syncStateRepository, database, group)
        }
    // Prefers a non-blank trimmed share URL, falling back to the trimmed join code; if both are
    // blank or no state exists, the link becomes null.
    groupInviteLink.value = localGroupState?.shareUrl?.trim()?.takeIf { it.isNotEmpty() }
        ?: localGroupState?.joinCode?.trim()?.takeIf { it.isNotEmpty() }
    // Null when no local state was found.
    groupInviteMode.value = localGroupState?.joinMode?.wireValue
}
