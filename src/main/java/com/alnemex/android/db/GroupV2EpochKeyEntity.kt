/*
 * One group's key for one epoch, held as the keyBase64Url string. The (groupId, membershipVersion)
 * index covers the filter and the first sort key of the latest-key lookup.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "group_v2_epoch_keys",
    primaryKeys = ["groupId", "epochId"],
    indices = [
        Index(value = ["groupId", "membershipVersion"]),
    ],
)
data class GroupV2EpochKeyEntity(
    val groupId: String,
    val epochId: String,
    val membershipVersion: Int,
    val keyBase64Url: String,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
)
