/*
 * Room entity storing one precomputed row per chat for the chat list, flattening conversation,
 * contact, group and latest-preview fields into one table. The index on visible and
 * lastActivityAtMillis supports listing visible chats by recency. The unique indices allow at most
 * one row per conversationId or groupId, and SQLite lets many rows hold NULL there.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Denormalized chat-list projection row.
 */
@Entity(
    tableName = "chat_overview_rows",
    indices = [
        Index(value = ["visible", "lastActivityAtMillis"]),
        Index(value = ["conversationId"], unique = true),
        Index(value = ["groupId"], unique = true)
    ]
)
/**
 * Conversation, contact and group columns are nullable, so a row can leave either set empty, while
 * the preview flags, activity time, unread count and visibility are always present.
 */
data class AlneMexChatOverviewRow(
    @PrimaryKey val chatKey: String,
    val chatKind: String,
    val conversationId: String?,
    val peerAddress: String?,
    val conversationAlias: String?,
    val conversationCreatedAtMillis: Long?,
    val contactAlias: String?,
    val contactDisplayName: String?,
    val contactKnsDomain: String?,
    val groupId: String?,
    val groupName: String?,
    val groupCreatedBy: String?,
    val groupCreatedAtMillis: Long?,
    val groupPendingInvite: Boolean,
    val groupPendingInviteFromAddress: String?,
    val groupUpdatedAtMillis: Long?,
    val previewKind: String,
    val previewText: String?,
    val previewOutbound: Boolean,
    val previewTransport: String?,
    val lastActivityAtMillis: Long,
    val unreadInboundCount: Int,
    val visible: Boolean,
    val projectionVersion: Int,
)
