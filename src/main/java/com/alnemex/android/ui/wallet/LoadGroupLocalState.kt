/*
 * Builds a fast-feed local repository backed by a Room state store over the given sync repository
 * and database, then looks up the local state for one group id.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.groups.GroupsFastFeedLocalGroupState
import com.alnemex.android.groups.GroupsFastFeedLocalRepository
import com.alnemex.android.groups.GroupsFastFeedRoomStateStore

/**
 * A new repository and store are built on every call, so nothing is cached here between calls.
 */
internal suspend fun loadGroupLocalState(
    syncStateRepository: SyncStateRepository,
    database: AlneMexDatabase,
    group: GroupConversationEntity,
): GroupsFastFeedLocalGroupState? =
    GroupsFastFeedLocalRepository(
        stateStore = GroupsFastFeedRoomStateStore(
            syncStateRepository = syncStateRepository,
            database = database,
        ),
    ).localGroupState(group.groupId)
