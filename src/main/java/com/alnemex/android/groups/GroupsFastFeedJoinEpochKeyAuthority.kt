/*
 * Contract for storing group epoch keys and reading them back, by group and epoch or as a group's
 * current key.
 */
package com.alnemex.android.groups

import com.alnemex.android.protocol.AlneMexGroupsV2EpochKey

interface GroupsFastFeedJoinEpochKeyAuthority {
    suspend fun upsert(key: AlneMexGroupsV2EpochKey)
    suspend fun key(groupId: String, epochId: String): AlneMexGroupsV2EpochKey?
    suspend fun currentKey(groupId: String): AlneMexGroupsV2EpochKey?
}
