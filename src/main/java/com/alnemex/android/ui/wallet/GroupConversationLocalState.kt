/*
 * Looks up the fast-feed local state for one group conversation, building a fresh room state store
 * and repository around the sync-state repository and database on every call.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.groups.GroupsFastFeedLocalGroupState
import com.alnemex.android.groups.GroupsFastFeedLocalRepository
import com.alnemex.android.groups.GroupsFastFeedRoomStateStore

private suspend fun groupConversationLocalState(
    syncStateRepository: SyncStateRepository,
    database: AlneMexDatabase,
    group: GroupConversationEntity
): GroupsFastFeedLocalGroupState? {
    // A null result from the repository is passed straight through to the caller.
    return GroupsFastFeedLocalRepository(GroupsFastFeedRoomStateStore(syncStateRepository, database)).localGroupState(group.groupId)
}
