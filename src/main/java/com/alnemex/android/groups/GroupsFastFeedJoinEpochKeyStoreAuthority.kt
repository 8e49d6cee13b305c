/*
 * Implements the epoch key authority by passing each of its three calls unchanged to an
 * AlneMexGroupsV2EpochKeyStore. Code that depends only on the interface can therefore be backed by
 * that store.
 */
package com.alnemex.android.groups

import com.alnemex.android.protocol.AlneMexGroupsV2EpochKey
import com.alnemex.android.protocol.AlneMexGroupsV2EpochKeyStore

internal class GroupsFastFeedJoinEpochKeyStoreAuthority(
    private val store: AlneMexGroupsV2EpochKeyStore,
) : GroupsFastFeedJoinEpochKeyAuthority {
    override suspend fun upsert(key: AlneMexGroupsV2EpochKey) {
        store.upsert(key)
    }

    override suspend fun key(groupId: String, epochId: String): AlneMexGroupsV2EpochKey? = store.key(groupId, epochId)

    override suspend fun currentKey(groupId: String): AlneMexGroupsV2EpochKey? = store.currentKey(groupId)
}
