/*
 * Stores an epoch key delivered in a group event, but only for a group that exists locally and has
 * no backup tombstone as new as the event. A key already stored for the same epoch is never
 * replaced. In that case the result says whether the stored key equals the delivered one, and
 * otherwise true means a new row was written.
 */
package com.alnemex.android.db

import com.alnemex.android.backup.AlneMexBackupManager
import com.alnemex.android.protocol.AlneMexGroupsV2EpochKey

internal suspend fun GroupRepository.storeDeliveredEpochKeyIfActiveParent(
    key: AlneMexGroupsV2EpochKey,
    eventCreatedAtMillis: Long,
    nowMillis: Long = System.currentTimeMillis(),
): Boolean {
    val groupId = key.groupId.trim()
    if (groupId.isEmpty()) return false
    // A tombstone updated at or after the event time wins, so equal timestamps also reject the
    // key.
    if (database.stateSnapshotDao().get(AlneMexBackupManager.groupTombstoneKey(groupId))?.let { tombstone ->
            tombstone.kind == "alnemex/backup-tombstone" && tombstone.updatedAtMillis >= eventCreatedAtMillis
        } == true
    ) return false
    if (database.groupConversationDao().get(groupId) == null) return false
    val entity = GroupV2EpochKeyEntity(
        groupId = groupId,
        epochId = key.epochId,
        membershipVersion = key.membershipVersion,
        keyBase64Url = key.keyBase64Url,
        createdAtMillis = key.createdAtMillis,
        updatedAtMillis = nowMillis,
    )
    val existing = database.groupV2EpochKeyDao().get(groupId, key.epochId)
    // A different key or version for the same epoch returns false and leaves the stored row as is.
    if (existing != null) return existing.membershipVersion == entity.membershipVersion && existing.keyBase64Url == entity.keyBase64Url
    database.groupV2EpochKeyDao().upsert(entity)
    return true
}
