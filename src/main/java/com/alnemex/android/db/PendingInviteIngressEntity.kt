package com.alnemex.android.db

/**
 * The id defaults to 0, and nothing here keeps the nullable claim fields set or cleared together.
 */
data class PendingInviteIngressEntity(
    val id: Long = 0,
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
