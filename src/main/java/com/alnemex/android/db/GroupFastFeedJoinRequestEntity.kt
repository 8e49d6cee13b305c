/*
 * Defines the join-request table that the join-request DAO reads and writes.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.Index

/**
 * The indexes cover listing by group, state and creation time, lookups by canonical id within a
 * group, and queries by requester.
 */
@Entity(
    tableName = "group_fast_feed_join_requests",
    primaryKeys = ["groupId", "requestId"],
    indices = [
        Index(value = ["groupId", "state", "createdAtMillis"]),
        Index(value = ["groupId", "state", "createdAtMillis", "requestId"]),
        Index(value = ["groupId", "canonicalRequestId"]),
        Index(value = ["requesterWallet"]),
    ],
)
/**
 * canonicalRequestId stays null until bindCanonicalRequestId sets it.
 */
data class GroupFastFeedJoinRequestEntity(
    val groupId: String,
    val requestId: String,
    val joinCodeId: String,
    val requesterWallet: String,
    val requesterDeviceId: String,
    val state: String,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    val joinRequestEventJson: String,
    val localUpdatedAtMillis: Long,
    val canonicalRequestId: String? = null,
)
