/*
 * Room table row for an incoming invite value: it stores the raw value with its operation ID,
 * kind, state and receive time, plus optional fields binding it to a wallet and claim session.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique operationId index allows at most one row per operation ID, so inserting a duplicate
 * raises a conflict.
 */
@Entity(
    tableName = "pending_invite_ingress",
    indices = [
        Index(value = ["operationId"], unique = true),
        Index(value = ["kind", "state", "receivedAtMillis"]),
        Index(value = ["boundWalletAddress", "state"])
    ]
)
/**
 * An id of 0 lets Room assign a new key on insert.
 */
data class PendingInviteIngressEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val operationId: String,
    val kind: String,
    val rawValue: String,
    val receivedAtMillis: Long,
    val state: String,
    val terminalAtMillis: Long?,
    val boundWalletAddress: String?,
    val claimToken: String?,
    val claimSessionId: String?,
    val claimedAtMillis: Long?,
    val claimExpiresAtMillis: Long?,
)
